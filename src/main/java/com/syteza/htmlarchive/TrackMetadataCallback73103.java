/*
 * Once a file's tags are read, this fills the owner screen's track-info fields and displays them.
 * The item gives the title and description, and the tags give the artist, album and year, or ""
 * for null. The shoutcast field is emptied, the views are refreshed, the flag is set and dialog 2
 * is shown.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73103 implements MetadataCallback {

	final Audio73103 owner;
	final AudioItem item;

	TrackMetadataCallback73103(Audio73103 audio73103, AudioItem audio) {
		owner = audio73103;
		item = audio;
	}

	@Override
	public final void onMetadata (final TrackMetadata metadata) {

		// Remove progress dialog
		owner.removeDialog(3);
		// The reset comes before the assignments below, so this track's values replace whatever
		// the reset leaves in those fields.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// If able to get metadata
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		// Description from current track
		owner.trackInfoDescription = item.description;

		// Update track info report
		owner.updateTrackInfoViews();

		// The flag is set before prepareTrackInfoDialog and showDialog(2) run.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
