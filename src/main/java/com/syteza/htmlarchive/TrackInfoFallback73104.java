/*
 * Shows an Audio73104's track-info dialog using only an AudioItem's title and description. Artist,
 * album, year and shoutcast are set to empty strings, and the error-labelled analytics event is
 * logged.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73104 implements Runnable
{
	final Audio73104 owner;
	final AudioItem item;

   TrackInfoFallback73104(Audio73104 activity, AudioItem audioItem)
   {
   	this.owner = activity;
   	this.item = audioItem;
   }
   
   @Override
   public final void run()
   {
   	this.owner.removeDialog(3);
     this.owner.resetTrackInfo();
     // Unlike the metadata callback, prepareTrackInfoDialog runs here before the track fields are set.
     this.owner.prepareTrackInfoDialog();
   	this.owner.trackInfoTitle = this.item.title;
   	this.owner.trackInfoArtist = "";
   	this.owner.trackInfoAlbum = "";
   	this.owner.trackInfoYear = "";
   	this.owner.trackInfoShoutcast = "";
   	this.owner.trackInfoDescription = this.item.description;
     // Comes after all six fields are written, so the views are refreshed from this item's values
     // and not from what reset or prepare left there.
     owner.updateTrackInfoViews();
   	this.owner.showingTrackInfo = true;
   	this.owner.showDialog(2);
   	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
