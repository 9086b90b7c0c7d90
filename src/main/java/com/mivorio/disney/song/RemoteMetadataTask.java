package com.mivorio.disney.song;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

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
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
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

    @Override
    protected void onPostExecute(AudioItem item)
    {
        listener.onTaskComplete(item != null, false, item);
    }

    @Override
    protected void onCancelled()
    {
        listener.onTaskComplete(false, true, null);
    }
}
