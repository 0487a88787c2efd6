/*
 * Turns a finished tag read into the owner screen's track-info dialog. onMetadata removes dialog
 * 3, resets the screen's info, and stores the item's title and description together with the tag
 * title, artist and album. It then refreshes the views, sets infoReady, prepares the dialog, shows
 * dialog 2 and logs one analytics event.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73095 implements MetadataCallback {
    final Audio73095 owner;
    final AudioItem item;

    TrackMetadataCallback73095(Audio73095 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.itemTitle = this.item.title;
        // deliverMetadata passes null through unchanged when there are no tags, so this branch
        // stores "", the same value TrackMetadata keeps for a missing tag.
        if (metadata != null) {
            this.owner.metaTitle = metadata.title;
            this.owner.metaArtist = metadata.artist;
            this.owner.metaAlbum = metadata.album;
        } else {
            this.owner.metaTitle = "";
            this.owner.metaArtist = "";
            this.owner.metaAlbum = "";
        }
        this.owner.metaExtra = "";
        this.owner.itemDetail = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.infoReady = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        // The event is logged only after showDialog(2) has been requested.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
