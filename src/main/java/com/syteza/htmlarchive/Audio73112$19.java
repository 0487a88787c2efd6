package com.syteza.htmlarchive;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info is unavailable.
 */
final class Audio73112$19 implements Runnable {
    final Audio73112 this$0;

    Audio73112$19(final Audio73112 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Here 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
