/*
 * empty() hands out one shared instance with zero counts and an empty title; its fields are
 * writable, so callers must not change it.
 */
package com.mivorio.disney.song;

/**
 * What a live stream's status page reports.
 */
public class TrackDetails
{
    private static final TrackDetails EMPTY = new TrackDetails();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static TrackDetails empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
