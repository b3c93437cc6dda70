/*
 * Reads an asset's tags off the caller's thread through the TrackInfoTask base and hands the
 * result to the callback the constructor takes: a finished read reaches onMetadataCompleted, a
 * cancelled one onMetadataCancelled.
 */
package com.mivorio.dev137436.app234805;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets with the platform's MediaMetadataRetriever.
 * The descriptor is closed once read.
 */
final class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, AudioMetadata> {

    AssetInfoLoader(final StatsCallback callback) {
        super(callback);
    }

    @Override
    protected AudioMetadata doInBackground(final AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return AudioMetadata.read(retriever);
        } catch (RuntimeException e) {
            return AudioMetadata.empty();
        } finally {
            // Runs on success and failure alike, so the descriptor is closed even when reading
            // failed.
            try {
                retriever.release();
                file.close();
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
