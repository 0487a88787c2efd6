/*
 * Reports a finished tag read on the owner screen. onMetadata writes the item's title and
 * description and the tag artist, album and year (or "") into the track-info fields. It then
 * refreshes the views, marks the info as showing, prepares the dialog and replaces dialog 3 with
 * dialog 2.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73099 implements MetadataCallback {
	final Audio73099 owner;
	final AudioItem item;

	TrackMetadataCallback73099(final Audio73099 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		// The title comes from the item, so metadata.title is never read here.
		this.owner.trackInfoTitle = this.item.title;
		// A null result gives "" for all three tag fields.
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
