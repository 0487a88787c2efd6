/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio73115 audio;

    UnableToGetInfoTask(Audio73115 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
 }
