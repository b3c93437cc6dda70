package com.mivorio.dev137436.app234805;

final class Radio87370$16 implements TrackMetadataListener {
    final Radio87370 outer;
    final AudioItem item;

    Radio87370$16(Radio87370 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata tmd) {
        this.outer.removeDialog(3);
        Radio87370.clearTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2. Artist, album and year become empty strings rather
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
        // The shoutcast field is always blanked on this path, whatever tmd holds.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio87370.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Radio87370.refreshTrackInfoView(this.outer);
        this.outer.showDialog(2);
    }
}
