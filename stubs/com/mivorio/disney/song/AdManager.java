package com.mivorio.disney.song;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ads and leaves the
 * ad layout empty, so the screen runs without one.
 */
final class AdManager
{
    static void loadAd(Activity activity, LinearLayout layout)
    {
    }

    static void reset()
    {
    }
}
