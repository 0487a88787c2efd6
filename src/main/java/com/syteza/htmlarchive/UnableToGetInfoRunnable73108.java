package com.syteza.htmlarchive;

import android.widget.Toast;

final class UnableToGetInfoRunnable73108 implements Runnable {
	final Audio73108 audio;

	UnableToGetInfoRunnable73108(Audio73108 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
        // This toast appears in place of the track info dialog.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
