/*
 * Copies the item's title and description and the metadata's artist, album and year into the
 * owning activity's track-info fields, then refreshes its views and swaps dialog 3 for dialog 2.
 * The owner and item are fixed when the callback is built, and onMetadata does all the work.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73104 implements MetadataCallback
{
	final Audio73104 owner;
	final AudioItem item;

   TrackMetadataCallback73104(Audio73104 activity, AudioItem audioItem)
   {
   	this.owner = activity;
   	this.item = audioItem;
   }
   
   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
     // Dialog 3 is removed before dialog 2 is shown.
     this.owner.removeDialog(3);
     this.owner.resetTrackInfo();
     this.owner.trackInfoTitle = this.item.title;
     
     // Null metadata blanks these three fields rather than leaving a previous track's values.
     if (metadata != null)
     {
       this.owner.trackInfoArtist = metadata.artist;
       this.owner.trackInfoAlbum = metadata.album;
       this.owner.trackInfoYear = metadata.year;
     }

     else
     {
       this.owner.trackInfoArtist = "";
       this.owner.trackInfoAlbum = "";
       this.owner.trackInfoYear = "";
     }

   	this.owner.trackInfoShoutcast = "";
   	this.owner.trackInfoDescription = this.item.description;
     owner.updateTrackInfoViews();
   	this.owner.showingTrackInfo = true;
     owner.prepareTrackInfoDialog();
   	this.owner.showDialog(2);
   	// The "MediaMetadata" label separates this path from the error fallback, which logs the same
   	// event.
   	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
