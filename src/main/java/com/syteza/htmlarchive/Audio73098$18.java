package com.syteza.htmlarchive;

final class Audio73098$18 implements Runnable {
	final com.syteza.htmlarchive.Audio73098 this$0;
	final com.syteza.htmlarchive.AudioItem val$item;

	Audio73098$18(com.syteza.htmlarchive.Audio73098 this$0, final com.syteza.htmlarchive.AudioItem val$item) {
		this.this$0=this$0;
		this.val$item=val$item;
	}

	// Called when the AssetFileDescriptor call fails
	@Override
	public final void run() {
		// This matches the no-metadata path in Audio73098$17, except that the dialog is prepared first
		// and the analytics label differs.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle  = val$item.title;
		this$0.trackInfoArtist  = "";
		this$0.trackInfoAlbum  = "";
		this$0.trackInfoYear  = "";
		this$0.trackInfoShoutcast  = "";
		this$0.trackInfoDescription  = val$item.description;
		// Fields must be set before showDialog(2) uses them.
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo  = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");                
	}
}
