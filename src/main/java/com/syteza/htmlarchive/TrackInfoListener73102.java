/*
 * Hands a StreamInfoTask2 result with its AudioItem to the Audio73102 it holds. Errors with code
 * -1 or -3 keep their text in lastBadHtml, and other codes are dropped.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73102 implements StreamInfoTask2.Listener {
	final AudioItem item;

	@Override
	public void onStreamInfo(StreamInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void onError(String audioUrl, int errorCode) {
		switch(errorCode) {
			case -1:
				// no-break
			case -3:
				// Only -1 and -3 reach this point, and each overwrites any earlier value.
				audio.lastBadHtml = audioUrl;
				break;
		}
	}

	TrackInfoListener73102(Audio73102 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		item = audioitem;
	}

	private final Audio73102 audio;

}
