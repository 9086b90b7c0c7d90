package com.mivorio.disney.song;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * Reads an asset track's tags into an AudioItem.
 */
public class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, AudioItem> implements TrackInfoLoader
{
    private final AsyncTaskCompletionListener listener;

    AssetMetadataTask(AsyncTaskCompletionListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files)
    {
        return null;
    }
}
