/*
 * Shows a file's tags for one audio item in the owner screen's track-info dialog. onMetadata
 * resets the fields and copies the item's title and description and the tag artist, album and
 * year, falling back to "" for a null result. It then refreshes the views, sets trackInfoShowing
 * and swaps dialog 3 for dialog 2.
 */
package com.syteza.htmlarchive;

														final class TrackMetadataCallback73105
 implements com.syteza.htmlarchive.MetadataCallback
{

	final Audio73105 owner;

	final AudioItem item;

	TrackMetadataCallback73105(Audio73105 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// deliverMetadata can pass null, in which case all three tag fields become "".
		if (trackMetadata != null)
		{
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// On this screen the flag is named trackInfoShowing; it is set before the dialog is
		// prepared and shown.
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		// The "MediaMetadata" label separates this path from the error path in
		// TrackInfoFallback73105.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
