/*
 * Fills the owner's track-info fields from the item alone when its metadata could not be read.
 * Title and description come from the item, and the other fields are blanked. Then the views are
 * refreshed, the showing flag is set, and dialog 2 is opened and logged.
 */
package com.syteza.htmlarchive;

final class TrackInfoErrorTask73120 implements Runnable {
    final Audio73120 owner;
    final AudioItem item;

    TrackInfoErrorTask73120(Audio73120 audio73120, AudioItem item) {
        owner = audio73120;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The refresh runs only after every field is assigned, so dialog 2 shows the new values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
