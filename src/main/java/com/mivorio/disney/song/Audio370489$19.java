package com.mivorio.disney.song;

import android.widget.Toast;

final class Audio370489$19 implements Runnable {
    final Audio370489 outer;

    Audio370489$19(Audio370489 audio370489) {
        this.outer = audio370489;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast; no track-info dialog opens.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
