package com.mivorio.disney.song;

import android.content.Context;

final class PodcastPreferences
{
    /**
     * The stream type stored under "STREAM_TYPE"; STREAM when none is stored.
     */
    static StreamType getStreamType(Context context)
    {
        String name = context.getSharedPreferences("com.mivorio.disney.song.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("STREAM_TYPE", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
