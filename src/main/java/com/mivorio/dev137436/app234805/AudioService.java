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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer for the radio screens. The screens bind it with
 * the START action and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; it reports through
 * local broadcasts and shows a now-playing notification while it has a track. All its work runs
 * on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev137436.app234805.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev137436.app234805.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev137436.app234805.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev137436.app234805.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev137436.app234805.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app234805.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app234805.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app234805.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev137436.app234805.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev137436.app234805.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev137436.app234805.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mivorio.dev137436.app234805.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app234805.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app234805.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app234805.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app234805.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app234805.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app234805.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app234805.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app234805.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, so that the playlist managers' static calls reach it. Read and written
     * on the main thread only.
     */
    private static AudioService instance;

    public int playerType;
    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private MediaPlayer player;
    /** Set once the player has loaded its track; a track paused while it loads is not yet. */
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoResume;
    private boolean resumeOnFocusGain;
    /**
     * Set while a PLAY waits for its playlist to be loaded by the playlist manager.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    /**
     * Called by the playlist managers on their worker thread once a playlist is loaded. The
     * running service takes it if a PLAY is waiting for it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist is expanded.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null && loaded.id != null &&
                        loaded.id.equals(instance.pendingPlaylistId)) {
                    // A pause while the playlist loaded holds for its track too.
                    final boolean paused = instance.isPaused();
                    instance.endPendingLoad();
                    instance.setPlaylist(loaded);
                    instance.playTrack(instance.pendingTrackIndex);
                    if (paused) {
                        instance.pause();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        endPendingLoad();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                final PendingIntent loadIntent =
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (playlistId != null && loadIntent != null &&
                        (playlist == null || !playlistId.equals(playlist.id))) {
                    loadPlaylist(intent, playlistId, index, loadIntent);
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Whether playback resumes by itself when the audio focus comes back after a short loss.
     */
    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Stops playback and forgets the current track, so the next PLAY starts it from the beginning.
     */
    public void clearCurrentTrack() {
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        setPlaybackState(PlaybackState.Stopped);
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * True while a track is loaded in the player, playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The position in the current track in milliseconds, or -1 when no track is loaded.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * A paused current track resumes; a playing or preparing one goes on. Any other index is
     * played from its start; an invalid one falls back to the list's current track, then to 0.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (playbackState != PlaybackState.Stopped && currentItem != null &&
                AudioItem.isSame(currentItem, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else {
            playTrack(index);
        }
    }

    private void playTrack(final int index) {
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setPlaybackState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri);
        send(new Intent(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset addresses are relative to the playlist's folder when it has one.
                final AssetFileDescriptor descriptor = getAssets().openFd(
                        playlist.folder != null && playlist.folder.length() > 0
                                ? playlist.folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(getString(R.string.audio_error_playing, nowPlayingText));
        }
    }

    /**
     * Stops what plays, sends the playlist manager's LOAD and plays the track once the manager
     * hands the playlist over (onPlaylistLoaded). A failed load ends the wait with an error.
     */
    private void loadPlaylist(final Intent intent, final String playlistId, final int index,
                              final PendingIntent loadIntent) {
        releasePlayer();
        endPendingLoad();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent received) {
                    endPendingLoad();
                    fail(getString(R.string.audio_error_playlist_not_loaded));
                }
            };
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        final String title = intent.getStringExtra(EXTRA_TITLE);
        setNowPlayingText(title != null ? title : "");
        setPlaybackState(PlaybackState.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endPendingLoad();
            fail(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void endPendingLoad() {
        pendingPlaylistId = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            // onPrepared leaves it paused.
            setPlaybackState(PlaybackState.Paused);
        }
    }

    /**
     * A track that is still loading goes back to Preparing, and onPrepared starts it.
     */
    private void resume() {
        if (!prepared) {
            setPlaybackState(PlaybackState.Preparing);
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    private void stop() {
        endPendingLoad();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        if (playbackState == PlaybackState.Preparing) {
            resume();
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // Repeat and shuffle are the playlist's: at the end of the list it goes on only with
        // ALL_TRACKS.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail(getString(R.string.audio_error_playing, nowPlayingText));
        return true;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
                resume();
            }
            resumeOnFocusGain = false;
        } else if (playbackState == PlaybackState.Playing) {
            // Only a short loss (a call, a navigation prompt) may resume by itself.
            resumeOnFocusGain = autoResume && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    /**
     * The screen clears its title on Stopped, so the error comes after it and stays shown.
     */
    private void fail(final String message) {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void setNowPlayingText(final String text) {
        nowPlayingText = text;
        final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    /**
     * Keeps the playlist's player state, tells the screens and shows the state in the
     * notification. Playing and Paused also report the position.
     */
    private void setPlaybackState(final PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        if (isPrepared()) {
            final Intent position = new Intent(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, getPosition());
            send(position);
        }
        updateNotification();
    }

    private void send(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification opens the screen whose class name is the playlist's id.
     */
    private void updateNotification() {
        final String screen = pendingPlaylistId != null ? pendingPlaylistId
                : playlist != null ? playlist.id : null;
        if (playbackState == PlaybackState.Stopped || screen == null) {
            stopForeground(true);
            return;
        }
        final Intent open = new Intent().setClassName(this, screen)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final int stateText = playbackState == PlaybackState.Playing ? R.string.audio_state_playing
                : playbackState == PlaybackState.Paused ? R.string.audio_state_paused
                : R.string.audio_state_preparing;
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playbackState == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(stateText))
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(R.id.audio_playback_notification, notification);
    }
}
