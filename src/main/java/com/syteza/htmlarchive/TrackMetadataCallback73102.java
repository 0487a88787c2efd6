/*
 * Reacts to a completed tag read by filling the audio screen's track-info fields and showing
 * dialog 2 in place of dialog 3. The item supplies the title and description, and the tags supply
 * the artist, album and year, or "" when null. The views are refreshed before the dialog is
 * prepared.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73102 implements MetadataCallback {
	final AudioItem item;

	@Override
	public void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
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

	TrackMetadataCallback73102(Audio73102 audio, AudioItem audioitem) {
		super();
		this.audio = audio;
		item = audioitem;
	}

	/**
	 * This field is declared after the constructor but assigned in it; as a final field it must be
	 * set there exactly once.
	 */
	private final Audio73102 audio;

}
