/*
 * Seconds are truncated, so 59999 ms gives 0:59, and minutes never roll into hours: 3600000 ms
 * gives 60:00.
 */
package com.mivorio.disney.song;

import java.util.Locale;

final class TimeFormatter
{
    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15"; a negative time gives "0:00".
     */
    static String format(int millis)
    {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
