/*
 * Fills the Radio87372 track info fields from the audio item alone, then closes dialog 3 and opens
 * dialog 2 with showingTrackInfo set to true.
 */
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
      this.radio.trackInfoScrollY = 0;

      // Only the item's title and description are shown.

      this.radio.trackInfoTitle = this.item.title;
      // The fields that only metadata would supply are blanked, so values from an earlier item do
      // not carry over.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
