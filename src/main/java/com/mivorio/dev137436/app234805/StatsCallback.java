package com.mivorio.dev137436.app234805;

/**
 * Receives the result of a track-info lookup on the main thread: listener statistics from
 * MetadataLoader, tags from AssetInfoLoader and ProbeTask, or the cancellation of either.
 */
interface StatsCallback {

    void onStatsCompleted(ListenerStats stats);

    void onStatsCancelled();

    void onMetadataCompleted(AudioMetadata metadata);

    void onMetadataCancelled();
}
