/*
 * Calls Audio73108.showTrackInfo with the held item on a successful lookup. Errors with code -3 or
 * -1 keep their HTML in lastBadHtml, and every other code is ignored.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73108 implements StreamInfoTask2.Listener {
	final Audio73108 audio;
	final AudioItem item;

	TrackInfoListener73108(Audio73108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String badHtml, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
