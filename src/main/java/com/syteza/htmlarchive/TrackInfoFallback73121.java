package com.syteza.htmlarchive;

final class TrackInfoFallback73121 implements Runnable {
    final Audio73121 outer;
    final AudioItem item;

    TrackInfoFallback73121(Audio73121 outer_,
            AudioItem item_) {
        outer = outer_;
        item = item_;
    }

    @Override
    public final void run() {
        /** Dismiss the "Loading info" dialog */
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();

        /**
         * In this case we're displaying the item's title and
         * description only
         */
        outer.trackInfoTitle = item.title;
        // Every field except title and description is emptied, so no values from an earlier track
        // remain in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;

        /** Show the dialog */
        outer.showDialog(2);

        /**
         * Log analytics event
         */
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
