/*
 * Ends a track info request that got no result on Audio73110: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73110 implements Runnable {
    final Audio73110 audio;

    UnableToGetInfoRunnable73110(Audio73110 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
