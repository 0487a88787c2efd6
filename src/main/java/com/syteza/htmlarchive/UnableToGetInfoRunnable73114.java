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
	        // Closes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
	        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	    }

		UnableToGetInfoRunnable73114(Audio73114 audio1)
		{
			audio = audio1;
		}
}
