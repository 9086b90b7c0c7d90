/*
 * A single mode, which PodcastPreferences always returns.
 */
package com.mivorio.disney.song;

/**
 * How remote tracks are played: STREAM plays them from their URL.
 */
public enum StreamType
{
    STREAM
}
