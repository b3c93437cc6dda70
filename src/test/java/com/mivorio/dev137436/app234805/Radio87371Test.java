/*
 * Drives Radio87371, opened through the launcher's drawer with its own playlist manager class
 * handed to the host. The tests cover list expansion and reload while fresh, refresh, playback,
 * indicators and menu, the notification's return intent, auto-play, list position, cache merging
 * and track info. setUp clears the support LocalBroadcastManager singleton, the static playlist
 * and cache registrations, and installs a media-info provider for every address. Helpers call only
 * host.run(), and tests advance the looper clock themselves where time must pass. Every controller
 * opened is kept, so tearDown can destroy any still alive.
 */
package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio87371 opened from the launcher's drawer, with its playlist manager, AudioService, the
 * audio cache and the stand-in station on 127.0.0.1:8370 run by the test (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Radio87371Test {

    /**
     * Row 3's remote file, used wherever a test checks the current item or the file's tags.
     */
    private static final String FILE = "http://127.0.0.1:8370/files/radio-two-session.mp3";

    private static StationServer station;
    private RadioHost host;
    /**
     * Records every controller a test builds, including ones built from the notification intent,
     * so none outlives the test.
     */
    private final List<ActivityController<Radio87371>> opened = new ArrayList<>();
    private ActivityController<Radio87371> controller;
    private Radio87371 screen;

    @BeforeClass
    public static void startStation() throws Exception {
        station = RadioHost.startStation();
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void setUp() throws Exception {
        // static state that outlives a test in this sandbox
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Setting the private static instance to null makes the next getInstance build a new
        // manager, with no receivers left registered by earlier tests.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Radio87371_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio87371_cache.dat", null);
        // the host's part: what every address holds for the shadow MediaPlayer (60 s, ready after 100 ms)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // The host is given this screen's playlist manager class, so its LOAD/EXPAND/SAVE record
        // and its awaitList follow Radio87371's list.
        host = new RadioHost(Radio87371_PlaylistManager.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<Radio87371> screen : opened) {
            // Skips controllers a test has already destroyed itself.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        host.close();
    }

    /** Opens the screen with the intent the launcher's drawer sends, and runs what it starts. */
    private void open(Intent extras) {
        // The launcher is built only to obtain the intent its drawer sends; position 1 of the
        // drawer opens this screen.
        ActivityController<Radio87370> launcher = Robolectric.buildActivity(Radio87370.class).setup();
        ((ListView) launcher.get().findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        // Every caller passes an Intent, empty when it has no extras, so putExtras always has a
        // source.
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity().putExtras(extras);
        launcher.pause().stop().destroy();
        // Clears the services the launcher started, so later checks see only this screen's.
        shadowOf(host.app).clearStartedServices();
        // Assigns the controller and records it for tearDown in one step.
        opened.add(controller = Robolectric.buildActivity(Radio87371.class, intent).setup());
        screen = controller.get();
        host.run();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // There is no layout step here: it relies on setup having laid out the rows, and the
        // class's h1000dp height makes room for all four.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tap(int index) {
        row(index).performClick();
        host.run();
        // Two hundred ms passes the 100 ms prepare time every address gets in setUp.
        idleFor(200);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Long-presses the row and picks Track info from the context menu the adapter fills. */
    private void trackInfo(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        // The item's title is compared with the string resource, not literal text.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        screen.onContextItemSelected(menu.getItem(0));
    }

    /** The track-info dialog once the lookup has filled it (waited for up to ten seconds). */
    private Dialog trackInfoDialog() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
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
        idle();
        // After OK, the screen's flag for a showing track-info dialog must be false.
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void theListIsExpandedFromItsM3uEntryAndSavedThenLoadedFromItsFileWhileFresh() {
        open(new Intent());
        assertEquals("Radio Two", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // The first open finds no file, expands the list from the station and ends there.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), host.ran);
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Radio Two live", text(row(0), R.id.list_item_title));
        assertEquals("The station's live stream.", text(row(0), R.id.list_item_description));
        assertEquals("radio-two-mix (live)", text(row(1), R.id.list_item_title));
        assertEquals("Mivorio Jingle", text(row(2), R.id.list_item_title));
        assertEquals("Radio Two session", text(row(3), R.id.list_item_title));
        assertTrue(host.app.getFileStreamPath("Radio87371_playlist.json").exists());
        // The manager's stored status reads SAVED once the expanded list has been written.
        assertEquals(PlaylistStatus.SAVED, Radio87371_PlaylistManager.readStatus(host.app));
        controller.pause().stop().destroy();
        host.run();

        host.ran.clear();
        open(new Intent());
        // A fresh file is loaded and saved without another EXPAND.
        assertEquals(Arrays.asList("LOAD", "SAVE"), host.ran);
        assertEquals("Mivorio Jingle", text(row(2), R.id.list_item_title));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        open(new Intent());
        host.ran.clear();
        // The check at the end expects row 3's FILE to be the service's current item once the
        // refreshed list arrives.
        host.awaitList(3);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before host.run(), while the expand is still queued.
        assertTrue(MenuItemCompat.isActionViewExpanded(menuItem(R.id.refresh)));
        host.run();
        assertEquals(Arrays.asList("EXPAND"), host.ran);
        assertFalse(MenuItemCompat.isActionViewExpanded(menuItem(R.id.refresh)));
        assertEquals(4, list().getAdapter().getItemCount());
        // a service waiting for the list gets it expanded
        assertEquals(FILE, host.audio.getCurrentItem().uri);
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollowTheService() {
        open(new Intent());
        row(3).performClick();
        // Without any idle, the title and the Pause button already show while the track prepares.
        host.run();
        assertEquals("Radio Two session", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // 5500 ms passes the prepare time and reads as "0:05".
        idleFor(5500);
        assertTrue(host.audio.isPlaying());
        assertEquals(FILE, host.audio.getCurrentItem().uri);
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_current));
        // The current row is marked by being activated.
        assertTrue(row(3).isActivated());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void previousNextAndTheShuffleAndRepeatIndicators() {
        open(new Intent());
        // Next with no current track starts at row 0.
        click(R.id.next);
        assertEquals("Radio Two live", host.audio.getNowPlayingText());
        click(R.id.next);
        assertEquals("radio-two-mix (live)", host.audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Radio Two live", host.audio.getNowPlayingText());

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
    }

    @Test
    public void theMenuItems() {
        open(new Intent());
        // This screen's toolbar has no share item.
        assertNull(menuItem(R.id.share));
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());

        // A track is playing first, so the Stop menu item has something to stop.
        tap(0);
        menu(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theNowPlayingNotificationOpensThisScreen() {
        open(new Intent());
        tap(0);
        Notification notification = shadowOf(host.audio).getLastForegroundNotification();
        assertEquals("Radio Two live", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent targets this screen's class. The activity built from
        // it below must show the playing track and the Pause button.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio87371.class.getName(), back.getComponent().getClassName());

        controller.pause().stop().destroy();
        opened.add(controller = Robolectric.buildActivity(Radio87371.class, back).setup());
        screen = controller.get();
        host.run();
        assertEquals("Radio Two live", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void anAutoPlayTrackExtraPlaysThatTrack() {
        // Row 3 is FILE; the 200 ms idle passes the prepare time.
        open(new Intent().putExtra("AutoPlayTrack", 3));
        idleFor(200);
        assertTrue(host.audio.isPlaying());
        assertEquals(FILE, host.audio.getCurrentItem().uri);
    }

    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void theListPositionIsKeptAcrossPauseAndRotation() {
        open(new Intent());
        // In a 300 dp window, scrolling to the last row moves the first fully visible row off 0.
        list().scrollToPosition(3);
        idle();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertNotEquals(0, first);
        // Pause stores that position under listIndex; resume comes before recreate so the activity
        // goes through the full cycle again.
        controller.pause();
        assertEquals(first, screen.getPreferences(0).getInt("listIndex", -1));
        controller.resume();
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        // recreated while the manager is at work, the screen shows the list the manager holds
        host.managerBusy(PlaylistStatus.LOADING);
        controller.recreate();
        screen = controller.get();
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void bindingTheCacheServiceMergesTheScreensCacheFileIntoTheSharedOne() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        // The screen's old cache file marks FILE as downloaded, for the launch to merge into the
        // shared cache.
        old.setDownloaded(FILE, true);
        try (DataOutputStream out = new DataOutputStream(
                new FileOutputStream(host.app.getFileStreamPath("Radio87371_cache.dat")))) {
            old.write(out);
        }
        open(new Intent());
        assertTrue(host.cache.isCached(FILE));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded(FILE));
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsTheServersListenersAndAStreamWithoutStatsIsNotAskedAgain()
            throws Exception {
        open(new Intent());
        trackInfo(0);
        Dialog dialog = trackInfoDialog();
        assertEquals("Radio Two live\n\nMivorio Jingle", shown(dialog, R.id.title_text));
        // No listener connection is held here, so the station reports zero listeners.
        assertEquals("The station is online.\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 32 kbps", shown(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream.", shown(dialog, R.id.description_text));
        assertEquals("(hidden)", shown(dialog, R.id.artist_text));
        close(dialog);

        // A stream of the test's own, whose server has no statistics page
        AtomicInteger requests = new AtomicInteger();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Every path answers 404 with no body (length -1), so this server has no statistics
            // page.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        other.start();
        try {
            // Rewrites row 0's URI in the manager's current playlist in place, so the next lookup
            // goes to this server.
            Radio87371_PlaylistManager.getCurrentPlaylist().getItem(0).uri =
                    "http://127.0.0.1:" + other.getAddress().getPort() + "/live";
            trackInfo(0);
            dialog = trackInfoDialog();
            assertEquals("Radio Two live|(hidden)", shown(dialog, R.id.title_text) + "|" + shown(dialog, R.id.shoutcast_text));
            close(dialog);
            trackInfo(0);
            // The task is null right after the request, so the second showing is answered without
            // starting a lookup; the request count below stays at one.
            assertNull(screen.trackInfoTask);
            assertEquals("Radio Two live", shown(trackInfoDialog(), R.id.title_text));
            assertEquals(1, requests.get());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void trackInfoOnARemoteFileShowsItsTagsElseItsOwnTexts() throws Exception {
        open(new Intent());
        trackInfo(3);
        Dialog dialog = trackInfoDialog();
        assertEquals("Radio Two session", shown(dialog, R.id.title_text));
        assertEquals("A recorded session from the station.", shown(dialog, R.id.description_text));
        assertEquals("(hidden)", shown(dialog, R.id.artist_text));
        close(dialog);

        // The tags are registered for FILE only; with no album added, that field stays hidden.
        DataSource source = DataSource.toDataSource(FILE);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Session one");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio Two");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        trackInfo(3);
        dialog = trackInfoDialog();
        assertEquals("Session one|Radio Two|(hidden)|2024", shown(dialog, R.id.title_text) + "|"
                + shown(dialog, R.id.artist_text) + "|" + shown(dialog, R.id.album_text) + "|" + shown(dialog, R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        open(new Intent());
        List<Runnable> lookups = new ArrayList<>();
        // Background work is queued in this list instead of run, so the cancel below lands before
        // the lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        trackInfo(0);
        TrackInfoTask lookup = screen.trackInfoTask;
        // Dialog 3 is the progress dialog; cancelling it must cancel the task and clear the task
        // and the pending item.
        shadowOf(screen).getDialogById(3).cancel();
        idle();
        assertTrue(lookup.isCancelled());
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingTrackItem);
        // The queued work runs only after the cancel. The task then finishes without showing the
        // track-info dialog.
        lookups.get(0).run();
        idle();
        assertEquals(AsyncTask.Status.FINISHED, lookup.getStatus());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void theTrackInfoDialogItsScrollAndThePlayingTitleSurviveRotation() throws Exception {
        open(new Intent());
        tap(0);
        trackInfo(3);
        ScrollView scroll = (ScrollView) trackInfoDialog().findViewById(R.id.scrollview);
        // a short window, so that the texts scroll
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 30);
        scroll.scrollTo(0, 12);

        controller.recreate();
        screen = controller.get();
        host.run();
        // the platform restores the managed dialog, not Robolectric's showDialog
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Radio Two session", shown(restored, R.id.title_text));
        // The screen restores the dialog's scroll offset as trackInfoScrollY.
        assertEquals(12, screen.trackInfoScrollY);
        // The recreated screen still shows the title of the row 0 track started before the dialog
        // opened.
        assertEquals("Radio Two live", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(4, list().getAdapter().getItemCount());
    }
}
