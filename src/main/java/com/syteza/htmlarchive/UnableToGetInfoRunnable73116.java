/*
 * Failure handler for Audio73116's track info: when run, it removes dialog 3 and shows
 * unable_to_get_track_info in a long toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73116 implements Runnable {
    final Audio73116 owner;

    UnableToGetInfoRunnable73116(final Audio73116 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
