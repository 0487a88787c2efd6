/*
 * Passes a lookup result and its AudioItem to Audio73119.showTrackInfo. An error saves its text in
 * lastBad7Html only for status codes -3 and -1.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73119
		implements StreamInfoTask2.Listener
{
	final Audio73119 owner;
	final AudioItem item;

	TrackInfoListener73119(Audio73119 audio73119, AudioItem audioitem)
	{
		owner = audio73119;
		item = audioitem;
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		if (statusCode != -3 && statusCode != -1)
		{
			return;
		}
		owner.lastBad7Html = html;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}
}
