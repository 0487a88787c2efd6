/*
 * run() must be called on a thread with a Looper, as Toast requires; it touches no track info
 * fields and acts only on the screen from the constructor.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info is unavailable.
 */
final class UnableToGetInfoRunnable73112 implements Runnable {
    final Audio73112 owner;

    UnableToGetInfoRunnable73112(final Audio73112 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
