package com.syteza.htmlarchive;

/**
 * Shows track info built from loaded metadata, closing dialog 3 before opening dialog 2.
 */
final class Audio73110$17 implements MetadataCallback {

    final Audio73110 audio;
    final AudioItem item;

    Audio73110$17(Audio73110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metaData) {
        audio.removeDialog(3);
        // Reset first so no field from the previous track survives.
        Audio73110.resetTrackState(audio);
        audio.trackTitle = item.title;
        if (metaData != null) {
            audio.trackArtist = metaData.artist;
            audio.trackAlbum = metaData.album;
            audio.trackYear = metaData.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio73110.updateTrackInfoViews(audio);
        // Set before refreshTrackInfoMenu runs.
        audio.showingTrackInfo = true;
        Audio73110.refreshTrackInfoMenu(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
