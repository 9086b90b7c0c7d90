/*
 * Always answers STREAM and ignores the context it is given.
 */
package com.mivorio.disney.song;

import android.content.Context;

final class PodcastPreferences
{
    /**
     * Remote tracks are played from their URL.
     */
    static StreamType getStreamType(Context context)
    {
        return StreamType.STREAM;
    }
}
