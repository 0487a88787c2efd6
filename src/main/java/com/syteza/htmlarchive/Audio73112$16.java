package com.syteza.htmlarchive;

/**
 * Passes stream info for item on to the Audio73112 that created this listener.
 */
final class Audio73112$16 implements StreamInfoTask2.Listener
{
    final Audio73112 this$0;
    final AudioItem item;

    Audio73112$16(final Audio73112 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info)
    {
        this$0.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String html, final int code)
    {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; every other code is ignored.
        if (code != -3) {
            if (code != -1) {
                return;
            }
        }
        this$0.lastBadHtml = html;
    }
}
