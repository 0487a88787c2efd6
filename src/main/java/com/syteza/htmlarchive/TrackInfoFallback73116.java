/*
 * Fills an Audio73116's track fields from one AudioItem and blanks the artist, album, year and
 * shoutcast. It then refreshes the views, shows dialog 2 after removing dialog 3, and logs the
 * fallback analytics event.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73116 implements Runnable {
    final Audio73116 owner;
    final AudioItem item;

    TrackInfoFallback73116(final Audio73116 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        // Title and description are copied straight from the item, so a null in either is passed
        // on unchanged.
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
