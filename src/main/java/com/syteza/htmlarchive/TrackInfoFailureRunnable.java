/*
 * Runnable that shows the track info dialog with only the item's title and description, sets
 * artist, album, year and Shoutcast to empty strings, and logs an event labelled "Error
 * (AssetFileDescriptor)".
 */
package com.syteza.htmlarchive;

final
class TrackInfoFailureRunnable
implements Runnable
{
    final Audio73111    audio;
    final AudioItem     item;

    TrackInfoFailureRunnable(Audio73111 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled, while the metadata callback
        // prepares it after updating the views.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum ="";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Runs after the fields are filled, as in TrackMetadataCallback73111.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                                                                   "Error (AssetFileDescriptor)");
    }
}
