package com.mivorio.dev137436.app234805;

import android.os.Environment;

/** Whether cached audio files can be read and new ones downloaded, from the storage's state. */
public class NetworkFlags {

    /** True when the external storage that holds the cache can be read. */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True while downloads can be written to the cache. */
    public static boolean isDownloadAllowed() {
        return CachePrefs.isCacheAvailable();
    }
}
