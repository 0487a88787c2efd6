package com.syteza.htmlarchive;

import android.widget.Toast;

final class Audio73117$19 implements Runnable {
        final Audio73117 outer;

        Audio73117$19(Audio73117 audio73117) {
            outer = audio73117;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
