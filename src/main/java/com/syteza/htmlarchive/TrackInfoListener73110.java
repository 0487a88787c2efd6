/*
 * Forwards a stream-info lookup result for one AudioItem to Audio73110.showTrackInfo. An error
 * writes its text to lastBadHtml only for error ids -3 and -1.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73110 implements StreamInfoTask2.Listener {

    final Audio73110 audio;
    final AudioItem item;

    TrackInfoListener73110(Audio73110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int errorid) {
        if (errorid == -3 || errorid == -1) {
            audio.lastBadHtml = error;
        }
    }

}
