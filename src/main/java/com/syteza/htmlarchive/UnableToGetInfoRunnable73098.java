/*
 * Runs the failure path of a track info lookup for Audio73098: it dismisses dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73098 implements Runnable {
	final com.syteza.htmlarchive.Audio73098 owner;
	
	UnableToGetInfoRunnable73098(com.syteza.htmlarchive.Audio73098 owner) {
		this.owner = owner;
	}
	
	// Displays an error message
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
			.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
