/*
 * Connects a StreamInfoTask2 lookup to an Audio73105. A result goes to showTrackInfo with the held
 * item, while an error only saves its response in lastBadHtml for codes -3 and -1.
 */
package com.syteza.htmlarchive;

														final class TrackInfoListener73105
 implements com.syteza.htmlarchive.StreamInfoTask2.Listener
{

	final Audio73105 owner;

	final AudioItem item;

	TrackInfoListener73105(Audio73105 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onError(String response, int responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
		{
			owner.lastBadHtml = response;
		}
	}

	@Override
	public final void onStreamInfo(StreamInfo si)
	{
		owner.showTrackInfo(item, si);
	}
}
