package com.syteza.htmlarchive;

final class Audio73109$17 implements MetadataCallback
{
    public final void onInfoLoaded(com.syteza.htmlarchive.TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        audio.closeButtonTray();
        audio.trackInfoTitle = item.title;
        // Without metadata, the fields are blanked so values from a previously shown track do not
        // carry over.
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
        // This must run after trackInfoDescription is assigned, since it works on that field.
        audio.cutoffTrackInfoDescription();
        audio.showingTrackInfo = true;
        audio.closePlaylistPanel();
        // Every track-info field is assigned before showDialog, so the dialog is built from this
        // item's values.
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio73109 audio;
    final AudioItem item;

    Audio73109$17(Audio73109 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}
