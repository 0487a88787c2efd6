/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class ShowErrorToast implements Runnable {
    final Audio73120 owner;

    ShowErrorToast(Audio73120 audio73120) {
        owner = audio73120;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
