/*
 * Shows one radio playlist in a list with play, pause and stop controls. Playback runs through a
 * bound AudioService and downloads through a bound AudioCacheService, mostly by sending them start
 * intents and reacting to their local broadcasts. The playlist is either built at once from
 * resource arrays or obtained through Radio87371_PlaylistManager, whose load, expand and save
 * results come back as broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop undoes both, so broadcasts reach the screen only between
 * those calls. Setting a track as a phone sound passes through a chain of permission steps that
 * carries its request in pendingType and pendingTrackIndex, and track details pass from a progress
 * dialog (id 3) to a details dialog (id 2) filled by background loaders.
 */
package com.mivorio.dev137436.app234805;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as its own click listener for the control buttons. Through the three this arguments that
 * refreshList passes to PlaylistAdapter, it is also the adapter's row-click and context-menu
 * listener.
 */
public class Radio87371 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it, with the string
     * "material", whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance
     * when both are the same list, and each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
     * replaces it with the manager's current playlist. It stays null until one of the onCreate
     * paths or a broadcast supplies it, so most users check it first.
     */
    private Playlist playlist;
    /**
     * Last background colour received in onToolbarSwatchReady, painted onto the controls strip.
     */
    private int toolbarColor;

    /**
     * -1 means not resolved yet; onCreate fills it from AppNameHelper, and the share actions use
     * it to name the app when no track text can be built.
     */
    int defaultTitleRes = -1;

    /**
     * Colour for the control icons and the title and time texts. applyToolbarTheme replaces it,
     * and it keeps its earlier value when no toolbar theme resolves.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;

    /**
     * Set when playerConnection connects and cleared only in onDestroy; onServiceDisconnected
     * leaves it in place. The connection arrives after onStart returns, which is why nearly every
     * use checks it for null.
     */
    private AudioService audioService;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds whenever serviceBinding
     * is set, even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The first four flags each gate one context-menu action, both when onCreateItemContextMenu
     * adds the entry and when onContextItemSelected handles it. shareAsAction instead decides
     * whether the options menu keeps its share item and shows it in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;

    /**
     * Records a refresh animation that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found. It is saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist can be expanded from
     * resources.
     */
    private boolean needRefreshAction;

    /**
     * Visibility to apply on the blinker's next tick; it flips after every tick.
     */
    private boolean blinkOn = false;

    /**
     * One-shot auto-play requests. autoPlayTrack comes from the "AutoPlayTrack" intent extra, with
     * -1 meaning none. Whichever of onServiceConnected or refreshList acts first plays the track
     * and clears both requests, so a later reconnect does not play it again.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;

    /**
     * True when the track list comes from Radio87371_PlaylistManager and can be refreshed; it
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager.
     * onStart creates and registers it, onStop unregisters and nulls it, so a repeated onStart
     * never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager broadcastManager;

    /**
     * A running cache reconciliation task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set by cacheConnection. While it is null, the download-and-play, download and delete actions
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Root view of the details dialog; onCreateDialog inflates it and onPrepareDialog fills its
     * sections.
     */
    private View trackInfoView;
    /**
     * The track-info fields are what dialog 2 displays. They survive recreation through
     * onSaveInstanceState and onCreate, and the loaders set them before showing the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details dialog 3 is fetching; non-null after a restore makes onCreate treat
     * track info as still on screen.
     */
    AudioItem pendingTrackItem;
    /**
     * Scroll offset of the details text, captured on save and re-applied when the dialog is
     * prepared; each new load resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;

    /**
     * The loader behind the progress dialog; cancelling that dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose statistics came back null or empty. It is written inside a
     * loader callback, and isNewBadHtml compares against it so that stream is not asked again.
     */
    volatile String lastBadHtml;

    private CacheStatus cacheLoader;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the loader
     * callbacks use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotationAtStart = -1;

    /**
     * A ringtone request waiting on a permission step. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and it doubles as the storage permission request code. -1 in
     * either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed; the
     * animation methods check it before use.
     */
    private MenuItem refreshItem;

    /**
     * Connects the audio service and reconciles its playlist with this screen's playlist, then
     * honours any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder must be a ServiceBinder; the null checks below allow for its reference
            // yielding no service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the title, time and buttons first; refreshPlaybackUi does nothing unless
            // the service already holds this playlist.
            refreshPlaybackUi();

            // onStop stopped the blinking, so it is restarted here when the service reconnects on
            // a paused track of this playlist.
            if (audioService != null && Radio87371.this.isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // With no playlist or an empty one in the service, this screen's list is handed over.
            // If the service holds the same list, its instance is adopted here and in the adapter,
            // so the current index and state stay shared. A different list in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(p)) {
                        // The playlists are the same.
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // An explicit track wins over playing the first track; both requests are cleared
                // so a second connection cannot repeat them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the download cache service. As soon as it connects, the service is pointed at its data
     * file and asked to load its saved state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Radio87371_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheLoader here means a later connection starts without stale cache
            // status.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private RepeatingTicker blinker = new RepeatingTicker(new Runnable() {
        // Each tick shows or hides the time according to blinkOn and then flips it, so consecutive
        // ticks alternate. Callers that stop the blinker set the view VISIBLE again, so the time
        // never stays hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position and shows it on the seek bar and time view, then reposts itself
     * one second later while the service reports playing; once playback stops, the chain ends. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the service's playlist isSameAs this screen's playlist. It does not mean audio is
     * playing: a stopped or paused service still counts if it holds this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra carries a PlaybackState constant name; valueOf throws if the
                // extra is missing or holds any other text.
                String state = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                switch (s) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // the blinking with the time visible, and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear title when finished playing, unless the title is the 'no track' title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the title, time and progress loop through
                    // refreshPlaybackUi, then shows the pause button and ends any blinking from a
                    // pause.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // Don't show the text while stopped, unless the title is the 'no track' title.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app234805.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Registered in onStart for the ringtone service's result and error broadcasts; both branches
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set.
            } else if ("com.mivorio.dev137436.app234805.SetRingtoneService.ERROR".equals(action)) {
                // Error.
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's
     * playlist, and a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced. It is true when the service
                // has no playlist or holds one that isSameAs the current list, and then the new
                // list is handed to the service below.
                boolean setListener = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // A list from the manager always starts with repeat off, while the shuffle mode
                // comes from the stored preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Radio87371_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is updated first so it keeps its current track. The list is then
                    // redrawn, and the loaded result is written back through the manager.
                    updateServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (setListener) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // As in onServiceConnected, a paused track of this list restarts the blinking
                    // after the swap.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setListener = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Radio87371_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (setListener) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved.
            } else if ("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name. A missing extra ends the
                // handler, and any other unknown name makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.STATUS");
                if (status == null) return;
                PlaylistStatus s = PlaylistStatus.valueOf(status);
                switch (s) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    // Only a failed expansion needs handling here, because it is the one case with
                    // a running refresh animation.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Hands the updated playlist to the audio service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service's list pp isIdentical to
        // this screen's playlist (which both callers have already set to newPlaylist), only the
        // playback state is copied. Otherwise pp must be the same list as newPlaylist, or the
        // method returns with the service untouched. pp's current index is kept while it still
        // points at the service's current item; if not, that item is looked up in newPlaylist,
        // first as an item and then by URI. Example: pp's index 3 no longer holds the current item
        // X, and X sits at 5 in newPlaylist, so 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist pp = audioService.getPlaylist();
            if (pp != null) {
                Playlist.initialize();
                if (!pp.isIdentical(playlist)) {
                    if (!pp.isSameAs(newPlaylist)) {
                        return;
                    }
                    int pos = pp.getCurrentIndex();
                    if ((pos == -1) || !AudioItem.isSame(pp.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            // If it's not found then try to get it by URI.
                            if (pos == -1) {
                                pos = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    // When isValidIndex rejects pos, for example because the item was not found,
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes over the service's playback state so saved state and row
                // markers match the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // This runs whether or not pp was null, so a service with no playlist simply receives
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file of that name
     * exists in the cache directory; an empty or null name gives false.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.cacheMap.getDirectory(), fileName).exists();
    }

    /**
     * Reconciles, off the main thread, each playlist row's cache record with the files on disk and
     * with what the audio service is playing, then redraws the list if any record changed. Its
     * activity field must be assigned before execute, because doInBackground reaches everything
     * through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio87371 activity;

        @Override
        protected final void onCancelled() {
            // nothing to do
        }

        /**
         * Does nothing without a playlist and a bound cache service. With an audio service it also
         * moves playing, streaming and paused marks onto the row being played; without one it only
         * settles the downloaded marks. The loops stop early once the task is cancelled.
         */
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // autocache comes from storage being readable and autodownload from downloads
                // being allowed; both are read once per run.
                boolean autocache = NetworkFlags.isStorageReadable();
                boolean autodownload = NetworkFlags.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item stands in as the
                    // comparison item, and isPlayingPlaylist also gates the playing-row branch
                    // below.
                    AudioItem syncItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean matchesCurrentItem = item.matches(syncItem);
                            // Rows the cache service does not track are skipped for the cache
                            // checks.
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem ci = activity.cacheService.getCacheItem(key);
                                if (ci.cached) {
                                    // Keep the downloaded mark only while caching is on and the file exists.
                                    if (!(autocache && activity.isCacheFilePresent(ci.localFile))) {
                                        activity.cacheService.markDownloaded(key, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (autocache && activity.isCacheFilePresent(ci.localFile)) {
                                        activity.cacheService.markDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheItemStatus status = ci.status;
                                // A queued row starts downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (autodownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isPlayingPlaylist || !matchesCurrentItem)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The playing row gets STREAMING or PLAYING according to the service,
                            // or PAUSED when the service is paused; a stopped service leaves its
                            // mark as it is.
                            if (isPlayingPlaylist && matchesCurrentItem) {
                                // This item matches the one currently playing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    playlistChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem ci = activity.cacheService.getCacheItem(key);
                                if (ci.cached) {
                                    if (autocache && activity.isCacheFilePresent(ci.localFile)) {
                                        continue;
                                    }
                                    activity.cacheService.markDownloaded(key, false);
                                } else {
                                    if (ci.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autocache && activity.isCacheFilePresent(ci.localFile)) {
                                        activity.cacheService.markDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boxed result goes to onPostExecute, which unboxes it.
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object ret) {
            boolean playlistChanged = ((Boolean)ret).booleanValue();
            if (!isCancelled()) {
                if (playlistChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets textColor and toolbarTintColor and recolours the controls; onCreate calls it with -1
     * and onToolbarSwatchReady with the swatch's text colour.
     */
    private void applyToolbarTheme(int color) {
        // A value of -1 means the text colour is taken as the contrast colour of the toolbar
        // theme. If that theme is not found, textColor keeps its previous value.
        if (color == -1) {
            // Get the text color from the theme.
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getColor(ThemeUtils.obtainStyle(this, themeRes));
            }
        } else {
            textColor = color;
        }

        // Get the tint color for the toolbar.
        toolbarTintColor = textColor;
        // toolbarTintColor starts as textColor and changes only when the toolbar theme resolves,
        // with textColor passed to getTintColor as its second argument.
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeRes), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN and both texts are recoloured; any
        // view missing from the inflated layout is skipped.
        ImageView play_button = (ImageView) findViewById(R.id.play);
        if (play_button != null) {
            play_button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause_button = (ImageView) findViewById(R.id.pause);
        if (pause_button != null) {
            pause_button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(textColor);
        }
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(textColor);
        }
        ImageView stop_button = (ImageView) findViewById(R.id.stop);
        if (stop_button != null) {
            stop_button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types that applyRingtoneWithPermission used when
     * asking for storage access. On a grant, the waiting track is set with the matching
     * RingtoneManager type; a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, and also for codes
        // handled by super.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item id carries the track index and the group id carries the action, as set up in
     * onCreateItemContextMenu. An item id of -1 goes to super, and so does an unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = -1;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        trackIndex = itemId; // The menu item id holds the track index.
        int groupId = item.getGroupId();
        // Groups 1 to 3 follow the same path with a different type: without write-settings rights
        // the user is first sent to the system settings screen, otherwise the storage permission
        // step runs at once. Each case returns true even when its flag is off, so a disabled
        // action is consumed instead of passed to super.
        switch (groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenApply(1, trackIndex);
                    }
                }
                return true;

            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenApply(2, trackIndex);
                    }
                }
                return true;

            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenApply(3, trackIndex);
                    }
                }
                return true;

            case 4: // Share
                if (shareEnabled) {
                    // Shares a text for the chosen row, built by buildListeningText, through a
                    // plain-text ACTION_SEND.
                    Intent intent = null;
                    int msg = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            // An item with no usable title or URI still yields a share, naming the
                            // app instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultTitleRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }

                    // With no intent, msg holds either the missing-item or the missing-playlist
                    // message, so the toast always has text.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }

                return true;

            case 6: // Track Info
                // The item is kept in pendingTrackItem and dialog 3 is shown; onPrepareDialog for
                // id 3 then starts the loader that fills the details dialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track and then plays it: a PLAY intent for AudioService is wrapped in
            // a PendingIntent and handed to the cache service to fire after the download. Live
            // streams and items that are not downloadable are ignored.
            case 11: { // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            return true;
                        }

                        // requestId is drawn here for the PLAY PendingIntent; the load
                        // PendingIntent below draws a separate code.
                        int requestId = IdGenerator.nextId();
                        Intent rc = null;

                        PendingIntent pi = null;

                        Playlist rcPlaylist = playlist;
                        String rcItemTitle = audioItem.title;
                        rc = new Intent("com.mivorio.dev137436.app234805.audio.action.PLAY",
                                null, Radio87371.this, AudioService.class);
                        // The play request names the track index, player type 3, the playlist id
                        // and the manager's action prefix, plus the title when it is non-empty.
                        rc.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", trackIndex);
                        rc.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);

                        if (rcPlaylist != null) {
                            rc.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_ID", rcPlaylist.id);
                        }
                        rc.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio87371_PlaylistManager.getActionPrefix());

                        if (rcItemTitle != null && !rcItemTitle.isEmpty()) {
                            rc.putExtra("com.mivorio.dev137436.app234805.extra.TITLE", rcItemTitle);
                        }
                        // Lets the service reload the playlist from the playlist manager.
                        Intent manageIntent = Radio87371_PlaylistManager.createLoadIntent(Radio87371.this, "Radio87371_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras are treated as the
                        // same one, so a shared code would let the second replace the first.
                        pi = PendingIntent.getService(Radio87371.this, IdGenerator.nextId(), manageIntent, 0);
                        rc.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_LOAD_INTENT", pi);

                        // pi is reused: the load PendingIntent is already stored in rc's extras,
                        // and pi now wraps rc itself.
                        pi = PendingIntent.getService(Radio87371.this, requestId, rc, 0);
                        if (pi != null) {
                            String fromuri = audioItem.uri;
                            // A bound cache service starts the download directly with the
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
                            // carries the same PendingIntent to the service.
                            if (cacheService != null) {
                                cacheService.startDownload(fromuri, false, true, pi);
                            } else {
                                Intent ri = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                ri.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", fromuri);
                                ri.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", true);
                                ri.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT", pi);
                                startService(ri);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio87371.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            return true;
            case 12: // download file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams are never downloaded; the choice is consumed without
                        // action.
                        if (audioItem.type.isLiveStream()) {
                            return true;
                        }
                        // Use the cache service directly when it is available.
                        if (cacheService != null) {
                            String fromuri = audioItem.uri;
                            cacheService.download(fromuri);
                        } else {
                            String fromuri = audioItem.uri;
                            Intent ri = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            ri.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", fromuri);
                            ri.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", false);
                            startService(ri);

                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; without one the choice is consumed without
            // action.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both select and play the track, exactly like a row click.
            case 14:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause the current track
                // Pause is sent only when the row is the current track of the list the service
                // holds; otherwise the choice is consumed without effect.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent rc = new Intent(audioService.getPauseAction(), null, Radio87371.this, audioService.getClass());
                        startService(rc);
                        return true;
                    }
                }
                return true;
            case 17: // stop the current track
                // Stop follows the same current-track rule as pause.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent rc = new Intent(audioService.getStopAction(), null, Radio87371.this, audioService.getClass());
                        startService(rc);
                        return true;
                    }
                }
                return true;
            // For the current track, both the service position and the cached progress are reset.
            // For any other track only the cached progress is reset, and only with a bound cache
            // service. listChanged marks that something changed and the list must be redrawn.
            case 18: // reset the play position
                boolean listChanged = false;
                boolean isCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.clearCurrentTrack();
                        listChanged = true;

                        if (cacheService != null) {
                            // The row's progress key comes from getItemKey, and 0 resets it.
                            cacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                        }

                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemKey(trackIndex), 0);
                            listChanged = true;
                        }
                    }

                    if (listChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                return true;
            case 19: { // Delete
                // Deletes the cached file for the row: directly through a bound cache service,
                // otherwise through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            String fromuri = audioItem.uri;
                            cacheService.deleteCachedFile(fromuri);
                        } else {
                            String fromuri = audioItem.uri;
                            Intent ri = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            ri.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", fromuri);
                            startService(ri);
                        }
                    }
                }
            }
            return true;

        }
        // Groups 5, 7 to 10 and any other unknown group fall through to super.
        return super.onContextItemSelected(item);
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
     * counts as having it. The result hides the ringtone entry and refuses the ringtone type on
     * such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel_listener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create();

        dialog.show();
    }

    /**
     * Records the request and explains why write-settings access is needed. Accepting opens the
     * system screen for this package, and onActivityResult resumes the request; declining or
     * cancelling clears it.
     */
    private void requestWriteSettingsThenApply(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int itemIndex) {
                        switch (itemIndex) {
                            case Dialog.BUTTON_POSITIVE:
                                // Ask for permission. This has to be done through a settings
                                // activity so we can't use the standard permission requester.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app234805"));
                                // Request code 50 is the one onActivityResult waits for.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Records the request, then checks storage permission. Without it, the system is asked, after
     * an explanation dialog when Android advises one, with the type as request code, and
     * onRequestPermissionsResult finishes the work. With it, the sound is set at once and the
     * request is cleared. Example: type 2 with the permission held calls setAsRingtoneOrSound with
     * TYPE_NOTIFICATION.
     */
    private void applyRingtoneWithPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int itemIndex) {
                                switch (itemIndex) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingType is the type stored at the top of this
                                        // method, so the request code matches the cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio87371.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other
            // values set nothing.
            switch (type) {
                case 1: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream, and, for the ringtone type, that the device has
     * telephony. Each failed check shows its own toast and stops. On success SetRingtoneService
     * gets the item, the playlist folder and the type, and its result arrives at
     * SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the display name used in the toasts; for example TYPE_ALARM yields the alarm_sound
     * string. Any type other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Back from the write-settings screen the right is checked again. If granted, a
            // complete pending request re-enters applyRingtoneWithPermission, which may still ask
            // for storage access; if refused, the request is dropped. super is called for every
            // code.
            case 50: { // Return from the write settings screen.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        applyRingtoneWithPermission(pendingType, pendingTrackIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android 6.0 no separate write-settings grant exists, so the answer is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * statusText is stored even when no view exists, because it is saved with the instance state.
     * The view is looked up lazily since onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play or pause is visible. playing is forced to false unless the service holds
     * this list, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the time text, finding the view lazily; without the view the text is dropped.
     */
    private void setCurrentTime(String current_time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current_time);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        int id;
        if (v != null) {
            id = v.getId();
            // Play hands this list to the service and asks it to play the list's current index, or
            // 0 when there is no playlist. Nothing happens before the service connects.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent rc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track_index = 0;
                    if (playlist != null) {
                        track_index = playlist.getCurrentIndex();
                    }
                    rc.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", track_index);
                    rc.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
                    startService(rc);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop are sent to the service whatever list it holds.
                if (audioService != null) {
                    Intent rc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(rc);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent rc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(rc);
                }

            } else if (id == R.id.prev) {
                boolean isCurrent;
                // With the service on this list, the service moves to the previous track;
                // otherwise only this list's current index moves and the rows are redrawn. Next
                // works the same way.
                isCurrent = isCurrentPlaylistPlaying();
                if (isCurrent) {
                    Intent rc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(rc);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                boolean isCurrent = isCurrentPlaylistPlaying();
                if (isCurrent) {
                    Intent rc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(rc);
                } else {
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

            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other mode switches to SEQUENTIAL, each
                // with its toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
                // list's mode, or OFF when there is no list.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The current playlist is the one created and used by this activity.
        if (playlist != null) {
            // Both this screen's list and the service's list get the mode; they may be the same
            // object.
            playlist.shuffleMode = mode;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }

        // Save the mode in the preferences.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The constant's name is stored so getShuffleMode can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Callers from the options menu pass null, so those changes show no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service is told through setRepeatMode, while this screen's list gets the field
            // directly.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the mode in the preferences.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat choices; setShuffleMode,
     * setRepeatMode and getShuffleMode share it.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app234805.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode the user chose last, as setShuffleMode stores it
        String stored = getModePreferences().getString("PLAYLIST_MODE", null);
        // A stored value that isn't a ShuffleMode name makes valueOf throw. A null result
        // therefore means nothing was stored, and then this list's mode is used, else the
        // service's, else SEQUENTIAL.
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A back colour of -1 leaves the controls background as it was, while the text colour is
     * always passed on, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int toolbarTextColor) {
        if (backColor != -1) {
            toolbarColor = backColor;

            // This is the view that contains the music controls
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        // super.onCreate comes first because the view lookups below need the content view.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio87371_activity_title);

        // Fills the music_controls stub with the radio controls layout; if inflation returns
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Only play, pause and stop are wired here, each to onClick.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppNameHelper.getAppNameId(this);
        }

        boolean startShowingTrackInfo = false;
        // Restores the fields saved by onSaveInstanceState under the same keys. A pending track
        // item counts as showing track info even if the flag was false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startShowingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                startShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before any service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; the fromNotification extra is read but changes
            // nothing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle and the resources describe an expandable list, the saved
        // playlist is loaded. A plain resource list is built right here. While the manager is
        // busy, its current list is shown and its broadcast delivers the result.
        if (!Radio87371_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio87371_track_types, R.array.Radio87371_track_files);
            if (playlistExpandable) {
                // Expandable lists get the refresh menu item.
                needRefreshAction = true;

                // DAY_IN_MILLIS is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved list older than
                // a day is not used. With track info on screen, 0 loads it whatever its age.
                long age_limit = DateUtils.DAY_IN_MILLIS;
                if (!showingTrackInfo && !startShowingTrackInfo) {
                    // Use the 24-hour age limit.
                } else {
                    // Load the playlist regardless of age.
                    age_limit = 0;
                }
                loadPlaylist(age_limit);
            } else {
                // Generate the playlist, then set the data and load the recycler.
                Playlist.Builder expander;
                // Built synchronously from the four resource arrays, with automatic expansion, the
                // stored shuffle mode, repeat off, and the class name as id.
                expander = new Playlist.Builder(this);
                expander.name = "Radio87371/radio_playlist_234805_137436_87371";
                expander = expander.addTracks(this, R.array.Radio87371_track_files, R.array.Radio87371_track_titles,
                        R.array.Radio87371_track_descriptions, R.array.Radio87371_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                // The list is shown immediately; auto-play waits for the service connection if it
                // isn't bound yet.
                refreshList();
            }
        } else {
            // The list the manager already holds is shown until its broadcast brings the new one.
            playlist = Radio87371_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            // Only a fresh start reads these flags from resources; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio87371_track_types, R.array.Radio87371_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, deferred until the menu
            // item exists.
            if (Radio87371_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // Stays -1 when no default display is returned.
        if (d != null) {
            rotationAtStart = d.getRotation();
        }

        // Passing -1 makes applyToolbarTheme derive the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareAsAction the share item is pinned to the toolbar with a share icon; otherwise
        // it is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and an animation requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the inflater and the menu
        // filled here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Starts the refresh animation now, or once the refresh item exists.
    private void startRefreshAnimation() {
        // The flag is saved with the instance state, so an animation requested before the menu
        // exists survives recreation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no item to collapse, so a later menu build
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String shareText = "";
        Intent intent = null;
        switch (item.getItemId()) {
            // There is no jump to the current track here; the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, because the rebuilt list is scrolled back to it in
            // refreshList.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // With a prepared service, the share text uses its now-playing title (unless it is
                // the no_track text) and appends the stream URI for stream items.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }

                // Without any track text, the app's name is shared instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultTitleRes));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle items leave handled false, so super also receives them after the mode
            // changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items do nothing without a playlist and then go on to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        // An unhandled item gets super's answer.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87371_activity_title);
    }

    /**
     * Returns "radio_event", the lowercased type name plus the suffix.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // playerType is refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio playback service.
        if (!serviceBound) {
            // Binds with a START action and player type 3; serviceBinding prevents a second bind
            // while the first is still connecting.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = null;
                intent = new Intent("com.mivorio.dev137436.app234805.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start with no guard, matching the unconditional
        // unbindService in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Listens for state, now-playing text, position, track and error broadcasts from the
            // audio service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.ERROR");

            // Each filter carries CATEGORY_DEFAULT, so a matching broadcast must carry no category
            // or that one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a broadcast receiver to listen to ringtone operations.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app234805.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a broadcast receiver to listen to playlist operations.
        if (playlistReceiver == null) {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Set the initial values on the UI.
        refreshPlaybackUi();

    }

    /**
     * Acts only when the service holds this list. The title is copied only while no title view is
     * cached, which holds after onStop or playTrack clear it. A prepared service shows its
     * position and, while playing, restarts the one-second progress loop; an unprepared one shows
     * "0:00".
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {

            if (audioService.isPrepared()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));

                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            // The play or pause button follows the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back through the manager unless it is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio87371_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running reconciliation is cancelled so it cannot report to a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Every bind is undone, connected or not, and both binding flags are reset so onStart
        // binds again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blinking stops with the screen; onServiceConnected starts it again on a paused track.
        blinker.stop();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels a running detail loader so its callback does not show dialogs after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Dropping audioService makes the null checks in late callbacks skip service calls.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys mirror the ones onCreate reads back.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row is stored on each pause so refreshList can scroll back to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's playback state name and current index are stored alongside
                    // the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry uses its group for the action and its item id for the row index, which
     * onContextItemSelected reverses. Example: a long press on row 4 with notification sounds
     * enabled adds group 2, id 4. Nothing is added for a missing playlist or an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track-info entry appears only for a row with an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setAsRingtoneOrSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Parent class names come from a resource array, used by the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks the index current in this list, then plays it only if the adapter has an item there
     * and the service is connected. The list is handed to the service with auto-resume off, and
     * PLAY is sent with the index.
     */
    private void playTrack(int track_index) {
        if (playlist != null) {
            playlist.setCurrentIndex(track_index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(track_index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent rc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                rc.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", track_index);
                startService(rc);
                // Clearing the cached title view lets refreshPlaybackUi copy the new now-playing
                // text.
                trackTitleView = null;
                // If the service isn't bound, it is bound with the same PLAY intent and
                // onServiceConnected updates the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(rc, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reloaded on restart: an EXPANDED status expands again, SAVED
        // loads the saved list if under a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio87371_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * maxAgeMillis is the maximum age of the saved playlist in milliseconds, such as one day
     * (DateUtils.DAY_IN_MILLIS); 0 loads it regardless of age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved playlist file; it answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.action.LOAD",
                null, Radio87371.this, Radio87371_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", "Radio87371_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The expander is built without addTracks. The resource ids travel in the intent instead,
     * and the manager expands them and saves the result. The outcome arrives as PLAYLIST_EXPANDED
     * or as ERROR with ERROR_EXPANDING, and both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio87371_PlaylistManager.class);
        Playlist.Builder expander;
        expander = new Playlist.Builder(this);
        expander.name = "Radio87371/radio_playlist_234805_137436_87371";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager's current playlist is replaced with this track-less build before the expand
        // request starts.
        Radio87371_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87371_track_files);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87371_track_titles);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87371_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87371_track_types);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", "Radio87371_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager save the expanded list, which is why the
        // PLAYLIST_EXPANDED handler does not save it again.
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio87371.PlaylistManager.action.SAVE",
                null, Radio87371.this, Radio87371_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", "Radio87371_playlist.json");
        // The manager saves whatever current playlist it holds, so this list is published to it
        // before the SAVE request.
        Radio87371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist. It then scrolls to the
     * stored row and handles any auto-play request. The request is handled only when the service
     * is connected; otherwise onServiceConnected handles it later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        int listIndex = 0;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio87371);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from saveListPosition, with 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Plays when the service is stopped, or paused on another list. Example: paused on
                // this same list, the request is dropped so the paused track is kept; while
                // something plays, it is dropped as well. Either way the request is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    // Play the requested track index.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            // Dialog 2 shows the track details. Its view is kept in trackInfoView for
            // onPrepareDialog, and OK or cancel clears showingTrackInfo so it is not restored
            // later.
            case 2: { // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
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

                return trackInfoDialog;

            }
            // Dialog 3 is the indeterminate wait while details load; cancelling it cancels the
            // loader and forgets the item.
            case 3: // Getting track info
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The dialog is removed, not just dismissed, so the next showDialog(3)
                            // creates it anew.
                            removeDialog(3);
                        }
                    }
                });
                dlg = pdialog;
                break;

        }

        // Unknown ids go to super.
        if (dlg == null) {
            dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills the details dialog from the track-info fields. The title falls back to the
                // track_has_no_title string, and each of artist, album, year, stream statistics
                // and description shows its heading, divider and text only when non-empty, hiding
                // all three otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String title = null;
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }

                        View text_artist = trackInfoView.findViewById(R.id.artist_heading);
                        View line_artist = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (text_artist != null) {
                                text_artist.setVisibility(View.VISIBLE);
                            }
                            if (line_artist != null) {
                                line_artist.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (text_artist != null) {
                                text_artist.setVisibility(View.GONE);
                            }
                            if (line_artist != null) {
                                line_artist.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View text_album = trackInfoView.findViewById(R.id.album_heading);
                        View line_album = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (text_album != null) {
                                text_album.setVisibility(View.VISIBLE);
                            }
                            if (line_album != null) {
                                line_album.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (text_album != null) {
                                text_album.setVisibility(View.GONE);
                            }
                            if (line_album != null) {
                                line_album.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View text_year = trackInfoView.findViewById(R.id.year_heading);
                        View line_year = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (text_year != null) {
                                text_year.setVisibility(View.VISIBLE);
                            }
                            if (line_year != null) {
                                line_year.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (text_year != null) {
                                text_year.setVisibility(View.GONE);
                            }
                            if (line_year != null) {
                                line_year.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View text_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line_shoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (text_shoutcast != null) {
                                text_shoutcast.setVisibility(View.VISIBLE);
                            }
                            if (line_shoutcast != null) {
                                line_shoutcast.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (text_shoutcast != null) {
                                text_shoutcast.setVisibility(View.GONE);
                            }
                            if (line_shoutcast != null) {
                                line_shoutcast.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        View text_description = trackInfoView.findViewById(R.id.description_heading);
                        View line_description = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (text_description != null) {
                                text_description.setVisibility(View.VISIBLE);
                            }
                            if (line_description != null) {
                                line_description.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position.
                                final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                                if (scrollview != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling right away could be clamped to the old
                                    // height.
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (text_description != null) {
                                text_description.setVisibility(View.GONE);
                            }
                            if (line_description != null) {
                                line_description.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;

            case 3:
                // Preparing dialog 3 starts the loader for pendingTrackItem. Live streams fetch
                // listener statistics, assets read their own file, and other tracks are probed by
                // URI. Each path ends by removing dialog 3 and showing dialog 2.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the stream statistics for a URL that last yielded a bad HTML page.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StatsCallback callback = new StatsCallback() {
                                @Override
                                public void onStatsCompleted(ListenerStats stats) {
                                    // No statistics mark this stream, so it is not asked again.
                                    if (stats == null || stats == ListenerStats.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, stats);
                                }
                                @Override public void onStatsCancelled() {}
                                @Override public void onMetadataCompleted(AudioMetadata metadata) {}
                                @Override public void onMetadataCancelled() {}
                            };
                            // The loader is kept in trackInfoTask so cancelling dialog 3 can stop
                            // it.
                            MetadataLoader streamTask = new MetadataLoader(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // The stream that last returned no statistics is shown at once without
                            // asking again.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final StatsCallback callback = new StatsCallback() {
                            @Override public void onStatsCompleted(ListenerStats stats) {}
                            @Override public void onStatsCancelled() {}
                            @Override public void onMetadataCancelled() {}
                            @Override
                            public void onMetadataCompleted(final AudioMetadata info) {
                                // The callback clears the task and item right away but posts the
                                // UI work to the handler, because dialogs and views must be
                                // touched on the handler's thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // Metadata that is null or the shared empty instance
                                            // is replaced by the item's own title and description,
                                            // with artist, album and year blank.
                                            if (info != null && info != AudioMetadata.empty()) {
                                                trackInfoTitle = info.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                                trackInfoDescription = info.description;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened from the playlist's folder. The loader gets a file
                        // descriptor, so an open failure surfaces here as IOException.
                        if (item.isAsset()) {
                            AssetInfoLoader assetTask = new AssetInfoLoader(callback);
                            trackInfoTask = assetTask;

                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and URI "one.mp3" open "radio/one.mp3";
                                // a null or empty folder opens "one.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoTitle = item.title;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            ProbeTask remoteTask = new ProbeTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to load, so the wait dialog is removed on
                    // the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Shows the details for a stream. It clears the loader state, then on the handler removes the
     * wait dialog, fills the fields from the item and statistics, and opens dialog 2. Null or
     * empty statistics show the item title and description alone.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // Statistics are compared by reference with ListenerStats.empty(). Any other
                    // instance is shown as real statistics.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        // Example: item title "Morning" with song title "Song A" gives "Morning",
                        // two line breaks, then "Song A"; an empty song title leaves just
                        // "Morning".
                        boolean hasSongTitle = stats.getSongTitle().length() > 0;
                        trackInfoTitle = hasSongTitle ? item.title + eol + eol + stats.getSongTitle() : item.title;

                        // A non-zero status reads as online, zero as offline; the listener counts
                        // and bitrate follow on separate lines, with no separator after the
                        // bitrate.
                        String desc = stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        desc = desc + eol;
                        String cur = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        desc = desc + cur + eol;
                        String peak = getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        desc = desc + peak + eol;
                        String max = getString(R.string.metadata_max_listeners, stats.maxListeners);
                        desc = desc + max + eol;
                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);
                        desc = desc + bitrate;

                        shoutcastText = desc;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The stream text is blank when there were no statistics, and artist, album
                    // and year are always blank for streams.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);

                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml, so every URL counts as new until one
     * is recorded; a null URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * The text has the form "T (A, L, Y)", with missing artist, album or year left out. For
     * example, title "T", artist "A" and year "Y" give "T (A, Y)". URL items get " " plus the URI
     * appended. Without a title, the URI alone is used. With neither, the empty string is
     * returned, so the callers fall back to the app's name.
     */
    private String buildListeningText(final AudioItem item) {
        String title = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = text + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                } else {
                    // Just the bare text.
                    title = text;
                }

                // Stream items have their URI appended after a space, so listeners can open the
                // same stream.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to string, while an empty text stays empty so
        // callers can substitute the app's name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }
}
