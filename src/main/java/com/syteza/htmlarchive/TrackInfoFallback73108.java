/*
 * Fills an Audio73108's track info from one AudioItem and clears the metadata fields. It then
 * refreshes the views, shows dialog 2 and logs an analytics event labelled as the
 * AssetFileDescriptor error case.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73108 implements Runnable {
	final Audio73108 audio;
	final AudioItem item;

	TrackInfoFallback73108(Audio73108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
        audio.removeDialog(3);
		audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Chained assignment: artist, album and year all receive the same empty string.
        audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
        audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
