/*
 * Fills the audio screen's track-info fields from one item and its file tags, then shows them.
 * Title and description come from the item; artist, album and year come from the tags, or are "".
 * The views are refreshed, the flag is set, and dialog 2 replaces dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73108 implements MetadataCallback {
	final Audio73108 audio;
	final AudioItem item;

	TrackMetadataCallback73108(Audio73108 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			// One chained assignment gives all three fields the same "" literal.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;

		audio.prepareTrackInfoDialog();
        audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
