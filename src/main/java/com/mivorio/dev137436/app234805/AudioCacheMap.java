package com.mivorio.dev137436.app234805;

import android.webkit.URLUtil;

import com.mivorio.dev137436.app234805.CacheItem.CacheItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by the track's URI. Downloaded tracks are kept in one folder
 * shared by every map; an item holds only its file's name there.
 */
public class AudioCacheMap {

    /** Told when the map deletes an item's file itself. */
    public interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static volatile File directory;

    public AudioStatusListener statusListener;
    public DeleteCallback callback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback callback) {
        this.callback = callback;
    }

    /** Sets the folder of downloaded tracks; AudioCacheService sets it from its context. */
    static void setDirectory(File dir) {
        directory = dir;
    }

    /** The app's own music folder on external storage (getExternalFilesDir). */
    public String getDirectory() {
        return String.valueOf(directory);
    }

    private CacheItem item(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItemStatus status) {
        item(key).status = status;
        AudioStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /** Keeps the play position of the track. */
    public void setProgress(String key, int position) {
        item(key).position = position;
    }

    /** The track's file in the folder, or "" while it has none. */
    public String getPath(String key) {
        String name = getItem(key).localFile;
        return name != null ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * A new name for each download, so that a new download never finds the part file of an earlier
     * one: the time and the URI's hash before the name the URI suggests.
     */
    public String createFileName(String key) {
        return Long.toString(System.currentTimeMillis(), 36) + "-" + Integer.toHexString(key.hashCode())
                + "-" + URLUtil.guessFileName(key, null, null);
    }

    /** Gives the track a new file; the file it had before is deleted. */
    public void setFileName(String key, String name) {
        CacheItem item = item(key);
        if (item.localFile != null && !item.localFile.equals(name)) {
            File old = new File(getDirectory(), item.localFile);
            if (old.exists()) {
                boolean deleted = old.delete();
                if (callback != null) {
                    callback.onFileDeleted(key, old.getPath(), deleted);
                }
            }
        }
        item.localFile = name;
    }

    /** Takes the other map's entries, but keeps a downloaded entry that the other has not downloaded. */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || !mine.cached || entry.getValue().cached) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the entries: their count, then key, downloaded flag, file name, status and position of each. */
    void write(DataOutputStream out) throws IOException {
        Map<String, CacheItem> copy = new HashMap<>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.localFile != null ? item.localFile : "");
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
        }
    }

    /** Reads the entries that write wrote. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.cached = in.readBoolean();
            String name = in.readUTF();
            item.localFile = name.isEmpty() ? null : name;
            item.status = CacheItemStatus.valueOf(in.readUTF());
            item.position = in.readInt();
        }
        return map;
    }
}
