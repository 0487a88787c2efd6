/*
 * Fills the owner's track info from the item's title and description plus the artist, album and
 * year from the metadata, then shows dialog 2 and logs an analytics event.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback implements MetadataCallback {

	TrackMetadataCallback(Audio73106 owner, AudioItem anItem) {
		this.owner = owner;
		item = anItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// remove the progress dialog (3) and put up the track info dialog (2)
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year left as empty strings.
		if(metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio73106 owner;
	private final AudioItem item;
}
