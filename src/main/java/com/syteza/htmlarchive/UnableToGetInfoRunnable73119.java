/*
 * Reports that track info is unavailable by closing dialog 3 on the held screen and showing a long
 * toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73119
		implements Runnable
{
	final Audio73119 owner;

	UnableToGetInfoRunnable73119(Audio73119 audio73119)
	{
		owner = audio73119;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
