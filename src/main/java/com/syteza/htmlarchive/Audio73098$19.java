package com.syteza.htmlarchive;

import android.widget.Toast;

final class Audio73098$19 implements Runnable {
	final com.syteza.htmlarchive.Audio73098 this$0;
	
	Audio73098$19(com.syteza.htmlarchive.Audio73098 this$0) {
		this.this$0 = this$0;
	}
	
	// Displays an error message
	@Override
	public final void run() {
		// Only dialog 3 is removed. The track info fields are left as they were.
		this$0.removeDialog(3);
		Toast
			.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
