/*
 * Reports a failed track info fetch: run() closes dialog 3 on the held screen and shows a long
 * error toast.
 */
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
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
