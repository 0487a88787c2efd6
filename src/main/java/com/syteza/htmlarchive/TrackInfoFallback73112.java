/*
 * Rebuilds an Audio73112's track info from one AudioItem. The title and description are kept and
 * the other fields are blanked, then the views are refreshed, dialog 3 gives way to dialog 2, and
 * an analytics event is recorded.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73112 implements Runnable
{
    final Audio73112 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before showDialog(2), so the flag is already true when the dialog is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoFallback73112(final Audio73112 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
