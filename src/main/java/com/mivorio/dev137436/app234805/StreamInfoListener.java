/*
 * Passes listener stats for one audio item to a Radio87372 screen, and keeps the page text from
 * two particular stream error codes. The cancel and metadata callbacks do nothing.
 */
package com.mivorio.dev137436.app234805;

final class StreamInfoListener implements StatsCallback {

   final Radio87372 radio;
   final AudioItem item;

   StreamInfoListener(Radio87372 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Only codes -3 and -1 store the html in radio.lastBadHtml. Every other code is ignored.
    */
   public final void onStreamError(final String html, final int errorCode) {
      switch (errorCode) {
         case -3:
         case -1:
            this.radio.lastBadHtml = html;
            break;
         default:
            break;
      }
   }

   @Override
   public final void onStatsCompleted(final ListenerStats info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onStatsCancelled() {
   }

   @Override
   public final void onMetadataCompleted(final AudioMetadata metadata) {
   }

   @Override
   public final void onMetadataCancelled() {
   }
}
