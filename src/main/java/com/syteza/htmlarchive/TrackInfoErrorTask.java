/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clears the artist, album, year and shoutcast fields, and logs an analytics error event.
 */
package com.syteza.htmlarchive;

final class TrackInfoErrorTask implements Runnable {
    final Audio73115 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio73115 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        // Here the view refreshes before the fields are set, unlike in TrackMetadataCallback73115.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();

        // The flag is set before showDialog so the shown dialog is treated as track info.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
