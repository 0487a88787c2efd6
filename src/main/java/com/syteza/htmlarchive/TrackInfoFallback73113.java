/*
 * Shows an Audio73113's track-info dialog using only the AudioItem's title and description. The
 * four other fields are cleared, then the views are updated, dialog 2 is shown in place of dialog
 * 3, and an analytics event is logged.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73113 implements Runnable
{
    TrackInfoFallback73113(Audio73113 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer. removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The refresh happens only once all six fields hold this item's values.
        outer. updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio73113 outer;
    final AudioItem item;
}
