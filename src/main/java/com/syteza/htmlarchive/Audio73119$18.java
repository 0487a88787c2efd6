package com.syteza.htmlarchive;

final class Audio73119$18
		implements Runnable
{
	final Audio73119 this$0;
	final AudioItem item;

	Audio73119$18(Audio73119 audio73119, AudioItem audioitem)
	{
		this$0 = audio73119;
		item = audioitem;
	}

	/**
	 * This fallback fills only the title and description and leaves the other fields empty.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The label records that this info came from the error path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
