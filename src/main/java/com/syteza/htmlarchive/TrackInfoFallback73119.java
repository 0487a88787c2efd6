/*
 * Shows an Audio73119's track-info dialog built only from an AudioItem's title and description,
 * with the four other track fields empty. Dialog 3 is removed first, and an analytics event is
 * logged last.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73119
		implements Runnable
{
	final Audio73119 owner;
	final AudioItem item;

	TrackInfoFallback73119(Audio73119 audio73119, AudioItem audioitem)
	{
		owner = audio73119;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
