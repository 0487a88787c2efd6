/*
 * Passes a stream-info result with its AudioItem to Audio73113.showTrackInfo. On error it stores
 * the text in lastBadHtml for statuses -3 and -1 only.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73113 implements StreamInfoTask2.Listener
{
    TrackInfoListener73113(Audio73113 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        outer. showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int status)
    {
        switch (status)
        {
            // Every other status returns here, while -3 and -1 fall out of the switch to the
            // assignment below.
            default:
                return;
            case -3:
            case -1:
        }
        outer.lastBadHtml = url;
    }

    final Audio73113 outer;
    final AudioItem item;
}
