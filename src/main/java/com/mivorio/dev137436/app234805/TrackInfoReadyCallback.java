package com.mivorio.dev137436.app234805;

final class TrackInfoReadyCallback implements TrackInfoCallback {

   final Radio87372 radio;
   final AudioItem item;

   TrackInfoReadyCallback(Radio87372 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo info) {
      // Dialog 3 is removed before the track info fields are reset and dialog 2 is shown.
      this.radio.removeDialog(3);
      Radio87372.resetTrackInfo(this.radio);

      this.radio.trackInfoTitle = this.item.title;
      // A null info still shows the dialog. Artist, album and year are set to empty strings so
      // values from an earlier track do not remain.
      if (info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio87372.updateTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      // The dialog is prepared only after all track info fields are set and the views are updated.
      Radio87372.prepareTrackInfoDialog(this.radio);
      this.radio.showDialog(2);
   }
}
