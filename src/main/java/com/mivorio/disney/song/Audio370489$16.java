package com.mivorio.disney.song;

final class Audio370489$16 implements MetadataLoadTask.AudioDataListener {
    final Audio370489 outer;
    final AudioItem item;

    Audio370489$16(Audio370489 audio370489, AudioItem audioItem) {
        this.outer = audio370489;
        this.item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        this.outer.showTrackInfo(this.item, trackDetails);
    }

    @Override
    public final void onCodeReceived(String string, int n) {
        // Only codes -3 and -1 record the string as lastBadHtml; every other code is ignored.
        if (n != -3 && n != -1) return;
        this.outer.lastBadHtml = string;
    }
}
