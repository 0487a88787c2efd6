/*
 * Ends a failed track info fetch by closing dialog 3 on the held screen and showing a long toast
 * with the failure text.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73113 implements Runnable
{
    UnableToGetInfoRunnable73113(Audio73113 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The dialog is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio73113 outer;
}
