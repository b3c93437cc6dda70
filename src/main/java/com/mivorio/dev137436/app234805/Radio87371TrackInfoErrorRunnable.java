/*
 * Removes the Radio87371 activity's dialog with id 3, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev137436.app234805;

import android.widget.Toast;

final class Radio87371TrackInfoErrorRunnable implements Runnable {
    final Radio87371 outer;

    Radio87371TrackInfoErrorRunnable(Radio87371 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
