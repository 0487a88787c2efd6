/*
 * Turns a file's tags into the owner screen's track-info dialog. onMetadata resets the fields and
 * copies the item's title and description and the tag artist, album and year, with "" for a null
 * result. It then updates the views, sets the flag, prepares the dialog and shows dialog 2 instead
 * of dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73116 implements MetadataCallback {
    final Audio73116 owner;
    final AudioItem item;

    TrackMetadataCallback73116(final Audio73116 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;
        // deliverMetadata passes null through when no tags were read.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The shoutcast field is "" here because this path reads only tags.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
