package com.syteza.htmlarchive;

final class TrackLookupCallback implements MetadataLookup.LookupCallback {
    final Audio73115 audio;
    final AudioItem item;

    TrackLookupCallback(Audio73115 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(MetadataResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String url, int response) {
        // Only these two response codes record the URL; any other code leaves lastBadHtml
        // unchanged.
        if (response == -1
            || response == -3) {
            audio.lastBadHtml = url;
        }
    }
}
