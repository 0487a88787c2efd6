/*
 * Fills the outer screen's track-info fields after a tag read and shows them. The item supplies
 * the title and description; the tags supply the artist, album and year, or "". The views are
 * refreshed, the flag is set, the dialog is prepared, and dialog 2 replaces dialog 3 before one
 * analytics event is logged.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73113 implements MetadataCallback
{
    TrackMetadataCallback73113(Audio73113 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        outer. removeDialog(3);
        outer.resetTrackInfo();

        // The title is taken from the item, not from metadata.title.
        outer.trackInfoTitle = item.title;

        if (trackMetadata != null)
        {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer. updateTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();

        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    /**
     * These fields are declared at the end of the class but set in the constructor, as final
     * fields must be.
     */
    final Audio73113 outer;
    final AudioItem item;
}
