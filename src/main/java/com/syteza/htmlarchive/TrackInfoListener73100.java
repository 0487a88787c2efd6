/*
 * Routes a StreamInfoTask2 result to Audio73100.showTrackInfo for the held item. Errors with
 * status -3 or -1 record their text in lastBadHtml, and no other action follows an error.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73100 implements StreamInfoTask2.Listener
{
	final Audio73100 activity;
	final AudioItem item;

	TrackInfoListener73100(Audio73100 audio73100, AudioItem audioitem)
	{
		activity = audio73100;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int status)
	{
		switch (status)
		{
		// The default label being listed first changes nothing: -3 and -1 still reach the
		// assignment.
		default:
			break;

		case -3: 
		case -1:
			activity.lastBadHtml = html;
			break;
		}
	}
}
