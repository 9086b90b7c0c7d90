/*
 * A plain holder; its fields start null and are set directly by package code.
 */
package com.mivorio.disney.song;

/**
 * A track's tags.
 */
public class TrackInfo
{
    String artist;
    String album;
    String year;
}
