package com.mivorio.dev137436.app234805;

import android.os.Environment;

/** Whether the audio cache can be used now. */
public final class CachePrefs {

    private CachePrefs() {
    }

    /**
     * The downloaded tracks live in the app's folder on external storage, so the cache is
     * available while that storage is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
