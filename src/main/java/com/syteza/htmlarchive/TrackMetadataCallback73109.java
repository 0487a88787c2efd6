/*
 * Handles a completed tag read for one audio item. onMetadata removes dialog 3, resets the
 * track-info fields, and fills them from the item's title and description and the tag artist,
 * album and year, or "" when null. It then refreshes the views, sets the flag, prepares the dialog
 * and shows dialog 2.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73109 implements MetadataCallback
{
    public final void onMetadata(com.syteza.htmlarchive.TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs once every track-info field is assigned.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    /**
     * The fields are declared after the method that reads them, which Java allows; the constructor
     * sets both.
     */
    final Audio73109 audio;
    final AudioItem item;

    TrackMetadataCallback73109(Audio73109 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
