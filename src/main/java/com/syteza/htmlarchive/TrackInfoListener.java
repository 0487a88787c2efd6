/*
 * Passes StreamInfoTask2 results to audio: stream info opens the track info display for the item,
 * and some errors store their HTML on audio.
 */
package com.syteza.htmlarchive;

final
class TrackInfoListener
implements StreamInfoTask2.Listener
{
    final Audio73111    audio;

    final AudioItem     item;

    TrackInfoListener(Audio73111 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int badCount)
    {
        // Only the HTML of error codes -3 and -1 is kept.
        if (! (badCount==-3 || badCount==-1)) {
            return;
        }

        // Overwrites any earlier value.
        audio.lastBadTrackInfoHtml = html;
    }
}
