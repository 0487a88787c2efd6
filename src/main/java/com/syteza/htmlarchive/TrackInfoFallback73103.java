package com.syteza.htmlarchive;

/**
 * Used when no metadata could be read: dialog 2 shows only the item's title and description, with
 * every other field blank.
 */
final class TrackInfoFallback73103 implements Runnable {
	final Audio73103 owner;
	final AudioItem item;

	TrackInfoFallback73103(Audio73103 audio73103, AudioItem audio) {
		owner = audio73103;
		item = audio;
	}

	@Override
	public final void run () {

		// Remove progress dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();

		// Set title
		owner.trackInfoTitle = item.title;
		// No metadata available
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// Description from current track
		owner.trackInfoDescription = item.description;

		// Update track info report
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.showDialog(2);

		// Send analytics event
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
