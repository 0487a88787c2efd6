/*
 * Forwards a lookup result and its AudioItem to Audio73101.showTrackInfo. On error it saves the
 * text in lastBadHtml only for codes -3 and -1.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73101 implements StreamInfoTask2.Listener {

	final Audio73101 audio;
	final AudioItem item;

	TrackInfoListener73101(final Audio73101 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo metadataResult) {
		audio.showTrackInfo(item, metadataResult);
	}
	
	@Override
	public final void onError(final String filename, final int error) {
		// With no default case, every other code falls through the switch and has no effect.
		switch (error) {
		case -3:
		case -1:
			audio.lastBadHtml = filename;
			break;
		}
	}
}
