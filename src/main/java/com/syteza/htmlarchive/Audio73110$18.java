package com.syteza.htmlarchive;

/**
 * Shows track info from the item alone, with artist, album, year and shoutcast left blank.
 */
final class Audio73110$18 implements Runnable {

    final Audio73110 audio;
    final AudioItem item;

    Audio73110$18(Audio73110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio73110.resetTrackState(audio);
        Audio73110.refreshTrackInfoMenu(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio73110.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label records that the info came from this error path rather than from metadata.
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
