package com.syteza.htmlarchive;

import android.widget.Toast;

final class Audio73119$19
		implements Runnable
{
	final Audio73119 this$0;

	Audio73119$19(Audio73119 audio73119)
	{
		this$0 = audio73119;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
