/*
 * Puts a file's tags for one audio item on the screen. onMetadata resets the track-info fields,
 * then fills them from the item's title and description and from the tag artist, album and year,
 * or "". It then updates the views, sets the flag and shows dialog 2 in place of dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73101 implements MetadataCallback {

	final Audio73101 audio;
	final AudioItem item;

	TrackMetadataCallback73101(final Audio73101 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null means deliverMetadata had no tags, and the else branch then uses "".
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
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
