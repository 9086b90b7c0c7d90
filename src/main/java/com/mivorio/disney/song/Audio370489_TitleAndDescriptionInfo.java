/*
 * A Runnable built for one AudioItem that replaces the getting-info progress dialog on the
 * Audio370489 screen with the track info dialog, using only the item's own title and description.
 */
package com.mivorio.disney.song;

final class Audio370489_TitleAndDescriptionInfo implements Runnable {
    final Audio370489 outer;
    final AudioItem item;

    Audio370489_TitleAndDescriptionInfo(Audio370489 audio370489, AudioItem audioItem) {
        this.outer = audio370489;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the track info dialog with only the item's title and description, leaving artist,
        // album, year and shoutcast empty.
        this.outer.removeDialog(Audio370489.DIALOG_GETTING_TRACK_INFO);
        // The refresh is stopped and the views refreshed before the fields change; the new values
        // reach the dialog through bindTrackInfoFields.
        this.outer.stopTrackInfoRefresh();
        this.outer.refreshTrackInfoViews();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.bindTrackInfoFields();
        // showingTrackInfo is already true when showDialog is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio370489.DIALOG_TRACK_INFO);
    }
}
