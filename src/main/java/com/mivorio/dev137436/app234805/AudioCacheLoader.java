package com.mivorio.dev137436.app234805;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from app storage, registers its map with AudioCacheService under the file's
 * name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Every result carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(in));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        }
        broadcast("LOADED", intent);
    }

    private void broadcast(String result, Intent request) {
        Intent msg = new Intent("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}
