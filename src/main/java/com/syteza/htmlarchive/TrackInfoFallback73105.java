/*
 * Swaps dialog 3 for dialog 2 on an Audio73105. Its track info is filled from the AudioItem's
 * title and description, and the remaining metadata fields are blanked before the views are
 * refreshed and an analytics event is sent.
 */
package com.syteza.htmlarchive;

														final class TrackInfoFallback73105
 implements Runnable
{

	final Audio73105 owner;

	final AudioItem item;

	TrackInfoFallback73105(Audio73105 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// This owner's flag is trackInfoShowing, and it is raised before showDialog(2) is called.
		owner.trackInfoShowing = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
