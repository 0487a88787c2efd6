/*
 * Metadata callback that fills audio's track info fields from the item and the metadata it
 * receives, refreshes the views, shows the dialog and logs an analytics event labelled
 * "MediaMetadata".
 */
package com.syteza.htmlarchive;

final
class TrackMetadataCallback73111
implements MetadataCallback
{
    final Audio73111    audio;
    final AudioItem     item;

    TrackMetadataCallback73111(Audio73111 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum ="";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The dialog is prepared after the views are updated and before it is shown.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                                                                   "MediaMetadata");
    }
}
