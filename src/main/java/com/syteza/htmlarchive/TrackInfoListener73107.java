/*
 * Forwards a stream-info result and its track to Audio73107.showTrackInfo. An error stores its
 * message in lastBadHtml only for codes -1 and -3.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73107 implements StreamInfoTask2.Listener {

	final Audio73107 activity;
	final AudioItem track;

	TrackInfoListener73107(Audio73107 audio73107, AudioItem audioitem) {
		activity = audio73107;
		track = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result) {
		activity.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -1:
		// -1 falls through to this label, so both codes share the assignment.
		case -3:
			activity.lastBadHtml = message;
			break;
		}
	}
}
