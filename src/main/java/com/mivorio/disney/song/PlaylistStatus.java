/*
 * States of the saved playlist's loading, saving and expanding, including their error and
 * cancelled outcomes.
 */
package com.mivorio.disney.song;

/**
 * What Audio370489_PlaylistManager last did with the saved playlist; kept in its preferences.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, SAVING, SAVED, EXPANDING, EXPANDED,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
