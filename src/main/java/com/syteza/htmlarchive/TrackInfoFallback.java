/*
 * Runnable that closes dialog 3, fills the owner's track info with only the item's title and
 * description, shows dialog 2 and logs an analytics event.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback implements Runnable {

	TrackInfoFallback(Audio73106 owner, AudioItem anItem) {
		this.owner = owner;
		item = anItem;
	}

	@Override
	public final void run() {
		// on error, just display the track's own title and description
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is assigned, so the views show this item's values rather than the
		// reset ones.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	private final Audio73106 owner;
	private final AudioItem item;
}
