package com.mivorio.disney.song;

import android.os.AsyncTask;

/**
 * Reads a live stream's status page into TrackDetails.
 */
public class MetadataLoadTask extends AsyncTask<String, Void, TrackDetails> implements TrackInfoLoader
{
    public interface AudioDataListener
    {
        void onDetailsLoaded(TrackDetails trackDetails);

        void onCodeReceived(String string, int code);
    }

    private final AsyncTaskCompletionListener listener;

    MetadataLoadTask(AsyncTaskCompletionListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls)
    {
        return null;
    }
}
