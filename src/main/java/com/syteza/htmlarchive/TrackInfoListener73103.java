/*
 * Passes a successful stream-info lookup with its AudioItem to Audio73103.showTrackInfo. An error
 * stores its text in lastBadHtml, and that store happens only for causes -3 and -1.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73103 implements StreamInfoTask2.Listener {
	final Audio73103 owner;
	final AudioItem item;

	TrackInfoListener73103(Audio73103 audio73103, AudioItem audio) {
		owner = audio73103;
		item = audio;
	}

	@Override
	public final void onStreamInfo (StreamInfo result) {

		// Show track info
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError (String error, int cause) {

		// Remember the error only for causes -3 and -1
		if ((cause == -3) || (cause == -1)) {
			owner.lastBadHtml = error;
		}
	}
}
