/*
 * Handles a failed track info lookup for Audio73103 by removing dialog 3, then showing the
 * unable_to_get_track_info string as a long toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73103 implements Runnable {
	final Audio73103 owner;

	UnableToGetInfoRunnable73103(Audio73103 audio73103) {
		owner = audio73103;
	}

	@Override
	public final void run () {

		// Remove progress dialog
		owner.removeDialog(3);
		// Display toast
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
