package com.mivorio.disney.song;

import android.os.AsyncTask;

/**
 * Reads a remote track's tags into an AudioItem.
 */
public class RemoteMetadataTask extends AsyncTask<String, Void, AudioItem> implements TrackInfoLoader
{
    private final AsyncTaskCompletionListener listener;

    RemoteMetadataTask(AsyncTaskCompletionListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls)
    {
        return null;
    }
}
