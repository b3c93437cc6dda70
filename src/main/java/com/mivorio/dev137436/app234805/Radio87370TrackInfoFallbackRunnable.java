/*
 * Shows the track-info dialog for one item on Radio87370 without any looked-up tags: it closes the
 * progress dialog, resets the scroll offset to 0 and writes every track-info field on the screen
 * before opening the dialog.
 */
package com.mivorio.dev137436.app234805;

final class Radio87370TrackInfoFallbackRunnable implements Runnable {
    final Radio87370 outer;
    final AudioItem item;

    Radio87370TrackInfoFallbackRunnable(Radio87370 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Radio87370.DIALOG_GETTING_TRACK_INFO);
        this.outer.trackInfoScrollY = 0;
        // This path shows only the title and description.
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings, not the old values, go into artist, album, year and shoutcast, so nothing
        // from an earlier track is shown here.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Radio87370.DIALOG_TRACK_INFO);
    }
}
