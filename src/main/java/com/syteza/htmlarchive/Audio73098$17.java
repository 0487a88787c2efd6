package com.syteza.htmlarchive;

final class Audio73098$17 implements com.syteza.htmlarchive.MetadataCallback {
	final com.syteza.htmlarchive.Audio73098 this$0;
	final com.syteza.htmlarchive.AudioItem val$item;
	
	Audio73098$17(com.syteza.htmlarchive.Audio73098 this$0, final com.syteza.htmlarchive.AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onMetadata(com.syteza.htmlarchive.TrackMetadata data) {
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// With no metadata these fields become empty strings rather than staying from a previous
		// track.
		if (data != null) {
			this$0.trackInfoArtist  = data.artist;
			this$0.trackInfoAlbum  = data.album;
			this$0.trackInfoYear  = data.year;
		} else {
			this$0.trackInfoArtist  = "";
			this$0.trackInfoAlbum  = "";
			this$0.trackInfoYear  = "";
		}
		// Always cleared, so no earlier value carries into this display.
		this$0.trackInfoShoutcast  = "";
		this$0.trackInfoDescription  = val$item.description;
		// All fields must be set before showDialog(2) reads them.
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo  = true;
	    this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
