package com.syteza.htmlarchive;

final class Audio73112$17 implements MetadataCallback
{
    final Audio73112 this$0;
    final AudioItem item;

    Audio73112$17(final Audio73112 this$0, final AudioItem item)
    {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta)
    {
        // Dialog 3 is removed before dialog 2 is shown. Null metadata becomes empty strings rather
        // than nulls.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (meta != null) {
            this$0.trackInfoArtist = meta.artist;
            this$0.trackInfoAlbum = meta.album;
            this$0.trackInfoYear = meta.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // The fields are all set before the views and dialog are refreshed, so both show the new
        // values.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
