/*
 * Fills the owner screen's track-info fields from one item and its file tags, then shows the
 * dialog. The item gives the title and description, and the tags give the artist, album and year,
 * or "" when none came. The views are refreshed, the flag is set and dialog 2 replaces dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73119
		implements MetadataCallback
{
	final Audio73119 owner;
	final AudioItem item;

	TrackMetadataCallback73119(Audio73119 audio73119, AudioItem audioitem)
	{
		owner = audio73119;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null result from deliverMetadata leaves all three tag fields as "".
		if (metadata != null)
		{
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
