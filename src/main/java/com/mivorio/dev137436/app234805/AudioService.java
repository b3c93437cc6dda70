package com.mivorio.dev137436.app234805;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a Playlist with MediaPlayer for the radio screens, bound and started. */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
