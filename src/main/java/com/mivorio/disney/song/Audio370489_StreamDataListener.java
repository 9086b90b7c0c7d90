/*
 * Forwards a MetadataLoadTask's callbacks for one track to the Audio370489 screen. Loaded details
 * go to showTrackInfo together with the item this listener was built for, and two codes leave the
 * reported url in the screen's lastBadHtml field.
 */
package com.mivorio.disney.song;

final class Audio370489_StreamDataListener implements MetadataLoadTask.AudioDataListener {
    final Audio370489 outer;
    final AudioItem item;

    Audio370489_StreamDataListener(Audio370489 audio370489, AudioItem audioItem) {
        this.outer = audio370489;
        this.item = audioItem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails) {
        this.outer.showTrackInfo(this.item, trackDetails);
    }

    @Override
    public final void onCodeReceived(String url, int code) {
        // Only codes -3 and -1 record the url as lastBadHtml; every other code is ignored.
        if (code != -3 && code != -1) return;
        this.outer.lastBadHtml = url;
    }
}
