/*
 * Relays one stream-info lookup for the item fixed at construction back to Audio73117. A result
 * goes to showTrackInfo together with that item, while an error shows nothing and at most stores
 * its text.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73117 implements StreamInfoTask2.Listener {
        final Audio73117 outer;
        final AudioItem item;

        TrackInfoListener73117(Audio73117 audio73117, AudioItem audioitem) {
            outer = audio73117;
            item = audioitem;
        }

        @Override
        public final void onStreamInfo(StreamInfo result) {
            outer.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String error, int httpCode) {
            // Only codes -3 and -1 record the error text in lastBadHtml; all other codes are
            // ignored.
            if (httpCode != -3 && httpCode != -1) {
                return;
            } else {
                outer.lastBadHtml = error;
                return;
            }
        }
    }
