/*
 * The failure path of a track info request, run against the Audio370489 screen it was built with.
 */
package com.mivorio.disney.song;

import android.widget.Toast;

final class Audio370489_TrackInfoFailure implements Runnable {
    final Audio370489 outer;

    Audio370489_TrackInfoFailure(Audio370489 audio370489) {
        this.outer = audio370489;
    }

    @Override
    public final void run() {
        // removeDialog also drops the Activity's saved instance of that dialog, so the dialog is
        // built anew the next time it is shown.
        this.outer.removeDialog(Audio370489.DIALOG_GETTING_TRACK_INFO);
        // Dismisses the progress dialog and shows a long toast; no track-info dialog opens.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
