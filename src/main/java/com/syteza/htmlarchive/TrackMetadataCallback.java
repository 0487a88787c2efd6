package com.syteza.htmlarchive;

final class TrackMetadataCallback implements MetadataCallback {

	TrackMetadataCallback(Audio73106 oWner, AudioItem anItem) {
		owner = oWner;
		item = anItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// remove the progress dialog (3) and put up the track info dialog (2)
		owner.removeDialog(3);
		Audio73106.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year emptied so nothing
		// carries over from an earlier track.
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
		// Always cleared, whether or not metadata arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio73106.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio73106.access$5500(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	private final Audio73106 owner;
	private final AudioItem item;
}
