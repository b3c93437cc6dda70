package com.mivorio.dev137436.app234805;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups that a radio screen holds while its progress dialog is shown
 * and cancels when that dialog is cancelled. The lookup runs on a worker thread; the result, or
 * the cancellation, reaches the callback on the main thread.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    final StatsCallback callback;

    TrackInfoTask(final StatsCallback callback) {
        this.callback = callback;
    }
}
