/*
 * Tests AudioCacheService under Robolectric against a local HttpServer with four paths: a whole
 * track, an HTML page, a 503, and a slow body that holds back its last 1000 bytes until the
 * slowRest latch opens. One receiver puts every cache and downloader broadcast into got, in
 * arrival order, and helpers filter that list by action or poll it. Robolectric only records the
 * services the cache starts. runNext takes the next recorded intent, checks its class and runs
 * onHandleIntent on the test thread, then idles the main looper so that posted work and broadcasts
 * arrive. tearDown undoes setUp, and registers null under each cache file name the tests use,
 * because those registrations are static and outlive a test.
 */
package com.mivorio.dev137436.app234805;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app234805.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The audio cache as the radio screens use it: AudioCacheService with the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev137436.app234805.";
    /**
     * 100,000 zero bytes: the body of /track.mp3, the expected contents of the downloaded file,
     * and the expected progress and maximum of the last notification.
     */
    private static final byte[] AUDIO = new byte[100_000];
    /**
     * 3 << 20 = 3,145,728 bytes, so the slow response is far larger than the track and is still
     * running when a test cancels it.
     */
    private static final int SLOW_SIZE = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast that setUp's receiver matched, appended on the main looper.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Kept so tearDown can unregister each one from the process-wide LocalBroadcastManager.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Holds the slow handler before its last 1000 bytes; counted down by the cancel test and again
     * in tearDown.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> service;
    private AudioCacheService acs;

    @Before
    public void setUp() throws IOException {
        // With storage mounted, getExternalFilesDir returns a folder, and the first test expects
        // downloads in its Music subfolder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads it back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> send(ex, 200, "audio/mpeg", AUDIO));
        // Returns a success status with an HTML content type under an .mp3 path; the error test
        // expects the message "Unacceptable content-type." for it.
        server.createContext("/page.mp3", ex -> send(ex, 200, "text/html; charset=UTF-8", "<html/>".getBytes()));
        server.createContext("/broken.mp3", ex -> send(ex, 503, null, new byte[0]));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full length, so the client waits for bytes that only come once slowRest
            // opens.
            ex.sendResponseHeaders(200, SLOW_SIZE);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[SLOW_SIZE - 1000]);
                out.flush();
                // The wait ends after 10 seconds even if no test opens the latch, so the server
                // thread cannot block forever.
                slowRest.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        // filter() with no actions gives only CATEGORY_DEFAULT; the loop adds the nine cache
        // actions, and the two downloader actions follow.
        IntentFilter filter = filter();
        for (String action : new String[]{"STATUS_CHANGE", "SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "LOADED", "DELETED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        listen(filter, got::add);
        // Only created: tests call onStartCommand themselves, and nothing runs on its own.
        service = Robolectric.buildService(AudioCacheService.class).create();
        acs = service.get();
    }

    /** LocalBroadcastManager is one for the whole run: what a test registers, it unregisters. */
    private void listen(IntentFilter filter, Consumer<Intent> onReceive) {
        // Wraps the consumer so that it runs on each matching broadcast.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Runs before the receivers are removed, so broadcasts sent during destroy still reach
        // got.
        service.destroy();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // Lets a handler still blocked on the slow body finish before the server stops.
        slowRest.countDown();
        server.stop(0);
        for (String name : new String[]{"audio_cache.dat", "a.dat", "b.dat", "Radio87370_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /**
     * Writes one response and closes the exchange; with a null type no Content-Type header is
     * sent.
     */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        // For HttpServer, -1 means no body, so the empty 503 reply sends no content; 0 would mean
        // a chunked body.
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * The default category is added because an intent is only delivered when the filter holds
     * every category the intent carries.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The request the screens send: the DOWNLOAD action with the track's address in FROM_URI.
     */
    private static Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Takes the next service start the shadow recorded, in order; null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs every task already posted to the main looper, and with it any pending local broadcasts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts received with the given action (after the package prefix). */
    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : got) {
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 seconds, idling each time because broadcasts sent
     * from worker threads arrive through the main looper. It then asserts the exact count and
     * returns the count-th match; with count 2 the second DELETED is returned.
     */
    private Intent waitFor(String action, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && received(action).size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(action, count, received(action).size());
        return received(action).get(count - 1);
    }

    /** Builds the service and hands it the intent as its worker thread would. */
    private static void run(Class<? extends IntentService> service, Intent intent) {
        // Reflection finds onHandleIntent on any IntentService subclass; the same intent is also
        // given to buildService before create.
        try {
            Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Runs the next started service, which must be of the given class. */
    private void runNext(Class<? extends IntentService> service) {
        Intent intent = nextStarted();
        // Fails the test if the cache started a different service than expected.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        run(service, intent);
    }

    /**
     * Requests the track, then runs the FileDownloader it started to the end on the test thread;
     * returns the track's address.
     */
    private String downloadTrack() {
        String uri = url("/track.mp3");
        acs.onStartCommand(download(uri), 0, 1);
        runNext(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheFolderWithProgressThenFindsItThere() throws Exception {
        Notification[] shown = new Notification[1];
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each PROGRESS broadcast copies the download notification, so shown holds the last one,
        // whose progress and maximum must both be 100,000.
        listen(filter(P + "FileDownloader.broadcast.PROGRESS"),
                intent -> shown[0] = shadowOf(manager).getNotification(R.id.audio_download_notification));
        String uri = downloadTrack();

        String path = received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(acs.isCached(uri));
        assertEquals(path, acs.getCachePath(uri));
        Bundle progress = shown[0].extras;
        assertEquals(AUDIO.length, progress.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, progress.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // Asked again with startId 2, the service answers from the cache: ALREADY_IN_CACHE with
        // the same path, no new service, and foreground stays stopped.
        acs.onStartCommand(download(uri), 0, 2);
        idle();
        assertEquals(path, received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertNull(nextStarted());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAFailedFetchIsAnError() throws Exception {
        // got is cleared on each pass so that each path's ERROR is read first. Only the HTML
        // page's message is checked; the 503 may give any message.
        for (String path : new String[]{"/page.mp3", "/broken.mp3"}) {
            got.clear();
            String uri = url(path);
            acs.onStartCommand(download(uri), 0, 1);
            runNext(FileDownloader.class);
            String message = received("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, path.equals("/broken.mp3") || message.equals("Unacceptable content-type."));
            assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
            assertEquals(CacheItemStatus.ERROR, acs.getCacheItem(uri).status);
            assertFalse(acs.isCached(uri));
        }
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() {
        // The autoplay target is this test's own action on AudioCacheService, so its start shows
        // up in the shadow's recorded services.
        Intent play = new Intent(P + "test.PLAY").setClass(app, AudioCacheService.class);
        String uri = url("/track.mp3");
        acs.onStartCommand(download(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        runNext(FileDownloader.class);
        assertEquals(P + "test.PLAY", nextStarted().getAction());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        acs.onStartCommand(download(uri), 0, 1);
        // FileDownloader gets the start directly, so it runs on its own worker thread while the
        // test waits for the first PROGRESS.
        Intent request = nextStarted();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(request, 0, 1);
        waitFor("FileDownloader.broadcast.PROGRESS", 1);

        // cancelDownload starts a CANCEL intent, which is delivered to the running downloader with
        // startId 2; it must then stop itself.
        acs.cancelDownload(uri);
        downloader.get().onStartCommand(nextStarted(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Only now is the rest of the body released, after the downloader has been destroyed.
        slowRest.countDown();
        waitFor("FileDownloader.broadcast.CANCELLED", 2);

        assertEquals(CacheItemStatus.CANCELLED, acs.getCacheItem(uri).status);
        List<Intent> changes = received("AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("CANCELLED", changes.get(changes.size() - 1).getStringExtra(P + "extra.STATUS"));
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertTrue(received("AudioCache.broadcast.ERROR").isEmpty());
        assertFalse(acs.isCached(uri));

        // Asked again, the track is fetched whole into a new file; the part file goes.
        String part = request.getStringExtra(P + "extra.TO_PATH");
        acs.onStartCommand(download(uri), 0, 3);
        assertFalse(part.equals(nextStarted().getStringExtra(P + "extra.TO_PATH")));
        assertFalse(new File(part).exists());

        // A cancel with no extras at all cancels whatever runs.
        FileDownloader other = Robolectric.buildService(FileDownloader.class).create().get();
        // A CANCEL with no extras goes to a downloader that is not running anything, and it still
        // stops itself.
        other.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    @Test
    public void aDownloadForTheCacheFileLeftBehindIsRecordedThere() {
        // a.dat is the cache file in use when the download starts; b.dat is selected before it
        // ends, so a.dat is saved and b.dat loaded in between.
        acs.selectFile("a.dat");
        runNext(AudioCacheLoader.class);
        Intent play = new Intent(P + "test.PLAY").setClass(app, AudioCacheService.class);
        String uri = url("/track.mp3");
        acs.onStartCommand(download(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        Intent request = nextStarted();
        acs.selectFile("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        run(FileDownloader.class, request);
        // After the download, AudioCacheUpdater records the result; the track must go into a.dat,
        // the file in use at the start, not b.dat.
        runNext(AudioCacheUpdater.class);

        String path = received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");
        assertEquals(request.getStringExtra(P + "extra.TO_PATH"), path);
        assertEquals(P + "test.PLAY", nextStarted().getAction());
        assertFalse(acs.isTracked(uri));
        // Unregistering a.dat makes the loader read it from disk, which proves the record was
        // written there.
        AudioCacheService.registerCache("a.dat", null);
        run(AudioCacheLoader.class, new Intent().putExtra(P + "extra.FILENAME", "a.dat"));
        assertTrue(AudioCacheService.getCache("a.dat").isDownloaded(uri));
        assertEquals(path, AudioCacheService.getCache("a.dat").getPath(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = downloadTrack();
        String path = acs.getCachePath(uri);
        acs.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        assertEquals(path, waitFor("AudioCache.broadcast.DELETED", 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(uri));

        // The service may be gone before the file is.
        path = acs.getCachePath(downloadTrack());
        acs.deleteCachedFile(uri);
        service.destroy();
        waitFor("AudioCache.broadcast.DELETED", 2);
        assertFalse(new File(path).exists());
    }

    @Test
    public void theCacheFileIsSavedAndLoadedAgain() throws InterruptedException {
        acs.selectFile("a.dat");
        runNext(AudioCacheLoader.class);
        // Three changes to one address: cached, position 1234 and PAUSED, all expected back after
        // the reload.
        acs.markDownloaded("http://x/1.mp3", true);
        acs.updateProgress("http://x/1.mp3", 1234);
        acs.setStatus("http://x/1.mp3", CacheItemStatus.PAUSED);
        acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = nextStarted();
        // The save runs on the test thread; SAVED stays queued until the looper idles.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A change in a later millisecond, made before SAVED arrives, is saved by the next save.
        Thread.sleep(5);
        acs.setStatus("http://x/2.mp3", CacheItemStatus.STOPPED);
        idle();
        assertEquals("a.dat", received("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        // With ONLY_IF_CHANGED the save still runs, because the change to 2.mp3 came after the
        // first save; the reload then tracks 2.mp3.
        acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        runNext(AudioCacheSaver.class);

        // A new process: nothing registered, a new service.
        service.destroy();
        // Clears the recorded starts left by the old service, so runNext sees only those of the
        // new one.
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerCache("a.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create();
        acs = service.get();
        acs.selectFile("a.dat");
        runNext(AudioCacheLoader.class);
        acs.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        runNext(AudioCacheLoader.class);
        // Two loads: one from selectFile and one from LOAD_CACHE, each with a LOADED broadcast.
        assertEquals(2, received("AudioCache.broadcast.LOADED").size());
        CacheItem item = acs.getCacheItem("http://x/1.mp3");
        assertTrue(item.cached);
        assertEquals(1234, item.position);
        assertEquals(CacheItemStatus.PAUSED, item.status);
        assertTrue(acs.isTracked("http://x/2.mp3"));
    }

    @Test
    public void aBoundClientMergesAnOlderCacheFileIntoTheCurrentOne() throws Exception {
        // Writes an older cache file holding one downloaded address, then unregisters it so it
        // exists only on disk.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setDownloaded("http://x/old.mp3", true);
        AudioCacheService.registerCache("Radio87370_cache.dat", older);
        run(AudioCacheSaver.class, new Intent().putExtra(P + "extra.FILENAME", "Radio87370_cache.dat"));
        AudioCacheService.registerCache("Radio87370_cache.dat", null);

        // The test uses the service reached through the binder, as a bound screen does.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) acs.onBind(new Intent())).serviceRef.get();
        bound.selectFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        bound.setStatus("http://x/new.mp3", CacheItemStatus.STOPPED);
        bound.setStatus("http://x/old.mp3", CacheItemStatus.STOPPED);
        // Loading the older file merges its entry into audio_cache.dat; the new address stays
        // tracked.
        bound.requestLoad("Radio87370_cache.dat");
        runNext(AudioCacheLoader.class);

        assertTrue(bound.isCached("http://x/old.mp3"));
        assertTrue(bound.isTracked("http://x/new.mp3"));
        assertEquals("Radio87370_cache.dat", received("AudioCache.broadcast.LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        // The older file is removed some time after the load, so the test polls for up to about 5
        // seconds.
        for (int i = 0; i < 500 && app.getFileStreamPath("Radio87370_cache.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("Radio87370_cache.dat").exists());
        // Once the older file is gone, asking for it again starts no loader.
        bound.requestLoad("Radio87370_cache.dat");
        assertNull(nextStarted());
    }
}
