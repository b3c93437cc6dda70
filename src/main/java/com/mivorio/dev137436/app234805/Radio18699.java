/*
 * Shows a radio playlist in a RecyclerView with embedded play, pause and stop controls. Playback
 * goes through a bound AudioService and downloads through a bound AudioCacheService; both are
 * bound in onStart and unbound in onStop. The list is either built straight from resource arrays
 * or, when those arrays describe an expandable list, requested from Radio18699_PlaylistManager
 * with LOAD, EXPAND and SAVE intents; the results come back as local broadcasts that
 * PlaylistManagerReceiver merges with the service through syncWithService. AudioServiceReceiver
 * copies the service's state, position and now-playing text into the controls, but only while the
 * service holds this activity's playlist. Track info uses two managed dialogs: preparing the
 * progress dialog starts a loader whose callback posts to the main thread, fills the trackInfo
 * fields and shows the info dialog.
 */
package com.mivorio.dev137436.app234805;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio18699 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static private boolean enabled = true;

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * switch on them, and any other id is handed to the base class.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Background of the music_controls bar. It is only updated when the toolbar swatch arrives
     * with a color other than 0xffffffff.
     */
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track info scroller. onSaveInstanceState stores it only while
     * the info dialog is showing, onPrepareDialog restores it with a posted scrollTo, and it is
     * reset to 0 each time info for a new track is shown.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings hold what DIALOG_TRACK_INFO displays. A null or empty value hides
     * that section, except the title, which falls back to the track_has_no_title string. They are
     * all saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the moment a lookup is requested until
     * its loader reports back or is cancelled. It is saved as a parcelable so that a recreated
     * activity still knows which item the progress dialog belongs to.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader: a MetadataLoader, AssetInfoLoader or ProbeTask, all assignable to
     * TrackInfoTask. It is cancelled when the progress dialog is cancelled and in onDestroy.
     * Callbacks set it back to null before posting their UI work.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata lookup returned no stats. isNewHtml compares against
     * it so a failed stream is not queried again; it shows item-only info instead. It survives
     * recreation under the "LastBad7Html" key, so that key must match in onSaveInstanceState and
     * onCreate.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. In that case the list comes
     * from the playlist manager, is saved in onStop and is reloaded or re-expanded in onRestart.
     * The value is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. While it is true, setupPlaylistView and onServiceConnected start
     * track 0 once both the playlist and the service are available, then clear it.
     */
    private boolean pendingAutoRefresh;
    private  boolean retainingConfig;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it, and onStop unregisters it and sets it back to null, so the null checks
     * keep a second onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers listen on this in-process LocalBroadcastManager, so only broadcasts sent
     * through it reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the last created options menu. It is null before the menu exists or
     * when the refresh item was removed; startRefreshing then only records progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before refreshMenuItem existed. onCreateOptionsMenu expands the
     * action view once the item appears. The flag is saved across recreation and cleared by
     * stopRefreshing.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It follows playlistExpandable, since
     * only expandable lists can be refreshed through the manager.
     */
    private boolean needRefreshAction;
    /**
     * Set by playerConnection when the bind completes. It stays set after onServiceDisconnected
     * and is cleared only in onDestroy, which is why nearly every use is preceded by a null check.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True while DIALOG_TRACK_INFO is up; its OK button and cancel listener clear it. After
     * recreation a true value also keeps onCreate from accepting a day-old stored playlist.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be replaced by the manager's broadcast list or by the
     * service's own instance when the two are the same list.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private CacheStatus playlistLoaderTask;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    int appNameId = -1;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and track index of a set-as request that
     * is waiting on a permission. -1 means nothing is pending, and the two fields are always set
     * and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text. It keeps this initial
     * value until applyToolbarColor reads a theme color or receives a swatch color.
     */
    private int primaryColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Blink phase toggled by blinkTimer on each tick; it decides whether the next tick shows or
     * hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread. The loader callbacks depend on that to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 if absent. It is played once, as soon as
     * both the playlist and the service are available, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text put in the track title view. It is saved and restored so the title survives
     * recreation, and is compared with the no_track string to decide whether a stop should blank
     * it.
     */
    private String statusText;
    /**
     * Static and shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ParentChecker sharedActivityState = new ParentChecker();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio18699_activity_title);

        // See if we need to embed player controls.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only in layouts that reserve room for player controls. Inflating it
        // swaps in radio_controls, and NO_ID leaves the inflated root with the id it has in its
        // own layout.
        if (vs != null) {
            // We need to inflate the music player.
            int layoutId = R.layout.radio_controls;
            vs.setLayoutResource(layoutId);
            vs.setInflatedId(ViewStub.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, and a missing one gets no listener.
        // updatePlayControls repeats the same lazy lookup, so either path can fill the fields
        // first.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter changes do not force a full
        // relayout of the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameId as not yet looked up. The value taken here is later passed to
        // AppNameHelper.getAppName when building share text.
        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }

        // Handle saved state
        boolean lostInstance = false;
        // lostInstance becomes true when the activity is recreated while the info dialog was
        // showing or a lookup was pending. The expandable-playlist branch below reads it to choose
        // maxAge.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lostInstance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key was not saved, which onSaveInstanceState
            // does whenever no lookup was pending. The framework later recreates the managed
            // progress dialog, and its onPrepareDialog restarts the lookup for this item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                lostInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status back into the title view. setTrackTitle also stores it in
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restoring playlistExpandable here matters for the manager-busy branch below, which
            // recomputes it only on a fresh start.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoRefresh = false;

        // Two paths. If the manager is idle, decide between an expandable list loaded through the
        // manager and a fixed list built from resources. If it is already loading or expanding,
        // show the list it holds and wait for its broadcast.
        if (!Radio18699_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize playlist and start service to load default playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio18699_track_types, R.array.Radio18699_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the menu; the load result arrives later as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                needRefreshAction = true;
                long maxAge = 0; // load as fast as possible.
                // Disable auto-loading for some changes in state such as orientation changes.
                if (!showingTrackInfo && !lostInstance) {
                    // A stored playlist up to one day old is accepted. After a recreation with
                    // track info showing or pending, maxAge stays 0.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // Fixed list built from the same four resource arrays the manager uses, with the
                // same name, modes and id that expandPlaylist gives its template, and AUTOMATIC
                // expand mode.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Radio18699/radio_playlist_234805_137436_18699";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Radio18699_track_files,
                        R.array.Radio18699_track_titles,
                        R.array.Radio18699_track_descriptions,
                        R.array.Radio18699_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches or updates the adapter now, because no manager broadcast will follow
                // for a fixed list.
                setupPlaylistView();
            }
        } else {
            // The list the manager already holds is shown until its broadcast brings the new one.
            playlist = Radio18699_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                setupPlaylistView();
            }
            // Only a fresh start recomputes these flags here; after recreation the saved values
            // from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio18699_track_types, R.array.Radio18699_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows refresh progress while an expansion is running. If the menu does not exist
            // yet, startRefreshing only sets progressWhenReady, and onCreateOptionsMenu starts the
            // progress later.
            if (Radio18699_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume controls will control music only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Keep track of display rotations.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded so that later configuration changes can be compared with it.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColor(0xffffffff);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity. audio_main must contain the recycler, the
        // music_controls stub and the view ids looked up in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolBarColor, int toolBarTextColor) {
        // A swatch of 0xffffffff leaves the controls background as it is. The text color is still
        // passed on, and applyToolbarColor reads 0xffffffff as a request for the theme color.
        if (toolBarColor != 0xffffffff) {
            this.toolbarColor = toolBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(toolBarTextColor);
    }

    /**
     * color 0xffffffff means "read the primary color from the toolbar theme". If the theme has no
     * toolbar_theme attribute, primaryColor keeps its previous value, 0xdfffffff at first.
     * toolbarTintColor falls back to primaryColor when the theme gives no secondary color.
     */
    private void applyToolbarColor(int color) {
        if (color == 0xffffffff) {
            // Pick up the primary color from the theme
            int ptid = ThemeUtils.resolveAttribute(Radio18699.this, R.attr.toolbar_theme);
            if (ptid != 0) {
                color = ThemeUtils.getColor(ThemeUtils.obtainStyle(Radio18699.this, ptid));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // With no toolbar_theme attribute, ttid is 0 and the tint stays equal to primaryColor.
        toolbarTintColor = primaryColor;
        int ttid = ThemeUtils.resolveAttribute(Radio18699.this, R.attr.toolbar_theme);
        if (ttid != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, ttid), toolbarTintColor);
        }

        // Apply the color filters to icons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onStart() {
        // The player type preference is re-read on every start, so a change made elsewhere takes
        // effect when the screen returns.
        super.onStart();

        // Set the preference for our player
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app234805.audio.action.START", null, Radio18699.this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, without a guard, and onStop unbinds it
        // unconditionally, so the two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Set up receivers
        if (audioServiceReceiver == null) {
            // Set up the local receiver for player updates
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev137436.app234805.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Ringtone results come back from SetRingtoneService on these two actions.
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev137436.app234805.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        // The playlist manager reports load, save, expand and error results on these actions;
        // PlaylistManagerReceiver acts on them.
        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // If audioService is still held from an earlier start, the controls update right away;
        // otherwise onServiceConnected does it once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save settings
        if (playlistExpandable && !Radio18699_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads this activity's fields, so it is cancelled before the services are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind the player service again.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updatePlaybackUi look the view up again and
        // rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and drops progressWhenReady, so a stopped screen does not
        // show a stale spinner on return.
        stopRefreshing();
        // The blinking stops with the screen; onServiceConnected starts it again on a paused track.
        blinkTimer.stop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded. EXPANDED status triggers a fresh expansion and SAVED
        // a load that accepts a stored list up to one day old; any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            // Re-load the playlist if expanded or saved.
            PlaylistStatus status = Radio18699_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent activity can be reached, under the "material"
        // key.
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of candidate parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio18699_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Initialize Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onPause() {
        // Stores the first fully visible row, the player state and the current track index before
        // the activity leaves the foreground.
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels an info lookup still running, so its callback cannot post dialog work to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Drops the service reference only here; onStop has already unbound it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // If the permission is now granted and a request is pending, the storage permission step
        // follows; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    setAudioAsWithPermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate under the same keys, so a key renamed
        // on one side must be renamed on the other.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog and its view exist; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is inflated once per dialog creation and kept in trackInfoView,
                // because onPrepareDialog fills it in again on every show.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag keeps a later recreation from restoring the
                                // info dialog after the user closed it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while a loader runs. Cancelling it, for
                // example with Back, stops the loader, forgets the item and removes the dialog so
                // the next request builds a new one.
                ProgressDialog pBar = new ProgressDialog(this);
                pBar.setMessage(getString(R.string.getting_track_info));
                pBar.setIndeterminate(true);
                pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pBar;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        // Called by the framework before each showDialog display, including when managed dialogs
        // are restored after recreation, so lookups are started from here rather than where
        // showDialog is called.
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The five sections share one rule: heading, divider line and text are all VISIBLE
                // when the value is non-empty, and all GONE otherwise. The title is always shown,
                // with a fallback string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    // Set title
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set artist
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Set album
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Set the scroll asynchronously, because the layout isn't ready just yet ...
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll has to wait until the dialog has laid out its
                                // content, so it is posted to the scroller. It restores the saved
                                // offset after a rotation and uses 0 for newly fetched info.
                                scroller.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Three lookup paths. A live stream gets listener stats from MetadataLoader, a
                // packaged asset gets file metadata from AssetInfoLoader, and any other URI is
                // probed by ProbeTask. Each ends by posting UI work that removes this dialog and
                // shows DIALOG_TRACK_INFO.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        String itemUri = item.uri;
                        // A stream whose URI matches lastBadHtml skips the network lookup and
                        // shows only what the item carries, through ListenerStats.empty().
                        if (isNewHtml(itemUri)) {
                            // Load the stream statistics.
                            pendingTrackItem = item;

                            // For streams only onStatsCompleted does anything; the metadata and
                            // cancel callbacks are left empty.
                            StatsCallback cb = new StatsCallback() {

                                @Override
                                public void onStatsCompleted(ListenerStats stats) {
                                    // null or empty stats mark this URI as failed, so the next request
                                    // for the same stream takes the no-lookup path above.
                                    if (stats == null || stats == ListenerStats.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    // showTrackInfo clears the task and item references and posts
                                    // the dialog switch to the main thread.
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onStatsCancelled() {
                                }

                                @Override
                                public void onMetadataCompleted(AudioMetadata metadata) {
                                }

                                @Override
                                public void onMetadataCancelled() {
                                }
                            };

                            MetadataLoader loader = new MetadataLoader(cb);
                            trackInfoTask = loader;
                            // The loader receives the stream URI as its only argument.
                            loader.execute(itemUri);
                        } else {
                            // No new html, show what's there
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // Files and assets are described by their metadata instead of listener
                        // stats.
                        pendingTrackItem = item;

                        StatsCallback cb = new StatsCallback() {

                            @Override
                            public void onMetadataCompleted(
                                    final AudioMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // A metadata title that is null or empty falls back to
                                            // the item's title. The listener statistics section is
                                            // emptied so it stays hidden for files.
                                            trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onMetadataCancelled() {
                            }

                            @Override
                            public void onStatsCompleted(ListenerStats stats) {
                            }

                            @Override
                            public void onStatsCancelled() {
                            }
                        };
                        // Assets are opened as file descriptors from the APK; other URIs are
                        // probed directly.
                        if (item.isAsset()) {
                            AssetInfoLoader at = new AssetInfoLoader(cb);
                            trackInfoTask = at;
                            try {
                                // Build the asset path.
                                String assetPath = item.uri;
                                // A non-empty playlist folder is prefixed to the asset name:
                                // folder "radio" and uri "a.mp3" give "radio/a.mp3". A null or
                                // empty folder leaves the uri as it is.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then shows the info the item itself
                                // carries.
                                at.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // Show what the item itself knows
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // A null stats argument makes fillTrackInfo use only
                                            // the item's title and description.
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // For any other URI the probe reads metadata from the URI itself.
                            ProbeTask probeTask = new ProbeTask(cb);

                            // Kick off the task
                            trackInfoTask = probeTask;
                            probeTask.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item, for example after a recreation where the lookup had already
                    // finished. The removal is posted so it runs after the current show has
                    // completed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated whole, then the share and refresh items are removed or adjusted
        // according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareActionEnabled the share item is forced into the toolbar with its icon; without
        // it, the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A refresh that started before the
        // menu existed gets its progress shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String listeningTo = "";

                // A prepared service is preferred. Its now-playing text is used unless it equals
                // the no_track string, and a stream's URI is appended: now playing "Song A" on
                // stream uri "s1" gives the listening_to text for "Song A", then " s1".
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else {
                    // Without a prepared service, the playlist's current item is described
                    // instead, provided a current index is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = buildNowPlayingText(currentItem);
                    }
                }

                // If neither branch produced text, for example with no service and no current
                // index, the share text names the app instead.
                if (listeningTo.length() == 0) {
                    String appName = AppNameHelper.getAppName(this, appNameId);
                    listeningTo = getString(R.string.listening_to, appName);
                }

                // Plain text ACTION_SEND; the system lets the user pick which app receives it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The text to be shared.
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.stop:
                // The stop action is delivered through startService with the service's own action
                // string and class.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh: {
                // Save existing state.
                saveListState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.goto_current_track:
                // This item only shows a message; it does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class is also asked, and the
            // method returns false if the base class declines.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a playlist exists; otherwise they go
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        // Any item not handled here goes to the base activity; returning false lets the system
        // keep looking for a handler.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Track menu items use the group id for the action and the item id for the track index, as set
     * in onCreateItemContextMenu. An item id of -1 never comes from that menu and goes straight to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int action = item.getGroupId();
        switch (action) {
            // Groups 1 to 3 are the set-as actions, each gated by its menu flag. Group 2 with item
            // id 5, for example, asks to set track 5 as the notification sound once write-settings
            // and storage permission are granted.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // Settings can be written already, so the flow goes straight to the
                        // storage permission check.
                        setAudioAsWithPermission(1, trackIndex);
                    }
                    else {
                        // Otherwise the user is sent to the system write-settings screen, and
                        // onActivityResult continues with code 50.
                        requestWriteSettings(1, trackIndex);
                    }
                }
            }
            break;

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
            }
            break;

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
            }
            break;

            // Shares the long-pressed track rather than the current one. The text comes from
            // buildNowPlayingText, and the app name is used when that text is empty.
            case 4: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, appNameId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // The text to be shared.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
            }
            break;

            // Stores the item and shows the progress dialog; onPrepareDialog then picks the loader
            // and starts it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download-then-play for one file track. A PLAY intent for this index is wrapped in a
            // PendingIntent that the cache service fires once the download completes.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download, then play just that one.
                        int reqCode = IdGenerator.nextId();

                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev137436.app234805.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
                        // Tell the service where to get the playlist when it is ready to play.
                        if (playlist != null) {
                            // The playlist id, the manager's prefs name and a PendingIntent that
                            // loads DEFAULT_PLAYLIST_FILE let the service find this list when the
                            // download finishes.
                            intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio18699_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev137436.app234805.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio18699_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILE);
                        PendingIntent loadPi = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);

                        intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_LOAD_INTENT", loadPi);

                        PendingIntent pi = PendingIntent.getService(this, reqCode, intent, 0);
                        if (pi != null) {
                            // A bound cache service takes the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries it to the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pi);
                            }
                            else {
                                // Then go ahead and launch it in the service.
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT", pi);

                                startService(cacheIntent);
                            }
                        } else {
                            // Without a PendingIntent nothing is started, and the user is told the
                            // audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
            }
            break;

            // Plain download without autoplay. Live streams and items that are not downloadable
            // fall through without any action.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        } else {
                            // Then go ahead and launch it in the service.
                            Intent cacheIntent = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; without one the item is still reported as
            // handled.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
            }
            break;

            // Both play groups start the track and report it handled.
            case 14:
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;

            // Pause acts only when the service holds this playlist and the long-pressed track is
            // its current track; any other track is left alone.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            // Stop uses the same current-track test as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Eject sets the stored progress for the item's key to 0. If the track is the one
            // playing, the service first clears it. Either way the list is redrawn so the row
            // shows the change.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean ejected = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Stop current playing track.
                        audioService.clearCurrentTrack();

                        if (audioCacheService != null) {
                            // Eject the track.
                            audioCacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        ejected = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        ejected = true;
                    }

                    if (ejected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached copy, directly through the bound cache service or with a DELETE
            // intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            // Then go ahead and launch it in the service.
                            Intent cacheIntent = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
            }
            break;

            // Groups not listed here belong to the base activity's menus.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View _button) {

        // Do something in response to button
        if (_button != null) {
            // Buttons are told apart by view id, so this one listener serves every control in the
            // bar.
            int buttonId = _button.getId();
            switch (buttonId) {
                case R.id.play:
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // When the service is playing this list, the service moves to the previous
                    // track; otherwise only this list's cursor moves and the rows are redrawn.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null,
                                Radio18699.this, audioService.getClass()));
                    } else {
                        // Not playing this playlist, so just move the cursor.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null,
                                Radio18699.this, audioService.getClass()));
                    } else {
                        // Not playing this playlist, so just move the cursor.
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, and shows a toast naming the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
                    // playlist, the cycle starts from OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case  ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int track) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (track < 0) {
            return;
        }

        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // first look up the information corresponding to this context menu item
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony device; the notification, alarm and share
            // entries depend only on their flags.
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Updates this list and the service's list, which may be different objects, then stores the
     * mode under PLAYLIST_MODE, where getShuffleMode reads it for later loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Also store these settings for future list loads.
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter and this list through its field, then the mode
     * is stored under REPEAT_MODE. The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers reset
     * repeatMode to OFF on the list they receive.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Also store these settings for future list loads.
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Private Methods

    private void updatePlaybackUi() {
        // Update text and controls if we know what is happening
        if (audioService != null && isPlayingPlaylist()) {
            // Update text
            if (audioService.isPrepared()) {
                // The title is written only when trackTitleView is null, which happens after
                // onStop or playTrack. Other updates come through NOW_PLAYING_TEXT_CHANGED.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String elapsedTime = "0:00";
                // A position of -1 means none is known, and the time shows "0:00".
                if (seekPosition != -1) {
                    elapsedTime = TimeFormatter.format(seekPosition);
                }
                setTimeText(elapsedTime);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the once-per-second progressUpdater chain, which keeps
                        // rescheduling itself while the service is playing.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // Make sure time is reset.
                setTimeText("0:00");
            }
            // Update buttons
            boolean playing = audioService.isPlaying();
            // The play and pause buttons follow the playing state; the service must hold this list
            // for pause to show.
            updatePlayControls(playing);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The result arrives as
     * PLAYLIST_EXPANDED, and because SAVE_AFTER_EXPANDING is set, the manager saves it to
     * DEFAULT_PLAYLIST_FILE.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio18699_PlaylistManager.class);
        // Expansion metadata for the manager
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio18699/radio_playlist_234805_137436_18699";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Prepare manager for expansion
        Radio18699_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILES_RES_ID", R.array.Radio18699_track_files);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio18699_track_titles);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio18699_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio18699_track_types);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress until the PLAYLIST_EXPANDED or ERROR broadcast calls
        // stopRefreshing.
        startRefreshing();
    }

    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and reused. Later calls only swap its playlist, which keeps
        // the list's scroll and view state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio18699));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved list position.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int restoreIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // The track starts only if the service is stopped, or paused on some other list,
                // so a pause on this list is not overridden. autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoRefresh) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending, there is nothing to clear.
                return;
            }
            pendingAutoRefresh = false;
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            if (visiblePosition == RecyclerView.NO_POSITION) {
                // No extra views are currently showing; just use the first one
                visiblePosition = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    // The player state name and current index are stored next to the scroll row in
                    // the same preferences file.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily because the controls come from an optional stub.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int track) {
        if (playlist != null) {
            // The cursor is set first, so the playlist the service receives already points at the
            // chosen track.
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        // The adapter lookup checks that the position maps to an item; without one, or without a
        // service, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(track);
        }

        if (item != null && audioService != null) {
            // Set the playlist and start playing.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Auto-resume is turned off so the service only plays what this explicit PLAY intent
            // asks for.
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", track);
            startService(playIntent);

            // Forces the next updatePlaybackUi to write the new track's title.
            trackTitleView = null;

            // If the bind was lost, the PLAY intent is used to bind again, and onServiceConnected
            // updates the controls. serviceStarted is set so onStop unbinds it.
            if (!serviceBound) {
                this.serviceStarted = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText records the title so onSaveInstanceState can keep it across recreation.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * type is a RingtoneManager ringtone, notification or alarm type, named by getTypeName. This
     * needs mounted external storage and rejects live streams, and ringtones need telephony. The
     * work runs in SetRingtoneService.
     */
    private void setAudioAs(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An index outside the playlist leaves item null and shows the could-not-get-item
                // message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can't be set on devices without telephony.
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder for asset paths and the
                    // RingtoneManager type, and reports back with RINGTONE_SET or ERROR.
                    Intent setRingtoneIntent = new Intent(Radio18699.this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; anything else throws. Callers
     * must convert request code 3 to TYPE_ALARM first.
     */
    private String getTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Without
     * storage permission, the request stays parked and onRequestPermissionsResult
     * finishes it.
     */
    private void setAudioAsWithPermission(int requestCode, int requestValue) {
        // Remember the request code and the value for the permission result
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;

        // WRITE_EXTERNAL_STORAGE is checked after write-settings. If the system suggests a
        // rationale, the explanation dialog comes first; otherwise the permission is requested
        // directly, with the action code as the request code.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored action code is used as the request code, so
                                        // onRequestPermissionsResult can map it back to 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio18699.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do nothing.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Do nothing.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The pending values stay set, so the permission result can finish the request.
            return;
        }

        // Permission is already granted, so the request runs now and the pending values are
        // cleared.
        switch (requestCode) {
            case 1:
                setAudioAs(requestValue, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAs(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAs(requestValue, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * The pending track index is used with the same request code to type mapping. The pending
     * values are cleared whatever the result, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the request was interrupted, and that counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The positive and negative buttons share one listener, so callers tell them apart by the
        // which argument; dismissing with Back calls the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)", and a stream adds a space and its URI. Without a title, the URI alone
     * is used, and the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemName = "";

        // Use the title with its details, or fall back to the uri.
        if (item != null) {
            if (item != null && item.title != null && item.title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                itemName = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    // Create a '(Artist, Album, Year)' suffix
                    itemName += " (";
                    if (hasArtist) {
                        itemName += artistName;
                        if (hasAlbum) {
                            itemName += ", " + albumName;
                        }
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemName += albumName;
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemName += year;
                    }

                    itemName += ")";
                }

                if (item.isStream()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
            }
            else if (item != null && item.uri != null && item.uri.length() > 0) {
                itemName = item.uri;
            }
        }

        return getString(R.string.listening_to, itemName);
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // References are dropped immediately on the callback's thread, so a later cancel of the
        // progress dialog finds nothing to stop.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // creates it fresh and onPrepareDialog runs again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only a ListenerStats that is neither null nor the exact ListenerStats.empty() object fills the
     * listener block. Artist, album and year are emptied so those dialog sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        if (stats != null && stats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            // When the stats carry a song title, it follows the item title after a blank line:
            // item "Station" and song "Tune" give "Station", an empty line, then "Tune", using the
            // platform line separator.
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + stats.getSongTitle() : item.title;
            // status nonzero reads as online, zero as offline.
            shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * When a new instance of the list arrives, this keeps it in step with the service. The
     * service's current track is found in the new list, its playback state is copied, and the new
     * list is handed to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.initialize();
                // If the service already holds exactly this activity's list, the index is left
                // alone and only the state is copied.
                if (!svcPlaylist.isIdentical(playlist)) {
                    // A service playing some other list keeps it; the method returns without
                    // handing over the new one.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is rechecked when it is -1 or points at an item other
                    // than the one playing. Lookup goes by item, then by URI: an item that was at
                    // 3 in the old list and now sits at 5 gives 5.
                    if (serviceIndex == -1
                            || !AudioItem.isSame(svcPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // Find the service track in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            serviceIndex = newPlaylist.indexOf(current);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves its cursor untouched.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Also copy the playing state
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached either after syncing or when the service holds no playlist yet; in both
            // cases the new list becomes the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The file name is resolved inside the cache service's directory; a null or empty name, or no
     * bound cache service, counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cacheMap.getDirectory(), fileName).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time text visible, so a blink stopped on its hidden phase does not
     * leave it hidden. This happens only when the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, like the other control views, and may not exist in the
        // layout.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * With a menu item, the progress shows now; without one, progressWhenReady defers it to
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updatePlayControls(boolean playing) {
        // Pause is shown only while playing a list the service shares with this activity; play and
        // pause are never both visible.
        boolean showPause = false;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private static String getEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    private boolean isPhone() {
        boolean ret = false;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        if (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            ret = true;
        }
        return ret;
    }

    private void requestWriteSettings(final int requestCode, final int requestValue) {
        // The request is stored before the dialog, so onActivityResult with code 50 can pick it up
        // after the settings screen.
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = requestValue;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.  setAudioAs will be invoked on return.
                                int MANAGE_WRITE_SETTINGS = 50;
                                // Opens the system screen that grants write-settings to this app's
                                // package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app234805"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing.
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Don't do anything.
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                }
        );
        return;
    }

    /**
     * The intent names only the file, so the list to save is placed in the manager's shared slot
     * first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.action.SAVE",
                null, this, Radio18699_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
        Radio18699_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis bounds how old a stored list may be: 0 asks for the freshest, and a day accepts
     * one saved within 24 hours. The manager answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.action.LOAD",
                null, this, Radio18699_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean canWriteSettings() {
        boolean ret = true;
        // Before API 23 there is no runtime write-settings permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds the same list, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode the user chose last, as setShuffleMode stores it
        String stored = getAudioPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw. Without a stored
        // mode, the order of fallbacks is this list, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPrefs() {
        // Preferences file shared by the shuffle and repeat settings, separate from the
        // activity-private preferences that hold scroll state.
        return getSharedPreferences("com.mivorio.dev137436.app234805.AudioActivity", MODE_PRIVATE);
    }

    private void showToast(String toastText) {
        if (toastText == null || toastText.length() <= 0) {
            return;
        }
        // One Toast is reused, so quick repeated toggles replace its text instead of queuing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    private boolean isNewHtml(String itemUri) {
        // A null URI also returns false, so a stream without a URI skips the lookup.
        boolean ret = itemUri != null && !itemUri.equals(lastBadHtml);
        return ret;
    }

    /**
     * Refreshes the position once a second while the service plays, and stops rescheduling when it
     * does not. It posts through the seek bar when one exists and through the time view otherwise.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // Reset the text
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // Reset the text
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bind to this app's service
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Reattaching to a paused track restarts the blinking that onStop ended.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist runningPlaylist = audioService.getPlaylist();
                // If the service is already running a non-empty copy of this list, that instance
                // is adopted so both sides share one cursor. If it holds nothing, this list is
                // handed over; a different non-empty list is left in place.
                if (runningPlaylist != null && runningPlaylist.size() != 0) {
                    if (playlist.isSameAs(runningPlaylist)) {
                        // Take over the playlist the service is already using.
                        playlist = runningPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Show the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runningPlaylist);
                        }
                    }
                }
                else {
                    // Pass the playlist into the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play request wins over pendingAutoRefresh, and both are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                    return;
                }
                if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; the interval is set by
     * RepeatingTicker.
     */
    private RepeatingTicker blinkTimer = new RepeatingTicker(new Runnable() {
        @Override public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    ////////////////////////////////////////////////////////////////////////////////
    // Service Connections
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bind to this app's service
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before the load request for this activity's cache is
            // made.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio18699_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache service also drops the loader task reference.
            playlistLoaderTask = null;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////
    // Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We are only interested in our playlist right now.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;

                    // A stop resets the progress and blanks the title, unless the title already
                    // shows the no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Update text and controls if we know what is happening
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // A paused track blinks its time, and the play button comes back.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change, the rows are redrawn so each one shows the track's
                // current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String elapsedTime = TimeFormatter.format(seekPosition);
                    setTimeText(elapsedTime);
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    String elapsedTime = TimeFormatter.format(seekPosition);
                    setTimeText(elapsedTime);
                }
            }
            else if ("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, real text
                // is blanked instead of shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev137436.app234805.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Service errors are shown in the title line in place of the track name.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app234805.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now.
                boolean passToService = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio18699_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Loaded lists always start with repeat OFF and the stored or fallback shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the newly loaded list with the list in the service.
                    syncWithService(playlist);
                    setupPlaylistView();

                    // Save the list for the next time we use it.
                    savePlaylist();

                    // Pass the playlist into the service.  It will be paused and not played until we tell it to play.
                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If the service is already paused on this list, the time starts blinking.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the dynamic playlist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded list: the service only receives the expanded list if
                // it had none or had this one.
                boolean passToService = audioService != null
                            && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio18699_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the newly expanded list with the list in the service.
                    syncWithService(playlist);
                    // The manager saved the expanded list itself, so there is no savePlaylist
                    // here, unlike the loaded case.
                    setupPlaylistView();

                    // Pass the playlist into the service.  It will be paused and not played until we tell it to play.
                    if (passToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops whether or not an expanded list was available.
                stopRefreshing();
            }
            else if ("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev137436.app234805.Radio18699.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, stopping the refresh progress.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);

                    switch (state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache service's records for this playlist in line with the files on disk and with
     * what the service is playing. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads every field through it.
         */
        Radio18699 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The flags are read once per run. Unreadable storage makes every cached file
                // count as missing.
                boolean storageReadable = NetworkFlags.isStorageReadable();
                boolean wifiRequired = NetworkFlags.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not on this list, an empty item stands in for the
                    // current one, so no row counts as current.
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemUri);
                                // A cached record whose file is gone is marked not downloaded. A
                                // DOWNLOADED record is marked downloaded if its file exists, and
                                // reset to NONE if not.
                                if (ci.cached) {
                                    // If the file is gone, mark it unavailable.
                                    if (!(storageReadable && activity.isCachedFileAvailable(ci.localFile))) {
                                        activity.audioCacheService.markDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(ci.localFile)) {
                                        activity.audioCacheService.markDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Sync the caching state with the cache.
                                CacheItem.CacheItemStatus cacheStatus = ci.status;
                                // QUEUED downloads are started here only when the flag is set and
                                // the item is a downloadable file.
                                if (wifiRequired && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheItemStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheItemStatus.STREAMING) && (!playing || !isCurrent)) {
                                    // Stale state, so reset it to stopped.
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's row status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player service, only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(itemUri);
                                if (ci.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(ci.localFile)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(itemUri, false);
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(ci.localFile)) {
                                        activity.audioCacheService.markDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread, so a cancelled run touches no views.
            if (!this.isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////////
    // Constants
    public static final String DEFAULT_PLAYLIST_FILE = "Radio18699_playlist.json";

}
