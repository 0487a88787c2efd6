/*
 * Turns a track's metadata result into the track info dialog of the owning Audio73121. It closes
 * dialog 3, clears the old track info, and fills the fields from the item's title and description
 * and from the metadata. It then refreshes the views, shows dialog 2 and logs an analytics event.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73121 implements MetadataCallback {
    final Audio73121 outer;
    final AudioItem item;

    TrackMetadataCallback73121(Audio73121 outer_,
            AudioItem item_) {
        outer = outer_;
        item = item_;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        /** Dismiss the "Loading info" dialog */
        outer.removeDialog(3);
        outer.resetTrackInfo();

        /**
         * Set the track info properties.
         */
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            /**
             * Without metadata only the item's title and
             * description are shown
             */
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast status is blanked on both branches, so only the title and description come
        // from the item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Runs only after every trackInfo field above is assigned, so the dialog is prepared from
        // these values.
        outer.prepareTrackInfoDialog();

        /** Show the dialog */
        outer.showDialog(2);

        /**
         * Log analytics event
         */
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
