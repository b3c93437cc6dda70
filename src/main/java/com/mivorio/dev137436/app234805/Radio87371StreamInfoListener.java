/*
 * Forwards completed listener stats for one AudioItem to the Radio87371 activity's showTrackInfo
 * and may keep error text; the metadata and cancel callbacks do nothing.
 */
package com.mivorio.dev137436.app234805;

final class Radio87371StreamInfoListener implements StatsCallback {
    final Radio87371 outer;
    final AudioItem item;

    Radio87371StreamInfoListener(Radio87371 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onStatsCompleted(ListenerStats stats) {
        this.outer.showTrackInfo(this.item, stats);
    }

    public final void onError(String result, int httpResponse) {
        // Only codes -3 and -1 keep the result text; any other code leaves lastBadHtml unchanged.
        if (httpResponse == -3 || httpResponse == -1) {
            this.outer.lastBadHtml = result;
        }
    }

    @Override
    public final void onStatsCancelled() {
    }

    @Override
    public final void onMetadataCompleted(AudioMetadata metadata) {
    }

    @Override
    public final void onMetadataCancelled() {
    }
}
