/*
 * Tests AudioService under Robolectric, where ShadowMediaPlayer gives every data source a
 * 60-second length and finishes preparing 100 ms after it is asked. One receiver turns each player
 * and ringtone broadcast into a short string, the action's last part plus one extra. events()
 * idles the looper and then drains that list, so each assertion sees only what happened since the
 * last call. The service under test is the one reached through the binder of a created service,
 * started with the START intent. send delivers a start command and idles; idleFor moves the looper
 * clock, and with it preparation, the play position and the end of a track.
 */
package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each test gets a fresh service and receiver from setUp, and all playback time is looper time,
 * not wall time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev137436.app234805.";
    /**
     * Both the playlist id and the class the notification must open.
     */
    private static final String SCREEN = P + "Radio87370";
    /**
     * No server is started for this address; the shadow player answers from the media info set in
     * setUp.
     */
    private static final String STREAM = "http://127.0.0.1:8370/stream/radio-one";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // The host's part: what each data source would hold (60 s, ready after 100 ms).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras in rising priority: state, then seek position, then now-playing text
                // or error message; the last one present wins.
                String extra = intent.getStringExtra(P + "extra.STATE");
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    // The -2 default is never used, because this branch runs only when the extra
                    // is present.
                    extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -2);
                }
                for (String key : new String[] {"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + key)) {
                        extra = intent.getStringExtra(P + "extra." + key);
                    }
                }
                String action = intent.getAction();
                // Keeps the text after the last dot, so a full STATE_CHANGED action becomes
                // "STATE_CHANGED Playing". An empty text keeps its space, as in
                // "NOW_PLAYING_TEXT_CHANGED ".
                events.add(action.substring(action.lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
            }
        }, filter);

        // Set on the service only in tests that call setPlaylist; the loading test hands it over
        // through onPlaylistLoaded.
        list = playlist(SCREEN);
        // Bound as the screen binds it in onStart.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    /**
     * The three arrays are matched by index: a stream, a file on the local address, and an app
     * asset at index 2.
     */
    private static Playlist playlist(String id) {
        return new Playlist.Builder(id, "Radio One").addTracks(
                new String[] {STREAM, "http://127.0.0.1:8370/files/mix.mp3", "audio/mivorio_jingle.mp3"},
                new String[] {"Radio One live", "Radio One mix", "Mivorio jingle"},
                new String[] {"", "", ""}, new String[] {"stream", "file", "asset"}).build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, as pause, next, previous and stop are sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the list before clearing it, so later broadcasts cannot change what a test
        // asserts on.
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPreparesAndPlaysTheTrackWithItsTextAndNotification() {
        service.setPlaylist(list);
        // Before the 100 ms preparation ends, the state is Preparing and the position reads -1.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Radio One live", "TRACK_CHANGED",
                "STATE_CHANGED Preparing"), events());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getPosition());

        idleFor(100);
        // Prepared at 100 ms: Playing, then position 0, and then 5000 ms more play gives a
        // position of 5000.
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 0"), events());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Radio One live", service.getNowPlayingText());
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        idleFor(5000);
        assertEquals(5000, service.getPosition());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio One live", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(1, shadowOf(service.getSystemService(android.app.NotificationManager.class))
                .getNotificationChannels().size());
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        idleFor(3000);
        events();

        send(service.getPauseAction(), -1);
        // Play began at 0, preparation took 100 ms and pause came at 3000 ms, so the position is
        // 2900; it stays there through another 3000 ms.
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 2900"), events());
        assertTrue(service.isPaused());
        assertEquals("Paused", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
        idleFor(3000);
        assertEquals(2900, service.getPosition());

        // The paused track resumes where it was; it is not loaded again.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 2900"), events());

        send(service.getNextAction(), -1);
        idleFor(100);
        assertEquals(1, list.getCurrentIndex());
        send(service.getNextAction(), -1);
        idleFor(100);
        assertEquals(2, list.getCurrentIndex());
        assertTrue("the asset plays", service.isPlaying());
        send(service.getPreviousAction(), -1);
        idleFor(100);
        assertEquals(1, list.getCurrentIndex());
        // Each of next, next and previous gives five events, so the previous one's events are at
        // indices 10 to 14.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Radio One mix", "TRACK_CHANGED",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED 0"),
                events().subList(10, 15));

        send(service.getStopAction(), -1);
        // Stop gives one event, leaves the foreground, stops the service and resets the position
        // to -1.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped()
                && shadowOf(service).isStoppedBySelf());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        service.setPlaylist(list);
        send(service.getPlayAction(), 2);
        // The asset is last in the list; 61,000 ms covers preparation and its full 60 s, and with
        // repeat off playback stops.
        idleFor(61000);
        assertTrue("repeat off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // 60,200 ms covers 100 ms of preparation, 60 s of play and the next track's preparation,
        // so with ALL_TRACKS index 0 is already playing.
        idleFor(60200);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events();
        idleFor(60200);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(events().contains("TRACK_CHANGED"));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the list itself, and the service reports the list's mode.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        idleFor(60200);
        assertNotEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playOfAListTheServiceLacksLoadsItThroughItsManagerFirst() throws Exception {
        Intent load = new Intent(P + "Radio87370.PlaylistManager.action.LOAD")
                .setClassName(app, P + "Radio87370_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", SCREEN)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Radio87370.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Radio One mix")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        // The service lacks this playlist, so it fires the load PendingIntent and shows the screen
        // in its notification while it waits.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Radio One mix", "STATE_CHANGED Preparing"), events());
        assertEquals(SCREEN, shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());

        // The manager hands lists over from its worker thread; only the awaited one is taken.
        // A pause while the list loads holds once its track is ready; PLAY then plays it.
        send(service.getPauseAction(), -1);
        Thread worker = new Thread(() -> {
            // A list with another id comes first and must be ignored; only the awaited list is
            // taken.
            AudioService.onPlaylistLoaded(playlist(P + "Radio87371"));
            AudioService.onPlaylistLoaded(list);
        });
        worker.start();
        worker.join();
        idleFor(100);
        assertSame(list, service.getPlaylist());
        assertEquals(1, list.getCurrentIndex());
        // The pause sent during the wait keeps the prepared track paused at index 1 until the next
        // PLAY.
        assertTrue(service.isPaused() && service.isPrepared());
        send(play.getAction(), 1);
        assertTrue(service.isPlaying());

        // A manager that cannot load the list ends the wait with an error.
        service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", P + "Radio87371")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Radio87371.PlaylistManager."), 0, 2);
        events();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                P + "Radio87371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to load the playlist"), events());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsWithAnError() {
        // The shadow player throws for the stream source, so PLAY ends in Stopped with an error
        // that names the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Radio One live", "TRACK_CHANGED",
                "STATE_CHANGED Stopped", "ERROR Unable to play Radio One live"), events());

        // Clearing the current track stops it, and the next PLAY loads it again.
        send(service.getPlayAction(), 2);
        idleFor(100);
        // Clearing the track broadcasts an empty now-playing text and Stopped.
        service.clearCurrentTrack();
        assertNull(service.getCurrentItem());
        assertTrue(events().containsAll(Arrays.asList("NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped")));
    }

    @Test
    public void setRingtoneCopiesTheTrackIntoTheFolderAndSetsItElseReportsAnError() throws Exception {
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        // The asset at index 2 is copied, with no folder given, as the notification sound.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", list.getItem(2))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", (String) null)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        ringtones.onHandleIntent(intent);
        assertEquals(Arrays.asList("RINGTONE_SET"), events());
        // Robolectric's media store holds the row and the copied bytes.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(set, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
             InputStream copy = app.getContentResolver().openInputStream(set)) {
            assertTrue(row.moveToFirst());
            // The row is checked as one joined string: relative path, file name and the
            // notification flag.
            assertEquals("Notifications mivorio_jingle.mp3 1", row.getString(0) + " " + row.getString(1) + " " + row.getInt(2));
            assertEquals(app.getAssets().openFd("audio/mivorio_jingle.mp3").getLength(), copy.readAllBytes().length);
        }

        // With a folder named "missing" the service broadcasts ERROR and sets no alarm sound.
        ringtones.onHandleIntent(intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "missing")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList("ERROR"), events());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
