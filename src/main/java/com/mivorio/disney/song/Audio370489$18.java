package com.mivorio.disney.song;

final class Audio370489$18 implements Runnable {
    final Audio370489 outer;
    final AudioItem item;

    Audio370489$18(Audio370489 audio370489, AudioItem audioItem) {
        this.outer = audio370489;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, leaving artist, album, year
        // and shoutcast empty.
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoRefresh();
        this.outer.refreshTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.bindTrackInfoFields();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
