/*
 * Closes dialog 3 of the held Audio73101 and tells the user, in a long toast, that the track info
 * could not be fetched.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73101 implements Runnable {

	final Audio73101 audio;

	UnableToGetInfoRunnable73101(final Audio73101 _audio) {
		audio = _audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
