/*
 * When the tags arrive, the owner screen's track-info dialog is filled and switched in. onMetadata
 * removes dialog 3, resets the fields, and copies the item's title and description and the tag
 * artist, album and year, using "" for a null result. It then updates the views, sets the flag and
 * shows dialog 2.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73098 implements com.syteza.htmlarchive.MetadataCallback {
	final com.syteza.htmlarchive.Audio73098 owner;
	final com.syteza.htmlarchive.AudioItem item;
	
	TrackMetadataCallback73098(com.syteza.htmlarchive.Audio73098 owner, final com.syteza.htmlarchive.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(com.syteza.htmlarchive.TrackMetadata data) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result is deliverMetadata's pass-through for a file without tags.
		if (data != null) {
			owner.trackInfoArtist  = data.artist;
			owner.trackInfoAlbum  = data.album;
			owner.trackInfoYear  = data.year;
		} else {
			owner.trackInfoArtist  = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear  = "";
		}
		owner.trackInfoShoutcast  = "";
		owner.trackInfoDescription  = item.description;
		// All fields must be set before showDialog(2) reads them.
		owner.updateTrackInfoViews();
		// The flag is set after the views are refreshed and before prepareTrackInfoDialog runs, so
		// it is already true when that call and showDialog(2) execute.
		owner.showingTrackInfo  = true;
	    owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
