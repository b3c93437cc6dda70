/*
 * Checks the three lookups that report through StatsCallback: MetadataLoader for a stream's
 * listener counts, and AssetInfoLoader and ProbeTask for a file's tags. Recorder keeps whatever a
 * lookup delivers and the thread that delivered it. Recorder.await pumps the main looper, because
 * Robolectric runs work posted to that looper only when it is idled. The tests cover the counts of
 * a live StationServer stream and the shared empty stats from servers without counts. They also
 * cover cancellation and the tags supplied by ShadowMediaMetadataRetriever.
 */
package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /** What a lookup delivered, and on which thread. */
    static class Recorder implements StatsCallback {
        /**
         * Only the two completed callbacks set thread, so a thread check tests where the results
         * arrived.
         */
        ListenerStats stats;
        AudioMetadata metadata;
        boolean cancelled;
        Thread thread;

        public void onStatsCompleted(ListenerStats s) { stats = s; thread = Thread.currentThread(); }
        public void onStatsCancelled() { cancelled = true; }
        public void onMetadataCompleted(AudioMetadata m) { metadata = m; thread = Thread.currentThread(); }
        public void onMetadataCancelled() { cancelled = true; }

        /**
         * Polls every 10 ms for at most 10 seconds, idling the main looper each time. It returns
         * at the first delivery of any kind and throws AssertionError if nothing came.
         */
        Recorder await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (stats != null || metadata != null || cancelled) {
                    return this;
                }
            }
            throw new AssertionError("nothing delivered");
        }
    }

    /**
     * Runs one MetadataLoader and gives its stats, or null when the lookup was cancelled instead.
     */
    private static ListenerStats stats(String streamUri) throws Exception {
        Recorder recorder = new Recorder();
        new MetadataLoader(recorder).execute(streamUri);
        return recorder.await().stats;
    }

    @Test
    public void liveStreamStatsComeFromTheStationsOwnCountsOnTheMainThread() throws Exception {
        // Port 0 takes any free port, so this test does not clash with a run holding 8370.
        StationServer station = StationServer.start(0);
        try (InputStream listener = new URL("http://127.0.0.1:" + station.getPort() + "/stream/one").openStream()) {
            // Reading the first bytes means the stream handler has already counted this
            // connection, so the lookup sees one listener.
            listener.read(new byte[64]);
            Recorder recorder = new Recorder();
            new MetadataLoader(recorder).execute("http://127.0.0.1:" + station.getPort() + "/stream/one");
            ListenerStats stats = recorder.await().stats;
            assertSame(Looper.getMainLooper().getThread(), recorder.thread);
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.status);
            assertEquals(1, stats.peakListeners);
            assertEquals(StationServer.MAX_LISTENERS, stats.maxListeners);
            assertEquals(1, stats.uniqueListeners);
            assertEquals(32, stats.bitrate);
            // The server reads this title from the TIT2 frame of the MP3's ID3 tag.
            assertEquals("Mivorio Jingle", stats.getSongTitle());
        } finally {
            station.stop();
        }
    }

    @Test
    public void aServerWithoutStatsGivesTheEmptyStats() throws Exception {
        // With no contexts, this server answers every path with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            // Three failures are checked in turn: a 404, a page that holds no counts, and a
            // stopped server refusing connections. Each must give the same shared empty instance.
            assertSame(ListenerStats.empty(), stats(stream));
            server.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            assertSame(ListenerStats.empty(), stats(stream));
        } finally {
            server.stop(0);
        }
        assertSame(ListenerStats.empty(), stats(stream));
        assertEquals("", ListenerStats.empty().getSongTitle());
    }

    @Test
    public void cancellingALookupGivesTheCancelCallbacks() throws Exception {
        StationServer station = StationServer.start(0);
        try {
            Recorder stats = new Recorder();
            // Each task is cancelled right after it starts, and all three are awaited only
            // afterwards.
            new MetadataLoader(stats).execute("http://127.0.0.1:" + station.getPort() + "/stream/one").cancel(true);
            Recorder asset = new Recorder();
            new AssetInfoLoader(asset).execute(openJingle()).cancel(true);
            Recorder remote = new Recorder();
            new ProbeTask(remote).execute("http://127.0.0.1:" + station.getPort() + "/files/one.mp3").cancel(true);
            for (Recorder recorder : new Recorder[] {stats, asset, remote}) {
                // Only a cancel callback may arrive, and neither result.
                assertTrue(recorder.await().cancelled);
                assertNull(recorder.stats);
                assertNull(recorder.metadata);
            }
        } finally {
            station.stop();
        }
    }

    @Test
    public void assetAndRemoteFilesGiveTheirTagsOrTheEmptyMetadata() throws Exception {
        AssetFileDescriptor jingle = openJingle();
        // The shadow keys tags by data source, so only a retriever given an equal source reads
        // them.
        DataSource asset = DataSource.toDataSource(jingle.getFileDescriptor(), jingle.getStartOffset(), jingle.getLength());
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8370/files/one.mp3");
        for (DataSource source : new DataSource[] {asset, remote}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Mivorio Jingle");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Radio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station Sounds");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Station jingle");
        }
        Recorder fromAsset = new Recorder();
        new AssetInfoLoader(fromAsset).execute(jingle);
        Recorder fromUrl = new Recorder();
        new ProbeTask(fromUrl).execute("http://127.0.0.1:8370/files/one.mp3");
        for (Recorder recorder : new Recorder[] {fromAsset, fromUrl}) {
            AudioMetadata tags = recorder.await().metadata;
            assertSame(Looper.getMainLooper().getThread(), recorder.thread);
            // The genre tag comes back as description.
            assertEquals("Mivorio Jingle|Mivorio Radio|Station Sounds|2024|Station jingle",
                    tags.title + "|" + tags.artist + "|" + tags.album + "|" + tags.year + "|" + tags.description);
        }

        Recorder untagged = new Recorder();
        // No tags are registered for this source, so the probe must give the shared empty
        // metadata.
        new ProbeTask(untagged).execute("http://127.0.0.1:8370/files/untagged.mp3");
        assertSame(AudioMetadata.empty(), untagged.await().metadata);
    }

    private static AssetFileDescriptor openJingle() throws Exception {
        // openFd returns the asset's descriptor with its start offset and length.
        return RuntimeEnvironment.getApplication().getAssets().openFd("audio/mivorio_jingle.mp3");
    }
}
