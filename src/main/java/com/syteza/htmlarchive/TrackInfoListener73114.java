package com.syteza.htmlarchive;

// Receives the result of a track metadata lookup
final class TrackInfoListener73114 implements StreamInfoTask2.Listener
{
	final Audio73114 audio;
	final AudioItem item;

	TrackInfoListener73114(Audio73114 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Only error codes -3 and -1 store the message in lastBad7Html. No result follows an error,
		// so every error shows the item's own info.
		if (status == -3 || status == -1)
			audio.lastBad7Html = url;
		audio.showTrackInfo(item, StreamInfo.empty());
	}

}
