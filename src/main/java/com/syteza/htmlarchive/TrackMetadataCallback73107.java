/*
 * Turns a finished tag read into the activity's track-info dialog. The track item gives the title
 * and description, and the tags give the artist, album and year, or "" when null. The views are
 * refreshed and the flag is set before dialog 2 replaces dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73107 implements MetadataCallback {

	final Audio73107 activity;
	/**
	 * This is the item whose title and description are shown; metadata.title is not used.
	 */
	final AudioItem track;
 
	TrackMetadataCallback73107(Audio73107 audio73107, AudioItem audioitem) {
		activity = audio73107;
		track = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackTitle = track.title;
		// A null result arrives when deliverMetadata had no tags to read.
		if (metadata != null) {
			activity.trackArtist = metadata.artist;
			activity.trackAlbum = metadata.album;
			activity.trackYear = metadata.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = track.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
