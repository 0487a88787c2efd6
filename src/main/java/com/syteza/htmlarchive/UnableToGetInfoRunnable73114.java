/*
 * When track info cannot be got, run() closes dialog 3 on the stored screen and shows a long toast
 * in its place.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73114
	implements Runnable
{
		final Audio73114 audio;

	    @Override
	    public final void run()
	    {
	        audio.removeDialog(3);
	        // Closes dialog 3 first.
	        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

		UnableToGetInfoRunnable73114(Audio73114 audio1)
		{
			audio = audio1;
		}
}
