package com.mivorio.dev137436.app234805;

/** One track of the audio cache: whether it is downloaded, its file, its status and play position. */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    public boolean cached;
    public String localFile;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int position;

    /** An item that is not in any cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
