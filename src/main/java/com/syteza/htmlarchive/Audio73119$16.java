package com.syteza.htmlarchive;

final class Audio73119$16
		implements StreamInfoTask2.Listener
{
	final Audio73119 this$0;
	final AudioItem item;

	Audio73119$16(Audio73119 audio73119, AudioItem audioitem)
	{
		this$0 = audio73119;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only status codes -3 and -1 record the HTML. All other errors are ignored.
		if (statusCode != -3 && statusCode != -1)
		{
			return;
		}
		this$0.lastBad7Html = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// The item is the one captured when this listener was created.
		this$0.showTrackInfo(item, streamInfo);
	}
}
