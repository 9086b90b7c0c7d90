package com.mivorio.disney.song;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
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
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The title, artist, album and year tags of the retriever's source; a missing tag stays null,
     * and a source with none gives null, so that the track's own fields are shown.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever)
    {
        AudioItem item = AudioItem.empty();
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (item.title == null && item.artist == null && item.album == null && item.year == null)
            return null;
        return item;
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
