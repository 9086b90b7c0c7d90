/*
 * Codes start at 1001, and the atomic increment keeps them distinct even when several threads call
 * it.
 */
package com.mivorio.disney.song;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so that PendingIntents made for different clicks
 * are never matched to each other.
 */
final class RequestCodes
{
    private static final AtomicInteger counter = new AtomicInteger(1000);

    static int next()
    {
        return counter.incrementAndGet();
    }
}
