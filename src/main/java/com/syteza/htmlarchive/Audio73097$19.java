package com.syteza.htmlarchive;

import android.widget.Toast;

final class Audio73097$19 implements Runnable {
   final Audio73097 outer;

   Audio73097$19(Audio73097 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Closes dialog 3 without showing track info. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
