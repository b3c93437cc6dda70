/*
 * Probes a remote audio file's tags: doInBackground reads them into AudioMetadata and falls back
 * to empty metadata when the retriever throws a RuntimeException. The result, or a cancellation,
 * is reported to the callback passed to the constructor.
 */
package com.mivorio.dev137436.app234805;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, by its URL, with the platform's MediaMetadataRetriever.
 */
final class ProbeTask extends TrackInfoTask<String, AudioMetadata> {

    ProbeTask(final StatsCallback callback) {
        super(callback);
    }

    @Override
    protected AudioMetadata doInBackground(final String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; passing a header map selects the setDataSource form
            // meant for network sources.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AudioMetadata.read(retriever);
        } catch (RuntimeException e) {
            return AudioMetadata.empty();
        } finally {
            try {
                // Runs in finally, so the retriever is released after a failed read too.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final AudioMetadata metadata) {
        callback.onMetadataCompleted(metadata);
    }

    @Override
    protected void onCancelled(final AudioMetadata metadata) {
        callback.onMetadataCancelled();
    }
}
