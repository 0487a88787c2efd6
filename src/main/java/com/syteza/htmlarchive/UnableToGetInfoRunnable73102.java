/*
 * When run, removes dialog 3 from the held Audio73102 and shows a long toast saying the track info
 * could not be read.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73102 implements Runnable {
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	UnableToGetInfoRunnable73102(Audio73102 audio) {
		super();
		this.audio = audio;
	}

	private final Audio73102 audio;

}
