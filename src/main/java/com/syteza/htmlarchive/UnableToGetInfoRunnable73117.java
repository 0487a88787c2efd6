/*
 * Failure handler for track info: run() closes dialog 3 on the screen it was built with and
 * reports the failure in a long toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73117 implements Runnable {
        final Audio73117 outer;

        UnableToGetInfoRunnable73117(Audio73117 audio73117) {
            outer = audio73117;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
