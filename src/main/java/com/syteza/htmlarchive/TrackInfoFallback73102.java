/*
 * Removes dialog 3 from an Audio73102, resets and prepares its track info, and fills the title and
 * description from one AudioItem. The other four fields are blanked, then it refreshes the views,
 * shows dialog 2 and logs an analytics event.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73102 implements Runnable {
	final AudioItem item;

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs only after all six fields are assigned, so the refresh sees this item's values.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	TrackInfoFallback73102(Audio73102 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		item = audioitem;
	}

	private final Audio73102 audio;

}
