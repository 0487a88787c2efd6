package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73099 implements Runnable {
	final Audio73099 owner;

	UnableToGetInfoRunnable73099(final Audio73099 audio73099) {
		this.owner = audio73099;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
