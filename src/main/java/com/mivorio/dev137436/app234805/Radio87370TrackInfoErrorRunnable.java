package com.mivorio.dev137436.app234805;

import android.widget.Toast;

final class Radio87370TrackInfoErrorRunnable implements Runnable {
    final Radio87370 outer;

    Radio87370TrackInfoErrorRunnable(Radio87370 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes the progress dialog and shows a long toast in place of the info dialog.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
