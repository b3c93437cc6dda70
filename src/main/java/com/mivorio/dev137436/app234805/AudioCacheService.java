/*
 * Keeps one in-memory map of cached audio items for the selected cache file and coordinates
 * separate loader, saver, downloader and updater services, which it starts with intents and hears
 * back from through local broadcasts. Requests arrive through the public methods of a bound client
 * or as actions to onStartCommand; results change cacheMap and are republished as AudioCache
 * broadcasts. Each status change reported by a map stamps lastChangeTime, and the map only counts
 * as saved again once a save that began later completes. A download started here raises
 * activeDownloads and puts the service in the foreground; each end result lowers the count, and
 * when it reaches zero the service saves if needed and leaves the foreground. A static registry
 * keeps maps by file name beyond the life of one instance, and onCreate must run first because it
 * sets up broadcastManager and the receivers.
 */
package com.mivorio.dev137436.app234805;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app234805.CacheItem.CacheItemStatus;
import com.mivorio.dev137436.app234805.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state fields below are the only record of what is in flight in the other services, and the
 * four inner receivers update them as results come in. None of them is synchronized, so they rely
 * on service callbacks and local broadcasts both being delivered on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Shared by every instance in the process and keyed by cache file name. It stays null until
     * the first registerCache with a non-empty name, so readers such as getCache must allow for
     * null. A ConcurrentHashMap takes no null values, which is why registerCache removes the entry
     * instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Empty means no cache file has been chosen yet; selectFile then adopts the next name with
     * merging instead of saving the old map first. It is also sent with each download so the
     * results can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * Stamped by cacheStatusListener and by the loader receiver after a load or merge; compared
     * with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Only moved forward on a SAVED result, and then to the time that save began, not the time it
     * finished.
     */
    private long lastSaveTime;
    /**
     * An empty value means no save is in flight. Its start time becomes lastSaveTime once it is
     * saved, so changes made while it runs still count as unsaved.
     */
    private String pendingSaveFile;
    /**
     * Start time of the save named in pendingSaveFile, recorded just before the saver service is
     * started.
     */
    private long pendingSaveTime;
    /**
     * When non-empty, the name to load once the running save ends, whether it succeeds, is
     * cancelled or fails. loadFile and a LOADED result for the same name clear it so it is not
     * loaded twice.
     */
    private String queuedFile = "";
    /**
     * Name whose plain load is in flight; loadFile refuses a second request for it. It is empty
     * after onCreate and is cleared when the loader reports this name as cancelled, not found or
     * failed, or when the current file finishes loading.
     */
    private String loadingFile;

    /**
     * URIs this service is waiting on. It is null rather than empty whenever nothing is pending,
     * because each removal drops the set once it becomes empty; isPendingDownload treats null as
     * holding nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by one only in startDownload, next to startForeground, and lowered by each end result
     * of a tracked download. Once it reaches zero or below it is reset to zero, so an extra end
     * result cannot leave it negative and delay the next stopForeground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional second listener; cacheStatusListener passes each status change on to it after
     * broadcasting.
     */
    private AudioStatusListener statusListener;

    /**
     * Turns a map's delete outcome into a DELETED broadcast, or an ERROR broadcast whose message
     * names the path. It is attached again to each map taken from the registry, so those maps
     * report their deletions here too.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The constructor only receives the delete callback; onCreate attaches cacheStatusListener to
     * this map so its status changes are stamped and broadcast.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Stores the map under the name, or removes the entry when the map is null. A null or empty
     * name is ignored, so registering under an empty currentFile does nothing, and a later call
     * for the same name replaces the earlier map.
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (audioCacheMap != null) {
                    audioCaches.put(fileName, audioCacheMap);
                } else {
                    audioCaches.remove(fileName);
                }
            }
        }
    }

    // Remembers that a cache file is missing so it is not requested again
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null) {
            if (fileName.length() > 0) {
                // Flags go into the private preferences file named after this service under the
                // key notfound_ plus the file name, which requestLoad reads back. apply writes in
                // the background, so the flag is visible in memory at once but may reach disk
                // later.
                SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + fileName, true);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name; setCurrentFile takes null as the cue to create a fresh map and
     * load the file.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || audioCaches == null) {
            return null;
        }
        return audioCaches.get(fileName);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running, so
     * repeated save requests during one save collapse into it. The save intent carries only the
     * file name, which is why the map is registered under that name first.
     */
    private void startSaving(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(this.pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, audioCacheMap);
            intent.putExtra("com.mivorio.dev137436.app234805.extra.FILENAME", fileName);
            this.pendingSaveFile = fileName;
            this.pendingSaveTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later and startService below
            // it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Installed on each map that becomes current. Each status change stamps lastChangeTime, which
     * keeps hasUnsavedChanges true until a save started later completes, and is broadcast as
     * STATUS_CHANGE with the status name and the item key.
     */
    private AudioStatusListener cacheStatusListener = new AudioStatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItemStatus cacheItemStatus) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app234805.extra.STATUS", cacheItemStatus.name());
            intent.putExtra("com.mivorio.dev137436.app234805.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, cacheItemStatus);
            }
        }
    };

    /**
     * Makes the map registered under fileName current, creating, registering and loading a fresh
     * one when none exists. The loader's LOADED result for that name comes back here with merge
     * true; if the map registered by then differs from cacheMap, the entries gathered in memory
     * meanwhile are merged into it. currentFile changes only after the map is in place.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap audioCacheMap = getCache(fileName);
        if (audioCacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.mapCallback);
            this.cacheMap.statusListener = this.cacheStatusListener;
            registerCache(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            // A registered map may have had its hooks cleared by an earlier onDestroy, so they are
            // attached to this service again.
            audioCacheMap.callback = this.mapCallback;
            audioCacheMap.statusListener = this.cacheStatusListener;
            // Merging copies the outgoing map into the registered one, not the other way round,
            // and is skipped when both are the same object.
            if (merge && this.cacheMap != null && audioCacheMap != this.cacheMap) {
                audioCacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = audioCacheMap;
        }
        this.currentFile = fileName;
    }

    /**
     * True when a change came after the start of the last completed save. For example, a change at
     * 1000 ms and a save started at 900 ms means unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE, set by requestLoad, a second
     * cache file is folded into the current map and then removed; without it, LOADED only counts
     * for currentFile and the other results only for loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Merges the loaded cache into the current one, then deletes the loaded file
                        if (fileName.length() > 0 && (AudioCacheService.this.currentFile == null || !fileName.equals(AudioCacheService.this.currentFile))) {
                            // The loaded map is found only through the registry; when nothing is
                            // registered under fileName, merged stays false and no LOADED is
                            // broadcast.
                            AudioCacheMap loadedMap = AudioCacheService.getCache(fileName);
                            if (loadedMap != null) {
                                loadedMap.callback = AudioCacheService.this.mapCallback;
                                loadedMap.statusListener = AudioCacheService.this.cacheStatusListener;
                                // Current entries are merged into the loaded map, which then
                                // replaces cacheMap; a null cacheMap or the same object skips the
                                // merge.
                                if (!(loadedMap == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                    loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = loadedMap;
                                // The merged map is stored under the current name, not the loaded
                                // one; with no current file, registerCache ignores the empty name
                                // and the map lives only in cacheMap.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, so the merged-in cache file is looked up and
                                // deleted there.
                                File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                                String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    // Deletion runs on FileDeleteTask and its outcome is not acted
                                    // on.
                                    new FileDeleteTask(new FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // Marks the name so requestLoad skips it from now on, even if the
                                // file delete above fails.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (AudioCacheService.audioCaches != null) {
                                    // Dropping the registry entry makes getCache return null for
                                    // this name, so a later selectFile of it starts from a fresh
                                    // map and a new load.
                                    AudioCacheService.audioCaches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged map now differs from what was last saved, so this stamp
                            // makes the next saveIfChanged write it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (AudioCacheService.this.currentFile != null && fileName.equals(AudioCacheService.this.currentFile)) {
                        // Picks up the map registered for this name and merges the in-memory
                        // entries into it when it is a different object.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (AudioCacheService.this.queuedFile != null && fileName.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        // Stamped as a change so the merged result is saved later.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Clearing loadingFile lets a later loadFile for the same name go through.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
                // Only the load this service is waiting on is reported; stale results for other
                // names are dropped.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
                // In merge mode a missing file is remembered so requestLoad stops asking for it;
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
                // Merge-mode errors are dropped without marking the name, so a later requestLoad
                // tries the file again.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results, but only for the file in pendingSaveFile, so results of an older save
     * are ignored. Each accepted result clears pendingSaveFile, allowing the next save of that
     * name, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app234805.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    // Only a successful save moves lastSaveTime, and to the save's start time.
                    // Example: a change at 1000, a save started at 1200, another change at 1300
                    // while it runs; lastSaveTime becomes 1200, and 1300 > 1200 still counts as
                    // unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.pendingSaveTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev137436.app234805.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the same changes stay
                    // unsaved and the next saveIfChanged writes them again.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.pendingSaveFile)) {
                    // A failed save likewise leaves the changes unsaved; only a generic error is
                    // broadcast.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Starts a save of the current file only when hasUnsavedChanges is true; with no current file
     * startSaving ignores the empty name. Called when the last tracked download ends and from
     * onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Saves the current map under the given name without checking for changes; startSaving still
     * skips a name already being saved.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, this.cacheMap);
    }

    /**
     * Sends a cancel to the downloader only for items that are QUEUED or DOWNLOADING. The map is
     * not changed here but when the downloader's CANCELLED broadcast arrives, and the current file
     * name goes along so that broadcast is matched to this map.
     */
    public final void cancelDownload(String uri) {
        if (!(this.cacheMap == null || uri == null || uri.length() <= 0)) {
            CacheItemStatus status = this.cacheMap.getStatus(uri);
            if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev137436.app234805.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev137436.app234805.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app234805.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Mirrors downloader results into cacheMap. A result applies when it names currentFile as its
     * cache file or when cacheMap already holds the URI; on DOWNLOADED for another cache file the
     * updater service is also asked to record it there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.AUDIO_CACHE_FILENAME");
            // A result without a cache file name counts only through the contains checks below.
            boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
            if ("com.mivorio.dev137436.app234805.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.TO_PATH");
                        // The URI is added to pendingDownloads without raising activeDownloads;
                        // the set ignores a URI that startDownload already added.
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev137436.app234805.extra.TO_PATH", toPath);
                        AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev137436.app234805.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", false);
                        // Autoplay is fired through the PendingIntent carried in the result; a
                        // cancelled PendingIntent is ignored and the download still counts as
                        // finished.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Checked before the URI is removed from pendingDownloads below, since
                        // afterwards isPendingDownload would be false for it.
                        boolean wasPending = forCurrentFile || AudioCacheService.this.isPendingDownload(fromUri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only tracked downloads lower the count. Example: two downloads started
                        // leave activeDownloads at 2; the first DOWNLOADED makes it 1 and the
                        // notification stays; the second makes it 0, which saves if needed and
                        // lets stopForeground(true) remove the notification.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!forCurrentFile) {
                        // The download belongs to another cache file, so that file is updated instead
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.TO_PATH");
                        // The cache file name, URI and path must all be non-empty before the
                        // updater is asked to change that file.
                        if (!(cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())) {
                            return;
                        }
                        Intent updateIntent = new Intent("com.mivorio.dev137436.app234805.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Every extra of the result is copied, including any autoplay flag and
                            // PendingIntent, and then the cache file, key and path are set
                            // explicitly.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.mivorio.dev137436.app234805.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updateIntent.putExtra("com.mivorio.dev137436.app234805.extra.KEY", fromUri);
                        updateIntent.putExtra("com.mivorio.dev137436.app234805.extra.PATH", toPath);
                        // If the map here also holds the URI, the block above has already removed
                        // it from pendingDownloads, so a SAVED result from the updater for this
                        // key only rebroadcasts DOWNLOADED and leaves the count alone.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // Progress only updates the notification; the map is not touched.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app234805.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app234805.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        // Keeps the part after the last slash, or after the last backslash when
                        // there is no slash. Example: /music/abc/track.mp3 gives track.mp3; a path
                        // with neither stays whole.
                        int separator = fileName.lastIndexOf('/');
                        if (separator < 0) {
                            separator = fileName.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            fileName = fileName.substring(separator + 1);
                        }
                    }
                    // Both byte counts are cast to int for setProgress. The shared builder keeps
                    // this content text for later notifications, and posting under the foreground
                    // id updates that notification in place.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev137436.app234805.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // The item is marked CANCELLED whenever the result applies, but the count only
                    // drops for a tracked download, as in the DOWNLOADED branch.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.CANCELLED);
                    if (forCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE");
                    // A downloader message goes out with the URI as FILE; without one a generic
                    // error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev137436.app234805.extra.FILE", fromUri);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // A failed download ends its share of the foreground state in the same way as
                    // a cancel.
                    if (forCurrentFile || AudioCacheService.this.isPendingDownload(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater service, which this service asks to mark downloads in cache
     * files other than the current one. A key still in pendingDownloads is treated as the end of a
     * tracked download; otherwise SAVED only rebroadcasts DOWNLOADED, and CANCELLED or ERROR do
     * nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app234805.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Removal, broadcast and decrement follow the downloader's DOWNLOADED branch;
                    // both returns end the method the same way.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev137436.app234805.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.KEY");
                // Nothing is done, not even a broadcast, unless the key is still pending.
                if (!(key == null || key.length() <= 0 || !AudioCacheService.this.isPendingDownload(key) || AudioCacheService.this.pendingDownloads == null)) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.KEY");
                if (!(key == null || key.length() <= 0 || !AudioCacheService.this.isPendingDownload(key) || AudioCacheService.this.pendingDownloads == null)) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use; adding a URI already present leaves it unchanged.
     */
    private void addPendingDownload(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Handles a null set and a null URI; startDownload relies on it to avoid starting the same URI
     * twice.
     */
    final boolean isPendingDownload(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    /**
     * These setters forward to cacheMap and do nothing once onDestroy has set it to null.
     */
    public final void updateProgress(String uri, int position) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, position);
        }
    }

    public final void setStatus(String uri, CacheItemStatus cacheItemStatus) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, cacheItemStatus);
        }
    }

    public final void markDownloaded(String uri, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * started; false with no map, a null or empty URI, or when CachePrefs.isCacheAvailable is
     * false. A second call for a pending URI neither restarts it nor raises activeDownloads.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry counts only if its file still exists; otherwise, or with overwrite
            // set, the download starts again.
            if (!overwrite && this.cacheMap.isDownloaded(uri)) {
                String path = this.cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    this.cacheMap.setStatus(uri, CacheItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev137436.app234805.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CachePrefs.isCacheAvailable()) {
                // The foreground notification and the active count are set up only for a download
                // that is started, which is the only case that takes them down again.
                Notification notification = getNotificationBuilder().setContentText("").build();
                this.activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setStatus(uri, CacheItemStatus.QUEUED);
                // The directory is created and a new file name assigned before getPath is read for
                // TO_PATH, so the path sent uses the new name.
                new File(this.cacheMap.getDirectory()).mkdirs();
                this.cacheMap.setFileName(uri, this.cacheMap.createFileName(uri));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.TO_PATH", this.cacheMap.getPath(uri));
                downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download: while it is still current
                // the results update cacheMap, and otherwise the receiver asks the updater to
                // change that file.
                downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev137436.app234805.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app234805.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending only after the request is sent; from here on an end result for
                // this URI lowers activeDownloads.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false unless cacheMap is set, the URI is non-empty, the cache is available and the
     * item is marked downloaded. A file already gone is unmarked at once; an existing file is
     * deleted in the background and the item is unmarked only if that succeeds. An empty path
     * returns true without changing the item.
     */
    public final boolean deleteCachedFile(String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && CachePrefs.isCacheAvailable() && this.cacheMap.isDownloaded(uri)) {
            String path = this.cacheMap.getPath(uri);
            // The callback may run after onDestroy has let go of cacheMap, so it keeps this map.
            final AudioCacheMap map = this.cacheMap;
            if (path != null && path.length() > 0) {
                if (!new File(path).exists()) {
                    this.cacheMap.setDownloaded(uri, false);
                    this.cacheMap.setStatus(uri, CacheItemStatus.READY);
                    return true;
                }
                new FileDeleteTask(new FileDeleteCallback() {
                    @Override
                    public final void onComplete(boolean deleted) {
                        if (deleted) {
                            map.setDownloaded(uri, false);
                            map.setStatus(uri, CacheItemStatus.READY);
                            AudioCacheService.this.broadcastDeleted(uri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Query methods fall back to an empty item, false or an empty path once onDestroy has cleared
     * cacheMap.
     */
    public final CacheItem getCacheItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final String getCachePath(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * Starts a plain load and records it in loadingFile, which the loader receiver checks to know
     * which results to act on. A second request for the same name while it runs is ignored, as are
     * null and empty names.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app234805.extra.FILENAME", fileName);
            this.loadingFile = fileName;
            startService(intent);
            // A queued name that is being loaded now is no longer queued.
            if (this.queuedFile != null && fileName.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }
    }

    /**
     * Sends DOWNLOADED with the source URI and local path; used for downloader and updater results
     * alike.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file or after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed cached file, from deleteCachedFile or from a map's delete callback.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a message naming a specific item; it shares the ERROR action with broadcastError.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves, which only the file name tells apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app234805.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app234805.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. Selecting the current name does nothing, and with no current file
     * yet the name is adopted with merging, so entries added before any selection carry over.
     * Otherwise the outgoing map is registered and saved under its old name, then the new one is
     * selected without merging. Example: current a, select b: a is saved; if b is registered it is
     * reused, else a fresh map is made and b is loaded.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (this.currentFile != null && fileName.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCache(this.currentFile, this.cacheMap);
                saveCache(this.currentFile);
            }
            // Also reached when cacheMap is null, in which case nothing is saved first.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * fileName must not be null. Skips names marked not found and the current file; otherwise asks
     * the loader to load the file for merging into the current map, handled by the
     * MERGE_AND_DELETE branch of the loader receiver. It does not use loadingFile, so repeated
     * requests each start a load.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            // The "notfound_" key matches the one written by markNotFound.
            SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && (this.currentFile == null || !fileName.equals(this.currentFile))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app234805.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev137436.app234805.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: everything below and every broadcast helper uses broadcastManager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cached audio goes under the app-specific external Music directory; getExternalFilesDir
        // returns null when shared storage is unavailable.
        AudioCacheMap.setDirectory(getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC));
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used in getNotificationBuilder.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Keeps the map set by the field initializer and only replaces a missing or EMPTY one;
        // either way the status listener is attached so changes are stamped.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapCallback);
        }
        this.cacheMap.statusListener = this.cacheStatusListener;
        // Each receiver is registered once, guarded by its field, and unregistered in onDestroy.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app234805.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app234805.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev137436.app234805.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.mivorio.dev137436.app234805.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.mivorio.dev137436.app234805.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Reset with the receiver, so no earlier save is treated as running and the first
                // save is not blocked.
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.mivorio.dev137436.app234805.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev137436.app234805.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.mivorio.dev137436.app234805.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.mivorio.dev137436.app234805.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result arrives while the service is being torn down;
        // the results of the save started below are therefore not received by this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Cleared so the final saveIfChanged below is not skipped as a repeat of a save still
            // marked as running.
            this.pendingSaveFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Last chance to persist changes; startSaving also registers the map, so it stays
        // reachable by name after this service is gone.
        saveIfChanged();
        if (this.cacheMap != null) {
            // The map may live on in the static registry, so its hooks into this service are cut
            // to stop callbacks reaching a destroyed instance.
            this.cacheMap.statusListener = null;
            this.cacheMap.callback = null;
        }
        // From here the public methods fall back to their no-map results.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for every progress update and for the foreground notification. It
        // uses the audio_cache channel from onCreate, is ongoing, and alerts only once, so
        // repeated progress updates do not sound again.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent. The action is assumed non-null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileToLoad;
        String action = intent.getAction();
        // START only brings the service up; nothing else is done.
        if (action.equals("com.mivorio.dev137436.app234805.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev137436.app234805.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
            // With no name in the intent the current file is used; if that is empty too, saveCache
            // ignores the missing name.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last save
            // began. Example: lastChangeTime 500 and lastSaveTime 900 skip the save, while
            // lastChangeTime 1000 starts it. saveCache writes the current map under whatever name
            // was chosen.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev137436.app234805.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FILENAME");
            // Same fallback to the current file; loadFile ignores a null or empty result.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileToLoad = this.currentFile;
            } else {
                fileToLoad = fileName;
            }
            loadFile(fileToLoad);
        } else {
            // SET_ITEM is accepted but does nothing.
            if (action.equals("com.mivorio.dev137436.app234805.AudioCache.action.SET_ITEM")) {
                return START_NOT_STICKY;
            }
            if (action.equals("com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD")) {
                // Extras missing from the intent become null or false; a null URI makes
                // startDownload return false without starting anything.
                startDownload(intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            } else if (action.equals("com.mivorio.dev137436.app234805.AudioCache.action.DELETE")) {
                // A null URI makes deleteCachedFile return false.
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app234805.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }
}
