package com.mivorio.dev137436.app234805;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for a radio screen under Robolectric, used by the screens' tests and the start
 * command: Robolectric runs no service by itself, so this binds the screen to AudioService and
 * AudioCacheService instances and runs what the screen starts (its playlist manager, the cache
 * loader, AudioService's actions).
 */
final class RadioHost {

    static final int STATION_PORT = 8370;
    private static final String P = "com.mivorio.dev137436.app234805.";

    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> audioController =
            Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheController =
            Robolectric.buildService(AudioCacheService.class).create();
    private final ServiceController<? extends IntentService> managerController;
    private final ServiceController<AudioCacheLoader> loaderController =
            Robolectric.buildService(AudioCacheLoader.class).create();
    final AudioService audio = audioController.get();
    final AudioCacheService cache = cacheController.get();
    private final AudioCacheLoader cacheLoader = loaderController.get();
    /** The actions the playlist manager ran, by their last name: LOAD, EXPAND, SAVE. */
    final List<String> ran = new ArrayList<>();

    /** The host of the launcher, Radio87370. */
    RadioHost() {
        this(Radio87370_PlaylistManager.class);
    }

    /** The host of the screen whose playlist manager is given. */
    RadioHost(Class<? extends IntentService> manager) {
        managerController = Robolectric.buildService(manager).create();
        // AudioService answers any bind; AudioCacheService the screen's bind intent for it
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent()));
    }

    /**
     * The stand-in station server on the port the station lists name. Another run on this
     * machine may hold the port for a while: it is tried for up to ten minutes.
     */
    static StationServer startStation() throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 600000; ; Thread.sleep(500)) {
            try {
                return StationServer.start(STATION_PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** The screen's name, from its playlist manager's. */
    private String screen() {
        return managerController.get().getClass().getSimpleName().replace("_PlaylistManager", "");
    }

    /** The playlist manager at work on its own thread, as its stored status tells the screens. */
    void managerBusy(PlaylistStatus status) {
        app.getSharedPreferences(P + screen() + ".PlaylistManager", 0).edit().putString("STATUS", status.name()).commit();
    }

    /**
     * AudioService, holding no list, waits for the screen's list to play the given track, as a
     * play request from outside the screen makes it; the load it asks for is not run here.
     */
    void awaitList(int index) {
        audio.setPlaylist(null);
        audio.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYLIST_ID", P + screen())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0,
                        new Intent(app, RadioHost.class), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
    }

    /** Ends the services, so that none of them hears the next test's broadcasts. */
    void close() {
        for (ServiceController<?> service : new ServiceController<?>[]{
                audioController, cacheController, managerController, loaderController}) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services started so far, and those they start, until none is left. */
    RadioHost run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(managerController.get().getClass().getName())) {
                ran.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                handle(managerController.get(), intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                cacheLoader.onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    /** IntentService's worker step, which is protected in another package. */
    private static void handle(IntentService service, Intent intent) {
        try {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
