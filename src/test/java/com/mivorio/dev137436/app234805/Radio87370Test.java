/*
 * Drives the Radio87370 launcher activity under Robolectric against a local HTTP station that is
 * started once for the whole class. The tests cover list loading and expiry, playback controls,
 * shuffle and repeat, the notification, list position across rotation, cache merging and the
 * track-info dialog. setUp resets static playlist and cache registrations and registers media info
 * for the three station addresses. launch builds the activity, and each UI helper follows its
 * action with play() or host.run(), so queued work and the shadow player's clock advance before
 * anything is asserted. tearDown destroys only the latest controller, so a test that launches
 * twice destroys the earlier activity itself first.
 */
package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Radio87370's jobs, from the app's start, with the stand-in station on 127.0.0.1:8370. */
@RunWith(RobolectricTestRunner.class)
public class Radio87370Test {

    /**
     * All URLs hang off this base address, which the class-level station serves. The three below
     * are the ones setUp registers with the shadow player and the ones tests compare against
     * getCurrentItem().uri.
     */
    private static final String STATION = "http://127.0.0.1:8370";
    private static final String STREAM = STATION + "/stream/radio-one";
    private static final String MIX_LIVE = STATION + "/stream/radio-one-mix";
    private static final String MIX_FILE = STATION + "/files/radio-one-mix.mp3";

    private static StationServer station;
    private RadioHost host;
    /**
     * Holds only the most recent launch's controller, which is the one tearDown destroys.
     */
    private ActivityController<Radio87370> controller;
    private Radio87370 screen;

    @BeforeClass
    public static void startStation() throws Exception {
        station = RadioHost.startStation();
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void setUp() {
        // static state that outlives a test in this sandbox
        Radio87370_PlaylistManager.setCurrentPlaylist(null);
        // Registering null under both file names drops whatever cache map an earlier test left
        // registered. The second name is the screen's own cache file, which the merge test writes
        // before launching.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio87370_cache.dat", null);
        // the host's part: what the station's addresses hold for the shadow MediaPlayer
        for (String uri : new String[]{STREAM, MIX_LIVE, MIX_FILE}) {
            // Each address reports a 600000 ms duration and becomes prepared 50 ms after prepare
            // is called. That is why the one-second idle in play() is enough to turn Preparing
            // into Playing and move the position forward.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 50));
        }
        host = new RadioHost();
    }

    @After
    public void tearDown() {
        // Null when a test fails before launching; the check lets host.close() still run.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    /** Starts the launcher as the app's start does, and runs what it starts. */
    private Radio87370 launch(Intent extras) {
        // The intent is built as the home screen would send it (MAIN plus LAUNCHER), aimed at the
        // activity class inside the host's application context. Any extras are copied onto it
        // afterwards.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Radio87370.class.getName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start, resume and visible. The host.run()
        // that follows lets the work the activity started finish before the screen is returned.
        controller = Robolectric.buildActivity(Radio87370.class, intent).setup();
        screen = controller.get();
        host.run();
        return screen;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * The list is measured and laid out at 480x800 first, because findViewHolderForAdapterPosition
     * finds no holder for rows that have not been laid out. Title and description are joined with
     * "|" so one assertEquals checks both.
     */
    private String row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // With 800 px of height, all five rows are expected to get holders here; a row beyond the
        // laid-out area would make itemView throw.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.list_item_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.list_item_description)).getText();
    }

    /** The row's mark of the current track. */
    private View state(int position) {
        // Has no layout step of its own, so callers first call row() for this position or a later
        // one.
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.list_item_state);
    }

    private void tapRow(int position) {
        // Called only for its layout side effect, so that the holder exists when the click
        // follows.
        row(position);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        play();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        play();
    }

    private void menu(int id) {
        assertTrue(shadowOf(screen).clickMenuItem(id));
        play();
    }

    /** Runs what was started and lets the player prepare and play for a second. */
    private void play() {
        // The first run lets the work started by the click finish. The one-second idle advances
        // the looper clock past the 50 ms prepare delay and moves the position by about a second.
        // The second run handles work posted during that idle.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem refreshItem() {
        // Read from the toolbar's menu, because the refresh checks look at this item's action-view
        // state (the spinner).
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theListShowsTheStations() {
        launch(null);
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Radio One live|The station's live stream.", row(0));
        assertEquals("radio-one-mix (live)|The station's mix playlist.", row(1));
        assertEquals("Mivorio Jingle|The station's mix playlist.", row(2));
        assertEquals("Mivorio jingle|The station jingle, shipped with the app.", row(3));
        assertEquals("Radio One archive|Last week's show, a file on the station's server.", row(4));
    }

    @Test
    public void theListIsLoadedFromItsFileWhenFreshElseExpandedAndSavedAndRefreshExpandsItAgain() throws Exception {
        // no file yet: LOAD finds none, the list is expanded from the station and saved
        launch(null);
        // host.ran records the steps in order; the list itself is the failure message. LOAD must
        // come first even when no file exists yet.
        assertEquals(host.ran.toString(), "LOAD", host.ran.get(0));
        assertTrue(host.ran.contains("EXPAND"));
        File saved = host.app.getFileStreamPath("Radio87370_playlist.json");
        assertTrue(saved.exists());
        assertEquals(5, list().getAdapter().getItemCount());
        // Destroyed here, so the next launch is a fresh activity that has to read the file saved
        // above.
        controller.pause().stop().destroy();

        // a fresh file is loaded and not expanded
        host.ran.clear();
        launch(null);
        assertFalse(host.ran.toString(), host.ran.contains("EXPAND"));
        assertEquals("Radio One live|The station's live stream.", row(0));
        assertEquals(5, list().getAdapter().getItemCount());
        controller.pause().stop().destroy();
        // Lets work queued by the destroy finish before the test rewrites the saved file.
        host.run();

        // a file older than a day is expanded again
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 = 90,000,000 ms, which is twenty-five hours. That makes the file one
        // hour older than a day, so the next launch must expand it again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host.ran.clear();
        launch(null);
        assertTrue(host.ran.toString(), host.ran.contains("EXPAND"));

        // Refresh expands it again, with the spinner until it is done; a service waiting for the
        // list gets it expanded
        host.ran.clear();
        // The check at the end expects the audio service's current item to be MIX_FILE, the list's
        // third row, once the refreshed list reaches it.
        host.awaitList(2);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Checked right after the click and before host.run(), while the expand is still queued,
        // so the spinner is caught in its shown state.
        assertTrue(refreshItem().isActionViewExpanded());
        host.run();
        assertEquals("EXPAND", host.ran.get(0));
        // After the queued expand has run, the action view must have collapsed again.
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(MIX_FILE, host.audio.getCurrentItem().uri);
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollowTheService() {
        launch(null);
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals(STREAM, host.audio.getCurrentItem().uri);
        assertEquals("Radio One live", text(R.id.track_title));
        // Lays out row 1 so that state(1) has a holder to read.
        row(1);
        // Only the playing row shows its current-track mark.
        assertEquals(View.VISIBLE, state(0).getVisibility());
        assertEquals(View.INVISIBLE, state(1).getVisibility());
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time after play() appear as "0:02" in m:ss form.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.stop);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        // Stop resets both the seek bar and the time text to zero, and clears the title.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));

        // once found, the seek bar moves with the position and goes back on stop
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of a 600000 ms track, the progress has moved off zero.
        assertTrue(seekBar.getProgress() > 0);
        click(R.id.stop);
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        launch(null);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        // Play with no row chosen starts the playlist at index 0.
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        click(R.id.next);
        assertEquals(MIX_LIVE, host.audio.getCurrentItem().uri);
        assertEquals("radio-one-mix (live)", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(STREAM, host.audio.getCurrentItem().uri);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());

        // a pause while the track loads holds once it is ready; Play then plays it
        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Preparing, host.audio.getPlaybackState());
        assertTrue(visible(R.id.pause));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
        assertTrue(host.audio.isPrepared());
        // The pause was taken before playback began, so the prepared track is still at position 0.
        assertEquals(0, host.audio.getPosition());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        // The one-second idle in click()'s play() moves the position past zero.
        assertTrue(host.audio.getPosition() > 0);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuItemsWithTheirToasts() {
        launch(null);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        // The repeat mode is stored under REPEAT_MODE, as the enum's name, in the preferences file
        // named after AudioActivity.
        assertEquals("ONE_TRACK", screen.getSharedPreferences(
                "com.mivorio.dev137436.app234805.AudioActivity", 0).getString("REPEAT_MODE", null));
        // the indicators go round: repeat all, then off; shuffle off again
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        // These two menu clicks bypass menu(): the return value is not asserted and no host.run()
        // or idle follows.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        // Counts every toast shown in this test. Five means an added or dropped toast among the
        // indicator and menu actions above fails here.
        assertEquals(5, ShadowToast.shownToastCount());

        // the chosen shuffle holds for the list the next start loads
        controller.pause().stop().destroy();
        // A fresh launch after destroy must still report SHUFFLE, so the chosen shuffle mode
        // outlives the activity.
        launch(null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    }

    @Test
    public void theMenusStopAndGoToCurrentTrack() {
        launch(null);
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        assertTrue(visible(R.id.play));
    }

    @Test
    public void theNowPlayingNotificationShowsTheStation() {
        launch(null);
        tapRow(0);
        // host.audio is the playing service. Its last startForeground notification carries the
        // playing station's title.
        android.app.Notification notification = shadowOf(host.audio).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Radio One live", shadowOf(notification).getContentTitle().toString());
        click(R.id.stop);
        // Stop takes the service out of the foreground.
        assertTrue(shadowOf(host.audio).isForegroundStopped());
    }

    @Test
    public void anAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack is a row index: 2 is the row whose URI is MIX_FILE.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 2);
        launch(extras);
        // launch only calls host.run(), so play() is needed to advance the clock past the prepare
        // delay.
        play();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals(MIX_FILE, host.audio.getCurrentItem().uri);
        assertEquals("Mivorio Jingle", text(R.id.track_title));
    }

    /**
     * A 320x300 dp window cannot show all five rows, so scrolling to row 2 puts it first in view.
     */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void theListPositionIsKeptAcrossPauseAndRotation() {
        launch(null);
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        layout.scrollToPositionWithOffset(2, 0);
        // The idle lets the scroll's layout pass run before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, layout.findFirstCompletelyVisibleItemPosition());
        // Pausing saves the first visible position under listIndex in the activity's own
        // preferences; resume brings the activity back for the recreate below.
        controller.pause().resume();
        assertEquals(2, screen.getPreferences(0).getInt("listIndex", -1));

        controller.recreate();
        screen = controller.get();
        // The recreated activity restores its list from the saved index once the host's work and a
        // short idle have run.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());

        // recreated while the manager is at work, the screen shows the list the manager holds
        host.managerBusy(PlaylistStatus.LOADING);
        controller.recreate();
        screen = controller.get();
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void bindingTheCacheServiceMergesTheScreensCacheFileIntoTheSharedOne() throws Exception {
        // Writes a cache map that marks MIX_FILE as downloaded into the screen's own cache file,
        // for the launch to merge into the shared audio_cache.dat.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded(MIX_FILE, true);
        File oldFile = host.app.getFileStreamPath("Radio87370_cache.dat");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(oldFile))) {
            old.write(out);
        }
        launch(null);
        assertTrue(host.cache.isCached(MIX_FILE));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded(MIX_FILE));
        // Polls for up to ten seconds of wall time, idling the looper 50 ms per pass, because the
        // old file's removal is not done when launch returns.
        for (long end = System.currentTimeMillis() + 10000; oldFile.exists() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertFalse(oldFile.exists());
    }

    /** Long-presses the row and picks Track info… from its context menu. */
    private void trackInfo(int position) {
        row(position);
        // The builder collects the items the row adds to its context menu; the first item must be
        // Track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals("Track info…", info.getTitle().toString());
        // The chosen item is delivered straight to the activity, as if the user had picked it.
        screen.onContextItemSelected(info);
    }

    /** The track-info dialog, once the lookup has filled it (waited for up to ten seconds). */
    private Dialog trackInfoDialog() throws InterruptedException {
        // Polls in real time, with 10 ms sleeps, because the lookup finishes off the main thread.
        // Each idle delivers whatever result it posted, and dialog 2 is the track-info dialog.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = shadowOf(screen).getDialogById(2);
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no track info");
    }

    /**
     * Closes the dialog with OK. Robolectric's showDialog prepares a dialog only when it creates
     * it, where the platform prepares it on every show: removing it lets the next show prepare it.
     */
    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        screen.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden fields come back as "(hidden)", so one string can check which fields the dialog
        // shows.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    /**
     * A station of its own, saved as the screen's fresh list. Its /7.html is no statistics page;
     * it answers the first answered requests at once and holds the others until released.
     */
    private HttpServer otherStation(int answered, CountDownLatch release, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the track
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a request held on the latch does not block later ones.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", exchange -> {
            try {
                // The first `answered` requests get a reply at once; later ones wait up to ten
                // seconds for the release.
                if (requests.incrementAndGet() > answered) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // the server stops
            }
            // This page is not a statistics page, so the station counts as one without statistics.
            byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // One stream track pointing at this server's /live, saved under the screen's playlist file
        // name so that the next launch loads it as a fresh list.
        Playlist other = new Playlist.Builder(Radio87370.class.getName(), "Other").addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                new String[]{"Other station"}, new String[]{"No statistics here."}, new String[]{"stream"}).build();
        new Playlist.PlaylistStorage(other).save(host.app, "Radio87370_playlist.json");
        return server;
    }

    @Test
    public void trackInfoOnAStreamShowsTheStationsStatsAndAStationWithoutStatsIsNotAskedAgain() throws Exception {
        launch(null);
        // Holding a connection to the stream open, with 64 bytes read, is what makes the station
        // report one listener below.
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read(new byte[64]);
            trackInfo(0);
            // Dialog 3 is the progress dialog, shown while the lookup is still running.
            assertTrue(shadowOf(screen).getDialogById(3).isShowing());
            Dialog dialog = trackInfoDialog();
            assertFalse(shadowOf(screen).getDialogById(3) != null && shadowOf(screen).getDialogById(3).isShowing());
            // The title field shows the track title, a blank line, then the song the station
            // reports.
            assertEquals("Radio One live\n\nMivorio Jingle", shown(dialog, R.id.title_text));
            assertEquals("The station is online.\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Maximum listeners: 32\nBitrate: 32 kbps", shown(dialog, R.id.shoutcast_text));
            assertEquals("The station's live stream.", shown(dialog, R.id.description_text));
            assertEquals("(hidden)", shown(dialog, R.id.artist_text));
            close(dialog);
        }
        // The first activity is destroyed and its work run before the test saves a different
        // playlist.
        controller.pause().stop().destroy();
        host.run();

        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger requests = new AtomicInteger();
        // With answered set to 1, the first statistics request is answered and any second one
        // would hang until release.
        HttpServer other = otherStation(1, release, requests);
        try {
            launch(null);
            trackInfo(0);
            Dialog dialog = trackInfoDialog();
            assertEquals("Other station|(hidden)|No statistics here.", shown(dialog, R.id.title_text) + "|"
                    + shown(dialog, R.id.shoutcast_text) + "|" + shown(dialog, R.id.description_text));
            close(dialog);
            trackInfo(0);
            // Only an idle, no polling: the second request for track info is shown without another
            // request to the server.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Other station", shown(shadowOf(screen).getDialogById(2), R.id.title_text));
            // Still one request, so the station without statistics was not asked again.
            assertEquals(1, requests.get());
        } finally {
            // Releases any held handler threads before the server stops.
            release.countDown();
            other.stop(0);
        }
    }

    @Test
    public void trackInfoOnTheAssetAndOnARemoteFileShowsTheirTagsElseTheirOwnTexts() throws Exception {
        launch(null);
        // a file without tags shows its own title and description
        trackInfo(4);
        Dialog untagged = trackInfoDialog();
        assertEquals("Radio One archive", shown(untagged, R.id.title_text));
        assertEquals("Last week's show, a file on the station's server.", shown(untagged, R.id.description_text));
        assertEquals("(hidden)", shown(untagged, R.id.artist_text));
        close(untagged);

        // the host's part: the tags the platform's retriever would read
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        String archive = STATION + "/files/radio-one-archive.mp3";
        for (DataSource source : new DataSource[]{DataSource.toDataSource("asset"), DataSource.toDataSource(archive)}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Mivorio Jingle");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        try {
            // Row 3 is the asset and row 4 is the remote archive; both now carry the same tags.
            for (int position : new int[]{3, 4}) {
                trackInfo(position);
                Dialog dialog = trackInfoDialog();
                // No album tag was added, so the album field stays hidden.
                assertEquals("Mivorio Jingle|Mivorio Radio|(hidden)|2024", shown(dialog, R.id.title_text) + "|"
                        + shown(dialog, R.id.artist_text) + "|" + shown(dialog, R.id.album_text) + "|"
                        + shown(dialog, R.id.year_text));
                close(dialog);
            }
        } finally {
            // Reset in finally so the descriptor transform does not leak into later tests.
            DataSource.reset();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // With answered set to 0, every request waits for the release, so the lookup is still in
        // flight when the progress dialog is cancelled.
        HttpServer other = otherStation(0, release, new AtomicInteger());
        try {
            launch(null);
            trackInfo(0);
            Dialog progress = shadowOf(screen).getDialogById(3);
            assertTrue(progress.isShowing());
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            // Cancelling the progress dialog clears the screen's lookup task at once.
            assertNull(screen.trackInfoTask);
            // The server is released and the looper idled for a second, so a late result would
            // have time to arrive; dialog 2 must still never be created.
            release.countDown();
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(shadowOf(screen).getDialogById(2));
        } finally {
            other.stop(0);
        }
    }

    /**
     * A 320x240 dp window is short enough for the dialog's texts to scroll.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void theTrackInfoDialogAndItsScrollPositionSurviveRotation() throws Exception {
        launch(null);
        trackInfo(0);
        Dialog dialog = trackInfoDialog();
        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        // The idle lets the dialog lay out, so scrollTo has room to move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());

        controller.recreate();
        screen = controller.get();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the platform shows its managed dialogs again here; Robolectric's showDialog keeps them
        // apart from the platform's, so the test shows it as the platform would
        screen.showDialog(2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restored = shadowOf(screen).getDialogById(2);
        assertTrue(restored.isShowing());
        assertEquals("The station's live stream.", shown(restored, R.id.description_text));
        assertTrue(shown(restored, R.id.shoutcast_text).startsWith("The station is online."));
        // The restored dialog keeps the scroll offset from before the recreate.
        assertEquals(40, restored.findViewById(R.id.scrollview).getScrollY());
    }
}
