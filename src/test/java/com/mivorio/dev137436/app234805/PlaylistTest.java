package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the radio screens' lists rest on: expansion, storage and moving between tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist.Builder builder(String file, String type) {
        return new Playlist.Builder("id", "List").addTracks(new String[]{"audio/a.mp3", file},
                new String[]{"Asset", "Entry"}, new String[]{"", "Desc"}, new String[]{"asset", type});
    }

    @Test
    public void buildExpandsPlsAndM3uEntriesFromTheServerAndFailsWhenOneCannotBeFetched() throws Exception {
        StationServer station = StationServer.start(0);
        String base = "http://127.0.0.1:" + station.getPort();
        try {
            for (String name : new String[]{"/playlists/mix.pls", "/playlists/mix.m3u"}) {
                Playlist list = builder(base + name, "playlist").build();
                assertEquals(3, list.size());
                assertEquals(AudioItem.Type.ASSET, list.getItem(0).type);
                assertEquals(base + "/stream/mix", list.getItem(1).uri);
                assertEquals("mix (live)", list.getItem(1).title);
                assertEquals("Desc", list.getItem(1).description);
                assertTrue(list.getItem(1).type.isLiveStream());
                assertEquals(base + "/files/mix.mp3", list.getItem(2).uri);
                assertEquals("Mivorio Jingle", list.getItem(2).title);
            }
            // a stream entry is kept as it is, and a list that cannot be fetched fails the build
            assertEquals(2, builder(base + "/stream/x", "stream").build().size());
            assertNull(builder(base + "/playlists/none.txt", "playlist").build());
        } finally {
            station.stop();
        }
    }

    @Test
    public void cancelStopsAFetchUnderWay() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("[playlist]\n".getBytes());
            exchange.getResponseBody().flush();
            asked.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // the server stops
            }
        });
        server.start();
        try {
            Playlist.Builder builder = builder("http://127.0.0.1:" + server.getAddress().getPort() + "/a.pls", "playlist");
            assertTrue(builder.isPending());
            AtomicReference<Object> result = new AtomicReference<>("not built");
            Thread worker = new Thread(() -> result.set(builder.build()));
            worker.start();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            assertTrue(builder.isRunning());
            builder.cancel();
            worker.join(10000);
            assertFalse(worker.isAlive());
            assertNull(result.get());
            assertTrue(builder.isCancelled());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void storageSavesAndLoadsTheListWithItsTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist list = builder("http://h/s", "stream").build();
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(list).save(context, "t.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(context, "t.json");
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        Playlist loaded = storage.toPlaylist(context);
        assertTrue(loaded.isIdentical(list));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("List", loaded.title);

        try {
            new Playlist.PlaylistStorage().load(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist list = new Playlist.Builder("id", "List").addTracks(new String[]{"a", "b", "c"},
                new String[0], new String[0], new String[0]).build();
        assertEquals(-1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        // at the end a finished track stops the list unless all tracks repeat; the user's next wraps
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 20; i++) {
            int before = list.getCurrentIndex();
            list.next(Playlist.AdvanceReason.MANUAL);
            assertTrue(list.getCurrentIndex() != before && list.isValidIndex(list.getCurrentIndex()));
        }
    }
}
