package com.mivorio.dev137436.app234805;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app234805.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file other than AudioCacheService's
 * current one (AUDIO_CACHE_FILENAME): KEY is marked downloaded to the file at PATH, and the cache
 * file is saved. Broadcasts SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.PATH");
        String result = "SAVED";
        try {
            // The registered map is the one in use; otherwise the file holds the entries.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            File file = getFileStreamPath(fileName);
            if (map == null && file.exists()) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    map = AudioCacheMap.read(in);
                }
            } else if (map == null) {
                map = new AudioCacheMap(null);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent msg = new Intent("com.mivorio.dev137436.app234805.AudioCacheUpdater.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
