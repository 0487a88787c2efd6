/*
 * Fills the owner's track info with only the item's title and description, blanks the other
 * metadata fields, then shows dialog 2 and logs an analytics event labelled "Error
 * (AssetFileDescriptor)".
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73095 implements Runnable {
    final Audio73095 owner;
    final AudioItem item;

    TrackInfoFallback73095(Audio73095 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The reset comes before the fields below are assigned, so it cannot undo them.
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.itemTitle = this.item.title;
        this.owner.metaTitle = "";
        this.owner.metaArtist = "";
        this.owner.metaAlbum = "";
        this.owner.metaExtra = "";
        this.owner.itemDetail = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.infoReady = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
