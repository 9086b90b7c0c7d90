/*
 * Callback that receives a track's tags once they have been read.
 */
package com.mivorio.disney.song;

public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
