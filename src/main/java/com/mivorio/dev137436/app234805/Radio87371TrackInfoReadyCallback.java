/*
 * When metadata arrives, removes dialog 3, fills the Radio87371 activity's track-info fields from
 * the item and the metadata, and then shows dialog 2; the stats and cancel callbacks do nothing.
 */
package com.mivorio.dev137436.app234805;

final class Radio87371TrackInfoReadyCallback implements StatsCallback {
    final Radio87371 outer;
    final AudioItem item;

    Radio87371TrackInfoReadyCallback(Radio87371 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataCompleted(AudioMetadata tmd) {
        this.outer.removeDialog(3);
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings.
        if (tmd != null) {
            this.outer.trackInfoArtist = tmd.artist;
            this.outer.trackInfoAlbum = tmd.album;
            this.outer.trackInfoYear = tmd.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both branches, so no earlier value reaches the dialog.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    @Override
    public final void onMetadataCancelled() {
    }

    @Override
    public final void onStatsCompleted(ListenerStats stats) {
    }

    @Override
    public final void onStatsCancelled() {
    }
}
