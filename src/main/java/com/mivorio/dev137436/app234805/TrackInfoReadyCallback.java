/*
 * Fills the Radio87372 track info fields from the audio item's title and description plus the
 * metadata received, then closes dialog 3 and opens dialog 2. The stats and cancel callbacks do
 * nothing.
 */
package com.mivorio.dev137436.app234805;

final class TrackInfoReadyCallback implements StatsCallback {

   final Radio87372 radio;
   final AudioItem item;

   TrackInfoReadyCallback(Radio87372 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataCompleted(final AudioMetadata info) {
      this.radio.removeDialog(3);
      this.radio.trackInfoScrollY = 0;

      this.radio.trackInfoTitle = this.item.title;
      // Null metadata falls back to empty artist, album and year, which gives the same fields as
      // TrackInfoFallbackRunnable.
      if (info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      // The Shoutcast field is always cleared here, because this callback has no value for it.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }

   @Override
   public final void onMetadataCancelled() {
   }

   @Override
   public final void onStatsCompleted(final ListenerStats stats) {
   }

   @Override
   public final void onStatsCancelled() {
   }
}
