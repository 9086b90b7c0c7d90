/*
 * Receives the TrackInfo looked up for one AudioItem and fills the Audio370489 screen's trackInfo
 * fields from both sources: title and description from the item, and artist, album and year from
 * the result. The shoutcast field is cleared in every case. The info dialog then replaces the
 * progress dialog.
 */
package com.mivorio.disney.song;

final class Audio370489_TrackInfoListener implements TrackInfoListener {
    final Audio370489 outer;
    final AudioItem item;

    Audio370489_TrackInfoListener(Audio370489 audio370489, AudioItem audioItem) {
        this.outer = audio370489;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is dismissed and the refresh stopped before the fields for this item
        // are filled in.
        this.outer.removeDialog(Audio370489.DIALOG_GETTING_TRACK_INFO);
        this.outer.stopTrackInfoRefresh();
        // The title always comes from the item, not from trackInfo, whatever the lookup found.
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // track.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Fields are bound and showingTrackInfo set before the views refresh and the info dialog
        // opens.
        this.outer.bindTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoViews();
        this.outer.showDialog(Audio370489.DIALOG_TRACK_INFO);
    }
}
