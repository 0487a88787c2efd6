/*
 * Failure path for a track info request: run() removes dialog 3 from the stored screen and shows
 * unable_to_get_track_info as a long toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

														final class UnableToGetInfoRunnable73105
 implements Runnable
{

	final Audio73105 owner;

	UnableToGetInfoRunnable73105(Audio73105 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// No track info fields change here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
