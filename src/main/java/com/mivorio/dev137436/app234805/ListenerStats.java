package com.mivorio.dev137436.app234805;

/**
 * The listener statistics of a live stream, as its server's /7.html page gives them. A stream
 * without statistics gets the one instance empty() returns, which callers compare by identity.
 */
final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats(final int currentListeners, final int status, final int peakListeners,
                  final int maxListeners, final int uniqueListeners, final int bitrate,
                  final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    // Never null: a stream playing nothing named gives ""
    String getSongTitle() {
        return songTitle;
    }
}
