/*
 * Forwards stream info for one item to the owner's track-info display; errors produce no display.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73120 implements StreamInfoTask2.Listener {
    final Audio73120 owner;
    final AudioItem item;

    TrackInfoListener73120(Audio73120 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // The failing HTML is kept in the owner only for statuses -3 and -1; other error statuses
        // are ignored.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
