/*
 * When track info cannot be fetched, run() closes dialog 3 on the screen given to the constructor
 * and then shows a long toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73097 implements Runnable {
   final Audio73097 outer;

   UnableToGetInfoRunnable73097(Audio73097 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Closes dialog 3 without showing track info.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
