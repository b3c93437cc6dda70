/*
 * Runs when track info cannot be obtained: it removes dialog 3 from the Radio87372 screen and
 * shows a long toast.
 */
package com.mivorio.dev137436.app234805;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

   final Radio87372 radio;

   TrackInfoErrorRunnable(Radio87372 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Dialog 3 is closed before the toast.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
