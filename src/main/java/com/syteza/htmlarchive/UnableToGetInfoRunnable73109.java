/*
 * On run, drops dialog 3 of the held Audio73109 and shows the unable_to_get_track_info message for
 * a long toast duration.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73109 implements Runnable
{
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio73109 audio;

    UnableToGetInfoRunnable73109(Audio73109 audio1)
    {
        audio = audio1;
    }
}
