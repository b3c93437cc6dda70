/*
 * Robolectric tests that open the Radio87372 screen with the intent the launcher's drawer builds,
 * then drive its list, player buttons, menus and track-info dialogs and check the resulting state
 * in the playlist manager, AudioService and cache service. Each test gets a fresh RadioHost that
 * owns those services. Its run() lets queued service work finish, which is why open, click and
 * menu call it after acting. One station server serves every test in the class, while setUp and
 * tearDown reset the static state a test leaves behind: broadcast receivers, the loaded playlist
 * and the registered caches.
 */
package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio87372 opened as the drawer opens it, with its playlist manager, AudioService, the audio
 * cache and the stand-in station server on 127.0.0.1:8370.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio87372Test {

    /**
     * Prefix for names the app builds from its package: the shared-preferences file of the audio
     * activity and the saver's filename extra key.
     */
    private static final String P = "com.mivorio.dev137436.app234805.";
    /**
     * Row 0 of the expanded list. setUp registers media info for it and for NEWS, the row-3 file.
     */
    private static final String STREAM = "http://127.0.0.1:8370/stream/radio-three";
    private static final String NEWS = "http://127.0.0.1:8370/files/radio-three-news.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static because startStation creates it once for the whole class and stopStation stops it
     * after the last test.
     */
    private static StationServer station;
    /**
     * Rebuilt in every setUp; audio and cache below are its services, kept so that tests can query
     * them directly.
     */
    private RadioHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio87372> controller;
    /**
     * Replaced by open and after each recreate, because a recreated controller holds a new
     * activity instance.
     */
    private Radio87372 screen;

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
        // LocalBroadcastManager outlives a test: receivers that earlier tests left registered
        // would answer this test's broadcasts, so each test gets its own.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The singleton field is private, so reflection must open it; setting the static field to
        // null makes the next getInstance call build a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
        // The host is built around this screen's playlist manager class, so the LOAD and EXPAND
        // jobs it records are this manager's.
        host = new RadioHost(Radio87372_PlaylistManager.class);
        audio = host.audio;
        cache = host.cache;
        for (String uri : new String[]{STREAM, NEWS}) {
            // Robolectric's shadow player only plays data sources it has media info for; here each
            // URI gets a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        // What registered with LocalBroadcastManager stops here.
        if (controller != null && !controller.get().isDestroyed()) {
            // Some tests destroy the screen themselves, and destroying twice would fail, so only a
            // live screen is torn down here.
            controller.pause().stop().destroy();
        }
        host.close();
        // These are static registries that would otherwise hand the next test this test's playlist
        // and cache maps, keyed by file name.
        Radio87372_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio87372_cache.dat", null);
    }

    /** The intent the drawer of the launcher, Radio87370, opens this screen with. */
    private Intent fromDrawer() {
        // setup() takes the launcher through create, start and resume so that its drawer list
        // exists and can take the click.
        ActivityController<Radio87370> launcher = Robolectric.buildActivity(Radio87370.class).setup();
        ((ListView) launcher.get().findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause().stop().destroy();
        // Forgets the services the launcher started, so that later started-service checks see only
        // what this screen starts.
        shadowOf(app).clearStartedServices();
        return intent;
    }

    /** Opens the screen with the drawer's intent, plus the given extras, and lets the services work. */
    private Radio87372 open(Intent extras) {
        // putExtras copies the given intent's extras onto the drawer's intent, so tests can add
        // AutoPlayTrack and similar extras without losing the drawer's own extras.
        controller = Robolectric.buildActivity(Radio87372.class, fromDrawer().putExtras(extras)).setup();
        screen = controller.get();
        // Loading and expanding the playlist happen in the host's services, so the list is only
        // filled after this call.
        host.run();
        return screen;
    }

    private static void idle() {
        // Runs the main-looper tasks already due without moving the clock; the time-based checks
        // use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Picks Track info (group 6) in the row's context menu and waits for the dialog it ends in. */
    private Dialog trackInfo(int row) throws InterruptedException {
        // The menu item's id is the row position, and group 6 selects track info.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Polls for up to 10 seconds of real time, idling every 10 ms, because the lookup runs in
        // the background and posts its dialog back to the main thread.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A progress dialog is shown first while the lookup runs, so only a showing dialog of
            // another kind counts as the result.
            if (dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog");
    }

    private String message(Dialog dialog) {
        // Reads the message text of an alert dialog, which is where the error lookups put their
        // text.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void theListIsExpandedAndSavedThenLoadedFromItsFileWhileFresh() {
        open(new Intent());
        // With no playlist file yet, LOAD runs first and leads to EXPAND, which fills the five
        // rows and writes the file.
        assertEquals("LOAD", host.ran.get(0));
        assertTrue(host.ran.contains("EXPAND"));
        assertEquals(5, list().getAdapter().getItemCount());
        View row = list().findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Radio Three live", text(row, R.id.list_item_title));
        assertEquals("The third station's live stream.", text(row, R.id.list_item_description));
        assertEquals("http://127.0.0.1:8370/files/radio-three-classics.mp3", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(2)).uri);
        assertTrue(app.getFileStreamPath("Radio87372_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Radio87372_PlaylistManager.readStatus(app));

        controller.pause().stop().destroy();
        host.ran.clear();
        // The second open finds the saved file still fresh, so it loads that file and never
        // expands again.
        open(new Intent());
        assertFalse(host.ran.contains("EXPAND"));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        open(new Intent());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        host.ran.clear();
        // Registers a wait for the list with argument 3; the last assertion shows the audio
        // service then holds NEWS, the row-3 item.
        host.awaitList(3);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is the refresh item's expanded action view; it shows before host.run lets
        // the expand finish.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertTrue(host.ran.contains("EXPAND"));
        // Collapsing the action view once the expand is done removes the spinner.
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(5, list().getAdapter().getItemCount());
        // a service waiting for the list gets it expanded
        assertEquals(NEWS, audio.getCurrentItem().uri);
    }

    @Test
    public void tappingAStationPlaysItWithTitleTimeButtonsAndNotification() {
        open(new Intent());
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals(STREAM, audio.getCurrentItem().uri);
        assertEquals("Radio Three live", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The foreground notification the service posts carries the playing station's title.
        assertEquals("Radio Three live", shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        open(new Intent());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // the paused time blinks, but not while the screen is stopped
        View time = screen.findViewById(R.id.time_current);
        controller.pause().stop();
        // While the screen is stopped, two seconds of looper time must leave the blinking time
        // view unchanged.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, time.getVisibility());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the restart, 500 ms is enough for one blink to flip the visibility.
        assertNotEquals(shown, time.getVisibility());
        click(R.id.next);
        // Next moves from row 0 to row 1; prev then goes back to the live stream.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(STREAM, audio.getCurrentItem().uri);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopping clears the track title to an empty string.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuItems() {
        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each repeat tap moves one step through the cycle current song, all songs, off, and shows
        // a toast for the new state.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // A third shuffle tap turns shuffle back on, so playing starts in SHUFFLE mode.
        click(R.id.indicator_shuffle);
        click(R.id.play);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // The menu's shuffle choice is kept in the audio activity's preferences under
        // PLAYLIST_MODE as the mode's name.
        assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void menuGoToCurrentTrackAndStop() {
        open(new Intent());
        click(R.id.play);
        menu(R.id.goto_current_track);
        // The expected toast after play is the one for no current track.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        Intent extras = new Intent();
        // AutoPlayTrack 3 names row 3, the NEWS file, so the screen starts playing it on open.
        extras.putExtra("AutoPlayTrack", 3);
        open(extras);
        assertTrue(audio.isPlaying());
        assertEquals(NEWS, audio.getCurrentItem().uri);
    }

    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void theListPositionIsKeptAcrossPauseAndRotation() {
        open(new Intent());
        list().scrollToPosition(4);
        idle();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertNotEquals(0, first);
        controller.pause();
        // Pausing saves the first fully visible row in the activity's preferences under listIndex;
        // -1 is only the default of this read.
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
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void bindingTheCacheServiceMergesTheScreensOwnCacheFile() {
        // A cache map with one URI marked as downloaded, written to the screen's own cache file by
        // running the saver's handler directly.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setDownloaded("http://x/old.mp3", true);
        AudioCacheService.registerCache("Radio87372_cache.dat", older);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Radio87372_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Unregistering afterwards leaves the data only in the file, so the check below proves the
        // file was read and merged.
        AudioCacheService.registerCache("Radio87372_cache.dat", null);
        // The saver is cleared from the started services so that the screen's own service starts
        // are checked alone.
        shadowOf(app).clearStartedServices();

        open(new Intent());
        assertTrue(cache.isCached("http://x/old.mp3"));
    }

    @Test
    public void trackInfoOnTheLiveStreamShowsTheServersListeners() throws Exception {
        open(new Intent());
        View info = trackInfo(0).getWindow().getDecorView();
        // The title joins the stream's own title and the title the station server reports, with a
        // blank line between them.
        assertEquals("Radio Three live\n\nMivorio Jingle", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        // The server's statistics show up in the dialog as the formatted max-listeners and bitrate
        // strings, the bitrate being 32.
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 32)));
        assertEquals("The third station's live stream.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOnATaggedFileShowsItsTitleTagsAndDescription() throws Exception {
        // The metadata retriever shadow answers for NEWS with these tags, which the dialog for row
        // 3 shows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(NEWS), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(NEWS), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(NEWS), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open(new Intent());
        View info = trackInfo(3).getWindow().getDecorView();
        assertEquals("Radio Three news", text(info, R.id.title_text));
        assertEquals("Mivorio Radio", text(info, R.id.artist_text));
        assertEquals("Morning", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals("This morning's news, as a file.", text(info, R.id.description_text));
    }

    @Test
    public void failedTrackInfoLookupsShowTheScreensErrorDialogs() throws Exception {
        open(new Intent());
        // Row 4 gives no track info, so the screen shows its no-info message.
        assertEquals(screen.getString(R.string.track_info_message_no_track_info), message(trackInfo(4)));

        Playlist playlist = Radio87372_PlaylistManager.getLoadedPlaylist();
        // Pointing the playlist's folder at a name that does not exist makes the lookup for row 4
        // fail, and the message names that row's title.
        playlist.folder = "missing";
        assertEquals("Unable to load info for Mivorio jingle", message(trackInfo(4)));

        // Port 0 lets the system pick a free port; no handler is registered, so every request to
        // this server gets a 404 instead of statistics.
        HttpServer noStats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStats.start();
        playlist.getItem(0).uri = "http://127.0.0.1:" + noStats.getAddress().getPort() + "/live";
        // A stream whose server gives no statistics leads to the message about missing server
        // statistics.
        assertEquals(screen.getString(R.string.track_info_message_no_track_info_shoutcast2), message(trackInfo(0)));
        noStats.stop(0);
        // The stream that gave no statistics is not asked again: its own texts are shown.
        assertEquals("Radio Three live", text(trackInfo(0).getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        open(new Intent());
        List<Runnable> lookups = new ArrayList<>();
        // The background work of AsyncTasks is collected here instead of run, so the progress
        // dialog can be cancelled before the lookup does anything.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog must cancel the task it belongs to.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        // The background work runs late, after the cancel; once it finishes, no result dialog may
        // appear and the screen must not be marked as showing track info.
        lookups.get(0).run();
        idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void theTrackInfoDialogAndItsScrollSurviveRotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(NEWS), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        open(new Intent());
        Dialog dialog = trackInfo(3);
        ScrollView scroll = (ScrollView) dialog.findViewById(R.id.scrollview);
        // A short window, so that the texts scroll.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 30);
        scroll.scrollTo(0, 12);
        controller.recreate();
        screen = controller.get();
        host.run();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Radio Three news", text(restored.getWindow().getDecorView(), R.id.title_text));
        // The recreated screen keeps the dialog's scroll offset of 12 and shows the dialog again.
        assertEquals(12, screen.trackInfoScrollY);
    }
}
