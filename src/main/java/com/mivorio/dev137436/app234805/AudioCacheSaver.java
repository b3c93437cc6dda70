/*
 * Persists one cache map at a time: onCreate goes foreground, then onHandleIntent looks the map up
 * in AudioCacheService's registry by FILENAME, writes it through save and broadcasts the outcome
 * locally. AudioCacheUpdater calls save too.
 */
package com.mivorio.dev137436.app234805;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in app storage and
 * broadcasts SAVED, or ERROR, with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground on creation, before any intent is handled, keeps the service foreground
        // for its whole queue of saves.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        // A name with no registered map is an error, and its file is left as it was.
        if (map == null) {
            result = "ERROR";
        } else {
            try {
                save(this, fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result ends the action, e.g. "...broadcast.SAVED"; unlike the loader, only FILENAME
        // is passed on.
        Intent msg = new Intent("com.mivorio.dev137436.app234805.AudioCacheSaver.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev137436.app234805.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    /** Writes the map to the named file in app storage. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // FileOutputStream replaces the file's contents; the stream is closed, and flushed, even
        // when write throws, and the exception still reaches the caller.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(context.getFileStreamPath(fileName))))) {
            map.write(out);
        }
    }
}
