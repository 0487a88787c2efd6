/*
 * Shows dialog 2 with track info built from the item alone. After dialog 3 is removed, the title
 * and description are kept and the other fields are left empty.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73100 implements Runnable
{
	final Audio73100 activity;
	final AudioItem item;

	TrackInfoFallback73100(Audio73100 audio73100, AudioItem audioitem)
	{
		activity = audio73100;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// This runs after all the assignments, so any field it reads already holds the new values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
