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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Radio87372 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean retainingInstance;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one ParentChecker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ParentChecker sharedActivityState = new MivorioActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppNameHelper.getAppNameId.
     */
    int appNameId = -1;
    /**
     * Assigned in onCreate from the layout. playTrack, the receivers and the context menu call
     * getAdapter on it without a null check, so it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by refreshList to scroll to the saved row and by saveListState to find the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in playerConnection.onServiceConnected and cleared in onDestroy; most
     * uses check it for null first, because broadcasts and clicks can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only while null, and unregistered and nulled in onStop, so each start
     * registers it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Fetched at the top of onCreate, because onStart uses it to register the three receivers and
     * onStop uses it to unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack binds only
     * while this is false, and otherwise refreshes the UI directly.
     */
    private boolean serviceBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
     * state so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set by startRefreshAnimation when the refresh item does not exist yet; onCreateOptionsMenu
     * then starts the animation once the item is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored across recreation, and the Stopped and NOW_PLAYING_TEXT handling compares it with
     * the no_track string.
     */
    private String statusText;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist index of a set-as request
     * waiting for a permission answer; -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private Playlist playlist;
    private CacheStatus playlistLoaderTask;
    /**
     * Starts as STREAM and is replaced in each onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Nulled in onStop; the Stopped broadcast looks it up again, and the progress code falls back
     * to the time view while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already showing.
     */
    private Toast toast = null;
    /**
     * Default icon and text colour until applyToolbarColor replaces it, which onCreate already
     * does.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    /**
     * True when the track resources hold remote tracks that need expanding. It selects the
     * file-based load path, the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set whenever a bind to the player is issued, which keeps onStart from binding twice and
     * tells onStop whether there is a binding to undo.
     */
    private boolean serviceStarted = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    // Allow a track to autoplay or auto-refresh the list if we're not bound to the service yet.
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once a service is available. onCreate sets it to false, and it
     * is cleared after use.
     */
    private boolean pendingAutoRefresh;
    /**
     * These menu flags start false. ringtone, notification, alarm and share gate context-menu
     * rows, and shareActionEnabled gates the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Taken from the cache binder; CacheSyncTask, the delete, download and cancel actions and the
     * progress reset all use it when it is set, and fall back to intents sent to AudioCacheService
     * where they have one.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Flipped by each blinkTicker tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity. Loader callbacks post dialog work through it
     * so that the work runs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; cleared by its OK button and
     * by cancel. It is saved so a recreated screen shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Field texts for the track-info dialog, filled by showTrackInfo or a metadata callback and
     * read by onPrepareDialog; all six are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3; it is cleared on success,
     * failure, cancel and onDestroy. A non-null value is parcelled into the instance state so the
     * fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader; kept so that cancelling dialog 3 or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose listener stats came back empty; the next request for that
     * URI skips the network and shows basic info. It is volatile because loader callbacks write it
     * and the main thread reads it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Background pass that brings each tracked playlist entry in the cache service into line with
     * the files on disk and with the bound player's current track, then redraws the list if
     * anything changed. The radio field must be set before execute, because doInBackground
     * dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio87372 radio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void[] param) {
            // Reads the playlist once so the loop bounds and the items come from one object, even
            // if the activity swaps in a new playlist during the pass.
            Playlist playlist = radio.playlist;
            boolean changed = false;

            if (playlist != null && radio.audioCacheService != null) {
                // Both flags are read once per pass, so every track in this pass is judged by the
                // same storage and download answers.
                final boolean cacheEnabled = NetworkFlags.isStorageReadable();
                final boolean downloadAllowed = NetworkFlags.isDownloadAllowed();

                // With a player bound, the pass also fixes playing, streaming and paused statuses.
                // Without one, only file presence is reconciled.
                if (radio.audioService != null) {
                    AudioItem current = null;

                    // isMine decides whether the player's current item counts. For another
                    // playlist, current becomes an empty item that no track matches, so every
                    // playing status here is reset.
                    boolean isMine = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    CacheItem cacheItem;
                    String cacheKey;
                    if (isMine) {
                        current = radio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Allow cancelling between tracks.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = item.matches(current);
                            cacheKey = url;
                            // Untracked URIs skip the file checks, but they can still get a live
                            // status in the current-track block further down.
                            if (radio.audioCacheService.isTracked(cacheKey)) {
                                cacheItem = radio.audioCacheService.getCacheItem(cacheKey);
                                // A cached entry stays cached only while caching is readable and
                                // its named file exists, non-empty name included, under the cache
                                // map directory. Otherwise the cached mark is removed.
                                if (cacheItem.cached) // Item is locally cached as a known file
                                {
                                    if (!cacheEnabled || radio.audioCacheService == null || cacheItem.localFile == null || cacheItem.localFile.length() <= 0 || //
                                            !(new File(radio.audioCacheService.cacheMap.getDirectory(), cacheItem.localFile).exists())) {
                                        radio.audioCacheService.markDownloaded(url, false); // Remove locally-cached status
                                        changed = true;
                                    }
                                } else // Item is remote
                                {
                                    // See if it is cached or not.
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        if (!cacheEnabled || radio.audioCacheService == null || cacheItem.localFile == null || cacheItem.localFile.length() <= 0 || //
                                                !(new File(radio.audioCacheService.cacheMap.getDirectory(), cacheItem.localFile).exists())) {
                                            radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                        } else {
                                            radio.audioCacheService.markDownloaded(url, true); // Locally cached
                                        }
                                        changed = true;
                                    }
                                }

                                // Start queued downloads when allowed; items shown as playing that are not
                                // the one in the bound service are marked as stopped.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads are started here only when downloadAllowed is set.
                                // Streams and items that are not remote are never started.
                                if (downloadAllowed && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }

                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    // A row still showing PLAYING or STREAMING that is not the
                                    // player's current track of this playlist is set to STOPPED,
                                    // so at most the current row shows as live.
                                    if (!isMine || !isCurrent) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update status of the item if it's the one bound to the service.
                            //
                            if (isMine && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;

                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player is bound, so only the file check runs. fileExists is computed once
                    // and used by both the cached and the DOWNLOADED branches.
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (radio.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                                boolean fileExists = cacheEnabled && radio.audioCacheService != null && cacheItem.localFile != null
                                        && cacheItem.localFile.length() > 0
                                        && new File(radio.audioCacheService.cacheMap.getDirectory(), cacheItem.localFile).exists();
                                if (cacheItem.cached) {
                                    if (fileExists) {
                                        // The continue statements skip the changed flag for
                                        // entries whose status already matches the disk.
                                        continue;
                                    }
                                    radio.audioCacheService.markDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        radio.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // doInBackground always returns a non-null Boolean, so onPostExecute can unbox it
            // safely.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Returns early when nothing changed. Otherwise the whole adapter is redrawn, because
            // the pass does not record which rows changed.
            if (Boolean.FALSE.equals(changed)) {
                return;
            }

            if (!this.isCancelled()) {
                if (changed) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound in onStart, and again in playTrack when no binding is live; unbound in onStop only
     * when serviceStarted is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the AudioService instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes out of the binder's serviceRef. Later steps check it for null
            // before use.
            Radio87372.this.audioService = (AudioService) binder.serviceRef.get();

            Radio87372.this.serviceBound = true;
            // The UI is refreshed before the playlist check so that the title, time and buttons
            // reflect the service as soon as it is bound.
            Radio87372.this.refreshPlaybackUi();

            // A track of this playlist that is paused when the service connects starts blinking,
            // which replaces the blinking that onStop stopped.
            if (Radio87372.this.audioService != null && Radio87372.this.isPlayingThisPlaylist() && Radio87372.this.audioService.getPlaybackState()
                == AudioService.PlaybackState.Paused) {
                if (Radio87372.this.blinkTicker != null) {
                    Radio87372.this.blinkTicker.start();
                }
            }

            // Give the service this playlist if it has none, or adopt the service's copy if it is the same playlist.
            if (Radio87372.this.playlist != null && Radio87372.this.audioService != null) {
                Playlist p = Radio87372.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist.
                // Player type 3 is the value this screen passes everywhere.
                if (p == null || p.size() == 0) {
                    Radio87372.this.audioService.setPlaylist(Radio87372.this.playlist);
                    Radio87372.this.audioService.playerType = 3;
                    boolean headless = (Radio87372.this.audioService != null && false);
                    Radio87372.this.audioService.setAutoResume(headless);
                } else // Playlist is not empty. If it is this one, set it to the current playlist.
                {
                    // When the service holds the same playlist, the activity adopts the service's
                    // instance. Index and state changes are then seen by both sides, and the
                    // adapter is pointed at it.
                    if (Radio87372.this.playlist.isSameAs(p)) {
                        Radio87372.this.playlist = p;
                        Radio87372.this.audioService.playerType = 3;
                        boolean headless = (Radio87372.this.audioService != null && false);
                        Radio87372.this.audioService.setAutoResume(headless);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio87372.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // A pending autoplay index wins over a pending auto-refresh; both are cleared here
                // so each fires only once. Neither runs while this.playlist is null.
                if (Radio87372.this.autoPlayTrack >= 0) {
                    Radio87372.this.playTrack(Radio87372.this.autoPlayTrack);
                    Radio87372.this.autoPlayTrack = -1;
                    Radio87372.this.pendingAutoRefresh = false;
                } else if (Radio87372.this.pendingAutoRefresh) {
                    Radio87372.this.playTrack(0);
                    Radio87372.this.pendingAutoRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            Radio87372.this.serviceBound = false;
        }
    };
    /**
     * Bound in every onStart and unbound in every onStop, so the bind and unbind always come in
     * pairs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the AudioCacheService instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            Radio87372.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();

            Radio87372.this.cacheBound = true;
            // The cache file is selected before this screen's cache file is requested, in that
            // order, each time the service connects.
            Radio87372.this.audioCacheService.selectFile("audio_cache.dat");
            Radio87372.this.audioCacheService.requestLoad("Radio87372_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio87372.this.cacheBound = false;
            // The reference to the loader task is dropped together with the service that owns its
            // data.
            Radio87372.this.playlistLoaderTask = null;
        }
    };
    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time text blinks.
     * It is started on Paused and stopped on Preparing, Playing, Stopped and in onStop; those
     * paths set the view back to VISIBLE where they can.
     */
    private RepeatingTicker blinkTicker = new RepeatingTicker(new Runnable() {
        @Override
        public final void run() {
            if (Radio87372.this.timeCurrentView != null) {
                Radio87372.this.timeCurrentView.setVisibility(Radio87372.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio87372.this.blinkVisible = !Radio87372.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the player position and re-posts itself one second later while playback continues. It
     * therefore stops by itself when playback stops. A position of -1 means unknown and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio87372.this.audioService != null) {
                if (Radio87372.this.seekBar != null) {
                    int position = Radio87372.this.audioService.getPosition();
                    if (position != -1) {
                        Radio87372.this.seekBar.setProgress(position);
                        Radio87372.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio87372.this.seekBar.setProgress(position);
                        Radio87372.this.setTimeText("0:00");
                    }
                    // The repeat is posted on the seek bar when it exists and on the time view
                    // otherwise, so the loop runs without the seek bar.
                    if (Radio87372.this.audioService.isPlaying()) {
                        // If audio is playing, schedule to repeat every second to keep displayed time updated.
                        Radio87372.this.seekBar.postDelayed(Radio87372.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio87372.this.audioService.getPosition();
                    if (position != -1) {
                        Radio87372.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio87372.this.setTimeText("0:00");
                    }
                    if (Radio87372.this.audioService.isPlaying()) // If audio is playing, schedule to repeat every second to keep displayed time updated.
                    {
                        Radio87372.this.timeCurrentView.postDelayed(Radio87372.this.progressUpdater, 1000);
                    }
                }

            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87372_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" key, so every
        // instance gets the same answer.
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Compares with isSameAs rather than object identity, so a reloaded copy of this playlist still
     * counts. Broadcast handling and UI refreshes depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        // Used as the gate for playback broadcasts, button states and prev/next routing. Null
        // service or null playlist means false.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the URI when the
     * item allows sharing it. For example, title "Song" with only album "A" and year "1999" gives
     * "Song (A, 1999)". With no title the URI is used alone, and with no item the text is empty. The
     * result always goes through the listening_to format string.
     */
    private String listeningToText(AudioItem item) {
        String title = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts inside the parentheses follow the order artist, album, year, joined by ",
                // "; with only an artist and a year, "Song" becomes "Song (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += artist;
                        if (hasAlbum) {
                            songTitle += ", " + album;
                        }
                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        songTitle += album;
                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        songTitle += year;
                    }
                    songTitle += ")";
                }

                // For a stream the URI follows after a space, so a stream titled "Song" reads
                // "Song <uri>".
                if (item.isStream()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                }

                title = songTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager service to load "Radio87372_playlist.json" with the given age
     * limit. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
     * playlistManagerReceiver, which is registered in onStart.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.action.LOAD", null, this, Radio87372_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", "Radio87372_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers the receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio87372_activity_title);

        boolean startedTrackInfoTask = false;

        // The stub inflates the radio controls into the music_controls slot. NO_ID lets the
        // inflated root keep the id its own layout declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to the on-screen play/pause/stop buttons if they're present.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The RecyclerView must exist in audio_main, because the next line uses it without a
        // check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // The app name id is resolved once, and the share actions use it as a fallback text.
        if (this.appNameId == -1) {
            this.appNameId = AppNameHelper.getAppNameId(this);
        }

        // Restores the dialog and menu state. startedTrackInfoTask becomes true when the info
        // dialog was showing or an info fetch was pending, and the playlist file is then loaded
        // with age limit 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startedTrackInfoTask = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                startedTrackInfoTask = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away instead of waiting for a service broadcast.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check incoming intent
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index from the launching intent; it is played when the service connects
            // or when refreshList runs with a service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoRefresh = false;
        // When the manager is idle, expandable lists are loaded from the saved file, and other
        // lists are built at once from the resource arrays.
        if (!Radio87372_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87372_track_types, R.array.Radio87372_track_files);
            if (this.playlistExpandable) {
                // Remote tracks: show the refresh action and load the saved playlist file.
                this.needRefreshAction = true;
                // The age limit is 0 while track info is involved and one day otherwise: 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms.
                long fileMaxAgeMilliseconds = (showingTrackInfo || startedTrackInfoTask) ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylistFile(fileMaxAgeMilliseconds);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The name and the id (the class name) are the same fixed values that
                // expandPlaylist uses, so both paths produce playlists with matching identity
                // fields.
                builder.name = "Radio87372/radio_playlist_234805_137436_87372";
                builder = builder.addTracks(this, R.array.Radio87372_track_files, R.array.Radio87372_track_titles, R.array.Radio87372_track_descriptions, R.array
                    .Radio87372_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the stored preference and repeat always starts OFF.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();

                this.playlist = builder.build();

                // Creates the adapter the first time and restores the saved scroll row.
                refreshList();
            }
        } else {
            // Either expansion or loading is already in progress. Show the refresh action and
            // animate it while the playlist is being expanded. The list the manager already holds
            // is shown until its broadcast brings the new one.
            this.playlist = Radio87372_PlaylistManager.getLoadedPlaylist();
            if (this.playlist != null) {
                refreshList();
            }
            // On a fresh start these are computed again. After recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87372_track_types, R.array.Radio87372_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The refresh action animates only while the manager is expanding, not while it is
            // loading.
            if (Radio87372_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save initial display rotation for the current Activity.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text colour from the toolbar theme.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the gathered track info and dialog 3 is the progress spinner shown while
        // info is fetched; other ids go to the superclass.
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so a later recreation
                            // does not bring the dialog back.
                            Radio87372.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Radio87372.this.showingTrackInfo = false;
                        }
                    }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the loader and forgets the item. removeDialog
                // discards dialog 3 so that the next request builds a fresh one; all of this
                // happens only while a loader exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio87372.this.trackInfoTask != null) {
                            Radio87372.this.trackInfoTask.cancel(true);
                            Radio87372.this.trackInfoTask = null;
                            Radio87372.this.pendingTrackItem = null;
                            Radio87372.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled and the item cleared so that nothing restarts or reports into a
        // destroyed screen. The service reference is dropped as well.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is in progress; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Lazily creates the PlaylistAdapter with this activity as its click and context-menu
     * listener; later calls only swap in the current playlist. It then restores the saved scroll
     * row and handles any pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter.ItemClickListener itemClickListener = this;
            PlaylistAdapter.ContextMenuListener ctxMenuListener = this;
            adapter = new PlaylistAdapter(this, itemClickListener, ctxMenuListener, playlist, R.layout.audio_list_row_radio87372);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Reads the row saved by saveListState, or 0 when nothing has been saved yet.
            int savedPosition = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedPosition);
            }
        }

        // If there is a pending track play request and an audio service running,
        // attempt to start playing the new playlist now.
        if (this.playlist != null && this.audioService != null) {
            boolean servicePlayingThisList = false;
            if (this.autoPlayTrack >= 0) {
                Playlist p = this.audioService.getPlaylist();
                servicePlayingThisList = this.playlist.isSameAs(p);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !servicePlayingThisList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.pendingAutoRefresh) {
                Playlist p = this.audioService.getPlaylist();
                servicePlayingThisList = this.playlist.isSameAs(p);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !servicePlayingThisList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns here, before the flag reset that
                // follows.
                return;
            }
            this.pendingAutoRefresh = false;
        }
    }

    /**
     * A preference file shared under a fixed name; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev137436.app234805.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode the user chose last, as setShuffleMode stores it
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or row 0 when no row is fully visible, plus the
     * playlist's state and current index. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int savedPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedPosition == RecyclerView.NO_POSITION)
            // No row is completely visible; save the first one instead.
            {
                savedPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedPosition);

                    if (this.playlist != null) {
                        // The player state and the current index are stored too whenever a
                        // playlist exists; the row index is stored regardless.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The current playlist is handed to the manager before the SAVE request starts, so the request
     * sees this playlist. The reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.action.SAVE", null, this, Radio87372_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", "Radio87372_playlist.json");
        Radio87372_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the service's current track and playback state onto a newly loaded playlist, then
     * makes the new playlist the service's own. It does nothing without a service or a new
     * playlist.
     */
    private void updatePlaylistFromService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When the service holds a playlist other than the one this screen last had, the
                // new list is handed over only if it is the same playlist; otherwise the method
                // returns and the service keeps its own.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; -1 or an out-of-range value leaves the new
                    // list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, in which case the new list is given
            // to it without an index or state carried over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio options menu. It keeps the share item only when shareActionEnabled is
     * set, and keeps the refresh item only when needRefreshAction is set, starting its animation
     * if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set action to refresh the playlist if items can be downloaded.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload gets the final say on the menu's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The group id selects the action and the item id carries the playlist index, as set in
     * onCreateItemContextMenu. An item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Pause, stop and reset act on the service only when the row is the current track
                // of the playlist the service is playing; otherwise pause and stop do nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = this.playlist.isCurrentIndex(index);
                        }
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = this.playlist.isCurrentIndex(index);
                        }
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Resets the row's stored progress to 0. For the current track it also clears the
                // service's track, and the rows are redrawn in both cases.
                case 18:
                    boolean recreateAdapter = false;
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = this.playlist.isCurrentIndex(index);
                        }
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.clearCurrentTrack();
                            recreateAdapter = true;

                            if (this.audioCacheService != null) {
                                String newItemKey = this.playlist.getItemKey(index);
                                this.audioCacheService.updateProgress(newItemKey, 0);
                            }
                        } else {
                            if (this.audioCacheService != null) {
                                String newItemKey = this.playlist.getItemKey(index);
                                this.audioCacheService.updateProgress(newItemKey, 0);
                                recreateAdapter = true;
                            }
                        }
                        if (recreateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the cached file through the bound cache service, or sends a DELETE
                // intent that starts the service when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService
                                    .class);
                                intent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Download-and-play builds a PLAY intent for this track and wraps it in a
                // PendingIntent with a fresh IdGenerator request code, so it does not collide with
                // earlier pending intents. The download hands it on so that playback can start
                // when the download finishes.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int autoPlayId = IdGenerator.nextId();
                            Playlist pl = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent returnIntent = new Intent("com.mivorio.dev137436.app234805.audio.action.PLAY", null, this, AudioService.class);
                            returnIntent.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", index);
                            returnIntent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                returnIntent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_ID", pl.id);
                            }
                            returnIntent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_MANAGER_PREFIX", Radio87372_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                returnIntent.putExtra("com.mivorio.dev137436.app234805.extra.TITLE", trackTitle);
                            }
                            // A second pending intent loads the playlist file, so the player can
                            // rebuild the playlist even if this screen is gone.
                            Intent playlistLoadIntent = Radio87372_PlaylistManager.createLoadIntent(this, "Radio87372_playlist.json");
                            final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0);
                            returnIntent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayId, returnIntent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService
                                        .class);
                                    intent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                // Download only, with autoplay off. Live streams and items that are not
                // downloadable are ignored.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService
                                    .class);
                                intent.putExtra("com.mivorio.dev137436.app234805.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app234805.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Both the play-from-menu group ids start the track the same way a row tap does.
                case 15:
                case 14:
                    this.playTrack(index);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // The three set-as groups need write-settings permission first. Without it,
                // requestWriteSettings asks, and onActivityResult resumes the request through
                // pendingRequestCode and pendingRequestValue.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                        return true;
                    }
                    // A disabled entry breaks out of the switch and still reports the item as
                    // handled through the final return true.
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                        return true;
                    }
                    break;
                // Shares the row's "listening to" text as plain text, falling back to the app name
                // when the text is empty, and shows a toast when the item or the playlist is
                // missing.
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String whatsPlaying = listeningToText(audioItem);
                                if (whatsPlaying.length() == 0) {
                                    whatsPlaying = getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, whatsPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            return true;
                        }
                    }
                }
                break;
                // Records the row's item and opens spinner dialog 3; onPrepareDialog then starts
                // the fetch that fills dialog 2.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnNow = false;

        // Cases that set returnNow are consumed here. The shuffle cases, and the repeat cases
        // without a playlist, leave it false, so the superclass also sees the item.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnNow = true;
                return returnNow;
            case R.id.refresh:
                // The list position is saved before expanding, because the expanded playlist
                // replaces the adapter's data.
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                returnNow = true;
                return returnNow;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnNow = true;
                    return returnNow;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnNow = true;
                    return returnNow;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnNow = true;
                    return returnNow;
                }
                break;
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                returnNow = true;
            }
            break;
            // Uses the prepared service's now-playing text unless it is the no_track text, adding
            // the URI for streams. Without a prepared service it uses the playlist's current item,
            // and it falls back to the app name when the text is still empty.
            case R.id.share: {
                String whatsPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        whatsPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = this.audioService.getCurrentItem();
                    boolean streaming = playingItem != null && playingItem.isStream();
                    if (streaming) {
                        if (whatsPlaying.length() > 0)
                            whatsPlaying += " ";
                        whatsPlaying += playingItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        whatsPlaying = listeningToText(currentItem);
                    }
                }
                if (whatsPlaying.length() == 0) {
                    whatsPlaying = this.getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, whatsPlaying);
                this.startActivity(sendIntent);
            }
            returnNow = true;
            break;
        }

        if (!returnNow) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Applies the mode to the service and the playlist and stores it under REPEAT_MODE. commit
     * writes synchronously, and the toast appears only for non-empty text.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Updates both this screen's playlist and the service's, which can be a different object, then
     * stores the mode under PLAYLIST_MODE, the key getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist p = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system settings screen. If
        // writing is now allowed the pending request continues; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestValue != -1) {
                    setAsWithPermission(this.pendingRequestCode, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List state is saved on every pause, so the scroll row survives even if the process is
        // killed afterwards.
        this.saveListState();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
        // info fetch for pendingTrackItem.
        switch (id) {
            case 2: {
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle :
                            this.getString(R.string.track_has_no_title));
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, listener stats, description) shows its
                    // heading, divider and text together when the value is non-empty and hides all
                    // three as GONE otherwise, so empty sections take no space.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the dialog.
                            final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                sv.scrollTo(0, Radio87372.this.trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                final AudioItem itemToGet = this.pendingTrackItem;
                if (itemToGet != null) {
                    // Live streams are asked for listener stats, and other items for the file's
                    // tags.
                    boolean isShoutcast = itemToGet.type.isLiveStream();
                    if (isShoutcast) {
                        // Don't download the same HTML as a bad result in the last iteration.
                        //
                        if (this.isNewTrackHtml(itemToGet.uri)) {
                            this.pendingTrackItem = itemToGet;
                            StatsCallback listener = new StatsCallback() {
                                @Override
                                public final void onStatsCompleted(ListenerStats stats) {
                                    // No statistics is a failure, and the stream's address is the bad one.
                                    if (stats == null || stats == ListenerStats.empty()) {
                                        this.onFailure(itemToGet.uri);
                                        return;
                                    }
                                    Radio87372.this.showTrackInfo(itemToGet, stats);
                                }

                                // On failure the URI is kept as lastBadHtml. Dialog work is posted
                                // to mainHandler so that it runs on the main thread whatever
                                // thread calls back.
                                public final void onFailure(String html) {
                                    Radio87372.this.trackInfoTask = null;
                                    Radio87372.this.pendingTrackItem = null;
                                    Radio87372.this.lastBadHtml = html;
                                    if (Radio87372.this.mainHandler != null) {
                                        Radio87372.this.mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Radio87372.this.removeDialog(3);

                                                String message = Radio87372.this.getString(R.string.track_info_message_no_track_info_shoutcast2);
                                                AlertDialog dialog = new AlertDialog.Builder(Radio87372.this).setMessage(message).setPositiveButton(android
                                                    .R.string.ok, null).create();
                                                dialog.show();
                                            }
                                        });
                                    }
                                }

                                @Override public void onStatsCancelled() {}
                                @Override public void onMetadataCompleted(AudioMetadata metadata) {}
                                @Override public void onMetadataCancelled() {}
                            };
                            // The loader is stored before execute so that cancelling the spinner
                            // can stop it.
                            MetadataLoader metadataLoader = new MetadataLoader(listener);
                            this.trackInfoTask = metadataLoader;
                            metadataLoader.execute(itemToGet.uri);
                        } else {
                            this.showTrackInfo(itemToGet, ListenerStats.empty());
                        }
                    } else {
                        this.pendingTrackItem = itemToGet;
                        StatsCallback listener = new StatsCallback() {
                            @Override
                            public final void onMetadataCompleted(AudioMetadata metadata) {
                                // A file without tags, or one that cannot be read, is a failure.
                                if (metadata == null || metadata == AudioMetadata.empty()) {
                                    this.onFailure(itemToGet.uri);
                                    return;
                                }
                                // Success for a non-stream item shows the file's tags, with no
                                // listener section.
                                Radio87372.this.trackInfoTask = null;
                                Radio87372.this.pendingTrackItem = null;
                                new TrackInfoReadyCallback(Radio87372.this, itemToGet).onMetadataCompleted(metadata);
                            }

                            // The failure path for files clears the state and swaps the spinner
                            // for a "no track info" alert on the main thread.
                            public final void onFailure(String html) {
                                Radio87372.this.trackInfoTask = null;
                                Radio87372.this.pendingTrackItem = null;
                                if (Radio87372.this.mainHandler != null) {
                                    Radio87372.this.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Radio87372.this.removeDialog(3);
                                            String message = Radio87372.this.getString(R.string.track_info_message_no_track_info);
                                            AlertDialog dialog = new AlertDialog.Builder(Radio87372.this).setMessage(message).setPositiveButton(android
                                                    .R.string.ok,
                                                null).create();
                                            dialog.show();
                                        }
                                    });
                                }

                            }

                            @Override public void onMetadataCancelled() {}
                            @Override public void onStatsCompleted(ListenerStats stats) {}
                            @Override public void onStatsCancelled() {}
                        };
                        // Asset URIs are resolved under the playlist folder when one is set:
                        // folder "music" with "a.mp3" opens "music/a.mp3".
                        if (itemToGet.isAsset()) {
                            AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
                            this.trackInfoTask = assetInfoLoader;
                            try {
                                String assetName = itemToGet.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                assetInfoLoader.execute(this.getAssets().openFd(assetName));
                            } catch (IOException error) {
                                error.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog alertDialog = new AlertDialog.Builder(Radio87372.this).setMessage(String.format("Unable to load info for %s", itemToGet.title)).setPositiveButton(android
                                                .R.string.ok, null).create();
                                            alertDialog.show();
                                            Radio87372.this.removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are probed by URI.
                            ProbeTask remoteInfoTask = new ProbeTask(listener);
                            this.trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(itemToGet.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the spinner is removed in a posted step, so the
                    // removal runs after the dialog finishes preparing.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio87372.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state and, on the main thread, replaces the spinner with the info dialog.
     * The dialog's fields are rebuilt from the item and the optional stream stats.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio87372.this.removeDialog(3);

                    String shoutcastText = "";
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        // With a song title in the stats, the dialog title becomes the item title,
                        // a blank line, then the song: "Station", line break, line break, "Tune".
                        Radio87372.this.trackInfoTitle = stats.getSongTitle().length() > 0 ?
                            (item.title + eol + eol + stats.getSongTitle()) :
                            item.title;
                        shoutcastText = "";
                        // Any non-zero status counts as online. Five lines follow: status, current
                        // and unique listeners, peak, maximum and bitrate.
                        int resourceId = (stats.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;
                        shoutcastText += Radio87372.this.getString(resourceId) + eol;
                        shoutcastText += Radio87372.this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol;
                        shoutcastText += Radio87372.this.getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol;
                        shoutcastText += Radio87372.this.getString(R.string.metadata_max_listeners, stats.maxListeners) + eol;
                        shoutcastText += Radio87372.this.getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        Radio87372.this.trackInfoTitle = item.title;
                    }

                    Radio87372.this.trackInfoShoutcast = shoutcastText;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    Radio87372.this.trackInfoArtist = "";
                    Radio87372.this.trackInfoAlbum = "";
                    Radio87372.this.trackInfoYear = "";
                    Radio87372.this.trackInfoDescription = item.description;

                    Radio87372.this.trackInfoScrollY = 0;

                    Radio87372.this.showingTrackInfo = true;
                    Radio87372.this.showDialog(2);
                    Radio87372.this.isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed one.
     */
    private boolean isNewTrackHtml(String uri) {
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is parcelled so that onCreate sees it and loads the playlist with age 0.
        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        // See if the dialog is visible / being shown
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // If the track info dialog is being shown, find out where it currently is scrolled to
        // so it can be scrolled back to the same place during onPrepareDialog.
        //
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, see if it needs to be expanded or updated.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio87372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistFile(24 * 60 * 60 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no background colour. Otherwise the controls strip takes it, and the text
        // colour is applied in both cases.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    /**
     * Checks storage permission before setting the sound. The request code passed to
     * requestPermissions is ringtoneType (1 to 3), which onRequestPermissionsResult maps back to
     * the right RingtoneManager type.
     */
    private void setAsWithPermission(final int ringtoneType, int trackIndex) {
        // Writing the sound file needs storage permission; ask for it first if it is missing.

        this.pendingRequestCode = ringtoneType;
        this.pendingRequestValue = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first; OK then requests the
            // permission and Cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio87372.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Radio87372.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio87372.this.pendingRequestCode = -1;
                                Radio87372.this.pendingRequestValue = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio87372.this.pendingRequestCode = -1;
                        Radio87372.this.pendingRequestValue = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);

                return;
            } else {
                // No rationale needed; request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                return;
            }
        }
        // If here, the required system permission has been granted and ringtone setting can proceed.

        switch (ringtoneType) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reset and clear any requests caused by the WRITE_EXTERNAL_STORAGE permission request logic.
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each case reuses the stored index. Whatever the result, including codes handled by the
        // superclass, the pending request is cleared afterwards.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset and clear any requests caused by the WRITE_EXTERNAL_STORAGE permission request logic.
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * Stores the request and shows an explanation; OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(final int ringtoneType, int trackIndex) {
        // Request that access to write to system settings be granted.

        this.pendingRequestCode = ringtoneType;
        this.pendingRequestValue = trackIndex;

        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app234805"));
                        Radio87372.this.startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio87372.this.pendingRequestCode = -1;
                        Radio87372.this.pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio87372.this.pendingRequestCode = -1;
                Radio87372.this.pendingRequestValue = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone device; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasPhone;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; cancel has its
     * own listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveAndNegativeListener, DialogInterface
        .OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, positiveAndNegativeListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, positiveAndNegativeListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * toolbarTintColor is the toolbar theme's tint (its secondary text colour) when the theme has
     * one, and equals the text colour otherwise.
     */
    private void applyToolbarColor(int buttonColor) {
        // -1 means: take the text color from the toolbar theme.
        if (buttonColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            this.textColor = buttonColor;
        }

        this.toolbarTintColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, toolbarTheme), textColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its colour, so the play, pause and
        // stop icons match the text colour.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the playlist index, then, when the adapter has that item and the service is known,
     * gives the service this playlist and sends a play request for the index. Without a service
     * only the index changes.
     */
    private void playTrack(int listIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(listIndex);
        }
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((PlaylistAdapter) adapter).getItem(listIndex) : null;
        if (item != null && this.audioService != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                boolean headless = (this.audioService != null && false);
                this.audioService.setAutoResume(headless);
            }

            // The track index travels in the play intent, and startService delivers it even while
            // the bind is still pending.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", listIndex);
            this.startService(intent);

            // Clearing the title view makes the next refreshPlaybackUi set the now-playing text,
            // because it sets the title only when the view is not cached.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound once per start and the cache service always; onStop undoes each
        // binding, so the pairs stay balanced.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;

            Intent intent = new Intent("com.mivorio.dev137436.app234805.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when absent; onStop unregisters them and sets
        // them to null, so each start registers them afresh.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app234805.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app234805.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with any service already bound.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio87372_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The player is unbound only when a bind was issued, since unbinding a connection that was
        // never bound throws.
        if (this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        this.unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
        // The blinking stops with the screen; onServiceConnected starts it again on a paused track.
        this.blinkTicker.stop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Collapses the refresh action view and drops any pending start request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, remember to start once the menu is created.
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Hands the manager an empty playlist carrying this screen's name, id and modes, then asks it
     * to expand the resource arrays into it and save the result to the JSON file. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio87372_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio87372/radio_playlist_234805_137436_87372";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();

        Radio87372_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87372_track_files);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87372_track_titles);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87372_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87372_track_types);

        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME", "Radio87372_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The refresh animation starts at once, or is deferred until the menu item exists.
        this.startRefreshAnimation();
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();
            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app234805.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist; otherwise
                // they move this playlist's index and redraw the rows.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = this.getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a tap that maps to no row, are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Acts only while the service plays this playlist. A prepared track gets its title and time
     * shown and the one-second updater scheduled; an unprepared one shows "0:00".
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                boolean haveTrack = this.audioService.isPrepared();
                if (haveTrack) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                        // If audio is playing, schedule to repeat every second to keep displayed time updated.
                        timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }

                } else {
                    this.setTimeText("0:00");
                }
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Pause shows only while playing this playlist, and play shows in every other case, so exactly
     * one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row index;
     * onContextItemSelected reads both. The ringtone entry also needs a phone device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listItemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(listItemIndex)) {
            AudioItem item = this.playlist.getItem(listItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listItemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, listItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, listItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, listItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, listItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * ringtoneType is a RingtoneManager type. External storage must be mounted. Streams
     * cannot be set, and a ringtone is refused on devices without phone service.
     */
    private void setTrackAs(int listIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the type and
        // nothing is sent.
        final String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (!mounted) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }

        if (this.playlist != null) {
            AudioItem item = (this.playlist.isValidIndex(listIndex)) ? this.playlist.getItem(listIndex) : null;
            if (item != null) {
                // Live streams are refused, and so are ringtones on devices without phone service.
                // Otherwise SetRingtoneService receives the item, the playlist folder and the
                // type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            } else {
                String msg = this.getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     */
    private String getTypeName(int ringtoneType) {
        int resourceID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceID);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventPrefix() {
        String namePrefix = "Radio";
        return namePrefix.toLowerCase() + "_" + "event";
    }

    /**
     * Looks the time view up lazily and skips quietly when the layout has none.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view lookup, so the text survives a save even when no
        // title view exists.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Handles player broadcasts only while the service plays this playlist, so broadcasts from
     * another screen's playback are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivedContext, Intent intent) {
            String action = intent.getAction();

            if (!Radio87372.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name, because valueOf throws
                // otherwise. Preparing and Stopped reset the time and stop the blinking, Paused
                // starts it, and Playing runs a full refresh.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio87372.this.audioService != null) {
                            Radio87372.this.setTrackTitle(Radio87372.this.audioService.getNowPlayingText());
                        }
                        Radio87372.this.updatePlayPauseButtons(true);

                        if (Radio87372.this.blinkTicker != null && Radio87372.this.timeCurrentView != null) {
                            Radio87372.this.blinkTicker.stop();
                            Radio87372.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio87372.this.seekBar != null) {
                            Radio87372.this.seekBar.setProgress(0);
                        }
                        Radio87372.this.setTimeText("0:00");
                        break;

                    case Playing:
                        Radio87372.this.refreshPlaybackUi();   // Refreshes title, time and play/pause buttons
                        Radio87372.this.updatePlayPauseButtons(true);
                        if (Radio87372.this.blinkTicker != null && Radio87372.this.timeCurrentView != null) {
                            Radio87372.this.blinkTicker.stop();
                            Radio87372.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        Radio87372.this.updatePlayPauseButtons(false);
                        if (Radio87372.this.blinkTicker != null) {
                            Radio87372.this.blinkTicker.start();
                        }
                        break;

                    case Stopped:
                        if (Radio87372.this.seekBar == null) {
                            Radio87372.this.seekBar = (SeekBar) Radio87372.this.findViewById(R.id.seekbar);
                        }
                        if (Radio87372.this.seekBar != null) {
                            Radio87372.this.seekBar.setProgress(0);
                        }

                        Radio87372.this.setTimeText("0:00");
                        Radio87372.this.updatePlayPauseButtons(false);
                        if (Radio87372.this.blinkTicker != null && Radio87372.this.timeCurrentView != null) {
                            Radio87372.this.blinkTicker.stop();
                            Radio87372.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status line unless it shows the "no track" text.
                        if (Radio87372.this.statusText != null && !Radio87372.this.statusText.equals(Radio87372.this.getString(R.string.no_track))) {
                            Radio87372.this.setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows, so each row's status follows the player.
                RecyclerView.Adapter adapter = Radio87372.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as position 0.
                if (Radio87372.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    Radio87372.this.seekBar.setProgress(position);
                    Radio87372.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    Radio87372.this.setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text arriving while the player
                // is stopped is blanked unless the line already shows no_track.
                if (text == null || text.length() == 0) {
                    text = Radio87372.this.getString(R.string.no_track);
                } else {
                    if (Radio87372.this.audioService != null && Radio87372.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio87372.this.statusText != null &&
                        !Radio87372.this.statusText.equals(Radio87372.this.getString(R.string.no_track))) {
                        // Keep the status line blank while stopped.
                        text = "";
                    }
                }

                Radio87372.this.setTrackTitle(text);

            } else if (!"com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app234805.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch; the condition holds only when the action is
                // ERROR, and a non-null message then replaces the title.
                String msg = intent.getStringExtra("com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Radio87372.this.setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded playlists replace this screen's list, a
     * failed load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateAudioService is decided against the old playlist before it is replaced, so
                // the service adopts the new list only if it had none or held this one.
                boolean updateAudioService = (Radio87372.this.audioService != null && (Radio87372.this.audioService.getPlaylist() == null || Radio87372.this.audioService.getPlaylist().isSameAs(Radio87372.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio87372.this.getShuffleMode();
                Playlist p = Radio87372_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    // The loaded list always gets repeat OFF and the stored shuffle mode. It is
                    // then synced with the service, shown and saved back.
                    Radio87372.this.playlist = p;
                    Radio87372.this.playlist.repeatMode = repeatMode;
                    Radio87372.this.playlist.shuffleMode = shuffleMode;
                    Radio87372.this.updatePlaylistFromService(Radio87372.this.playlist);
                    Radio87372.this.refreshList();
                    Radio87372.this.savePlaylistFile();

                    if (updateAudioService) {
                        Radio87372.this.audioService.setPlaylist(Radio87372.this.playlist);
                        Radio87372.this.audioService.playerType = 3;
                    }

                    Radio87372.this.refreshPlaybackUi();

                    // A paused track of this playlist starts blinking again once the loaded list
                    // is in place.
                    if (Radio87372.this.audioService != null && Radio87372.this.isPlayingThisPlaylist() && Radio87372.this.audioService.getPlaybackState()
                        == AudioService.PlaybackState.Paused) {
                        if (Radio87372.this.blinkTicker != null) {
                            Radio87372.this.blinkTicker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Can't load a previous playlist to regenerate list, so expand a new one.
                //
                Radio87372.this.expandPlaylist();

            } else if ("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the expanded playlist to the audio service if it has none or the same one.
                //
                boolean updateAudioService = (Radio87372.this.audioService != null && (Radio87372.this.audioService.getPlaylist() == null || Radio87372.this.audioService.getPlaylist().isSameAs(Radio87372.this.playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio87372.this.getShuffleMode();
                Playlist p = Radio87372_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    // Same replacement as for a loaded list, but without a save here, since
                    // expandPlaylist asks the manager to save after expanding.
                    Radio87372.this.playlist = p;
                    Radio87372.this.playlist.repeatMode = repeatMode;
                    Radio87372.this.playlist.shuffleMode = shuffleMode;
                    Radio87372.this.updatePlaylistFromService(Radio87372.this.playlist);
                    Radio87372.this.refreshList();

                    if (updateAudioService) {
                        Radio87372.this.audioService.setPlaylist(Radio87372.this.playlist);
                        Radio87372.this.audioService.playerType = 3;
                    }
                }

                // Stop refresh animation
                Radio87372.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.mivorio.dev137436.app234805.Radio87372.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check the playlist status to see current state of playlist.
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop refresh animation
                            Radio87372.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivedContext, Intent intent) {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; neither action changes anything on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receivedContext, android.content.Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app234805.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
