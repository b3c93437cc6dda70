package com.mivorio.dev137436.app234805;

final class TrackInfoFallbackRunnable implements Runnable {

   final Radio87372 radio;
   final AudioItem item;

   TrackInfoFallbackRunnable(Radio87372 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio87372.resetTrackInfo(this.radio);

      // Here the dialog is prepared before the fields are filled. Only the item's title and
      // description are shown.
      Radio87372.prepareTrackInfoDialog(this.radio);

      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio87372.updateTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
