/*
 * Forwards a StreamInfoTask2 result with its AudioItem to Audio73121.showTrackInfo. For error
 * codes -3 and -1 it records the text in lastBadHtml, and it shows nothing for any error.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73121 implements StreamInfoTask2.Listener {
    final Audio73121 outer;

    final AudioItem item;

    TrackInfoListener73121(Audio73121 outer_,
            AudioItem item_) {
        outer = outer_;
        item = item_;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                /**
                 * Store the URL that failed
                 */
                outer.lastBadHtml = url;
                // No default case is present, so any other code leaves lastBadHtml unchanged.
                break;
        }
    }
}
