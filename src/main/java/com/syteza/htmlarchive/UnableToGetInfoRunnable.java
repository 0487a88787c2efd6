/*
 * Runnable that closes dialog 3 on audio and shows a long toast with the unable_to_get_track_info
 * string, using audio as the toast's Context.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final
class UnableToGetInfoRunnable
implements Runnable
{
    final Audio73111    audio;

    UnableToGetInfoRunnable(Audio73111 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
