/*
 * Replaces dialog 3 with dialog 2 on an Audio73109. The track info shows only the AudioItem's
 * title and description, with every other metadata field blank.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73109 implements Runnable
{
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        // A null item throws here, after dialog 3 is already removed and the info reset, so dialog
        // 2 is never shown.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio73109 audio;
    final AudioItem item;

    TrackInfoFallback73109(Audio73109 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
