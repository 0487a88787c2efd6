/*
 * Replaces the owner's track info with the item's title and description and empty artist, album,
 * year and Shoutcast text, then shows dialog 2 and logs the "Error (AssetFileDescriptor)" event.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73099 implements Runnable {
	final Audio73099 owner;
	final AudioItem item;

	TrackInfoFallback73099(final Audio73099 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The reset comes before the assignments, so it cannot clear them.
		this.owner.resetTrackInfo();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
