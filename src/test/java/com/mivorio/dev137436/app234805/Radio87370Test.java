package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Radio87370's jobs, from the app's start, with the stand-in station on 127.0.0.1:8370. */
@RunWith(RobolectricTestRunner.class)
public class Radio87370Test {

    private static final String STATION = "http://127.0.0.1:8370";
    private static final String STREAM = STATION + "/stream/radio-one";
    private static final String MIX_LIVE = STATION + "/stream/radio-one-mix";
    private static final String MIX_FILE = STATION + "/files/radio-one-mix.mp3";
    private static final String PM = "com.mivorio.dev137436.app234805.Radio87370.PlaylistManager.action.";

    private static StationServer station;
    private RadioHost host;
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
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio87370_cache.dat", null);
        // the host's part: what the station's addresses hold for the shadow MediaPlayer
        for (String uri : new String[]{STREAM, MIX_LIVE, MIX_FILE}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 50));
        }
        host = new RadioHost();
    }

    /** Starts the launcher as the app's start does, and runs what it starts. */
    private Radio87370 launch(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Radio87370.class.getName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(Radio87370.class, intent).setup();
        screen = controller.get();
        host.run();
        return screen;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.list_item_title)).getText() + "|"
                + ((TextView) row.findViewById(R.id.list_item_description)).getText();
    }

    private void tapRow(int position) {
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
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theListShowsTheStations() {
        launch(null);
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Radio One live|The station's live stream.", row(0));
        assertEquals("radio-one-mix (live)|The station's mix playlist.", row(1));
        assertEquals("Mivorio Jingle|The station's mix playlist.", row(2));
        assertEquals("Mivorio jingle|The station jingle, shipped with the app.", row(3));
    }

    @Test
    public void theListIsLoadedFromItsFileWhenFreshElseExpandedAndSavedAndRefreshExpandsItAgain() throws Exception {
        // no file yet: LOAD finds none, the list is expanded from the station and saved
        launch(null);
        assertEquals(host.ran.toString(), PM + "LOAD", host.ran.get(0));
        assertTrue(host.ran.contains(PM + "EXPAND"));
        File saved = host.app.getFileStreamPath("Radio87370_playlist.json");
        assertTrue(saved.exists());
        assertEquals(4, list().getAdapter().getItemCount());
        controller.pause().stop().destroy();

        // a fresh file is loaded and not expanded
        host.ran.clear();
        launch(null);
        assertFalse(host.ran.toString(), host.ran.contains(PM + "EXPAND"));
        assertEquals("Radio One live|The station's live stream.", row(0));
        assertEquals(4, list().getAdapter().getItemCount());
        controller.pause().stop().destroy();
        host.run();

        // a file older than a day is expanded again
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        host.ran.clear();
        launch(null);
        assertTrue(host.ran.toString(), host.ran.contains(PM + "EXPAND"));

        // Refresh expands it again, with the spinner until it is done
        host.ran.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refreshItem().isActionViewExpanded());
        host.run();
        assertEquals(PM + "EXPAND", host.ran.get(0));
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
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
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.stop);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));

        // once found, the seek bar moves with the position and goes back on stop
        tapRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(seekBar.getProgress() > 0);
        click(R.id.stop);
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        launch(null);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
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
    }
}
