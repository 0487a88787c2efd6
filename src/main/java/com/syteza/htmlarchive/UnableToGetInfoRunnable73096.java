package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73096 implements Runnable {
    final Audio73096 owner;

    UnableToGetInfoRunnable73096(Audio73096 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 closes and a long toast replaces the info dialog.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
