/*
 * Puts a file's tags for one item into the audio screen's track-info dialog. The item gives the
 * title and description, and the tags give the artist, album and year, each "" when the result is
 * null. The shoutcast field is cleared, the views are refreshed, the flag is set and dialog 2 is
 * shown in place of dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73110 implements MetadataCallback {

    final Audio73110 audio;
    final AudioItem item;

    TrackMetadataCallback73110(Audio73110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackTitle = item.title;
        // deliverMetadata forwards null unchanged when it has no tags.
        if (metaData != null) {
            audio.trackArtist = metaData.artist;
            audio.trackAlbum = metaData.album;
            audio.trackYear = metaData.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The shoutcast field is emptied because this path reads only file tags.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before prepareTrackInfoDialog runs.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
