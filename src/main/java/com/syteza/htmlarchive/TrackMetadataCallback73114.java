/*
 * Fills the owning activity's track-info fields for one item from its title, description and the
 * loaded metadata, flags track info as showing, and opens dialog 2 after removing dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73114
	implements MetadataCallback
{
		final Audio73114 audio;
		final AudioItem item;

		TrackMetadataCallback73114(Audio73114 audio1, AudioItem audioitem)
		{
			audio = audio1;
			item = audioitem;
		}

	    @Override
	    public final void onMetadata(TrackMetadata trackmetadata)
	    {
	        // Dialog 3 and the mobile-data dialog are closed before dialog 2 is shown.
	        audio.removeDialog(3);
	        audio.resetTrackInfo();
	        audio.trackInfoTitle = item.title;
	        // Without metadata, artist, album and year become empty strings, so nothing from an
	        // earlier track remains.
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
	        audio.updateTrackInfoViews();
	        // The flag is set after every field is assigned and before the dialog is prepared.
	        audio.showingTrackInfo = true;
	        audio.prepareTrackInfoDialog();
	        audio.showDialog(2);
	        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	    }
}
