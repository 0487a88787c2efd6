/*
 * Counterpart of the metadata callback for a lookup that fails: it removes Audio73121's dialog 3
 * and, instead of dialog 2, shows a long unable_to_get_track_info toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73121 implements Runnable {
    final Audio73121 outer;

    UnableToGetInfoRunnable73121(Audio73121 outer_) {
        outer = outer_;
    }

    @Override
    public final void run() {
        /** Dismiss the "Loading info" dialog */
        outer.removeDialog(3);

        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
