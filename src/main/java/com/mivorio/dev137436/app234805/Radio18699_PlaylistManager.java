/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist and checks its age, EXPAND rebuilds the current playlist with tracks from string-array
 * resources and may save it, and SAVE writes the current playlist to a file. Results pass between
 * jobs through the static currentPlaylist, so EXPAND and SAVE work only after a LOAD has
 * succeeded. Jobs record their PlaylistStatus both in a field and in a private preferences file
 * that the static query helpers read, and announce outcomes with local broadcasts. CANCEL is
 * handled on the main thread in onStartCommand, which marks the running storage or builder for the
 * worker to see.
 */
package com.mivorio.dev137436.app234805;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Callers start jobs with intents built from the ACTION and EXTRA keys below; receivers match the
 * BROADCAST actions, all sent with CATEGORY_DEFAULT.
 */
public class Radio18699_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app234805.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app234805.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app234805.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS_NAME = "com.mivorio.dev137436.app234805.Radio18699.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared by every intent: LOAD and EXPAND
     * replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The builder, storage and flags are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.Builder builder;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage storage;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio18699_PlaylistManager() {
        super("Radio18699_PlaylistManager");
    }

    /**
     * These helpers read the stored status rather than the field, so any component with a
     * ContextWrapper can ask without binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the preferences name with a trailing dot appended.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a storage that is still loading or saving as cancelled, but leaves it alone while
        // the status is SAVING so a save in progress can complete.
        if (!(this.status == PlaylistStatus.SAVING || this.storage == null || !(this.storage.isLoading() || this.storage.isSaving()))) {
            this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio18699_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist result;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends the job at once with ERROR_LOADING and an error
                // broadcast that carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                result = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading returns, since storage and builder only
                // report it once their step has stopped; it wins over any result.
                if (this.cancelled || ((this.storage != null && this.storage.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean save;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra reads as 0, which is not a valid resource id, so all four
                    // arrays must be supplied for getStringArray to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty output name turns saving off even when SAVE_AFTER_EXPANDING is
                    // true; a null name leaves the flag in charge and then ends in ERROR_SAVING.
                    if ("".equals(outputFilename)) {
                        save = false;
                    } else {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist result = null;
                    // A CANCEL that arrived earlier in this instance stops the expansion before
                    // any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.builder = new Playlist.Builder(playlist.id, playlist.title);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.Builder playlistBuilder = this.builder;
                                playlistBuilder.artist = playlist.artist;
                                playlistBuilder.artworkUrl = playlist.artworkUrl;
                                playlistBuilder.album = playlist.album;
                                playlistBuilder.genre = playlist.genre;
                                result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder may be cancelled from the main thread while addTracks or build
                    // runs, so this is checked before the result is used.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before any save
                        // starts.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(result, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving a null currentPlaylist, or with a null or empty filename, ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. Example with the
     * default max age: a file written 25 hours ago gives an age of 90,000,000 ms, above
     * 86,400,000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.storage = new Playlist.PlaylistStorage();
        if (this.storage != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    return null;
                }
                long age = now - this.storage.timestamp;
                // A negative age means the stored timestamp lies ahead of the clock; that is
                // treated as stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = this.storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * Success returns early after the SAVED broadcast; null input and an IOException both fall
     * through to the shared ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the storage field lets onDestroy and onStartCommand see this save.
            this.storage = new Playlist.PlaylistStorage(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * UNKNOWN is returned when nothing has been stored yet; valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return result;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStoredStatus call made right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status name, not the enum, and must map it back with valueOf.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        // Filename and playlist id are added only when known, so receivers must allow for either
        // being absent.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // an earlier job is still running on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so later intents handled by this same instance also see the
            // cancellation.
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
