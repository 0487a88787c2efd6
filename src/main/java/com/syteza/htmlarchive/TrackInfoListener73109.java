/*
 * Hands a StreamInfoTask2 result and its AudioItem to Audio73109.showTrackInfo. On error, statuses
 * -1 and -3 store the text in lastBad7Html, and other statuses leave it alone.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73109 implements com.syteza.htmlarchive.StreamInfoTask2.Listener
{
    public final void onStreamInfo(com.syteza.htmlarchive.StreamInfo streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    public final void onError(String url, int status)
    {
        switch (status)
        {
        case -1: 
        case -3: 
            // The owner's field is named lastBad7Html. Each qualifying error replaces any earlier
            // value.
            audio.lastBad7Html = url;
            break;

        default:
            break;
        }
    }

    final Audio73109 audio;
    final AudioItem item;

    TrackInfoListener73109(Audio73109 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
