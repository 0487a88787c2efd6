package com.syteza.htmlarchive;

final class TrackInfoErrorTask implements Runnable {
    final Audio73120 owner;
    final AudioItem item;

    TrackInfoErrorTask(Audio73120 audio73120, AudioItem item) {
        owner = audio73120;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio73120.resetTrackInfo(owner);
        Audio73120.updateTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio73120.bindTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
