/*
 * Fills the owner's track-info fields from an item and its fetched metadata, then shows the
 * track-info dialog. Artist, album and year are set blank when no metadata arrives, and the
 * shoutcast field is always blank.
 */
package com.syteza.htmlarchive;

final class MetadataLoadCallback implements MetadataCallback {
    final Audio73120 owner;
    final AudioItem item;

    MetadataLoadCallback(Audio73120 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The views are updated and the showing flag is set before dialog 2 is prepared and shown.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
