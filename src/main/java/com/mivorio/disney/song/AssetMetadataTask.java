/*
 * Reads the title, artist, album and year tags of an asset file descriptor on a background thread
 * and hands the resulting AudioItem, or null, to the TrackInfoLoader base with its listener. The
 * retriever is released and the descriptor closed whether reading succeeds or fails, so a
 * descriptor handed to this task cannot be used again afterwards.
 */
package com.mivorio.disney.song;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags into an AudioItem.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, AudioItem>
{
    AssetMetadataTask(AsyncTaskCompletionListener listener)
    {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A RuntimeException from setDataSource or from extraction, such as for an unreadable
            // source, gives null, just as a source with no tags does.
            return null;
        }
        finally
        {
            try
            {
                // The retriever is released before the descriptor is closed; an IOException from
                // close is only printed and does not change the returned result.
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
        // Starting from empty() leaves url and description as "" and trackType as ASSET; only the
        // four tag fields are overwritten, each possibly with null.
        AudioItem item = AudioItem.empty();
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (item.title == null && item.artist == null && item.album == null && item.year == null)
            return null;
        return item;
    }
}
