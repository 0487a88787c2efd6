/*
 * Fills the owner screen's track-info fields when the file's tags have been read. The tags supply
 * the year, artist and album, the item supplies the title and description, and the shoutcast field
 * is emptied. The views are refreshed from these fields before the dialog is prepared and shown.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73096 implements MetadataCallback {
    final Audio73096 owner;
    final AudioItem item;

    TrackMetadataCallback73096(Audio73096 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2 after filling the owner's fields and setting showingTrackInfo.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Only the year, artist and album come from the tags, and metadata.title is not read, so
        // the shown title is the item's. A null from deliverMetadata leaves all three fields as
        // "".
        if (metadata != null) {
            this.owner.trackInfoYear = metadata.year;
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
        } else {
            this.owner.trackInfoYear = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
        }
        // The shoutcast field is set after resetTrackInfo, so it holds "" for this dialog whatever
        // the reset left.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
