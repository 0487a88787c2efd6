/*
 * Handles a StreamInfoTask2 lookup for one AudioItem. A result is handed with the item to
 * Audio73095.showTrackInfo, while an error only records its message in lastError, and only for
 * codes -3 and -1.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73095 implements StreamInfoTask2.Listener {
    final Audio73095 owner;
    final AudioItem item;

    TrackInfoListener73095(Audio73095 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Any other code, for example -2, returns here and leaves lastError unchanged.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.owner.lastError = errorMessage;
    }
}
