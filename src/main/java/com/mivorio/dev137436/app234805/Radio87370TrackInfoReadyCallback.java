/*
 * When metadata arrives, closes the DIALOG_GETTING_TRACK_INFO dialog, fills the Radio87370
 * activity's track-info fields from the item and the metadata, and then opens DIALOG_TRACK_INFO;
 * the stats and cancel callbacks do nothing.
 */
package com.mivorio.dev137436.app234805;

final class Radio87370TrackInfoReadyCallback implements StatsCallback {
    final Radio87370 outer;
    final AudioItem item;

    Radio87370TrackInfoReadyCallback(Radio87370 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataCompleted(AudioMetadata tmd) {
        this.outer.removeDialog(Radio87370.DIALOG_GETTING_TRACK_INFO);
        // The stored scroll offset is reset to 0 before the dialog is built again.
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog. Artist, album and year become empty strings rather
        // than null, so nothing from an earlier track is shown.
        if (tmd != null) {
            this.outer.trackInfoArtist = tmd.artist;
            this.outer.trackInfoAlbum = tmd.album;
            this.outer.trackInfoYear = tmd.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is emptied on this path whether or not metadata arrived.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The flag is set before showDialog is called.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Radio87370.DIALOG_TRACK_INFO);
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
