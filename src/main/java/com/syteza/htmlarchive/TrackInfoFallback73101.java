/*
 * Removes dialog 3, then resets and prepares the track info. It fills the track info from the
 * item's title and description, with the other fields empty, then shows dialog 2 and logs an
 * analytics event.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73101 implements Runnable {

	final Audio73101 audio;
	final AudioItem item;

	TrackInfoFallback73101(final Audio73101 _audio, final AudioItem _item) {
		audio = _audio;
		item = _item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The third argument is the event label.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
