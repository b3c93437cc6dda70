package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Radio87370's Track info, from the row's context menu, with the stand-in station on 127.0.0.1:8370. */
@RunWith(RobolectricTestRunner.class)
public class Radio87370TrackInfoTest {

    private static final String MIX_FILE = "http://127.0.0.1:8370/files/radio-one-mix.mp3";
    private static final String ENDL = System.lineSeparator();

    private StationServer station;
    private RadioHost host;
    private ActivityController<Radio87370> controller;
    private Radio87370 screen;

    @Before
    public void setUp() throws Exception {
        station = RadioHost.startStation();
        Radio87370_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Radio87370_cache.dat", null);
        host = new RadioHost();
        controller = Robolectric.buildActivity(Radio87370.class).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
    }

    /** Long-presses the row and picks "Track info…" in its context menu. */
    private void trackInfo(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info…", menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
    }

    /** Waits for the lookup to end and returns the track-info dialog it opened. */
    private Dialog awaitTrackInfo() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !screen.showingTrackInfo; Thread.sleep(10)) {
            assertTrue("no track info", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section, or null when the dialog hides it. */
    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        // Robolectric's activity prepares a dialog only when it first creates it, the platform at
        // each showDialog: the host drops the closed one so that the next is prepared anew
        screen.removeDialog(2);
    }

    @Test
    public void liveStreamShowsTitleAndListenersAndAStreamWithoutStatsIsNotAskedAgain() throws Exception {
        try (InputStream listener = new URL("http://127.0.0.1:8370/stream/radio-one").openStream()) {
            listener.read(new byte[64]);
            trackInfo(0);
            assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
            Dialog info = awaitTrackInfo();
            assertEquals("Radio One live" + ENDL + ENDL + "Mivorio Jingle", shown(info, R.id.title_text));
            assertEquals(String.join(ENDL, "The station is online.", "Listeners: 1 (1 unique)",
                    "Peak listeners: 1", "Maximum listeners: 32", "Bitrate: 32 kbps"), shown(info, R.id.shoutcast_text));
            assertEquals("The station's live stream.", shown(info, R.id.description_text));
            assertNull(shown(info, R.id.artist_text));
            close(info);
        }

        // the mix's stream, while its server gives no statistics: title and description only
        station.stop();
        station = null;
        trackInfo(1);
        Dialog info = awaitTrackInfo();
        assertEquals("radio-one-mix (live)", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        close(info);

        // with statistics again, that stream is not asked again
        station = RadioHost.startStation();
        trackInfo(1);
        assertNull(screen.trackInfoTask);
        info = awaitTrackInfo();
        assertEquals("radio-one-mix (live)", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void theAssetTrackShowsItsTags() throws Exception {
        // the host's part: the jingle's tags, for any descriptor at its place in the app's assets
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor jingle = screen.getAssets().openFd("audio/mivorio_jingle.mp3")) {
            tag(DataSource.toDataSource(jingle.getFileDescriptor(), jingle.getStartOffset(), jingle.getLength()));
        }

        trackInfo(3);
        Dialog info = awaitTrackInfo();
        assertEquals("Mivorio Jingle|Mivorio Radio|Station Sounds|2024|Station jingle|null", sections(info));
    }

    @Test
    public void aRemoteFileShowsItsTagsElseItsOwnTitleAndDescription() throws Exception {
        trackInfo(2);
        Dialog info = awaitTrackInfo();
        assertEquals("Mivorio Jingle|null|null|null|The station's mix playlist.|null", sections(info));
        close(info);

        tag(DataSource.toDataSource(MIX_FILE));
        trackInfo(2);
        info = awaitTrackInfo();
        assertEquals("Mivorio Jingle|Mivorio Radio|Station Sounds|2024|Station jingle|null", sections(info));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // the lookup's work waits here until the test runs it, after the cancel
        List<Runnable> work = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        trackInfo(0);
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.trackInfoTask);
        work.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertFalse(progress.isShowing());
        assertFalse(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void theDialogAndItsScrollPositionSurviveRotation() throws Exception {
        trackInfo(0);
        Dialog info = awaitTrackInfo();
        ScrollView scroll = (ScrollView) info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());

        controller.recreate();
        screen = controller.get();
        host.run();
        // Robolectric's activity keeps shown dialogs itself and restores none: the host shows the
        // saved dialog id again, as the platform's managed-dialog restore does
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(again == info);
        assertEquals(shown(info, R.id.title_text), shown(again, R.id.title_text));
        assertEquals(shown(info, R.id.shoutcast_text), shown(again, R.id.shoutcast_text));
        assertEquals(30, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Mivorio Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Station jingle");
    }

    /** Title, artist, album, year, description and station sections, as shown. */
    private static String sections(Dialog info) {
        return shown(info, R.id.title_text) + "|" + shown(info, R.id.artist_text) + "|" + shown(info, R.id.album_text)
                + "|" + shown(info, R.id.year_text) + "|" + shown(info, R.id.description_text)
                + "|" + shown(info, R.id.shoutcast_text);
    }
}
