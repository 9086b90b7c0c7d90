/*
 * Runs on a background thread. It points a MediaMetadataRetriever at the URL, lets
 * AssetMetadataTask.readTags build the AudioItem and always releases the retriever; the result
 * reaches the listener through TrackInfoLoader.
 */
package com.mivorio.disney.song;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags into an AudioItem.
 */
public class RemoteMetadataTask extends TrackInfoLoader<String, AudioItem>
{
    RemoteMetadataTask(AsyncTaskCompletionListener listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The header map is empty; any RuntimeException from a bad URL or unreadable stream
            // yields null, which TrackInfoLoader reports as failure.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
