package com.mivorio.dev137436.app234805;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A file without tags, or one that cannot be read, gets the one
 * instance empty() returns, which callers compare by identity.
 */
final class AudioMetadata {

    private static final AudioMetadata EMPTY = new AudioMetadata(null, null, null, null, null);

    final String title;
    final String artist;
    final String album;
    final String year;
    final String description;

    AudioMetadata(final String title, final String artist, final String album,
                  final String year, final String description) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
    }

    static AudioMetadata empty() {
        return EMPTY;
    }

    /**
     * The tags a retriever holds, or empty() when it holds none. The retriever has no key for an
     * ID3 comment: the description is the genre tag, the free text that describes the track.
     */
    static AudioMetadata read(final MediaMetadataRetriever retriever) {
        AudioMetadata metadata = new AudioMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        if (metadata.title == null && metadata.artist == null && metadata.album == null
                && metadata.year == null && metadata.description == null) {
            return EMPTY;
        }
        return metadata;
    }
}
