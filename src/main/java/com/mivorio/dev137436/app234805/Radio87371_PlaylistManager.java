/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches by action. Load reads a file through
 * Playlist.PlaylistStorage and checks its age. Expand rebuilds the static current playlist through
 * Playlist.Builder, adding tracks from four string-array resources. Save writes the current
 * playlist to a file. Each step records a PlaylistStatus in both a volatile field and shared
 * preferences, so the static helpers can read progress from any ContextWrapper. A cancel request
 * is handled on the main thread in onStartCommand, which flags the storage and builder objects
 * that the worker checks afterwards.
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
 * Background manager for working with Playlists. <p/> Example action intents:
 * <p/>
 * <code>
 * //Load a playlist from a file.
 * //Look for broadcast com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_LOADED when complete
 * Intent intent = Radio87371_PlaylistManager.createLoadIntent(android.content.Context.getApplicationContext(), String fileName);
 * android.app.Activity.startService(intent);
 * </code> <p/>
 * <code>
 * //Expand a Playlist. Expanding will load the entries of the Playlist from resources.
 * //Look for broadcast com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_EXPANDED when complete
 * Intent intent = new Intent(android.content.ContextWrapper.getApplicationContext(), Radio87371_PlaylistManager.class);
 * intent.setAction(Radio87371_PlaylistManager.ACTION_EXPAND);
 * intent.putExtra(Radio87371_PlaylistManager.EXTRA_FILES_RES_ID, int id);
 * intent.putExtra(Radio87371_PlaylistManager.EXTRA_TITLES_RES_ID, int id);
 * intent.putExtra(Radio87371_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, int id);
 * intent.putExtra(Radio87371_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, int id);
 * android.app.Activity.startService(intent);
 * </code>
 */
public class Radio87371_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings. ACTION_CANCEL is acted on earlier, in
     * onStartCommand, and its worker branch does nothing.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.action.SAVE";
    /**
     * These broadcasts are sent through LocalBroadcastManager, so only receivers registered with
     * it in this process get them.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * EXTRA_STATUS carries a PlaylistStatus name() in the error and not-loaded broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app234805.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app234805.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app234805.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app234805.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * PREF_KEY names the shared preferences file, and PREF_KEY_STATUS is the key that holds the
     * status enum name.
     */
    private static final String PREF_KEY = "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * This field is static, so it is shared by every instance and by the static accessors. A
     * successful load or expand sets it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Each load or save replaces storage, and each
     * expand replaces builder, so a cancel only reaches the latest object.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.Builder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This flag is never reset while this instance lives. After a cancel, a later load in the same
     * instance reports CANCELLED_LOADING, and a later expand takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Radio87371_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio87371_PlaylistManager");
    }

    /**
     * Creates an intent to start the load action for a Playlist file.
     * <p/>
     * To cancel in-process action:<p/>
     * Intent intent = new Intent();<p/>
     * intent.setClass(this, Radio87371_PlaylistManager.class);<p/>
     * intent.setAction(ACTION_CANCEL);<p/>
     * startService(intent);<p/>
     *
     * @param context  The context used to start the service.
     * @param fileName Name of the file to load into the Playlist.
     * @return Returns the intent of the load action.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The intent is explicit, so it only reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87371_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 skips the staleness check, so a file loaded through this intent is
        // accepted whatever its timestamp.
        long maxAgeMilliSecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        return intent;
    }

    /**
     * @return Returns the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        // This is null until a load or expand succeeds, or after setCurrentPlaylist(null).
        return currentPlaylist;
    }

    /**
     * @return The current action prefix of the manager.
     */
    public static String getActionPrefix() {
        // This prefix matches the start of the ACTION_ and BROADCAST_ strings. It does not match
        // the EXTRA_ keys, which lack the "Radio87371." segment.
        return "com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.";
    }

    /**
     * Checks if the manager is currently expanding a playlist.
     *
     * @param context The Context used to read the stored status of the manager.
     * @return Returns bool whether expanding is currently in process.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The result comes from the persisted status, not from a live instance. The stored value
        // is never cleared, so it keeps reporting EXPANDING until some later setStatus call
        // overwrites it.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * * Checks if the manager is currently loading or expanding a playlist.
     *
     * @param context The Context used to read the stored status of the manager.
     * @return Returns bool whether loading or expanding is currently in process.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * * Checks if the manager is currently saving or expanding a playlist.
     *
     * @param context The Context used to read the stored status of the manager.
     * @return Returns bool whether saving or expanding is currently in process.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the manager's current status.
     *
     * @param context The Context used to read the stored status of the manager.
     * @return The PlaylistStatus of the manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The result is UNKNOWN when there are no preferences or no stored key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                // valueOf throws if the stored string is not a constant name. setStatus only ever
                // writes name() values.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Sets a loaded Playlist as the current active Playlist. Normally setting a current Playlist is done automatically.
     *
     * @param playlist The current active Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This replaces the static reference that the expand and save actions read. onHandleIntent
        // calls it from the worker thread.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is set here, before any onHandleIntent call, and every broadcast
        // below depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the storage is left alone so the write can finish. Otherwise
        // a load or save that is still running is flagged CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isLoading() || this.storage.isSaving())) {
            this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        // A builder that is running or waiting to run is cancelled, so an expand does not outlive
        // the service.
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Handling cancel here
        // lets it reach a worker that is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }

                if (this.builder != null) {
                    this.builder.cancel();
                }

                // The cancel intent is still passed to super, which queues it for onHandleIntent,
                // where its branch is empty.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                this.setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default only applies when the extra is absent.
                // createLoadIntent always sets it to 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name stops the load with ERROR_LOADING. When the name is
                // null, the error broadcast carries no file-name extra.
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // or at LOADING when the storage reports failure without throwing.
                    Playlist playlist = this.loadPlaylist(fileName, maxAge);

                    // Cancellation is checked after the load returns, so even a playlist that
                    // loaded successfully is dropped, and the status becomes CANCELLED_LOADING.
                    if (this.cancelled || (this.storage != null && this.storage.isCancelled()) ||
                            (this.builder != null && this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expand works on the static current playlist, so a load or setCurrentPlaylist
                // must have happened first.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    // The id is captured here so the error broadcasts after the build can still
                    // carry it.
                    String playlistId = playlist.id;

                    // Each id must name a string-array resource. An absent extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving after expansion needs the flag and a file name that is not empty. A
                    // null name passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips the build completely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new builder replaces the field before the build starts, so a
                            // cancel from onStartCommand or onDestroy targets this build.
                            this.builder = new Playlist.Builder(playlist.id, playlist.title);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The Builder constructor only takes id and title, so the other
                                // metadata is copied from the source playlist.
                                this.builder.artist = playlist.artist;
                                this.builder.artworkUrl = playlist.artworkUrl;
                                this.builder.album = playlist.album;
                                this.builder.genre = playlist.genre;

                                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Builder cancellation is tested first, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is stored before AudioService is told and before the broadcast
                        // is sent.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers see the new tracks.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs synchronously on this worker thread after the expanded
                        // broadcast. It moves the status to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // This saves the static current playlist. A null playlist, or a null or empty
                // name, ends in ERROR_SAVING with an error broadcast.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the storage loaded it without cancel or failure and it is not
     * older than maxAgeInMilliSecs. Every other path returns null and records the reason in the
     * status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        Playlist playlist = null;

        // The storage is stored in the field before load starts, so a cancel on the main thread
        // can flag it during the read.
        this.storage = new Playlist.PlaylistStorage();

        if (this.storage != null) {
            try {
                // The current time is taken before the load, so the time the read takes does not
                // count toward the file's age.
                final long nowInMilliSecs = System.currentTimeMillis();
                this.storage.load(this, fileName);

                // This early return leaves the status at LOADING. The caller separates
                // cancellation from failure by checking storage.isCancelled().
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    return playlist;
                }

                // The storage timestamp must be in epoch milliseconds for this difference to mean
                // anything.
                final long ageInMilliSecs = nowInMilliSecs - this.storage.timestamp;

                // Example: with a max age of 86,400,000 (one day) and a file saved 25 hours ago,
                // the age is 90,000,000, so the file is STALE and null is returned. A timestamp in
                // the future gives a negative age and is also stale.
                if (maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.storage.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified on the worker thread, before onHandleIntent sets
                    // the current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveToFileName) {
        // A null playlist or a null or empty target name fails at once, with the name passed on to
        // the error broadcast.
        if (playlist == null || saveToFileName == null || "".equals(saveToFileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(saveToFileName, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);

            // The field now refers to this save, so onDestroy's check applies to it.
            this.storage = new Playlist.PlaylistStorage(playlist);

            if (this.storage == null) {
            } else {
                try {
                    // The SAVED status and the broadcast happen only if save returns without
                    // throwing.
                    this.storage.save(this, saveToFileName);
                    this.setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, saveToFileName);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(saveToFileName, null);
                }
            }
        }
    }

    /**
     * The status is written to the field and to the preferences file that readStatus uses.
     * commit() writes synchronously, so a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The same file and mode readStatus uses.
        SharedPreferences prefs = this.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the status first, as each call site does.
     * The file-name and id extras are left out when they are null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
}
