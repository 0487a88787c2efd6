package com.syteza.htmlarchive;

final class Audio73119$17
		implements MetadataCallback
{
	final Audio73119 this$0;
	final AudioItem item;

	Audio73119$17(Audio73119 audio73119, AudioItem audioitem)
	{
		this$0 = audio73119;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackTitle = item.title;
		// Null metadata clears artist, album and year so values from a previous track are not
		// shown.
		if (metadata != null)
		{
			this$0.trackArtist = metadata.artist;
			this$0.trackAlbum = metadata.album;
			this$0.trackYear = metadata.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
		// The label records that the info came from media metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
