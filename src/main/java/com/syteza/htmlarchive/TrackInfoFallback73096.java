/*
 * Shows dialog 2 for the item with only its title and description. Dialog 3 is removed, the
 * owner's track info is reset and prepared, and the year, artist, album and Shoutcast fields are
 * blanked.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73096 implements Runnable {
    final Audio73096 owner;
    final AudioItem item;

    TrackInfoFallback73096(Audio73096 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoYear = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // This runs only once every field is set, so any field it reads holds this item's values.
        this.owner.updateTrackInfoViews();
        // showingTrackInfo is set before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The event is labelled "Error (AssetFileDescriptor)".
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
