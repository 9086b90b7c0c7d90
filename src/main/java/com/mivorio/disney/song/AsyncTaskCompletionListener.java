/*
 * A single callback through which a background task hands back its outcome and its result object.
 */
package com.mivorio.disney.song;

/**
 * Told once when a background task ends: whether it succeeded, whether it was cancelled, and its
 * result.
 */
public interface AsyncTaskCompletionListener
{
    void onTaskComplete(boolean success, boolean cancelled, Object result);
}
