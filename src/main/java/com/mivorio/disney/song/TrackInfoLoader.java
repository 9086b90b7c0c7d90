/*
 * AsyncTask calls exactly one of the two callbacks below, on the main thread.
 */
package com.mivorio.disney.song;

import android.os.AsyncTask;

/**
 * A track-info task, which the screen can cancel. It tells its listener once: success when it has
 * a result, or that it was cancelled.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
    private final AsyncTaskCompletionListener listener;

    TrackInfoLoader(AsyncTaskCompletionListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result)
    {
        // A null result reads as a failure, not a cancellation: onTaskComplete(false, false,
        // null).
        listener.onTaskComplete(result != null, false, result);
    }

    @Override
    protected void onCancelled()
    {
        // Runs instead of onPostExecute once the task is cancelled, so success is false and no
        // result is passed.
        listener.onTaskComplete(false, true, null);
    }
}
