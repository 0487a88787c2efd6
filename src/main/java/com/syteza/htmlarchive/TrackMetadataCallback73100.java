/*
 * Receives a file's tags for one item and turns them into the activity's track-info dialog. The
 * fields are set from the item and the tags, with "" standing in for a null result, then the views
 * are refreshed, the flag is set, and dialog 2 replaces dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73100 implements MetadataCallback
{
	final Audio73100 activity;
	final AudioItem item;

	TrackMetadataCallback73100(Audio73100 audio73100, AudioItem audioitem)
	{
		activity = audio73100;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata md)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// deliverMetadata forwards null unchanged when no tags were read.
		if (md != null)
		{
			activity.trackInfoArtist = md.artist;
			activity.trackInfoAlbum = md.album;
			activity.trackInfoYear = md.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after every field and the flag are assigned.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
