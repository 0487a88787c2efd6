/*
 * Shows an Audio73110's track-info dialog from an AudioItem alone. The item's title and
 * description are copied, the four other track fields are emptied, the views are refreshed, and
 * the fallback analytics event is logged.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73110 implements Runnable {

    final Audio73110 audio;
    final AudioItem item;

    TrackInfoFallback73110(Audio73110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The third argument marks this event as the AssetFileDescriptor error path.
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
