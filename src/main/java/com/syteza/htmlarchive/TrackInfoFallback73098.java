package com.syteza.htmlarchive;

final class TrackInfoFallback73098 implements Runnable {
	final com.syteza.htmlarchive.Audio73098 owner;
	final com.syteza.htmlarchive.AudioItem item;

	TrackInfoFallback73098(com.syteza.htmlarchive.Audio73098 owner, final com.syteza.htmlarchive.AudioItem item) {
		this.owner=owner;
		this.item=item;
	}

	// Called when the AssetFileDescriptor call fails
	@Override
	public final void run() {
		// This matches the no-metadata path in TrackMetadataCallback73098, except that the dialog
		// is prepared first and the analytics label differs.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle  = item.title;
		owner.trackInfoArtist  = "";
		owner.trackInfoAlbum  = "";
		owner.trackInfoYear  = "";
		owner.trackInfoShoutcast  = "";
		owner.trackInfoDescription  = item.description;
		// Fields must be set before showDialog(2) uses them.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo  = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");                
	}
}
