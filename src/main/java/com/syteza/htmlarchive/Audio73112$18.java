package com.syteza.htmlarchive;

/**
 * Shows dialog 2 with only the item's title and description when metadata could not be read.
 */
final class Audio73112$18 implements Runnable
{
    final Audio73112 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Unlike the metadata path, this refresh runs before the fields are filled, so it sees the
        // cleared values; updateTrackInfoViews runs afterwards.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label separates this path from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio73112$18(final Audio73112 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }
}
