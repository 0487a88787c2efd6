/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.syteza.htmlarchive;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	TrackInfoErrorToast(Audio73106 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio73106 owner;
}
