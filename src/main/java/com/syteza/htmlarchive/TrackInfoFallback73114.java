/*
 * Replaces the owner's track info with the item's own title and description and blank artist,
 * album, year and shoutcast fields. It then refreshes the views, marks the info as showing, and
 * opens dialog 2.
 */
package com.syteza.htmlarchive;

// Shows the track info dialog without metadata when it could not be read
final class TrackInfoFallback73114 implements Runnable
{
	final Audio73114 audio;
	final AudioItem item;

	TrackInfoFallback73114(Audio73114 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		// Every field shown is assigned here, so none keeps an earlier track's value, whatever the
		// reset leaves.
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
}
