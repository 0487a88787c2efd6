package com.syteza.htmlarchive;

import android.widget.Toast;

/**
 * Drops dialog 3 and reports the failure with a toast.
 */
final class UnableToGetInfoRunnable73100 implements Runnable
{
	final Audio73100 activity;

	UnableToGetInfoRunnable73100(Audio73100 audio73100)
	{
		activity = audio73100;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
