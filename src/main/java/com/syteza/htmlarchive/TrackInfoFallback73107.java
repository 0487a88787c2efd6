/*
 * Displays an Audio73107's track-info dialog for one AudioItem without stream metadata. The title
 * and description come from the item, and the four other track fields become empty strings before
 * the views refresh and dialog 2 opens.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73107 implements Runnable {

	final Audio73107 activity;
	final AudioItem track;

	TrackInfoFallback73107(Audio73107 audio73107, AudioItem audioitem) {
		activity = audio73107;
		track = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = track.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = track.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
