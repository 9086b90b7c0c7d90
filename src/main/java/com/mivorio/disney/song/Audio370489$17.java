package com.mivorio.disney.song;

final class Audio370489$17 implements TrackInfoListener {
    final Audio370489 outer;
    final AudioItem item;

    Audio370489$17(Audio370489 audio370489, AudioItem audioItem) {
        this.outer = audio370489;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed and the refresh stopped before the fields for this item are filled
        // in.
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoRefresh();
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
        // Fields are bound and showingTrackInfo set before the views refresh and dialog 2 opens.
        this.outer.bindTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.refreshTrackInfoViews();
        this.outer.showDialog(2);
    }
}
