/*
 * Does the same work for Radio87371 by numeric ids: it closes dialog 3, resets the scroll offset,
 * writes every track-info field and then opens dialog 2.
 */
package com.mivorio.dev137436.app234805;

final class Radio87371TrackInfoFallbackRunnable implements Runnable {
    final Radio87371 outer;
    final AudioItem item;

    Radio87371TrackInfoFallbackRunnable(Radio87371 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoScrollY = 0;
        // This path shows only the title and description.
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings overwrite whatever an earlier track left in artist, album, year and
        // shoutcast.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
