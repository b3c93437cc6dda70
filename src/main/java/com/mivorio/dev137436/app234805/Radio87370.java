/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService, and handles downloads through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays in onCreate or loaded and expanded by
 * Radio87370_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the three receivers, and
 * onStop undoes all of it, so every field tied to a service or receiver is valid only between
 * those two calls. Playback state reaches the UI through AudioServiceReceiver broadcasts and the
 * progressUpdater and blinkTicker runnables. Context menu actions for ringtones pass through a
 * chain of permission steps before SetRingtoneService is started, and track info is fetched by
 * background loaders into two managed dialogs.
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
 * Activity that is its own click, item-click and context-menu listener, so the adapter built in
 * refreshList receives this instance three times. Most state below is shared between the lifecycle
 * callbacks, the two ServiceConnections and the broadcast receivers, all of which run on the main
 * thread.
 */
public class Radio87370 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The trackInfo strings are the content of DIALOG_TRACK_INFO. showTrackInfo or the metadata
     * callback in onPrepareDialog fills them, onSaveInstanceState saves them and onCreate restores
     * them, and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is reset to 0 whenever new
     * info is shown, read from the view in onSaveInstanceState, and applied again by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Address of the last live stream whose stats lookup returned null or the empty stats object.
     * isNewBadHtml compares against it, so asking again for that same stream shows the dialog at
     * once without a new lookup. It is volatile so that a write from a loader callback is visible
     * to the main thread.
     */
    volatile String lastBadHtml;

    // For getting track info
    AudioItem pendingTrackItem;
    /**
     * Loader currently running for pendingTrackItem. The progress dialog's cancel listener and
     * onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    static private MivorioActivity.ParentChecker sharedActivityState =
            new MivorioActivity.ParentChecker();

    // Private variables
    private static boolean defaultEnabled = true;
    /**
     * Resource id of the app name, resolved once in onCreate and used as the share text fallback
     * when no track text is available.
     */
    int appNameId = -1;
    private View trackInfoView;
    /**
     * The pair records which context-menu action (1 ringtone, 2 notification, 3 alarm) and which
     * list index are waiting on a permission step. Both hold -1 when nothing is pending, and every
     * path that finishes or abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * Last text passed to setTrackTitle. It survives recreation through the bundle, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so every use
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. After onServiceConnected it can be the same object as the
     * service's playlist, so changing its modes or index also affects what the service plays.
     */
    private Playlist playlist;
    /**
     * True when the resource track list must be expanded by the playlist manager. It chooses the
     * load path in onCreate, enables reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private CacheStatus playlistLoaderTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The view fields are looked up lazily. trackTitleView is set back to null in playTrack and
     * onStop, which makes the next updatePlaybackUi rewrite the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Color given to the control icons and texts; it is kept until applyThemeColor resolves a
     * theme color or receives a swatch color.
     */
    private int baseToolbarColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop. serviceStarted
     * records that this instance called bindService on playerConnection, and onStop unbinds only
     * when it is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each of these flags gates both the context-menu entry and its handler in
     * onContextItemSelected, and each starts false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item so its progress spinner can be shown;
     * otherwise the item is removed.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * Toggled on every blinkTicker run to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * even when posted from a loader callback.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True while the track info dialog is up or should be restored. It is saved across recreation,
     * and in onCreate it makes the playlist load accept no cached age.
     */
    boolean showingTrackInfo;
    /**
     * When set, the first track is played once the service connects or the list is refreshed.
     * onCreate clears it, and each consumer clears it after use.
     */
    private boolean pendingAutoRefresh;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner when it sees it.
     */
    private boolean progressWhenReady;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * refreshList consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each receiver is non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver
            playlistManagerReceiver;
    /**
     * Connection for AudioService. When connected, the service receives this screen's playlist or
     * this screen adopts the service's equal one, and any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder, and the service comes from its serviceRef;
            // the result can still be null, so the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A track paused in this playlist before the activity came back restarts the blinking
            // time display.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTicker != null) {
                    blinkTicker.start();
                }
            }

            // If the service holds no playlist, it gets this one. If it holds an equal one, this
            // screen switches to the service's instance so the highlighted index and player state
            // match what is playing. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Every call in this class that hands a playlist to the service sets this same
                    // player type and turns off auto-resume.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the intent wins over the auto-refresh request; both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoRefresh = false;
                } else if (pendingAutoRefresh) {
                    playTrack(0);
                    pendingAutoRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it chooses the cache data file and asks the
     * service to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio87370_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoaderTask = null;
        }
    };

    // Returns "Listening to x" for the given item
    private String buildNowPlayingText(final AudioItem item) {
        String stringToFormat;

        if (item == null) {
            stringToFormat = "";
        } else {
            if (item.title == null || item.title.length() <= 0) {

                // If no title tag, use the address
                if (item.uri == null || item.uri.length() <= 0) {
                    stringToFormat = "";
                } else {
                    stringToFormat = item.uri;
                }
            } else {
                boolean haveAlbum =
                        (item.album != null && item.album.length() > 0);
                boolean haveArtist =
                        (item.artist != null && item.artist.length() > 0);
                boolean haveYear =
                        (item.year != null && item.year.length() > 0);

                // Format the track/artist/year text by starting with
                // the track name from the title tag.
                stringToFormat = item.title;

                // If any metadata exists, add it in parentheses
                if (haveAlbum || haveArtist || haveYear) {
                    stringToFormat  += " (";
                    if (haveAlbum) {
                        stringToFormat += item.album;
                        if (haveArtist) {
                            stringToFormat += ", " + item.artist;
                        }
                        if (haveYear) {
                            stringToFormat += ", " + item.year;
                        }
                    } else if (haveArtist) {
                        stringToFormat += item.artist;
                        if (haveYear) {
                            stringToFormat += ", " + item.year;
                        }
                    } else if (haveYear) {
                        stringToFormat += item.year;
                    }
                    stringToFormat += ")";
                }

                // For a stream, add its address
                if (item.isStream()) {
                    if (stringToFormat.length() > 0) {
                        stringToFormat += " ";
                    }
                    stringToFormat += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, stringToFormat);
    }

    /**
     * First step when the system settings permission is already granted: checks
     * WRITE_EXTERNAL_STORAGE, then performs the pending ringtone action. The request code and
     * value are stored first because both the dialog listener and onRequestPermissionsResult read
     * them later.
     */
    private void handleStoragePermission(final int requestCode, final int param) {

        pendingRequestCode = requestCode;
        pendingRequestValue = param;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String alertText =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission. The result
                                        // will be received asynchronously
                                        // in the onRequestPermissionsResult method.
                                        ActivityCompat.requestPermissions(Radio87370.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        };
                showPermissionDialog(alertText, listener, cancelListener);
            } else {
                // Request the permission. The result will be received
                // asynchronously in onRequestPermissionsResult method
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setAsRingtone(param, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(
                            param, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(param, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Finishes a storage permission request for codes 1 to 3. Only a non-empty result whose first
     * entry is granted performs the action with the stored index; an empty result, as from an
     * interrupted request, or a denial does nothing. The pending pair is cleared afterwards in
     * every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is no older than maxAgeMillis. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent playlistManagerIntent = new Intent(
            "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.action.LOAD",
                null, this,
            Radio87370_PlaylistManager.class);

        playlistManagerIntent.putExtra(
                "com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME",
                "Radio87370_playlist.json");
        playlistManagerIntent.putExtra(
                "com.mivorio.dev137436.app234805.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistManagerIntent);
    }

    // Shows a dialog with the track title and the stream's listener statistics
    void showTrackInfo(
            final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newTrackInfoShoutcast = "";

                    // The test compares with the very object ListenerStats.empty() returns, which
                    // is how callers in this class say there were no stats.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String endl =
                                System.getProperty("line.separator");

                        // Build the string for the track title field
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl
                                    + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stats block is five lines: online or offline by whether status is
                        // nonzero, current and unique listeners, peak, maximum and bitrate, each
                        // from a string resource.
                        newTrackInfoShoutcast = getString(
                                stats.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                + endl
                                + getString(R.string
                                        .metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners)
                                + endl
                                + getString(R.string.metadata_peak_listeners,
                                stats.peakListeners)
                                + endl
                                + getString(R.string.metadata_max_listeners,
                                stats.maxListeners)
                                + endl
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackInfoShoutcast = newTrackInfoShoutcast;
                    // Artist, album and year are cleared because only the metadata path in
                    // onPrepareDialog fills them; otherwise values from an earlier track would
                    // still show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list (which may be the same
     * object), then stores its name under PLAYLIST_MODE, where getShuffleModeValue reads it back.
     * The options menu passes a null message, so only the shuffle indicator shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String toastMsg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a repeat mode through the service and on the local list, then stores its name under
     * REPEAT_MODE in the player preferences. A toast appears only for a non-empty message, which
     * the repeat indicator supplies.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode,
                               final String toastMsg) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        final SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. Back or a
     * touch outside goes to the cancel listener, so each way out of the dialog clears the pending
     * request.
     */
    private void showPermissionDialog(
            final String alertText,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(alertText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist is this one; for example, while the service plays another playlist, play stays
     * visible here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPlay = !isPlaying || !isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Returns true if the html parameter is not equal to the
    // lastBadHtml field
    private boolean isNewBadHtml(final String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    // Returns true if the cached file exists in the audio cache
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.cacheMap.getDirectory(), fileName).exists();
    }

    /**
     * First step for a ringtone action on systems that require the write settings grant. The user
     * is warned in a dialog, and OK opens the system settings page for this package;
     * onActivityResult then continues with handleStoragePermission using the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int param) {

        pendingRequestCode = requestCode;
        pendingRequestValue = param;

        // Alert the user that we want the write settings permission
        // for the app. The settings screen is opened only from the
        // OnClickListener of the alert.
        String alertText =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result is received in onActivityResult
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev137436.app234805"));
                                startActivityForResult(
                                        intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };

        showPermissionDialog(alertText, listener, cancelListener);
    }

    /**
     * Before Android M there is no runtime grant for system settings, so the result is true; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means "use the toolbar theme": the theme's color becomes the base if the
     * attribute resolves, and otherwise the previous base color stays. toolbarTintColor is also
     * derived from the theme, but the play, pause, stop, title and time views are colored with the
     * base color. SRC_IN repaints each icon's opaque pixels in that color.
     */
    private void applyThemeColor(final int swatchColor) {
        if (swatchColor == -1) {

            // Look for the color defined in the toolbar theme, if any
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                baseToolbarColor = ThemeUtils.getColor(
                        ThemeUtils.obtainStyle(this, resId));
            }
        } else {
            baseToolbarColor = swatchColor;
        }

        // Combine the toolbar theme with baseToolbarColor, if any
        toolbarTintColor = baseToolbarColor;
        // toolbarTintColor equals the base color unless the theme resolves, in which case the
        // theme's tint of that color replaces it.
        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(
                    ThemeUtils.obtainStyle(this, resId), baseToolbarColor);
        }

        // Recolor the ImageButtons and TextViews
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                    baseToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                    baseToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseToolbarColor);
        }
        textView =
                (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseToolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(
                    baseToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the selected track as a ringtone, notification or alarm sound
    private void setAsRingtone(final int listIndex,
                               final int ringtoneType) {

        // getRingtoneTypeName throws for a type other than the three RingtoneManager constants;
        // every caller here passes one of them.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            // Get the track to set as ringtone
            if (playlist.isValidIndex(listIndex)) {
                item = playlist.getItem(listIndex);
            }

            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string
                                    .unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                } else if (!isPhoneReady() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Intent intent = new Intent(
                    this, SetRingtoneService.class);

                intent.putExtra(
                    "com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_ITEM",
                    item);
                intent.putExtra(
                        "com.mivorio.dev137436.app234805.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string
                                .error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)
                    findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Marks the index as current in the local list even when nothing can be played, then hands the
     * list to the service and starts playback of that index. Clearing trackTitleView makes the
     * next UI update take the title from the service. If the service is not bound yet, it is bound
     * with the same intent and onServiceConnected does the UI update.
     */
    private void playTrack(final int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is looked up through the adapter, so recyclerView must already be set, which
        // onCreate does before any list interaction.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // Tell the audio service to play the selected track
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
                    "com.mivorio.dev137436.app234805.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service's playlist is this screen's playlist, so another playlist's playback cannot change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignore intents while another playlist is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev137436.app234805.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must be a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause, the title from the service and a time of 0:00, and
                    // stops the blink with the time view left visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTicker != null && timeCurrentView != null) {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // On stop the seek bar and time go back to 0:00 and play shows. The title is
                    // cleared unless it already reads no_track, so the "no track" text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTicker != null && timeCurrentView != null) {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi also schedules progressUpdater, which keeps the time moving
                    // once per second while playing.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTicker != null && timeCurrentView != null) {
                            blinkTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the only state that starts the blink; each of the other three
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list item being played
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text; the seek bar moves only when it has been
                // looked up, which happens lazily in the Stopped branch.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev137436.app234805.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev137436.app234805.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. A non-empty text while the service is
                // stopped and the title is not no_track gives an empty title, matching what the
                // Stopped branch does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED".equals(action)) {

                // Do nothing
            } else if ("com.mivorio.dev137436.app234805.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if (!"com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app234805.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Makes the service's playlist use the current track and the player
    // state of the given playlist
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Get the current track in the player's playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is reused only when its item there is the one the
                    // service reports as current; otherwise the current item is searched in
                    // newPlaylist, first as an item and then by address. A failed search leaves
                    // -1, which isValidIndex rejects, so the new list keeps its own index.
                    if (currentIndex == -1 || !AudioItem.isSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        final AudioItem serviceItem =
                                audioService.getCurrentItem();
                        if (serviceItem != null) {

                            // Try to find a matching item in the new playlist
                            currentIndex = newPlaylist.indexOf(serviceItem);

                            // If that failed, try for a matching address
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(
                                        serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state so rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Gets updates from the PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context, final Intent receivedIntent) {
            final String action = receivedIntent.getAction();
            boolean playing = false;

            if ("com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null) {
                    final Playlist servicePlaylist =
                            audioService.getPlaylist();
                    // playing is computed before the list is replaced: true when the service has
                    // no playlist or holds one equal to the old local list. It can only be true
                    // when audioService is non-null, which the handover below relies on.
                    playing = (servicePlaylist == null
                            || servicePlaylist.isSameAs(playlist));
                }

                // Get the local copy of the playlist just loaded
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                final Playlist newPlaylist =
                        Radio87370_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Save the permanent playlist file from the local playlist
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the status buttons
                    updatePlaybackUi();

                    // A paused track of this playlist restarts the time blink, as after a service
                    // connection.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    final Playlist servicePlaylist =
                            audioService.getPlaylist();
                    playing = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }

                // Get the local copy of the playlist just expanded
                final Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                final Playlist newPlaylist =
                        Radio87370_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even if the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString =
                        receivedIntent.getStringExtra(
                                "com.mivorio.dev137436.app234805.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    // Only an expansion error stops the refresh spinner; load and save errors
                    // leave the screen as it is. PlaylistStatus.valueOf throws for an unknown
                    // status name.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored; any other position starts
     * that track.
     */
    @Override
    public final void onItemClick(final int listPosition) {

        // Do nothing if the item position is invalid
        if (listPosition < 0) {
            return;
        }

        playTrack(listPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(final String itemTitle) {
        statusText = itemTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(itemTitle);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, reads the
     * auto-play track from the intent, then gets a playlist in one of three ways: load it through
     * the manager when it needs expanding, build it from resource arrays, or show what the manager
     * already holds while it is busy. The theme color is applied last, once the control views
     * exist.
     */
    @Override
    public void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio87370_activity_title);

        ViewStub view = (ViewStub)
                findViewById(R.id.music_controls);
        if (view != null) {
            // radio_controls replaces the stub. With View.NO_ID the inflated root keeps the
            // id from its own layout.
            view.setLayoutResource(R.layout.radio_controls);
            view.setInflatedId(View.NO_ID);
            if (view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop send their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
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
        // The layout must contain R.id.recycler; refreshList and playTrack use recyclerView
        // without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameHelper.getAppNameId(this);
        }

        // True when the bundle carries an item whose info was being fetched; together with
        // showingTrackInfo, it makes the playlist load below accept no cached age.
        boolean trackInfoPending = false;

        // Restore the current state, if any
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState
                    .getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }

            // Restore the track info strings and the scroll position
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Set the refresh button properties
            progressWhenReady = savedInstanceState.getBoolean(
                    START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(
                    DO_REFRESH_KEY);

            playlistExpandable = savedInstanceState.getBoolean(
                    PLAYLIST_IS_EXPANDABLE_KEY);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; otherwise the index waits in autoPlayTrack until
            // the service connects or the list is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoRefresh = false;

        // While the manager is loading or expanding, no load starts here. The expandable flag is
        // recomputed only on a fresh start, because otherwise it was restored from the bundle.
        boolean managerBusy = Radio87370_PlaylistManager.isLoadingOrExpanding(this);

        // Set up the actual list
        if (!managerBusy) {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio87370_track_types,
                            R.array.Radio87370_track_files);

            // If the playlist needs to be expanded, turn on
            // the refresh button now so we can immediately spin it
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved list up to one day old is accepted. While a track info dialog
                // or lookup is being restored, 0 is passed instead.
                final long maxAge;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The track list is built directly from the file, title, description and type
                // arrays, with repeat OFF and the stored shuffle mode; the class name serves as
                // the playlist id.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Radio87370/radio_playlist_234805_137436_87370";

                final Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Radio87370_track_files,
                        R.array.Radio87370_track_titles,
                        R.array.Radio87370_track_descriptions,
                        R.array.Radio87370_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModeValue();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The list the manager already holds is shown until its broadcast brings the new one.
            playlist = Radio87370_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Radio87370_track_types,
                                R.array.Radio87370_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the spinner, or marks it to start once the
            // menu exists.
            if (Radio87370_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Adjust the volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the color from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // color later.
        applyThemeColor(-1);
    }

    /**
     * Returns the shuffle mode stored by setShuffleMode. Without a stored value it falls back to
     * the local playlist's mode, then the service's, then SEQUENTIAL; for example, with nothing
     * stored and neither playlist nor service present, the result is SEQUENTIAL. Enum.valueOf
     * throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleModeValue() {
        // The mode the user chose last, as setShuffleMode stores it
        final String stored = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result =
                stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, and the playlist's player
     * state and current index in this activity's own preferences. refreshList reads "listIndex"
     * back to restore the scroll position.
     */
    private void saveListState() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One preferences file holds the shuffle and repeat modes; setShuffleMode, setRepeatMode and
     * getShuffleModeValue all go through it.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev137436.app234805.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Publishes the local playlist to the manager through setCurrentPlaylist before sending the
     * SAVE request for the playlist file.
     */
    private void savePlaylist() {
        final Intent playlistManagerIntent = new Intent(
            "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.action.SAVE",
                null, this,
            Radio87370_PlaylistManager.class);

        playlistManagerIntent.putExtra(
                "com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME",
                "Radio87370_playlist.json");

        Radio87370_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls to the saved top row, and
     * then handles a pending auto-play. Auto-play starts only if the service is stopped, or is
     * paused on a different playlist (&& binds before ||). Example: with the service playing
     * another list, neither holds and nothing plays, but the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio87370);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int topIndex = 0;
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !servicePlayingThisList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoRefresh = false;
            } else if (pendingAutoRefresh) {
                boolean servicePlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !servicePlayingThisList) {
                    playTrack(0);
                }
                pendingAutoRefresh = false;
            }
        }
    }

    /**
     * True whenever the service's playlist is equal to this one, whatever the playback state; a
     * stopped service on this list still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist
                != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry's item id is the list position and its group id selects the action, which
     * onContextItemSelected decodes. Track info (group 6) is added only for a non-null item;
     * groups 1 to 4 depend on their flags, and the ringtone entry also needs a telephony-capable
     * device.
     */
    @Override
    public final void onCreateItemContextMenu(
            final ContextMenu menu,
            final int listPosition) {

        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add "Track Info..."
                final int groupId = 6;
                menu.add(groupId, listPosition, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                        R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneReady()) {
                final int groupId = 1;
                menu.add(groupId, listPosition, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                final int groupId = 2;
                menu.add(groupId, listPosition, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                final int groupId = 3;
                menu.add(groupId, listPosition, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                final int groupId = 4;
                menu.add(groupId, listPosition, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as the list index; id -1 and unknown groups go
     * to the superclass. Every known group reports the selection as handled, even when a missing
     * playlist, item or service means nothing happened.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Get the index from the item ID
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        final boolean handled;
        final int groupId = item.getGroupId();

        switch (groupId) {

            // Groups 1 to 3 share a flow: get the write settings grant if needed, then the storage
            // permission, then set the sound. The group number travels as the request code through
            // both steps.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                handled = true;
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                handled = true;
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                handled = true;
                break;

            // Shares the selected item's text as plain text, falling back to "listening to" plus
            // the app name when the built text is empty. A missing item or playlist shows a toast
            // and shares nothing.
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    String shareText = null;

                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(index);
                        if (selItem != null) {
                            shareText = buildNowPlayingText(selItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(
                                                this, appNameId));
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string
                                            .error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareText != null) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;

            // Only the item is recorded here; showing the progress dialog makes onPrepareDialog
            // start the matching loader.
            case 6:
                AudioItem contextItem = null;

                if (playlist != null) {
                    contextItem = playlist.getItem(index);
                }

                // Load the track info in the progress dialog
                if (contextItem != null) {
                    pendingTrackItem = contextItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }

                handled = true;
                break;

            // Downloads a non-live item and plays it afterwards. The play intent carries the track
            // index, player type, playlist id, the manager's preference name, the title and a
            // PendingIntent that reloads the playlist file. Separate request ids from IdGenerator
            // keep these PendingIntents from replacing each other, since extras alone do not make
            // PendingIntents distinct.
            case 11:
                AudioItem downloadItem = null;

                if (playlist != null) {
                    downloadItem = playlist.getItem(index);
                }

                if (downloadItem != null && downloadItem.isDownloadable() &&
                        !(downloadItem.type.isLiveStream())) {

                    final int requestId = IdGenerator.nextId();
                    PendingIntent autoplayIntent = null;

                    final Playlist origPlaylist = playlist;
                    final String title = downloadItem.title;
                    intent = new Intent(
                    "com.mivorio.dev137436.app234805.audio.action.PLAY",
                            null, this,
                            AudioService.class);
                    intent.putExtra(
                            "com.mivorio.dev137436.app234805.extra.TRACK_INDEX", index);
                    intent.putExtra(
                            "com.mivorio.dev137436.app234805.extra.PLAYER_TYPE",
                            3);
                    if (origPlaylist != null) {
                        intent.putExtra(
                                "com.mivorio.dev137436.app234805.extra.PLAYLIST_ID",
                                origPlaylist.id);
                    }
                    intent.putExtra(
                            "com.mivorio.dev137436.app234805.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio87370_PlaylistManager.getPrefsName());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra(
                "com.mivorio.dev137436.app234805.extra.TITLE",
                                title);
                    }
                    Intent playlistLoadIntent =
                            Radio87370_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio87370_playlist.json");
                    intent.putExtra(
                            "com.mivorio.dev137436.app234805.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this, IdGenerator.nextId(),
                                    playlistLoadIntent, 0));

                    // Attach intent to start playback after the download
                    autoplayIntent = PendingIntent.getService(
                            this,
                            requestId,
                            intent,
                            0);
                    // With the cache service bound, the download starts directly; otherwise a
                    // DOWNLOAD intent with the same address and autoplay intent starts the
                    // service.
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .startDownload(downloadItem.uri, false, true,
                                            autoplayIntent);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService
                                            .class);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app234805.extra.FROM_URI",
                                    downloadItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app234805.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app234805.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string
                                        .error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }

                handled = true;
                break;

            // Downloads a non-live item without playing it, through the bound cache service or, if
            // it is not bound, a DOWNLOAD intent with autoplay false.
            case 12:
                AudioItem downloadOnlyItem = null;

                if (playlist != null) {
                    downloadOnlyItem = playlist.getItem(index);
                }

                if (downloadOnlyItem != null && downloadOnlyItem.isDownloadable() &&
                        !(downloadOnlyItem.type.isLiveStream())) {

                    if (audioCacheService != null) {
                        audioCacheService.download(downloadOnlyItem.uri);
                    } else {
                        intent = new Intent(
                    "com.mivorio.dev137436.app234805.AudioCache.action.DOWNLOAD",
                                null,
                            getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev137436.app234805.extra.FROM_URI",
                                downloadOnlyItem.uri);
                        intent.putExtra(
                                "com.mivorio.dev137436.app234805.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
                handled = true;
                break;

            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                handled = true;
                break;

            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track, so another row's menu cannot pause the playing track.
            case 16:
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                    audioService.playerType =
                            3;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))) {
                    audioService.playerType =
                            3;
                    audioService.setAutoResume(false);
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Resets the stored playback progress of the row to 0. For the track the service is
            // on, the service also clears its current track. The list is redrawn only if something
            // was reset.
            case 18:
                boolean doRefresh = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType =
                                3;
                        audioService.setAutoResume(false);
                        audioService.clearCurrentTrack();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemKey(index), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemKey(index), 0);
                        doRefresh = true;
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;

            // Deletes the item's cached file through the bound cache service, or with a DELETE
            // intent when it is not bound.
            case 19:
                AudioItem deleteItem = null;

                if (playlist != null) {
                    deleteItem = playlist.getItem(index);
                }

                if (deleteItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(deleteItem.uri);
                    } else {
                        intent = new Intent(
                "com.mivorio.dev137436.app234805.AudioCache.action.DELETE",
                                null,
                        getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev137436.app234805.extra.FROM_URI",
                                deleteItem.uri);
                        startService(intent);
                    }
                }

                handled = true;
                break;

            default:

                // Call the superclass method if we didn't handle this
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The builder's list holds no tracks; setCurrentPlaylist hands it to the manager carrying the
     * name, modes and id. The spinner starts right away, and PLAYLIST_EXPANDED or an ERROR
     * broadcast stops it.
     */
    private void expandPlaylist() {
        // Expand the playlist
        final Intent serviceIntent = new Intent(
    "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio87370_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio87370/radio_playlist_234805_137436_87370";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeValue();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio87370_PlaylistManager.setCurrentPlaylist(
            builder.build());

        serviceIntent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio87370_track_files);
        serviceIntent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio87370_track_titles);
        serviceIntent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio87370_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio87370_track_types);
        serviceIntent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.FILENAME",
                "Radio87370_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev137436.app234805.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        startRefreshProgress();
    }

    /**
     * If the options menu is not created yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a pending start request is dropped too.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Keeps the share item only when shareActionEnabled is set, and the refresh item only when
     * needRefreshAction is set. refreshMenuItem is captured here so the spinner methods can use
     * it, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        // Inflate menu from XML resource
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set up the share menu button
        MenuItem shareItem = null;
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(
            final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist; without one they fall through to the superclass. Shuffle items
     * change the mode but report not handled, so the superclass also sees them. Refresh saves the
     * scroll position first, because the expanded list is shown through refreshList, which scrolls
     * back to it.
     */
    @Override
    public boolean onOptionsItemSelected(
            final MenuItem selectedItem) {
        final int itemId = selectedItem.getItemId();
        final boolean handled;

        switch (itemId) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // With a prepared service, the text is its now-playing text (unless it is no_track)
            // plus a stream's address. Otherwise it is built from the local current item. An empty
            // result falls back to "listening to" plus the app name.
            case R.id.share:
                String shareText = "";

                // Get the text for the audio service's current track,
                // if any. Include the web address for streams, if any.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                nowPlaying);
                    }

                    // If the current track is a stream, add its address
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, appNameId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            // Call the superclass version for any other menu items present
            if (super.onOptionsItemSelected(selectedItem)) {
                return true;
            }

            // Return false to allow normal menu processing to proceed.
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists are refreshed on return. If the manager's stored status is EXPANDED,
     * the list is expanded again; if SAVED, the file is loaded with a one-day limit; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status =
                    Radio87370_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A device without a TelephonyManager counts as ready; a device whose phone type is
     * PHONE_TYPE_NONE, such as a tablet without telephony, does not.
     */
    private boolean isPhoneReady() {
        TelephonyManager telMgr =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null
                || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that makes each cache entry of the playlist match the files on disk and the
     * service's current track, returning whether any entry changed. It reads the activity's
     * playlist and services from a worker thread, and onPostExecute redraws the list on the main
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87370 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean itemModified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = NetworkFlags.isStorageReadable();
                boolean downloadAllowed = NetworkFlags.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean servicePlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playItem is the empty item, so no
                    // row matches and every PLAYING or STREAMING entry is reset to STOPPED.
                    AudioItem playItem = servicePlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean playMatches = item.matches(playItem);

                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                        path);

                                // An entry marked cached whose file is missing, or whose storage
                                // cannot be read, loses its downloaded mark.
                                if (cacheItem.cached) {
                                    if (!(storageReadable
                                            && activity.cachedFileExists(cacheItem.localFile))) {
                                        activity.audioCacheService.markDownloaded(path, false);
                                        itemModified = true;
                                    }
                                } else if (cacheItem.status ==
                                        CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReadable
                                            && activity.cachedFileExists(cacheItem.localFile)) {

                                        // Use the local file
                                        activity.audioCacheService.markDownloaded(path,
                                                true);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(path,
                                                        CacheItem
                                                                .CacheItemStatus
                                                                .NONE);
                                    }
                                    itemModified = true;
                                }

                                final CacheItem.CacheItemStatus status =
                                        cacheItem.status;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not live.
                                if (downloadAllowed &&
                                        status ==
                                                CacheItem.CacheItemStatus
                                                        .QUEUED) {
                                    if (item.isDownloadable() && !(item.type
                                            .isLiveStream())) {
                                        activity.audioCacheService.download(
                                                item.uri);
                                    }
                                } else if ((status ==
                                        CacheItem.CacheItemStatus
                                                .PLAYING
                                        || status ==
                                        CacheItem
                                                .CacheItemStatus
                                                .STREAMING)
                                        && (!servicePlaying || !playMatches)) {

                                    // The service isn't really playing this
                                    // item, so show it as stopped
                                    activity.audioCacheService.setStatus(path,
                                            CacheItem.CacheItemStatus
                                                    .STOPPED);
                                    itemModified = true;
                                }
                            }

                            // Show the service's state for the item it is playing
                            if (servicePlaying && playMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(path,
                                                CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(path,
                                                CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    itemModified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(path,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    itemModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file check runs, and continue skips entries that
                    // need no change so they do not count as modified.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (storageReadable
                                            && activity.cachedFileExists(cacheItem.localFile)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(path, false);
                                } else {
                                    if (cacheItem.status
                                            != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable
                                            && activity.cachedFileExists(cacheItem.localFile)) {
                                        activity.audioCacheService.markDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path,
                                                CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                itemModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag is boxed because the untyped AsyncTask returns an Object; onPostExecute
            // casts it back.
            return new Boolean(itemModified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {

            // Redraw the list if any items were modified and
            // the task wasn't cancelled
            final Boolean modified =
                    (Boolean) result;
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter
                        refreshAdapter = activity.recyclerView.getAdapter();
                if (refreshAdapter != null) {
                    refreshAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. The
     * progress dialog's cancel stops the running loader and removes the dialog so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener
                        clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo, so it is not saved as
                                // showing.
                                showingTrackInfo = false;
                            }
                        };

                DialogInterface.OnCancelListener
                        cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        };

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                DialogInterface.OnCancelListener listener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    final DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(
                                            DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };
                progress.setOnCancelListener(listener);
                result = progress;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the loader for the progress
     * dialog. Each info section's heading, divider and text are shown or hidden together according
     * to whether its string is non-empty.
     */
    @Override
    protected void onPrepareDialog(
            final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the info is meant to be showing and the view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    String trackInfoText;

                    TextView titleTextView =
                            (TextView) trackInfoView
                                    .findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        trackInfoText = trackInfoTitle;
                        // A null or empty title is replaced by the track_has_no_title text.
                        if (trackInfoText == null ||
                                trackInfoText.length() <= 0) {
                            trackInfoText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(trackInfoText);
                    }

                    View artistHeadingTextView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingTextView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingTextView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingTextView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingTextView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(
                                    trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted to run after the new text has been laid
                                // out, when the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(
                                                        0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                // Without a pending item the dialog is removed through a post, after this prepare
                // call has finished.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // A live stream is looked up only when its address differs from the last one
                    // that gave no stats; a repeat shows the dialog at once with empty stats.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StatsCallback
                                statsCallback = new StatsCallback() {
                            @Override
                            public void onStatsCompleted(
                                    final ListenerStats stats) {
                                // An empty or null result marks this address as bad, so the next
                                // request for it skips the lookup.
                                if (stats == null || stats == ListenerStats.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatsCancelled() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                            @Override
                            public void onMetadataCompleted(
                                    final AudioMetadata metadata) {
                            }

                            @Override
                            public void onMetadataCancelled() {
                            }
                        };
                        MetadataLoader metadataLoader = new MetadataLoader(statsCallback);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(
                                item.uri
                        );
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    // For non-stream items, metadata decides: non-empty metadata fills every field
                    // and shows the dialog; empty or null metadata falls back to the basic title
                    // view.
                    pendingTrackItem = item;
                    StatsCallback
                            statsCallback = new StatsCallback() {
                        @Override
                        public void onMetadataCompleted(
                                final AudioMetadata metadata) {
                            if (metadata != null && metadata != AudioMetadata.empty()) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = metadata.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = metadata.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            } else {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        }

                        @Override
                        public void onMetadataCancelled() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                        @Override
                        public void onStatsCompleted(
                                final ListenerStats stats) {
                        }

                        @Override
                        public void onStatsCancelled() {
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoLoader
                                assetLoader = new AssetInfoLoader(statsCallback);
                        trackInfoTask = assetLoader;
                        try {
                            String path = item.uri;

                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }

                            assetLoader.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item,
                                                ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are probed by address with ProbeTask using the same
                        // callback.
                        ProbeTask probeTask = new ProbeTask(statsCallback);
                        trackInfoTask = probeTask;
                        probeTask.execute(
                                item.uri
                        );
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and plays its current
     * index (0 without a playlist). Prev and next move the service when it plays this playlist,
     * and otherwise only move the local selection and redraw it. The indicators toggle shuffle and
     * cycle repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        switch (viewId) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Tell the audio service to play the current track
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    // Start the player at the current track in the list
                    playIntent.putExtra(
                            "com.mivorio.dev137436.app234805.extra.TRACK_INDEX", index);
                    playIntent.putExtra(
                            "com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            // Moving the local selection does not start playback; the new row becomes the current
            // index that play will use.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        final Playlist.AdvanceReason reason =
                                Playlist.AdvanceReason.MANUAL;
                        playlist.next(reason);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle alternates between SEQUENTIAL and SHUFFLE, based on the stored mode and
                // not on the list's field.
                if (getShuffleModeValue() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each; without a playlist it starts from OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87370_activity_title);
    }

    /**
     * Saves dialog, refresh and title state for onCreate. The scroll offset is read from the live
     * view and written only while the info dialog is showing; onCreate defaults a missing value to
     * 0. pendingTrackItem is written only when a lookup is in progress.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(
                    GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
        savedInstanceState.putBoolean(DO_REFRESH_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY,
                playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Returns from the system write settings page. If the grant now exists and a request is
     * pending, the storage permission step continues with the same code and index; if the grant is
     * still missing, the request is dropped. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {

        switch (requestCode) {

            case REQUEST_CODE_WRITE_SETTINGS:
                boolean attemptOrig = false;
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingRequestValue != -1) {
                        attemptOrig = true;
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }

                if (attemptOrig) {
                    handleStoragePermission(
                            pendingRequestCode, pendingRequestValue);
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Blinks the current time while playback is paused
    private RepeatingTicker blinkTicker =
            new RepeatingTicker(new Runnable() {
                @Override
                public void run() {
                    // Each run flips the time view between visible and invisible; the handlers for
                    // other states stop the ticker and force the view visible.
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so refreshList can restore it after recreation or
     * a reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Binds the player service once per start, using serviceStarted as a guard, binds the cache
     * service, and registers the three receivers, each only if not registered yet.
     * updatePlaybackUi does nothing until the service is connected; onServiceConnected calls it
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev137436.app234805.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra(
                    "com.mivorio.dev137436.app234805.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter(
                    "com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED"
            );
            playerFilter.addAction("com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev137436.app234805.broadcast.ERROR");
            // LocalBroadcastManager delivers only in-process broadcasts, and with CATEGORY_DEFAULT
            // in the filter the senders' intents still match.
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        playerFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app234805.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.mivorio.dev137436.app234805.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            playlistFilter.addAction(
                    "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Updates the title, time and play/pause buttons from the service, but only when it plays this
     * playlist. The title is rewritten only when trackTitleView was cleared. A position of -1
     * shows as 0:00, and while playing, progressUpdater is scheduled for one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isPrepared()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                String formattedPosition = "0:00";
                if (position != -1) {
                    formattedPosition = TimeFormatter.format(position);
                }
                setCurrentTimeText(formattedPosition);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(
                                progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, and unregisters the receivers. Nulling the receivers lets
     * onStart register them again. The player connection is unbound only if this instance bound
     * it, because unbinding a connection that is not bound throws.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the permanent playlist file from the local playlist
        if (playlistExpandable &&
                  !Radio87370_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again, and a null trackTitleView makes
        // the next UI update rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        // The blinking stops with the screen; onServiceConnected starts it again on a paused track.
        blinkTicker.stop();
    }

    /**
     * Cancels any info loader so its callback does not show a dialog on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A vibrantColor of -1 means no swatch color, and the controls keep their background.
     * chosenColor goes to applyThemeColor, where -1 again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(
            final int vibrantColor, final int chosenColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(chosenColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs once a second while the service plays, moving the seek bar, when it has been looked up,
     * and the time text. It reschedules itself on whichever view it updated, and only while
     * playing, so pausing or stopping ends the chain. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must be written and read
     * under the same key.
     */
    private static final String GETTING_TRACK_INFO_KEY =
            "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String DO_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY =
            "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Request code for the write settings page, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids used with showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
