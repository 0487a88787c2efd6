/*
 * run() takes dialog 3 away from the screen passed in and shows a long toast saying the track info
 * is unavailable.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73107 implements Runnable {

	final Audio73107 activity;

	UnableToGetInfoRunnable73107(Audio73107 audio73107) {
		activity = audio73107;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
