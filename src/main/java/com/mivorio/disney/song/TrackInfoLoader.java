package com.mivorio.disney.song;

/**
 * A running track-info task, which the screen can cancel.
 */
public interface TrackInfoLoader
{
    boolean cancel(boolean mayInterruptIfRunning);
}
