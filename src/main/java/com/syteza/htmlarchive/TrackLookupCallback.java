/*
 * Passes a successful stream lookup for the item to audio.showTrackInfo; on error it only records
 * the URL, and only for response codes -1 and -3.
 */
package com.syteza.htmlarchive;

final class TrackLookupCallback implements StreamInfoTask2.Listener {
    final Audio73115 audio;
    final AudioItem item;

    TrackLookupCallback(Audio73115 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int response) {
        if (response == -1
            || response == -3) {
            audio.lastBadHtml = url;
        }
    }
}
