/*
 * Forwards a StreamInfoTask2 result and its AudioItem to Audio73116.showTrackInfo. On error, codes
 * -3 and -1 save the text in lastBadHtml, and all other codes do nothing.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73116 implements StreamInfoTask2.Listener {
    final Audio73116 owner;
    final AudioItem item;

    TrackInfoListener73116(final Audio73116 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String bytes, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = bytes;
        }
    }
}
