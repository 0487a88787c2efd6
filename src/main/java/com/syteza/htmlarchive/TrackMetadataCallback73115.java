/*
 * Metadata callback that removes dialog 3, fills the track info fields from the item's title and
 * description plus the artist, album and year from the metadata, then prepares and shows dialog 2
 * and logs an analytics event; unlike TrackInfoErrorTask, every field is set before
 * prepareTrackInfoDialog runs.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73115 implements MetadataCallback {
    final Audio73115 audio;
    final AudioItem item;

    TrackMetadataCallback73115(Audio73115 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);

        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null metadata leaves the artist, album and year blank instead of failing.
        if (null != metadata) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog(); // called before showDialog
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
