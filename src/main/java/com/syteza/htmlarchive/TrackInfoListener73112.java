/*
 * Receives a StreamInfoTask2 outcome for one AudioItem on behalf of an Audio73112. A result is
 * forwarded to showTrackInfo, and errors at most update lastBadHtml without showing anything.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73112 implements StreamInfoTask2.Listener
{
    final Audio73112 owner;
    final AudioItem item;

    TrackInfoListener73112(final Audio73112 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int code)
    {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
        if (code != -3) {
            // Reached only when code is not -3, and it returns unless code is -1.
            if (code != -1) {
                return;
            }
        }
        owner.lastBadHtml = html;
    }
}
