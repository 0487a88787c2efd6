package com.syteza.htmlarchive;

final class TrackInfoListener73113 implements StreamInfoTask2.Listener
{
    TrackInfoListener73113(Audio73113 paramAudio73113, AudioItem paramAudioItem)
    {
        outer = paramAudio73113;
        item = paramAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo paramStreamInfo)
    {
        outer. showTrackInfo(item, paramStreamInfo);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 fall through to store the string in lastBadHtml; every other code
        // is ignored.
        switch (paramInt)
        {
            default:
                return;
            case -3:
            case -1:
        }
        outer.lastBadHtml = paramString;
    }

    final Audio73113 outer;
    final AudioItem item;
}
