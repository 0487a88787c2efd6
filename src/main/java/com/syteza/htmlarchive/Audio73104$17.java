package com.syteza.htmlarchive;

final class Audio73104$17 implements MetadataCallback
{
	final Audio73104 owner;
	final AudioItem item;

   Audio73104$17(Audio73104 activity, AudioItem audioItem)
   {
   	this.owner = activity;
   	this.item = audioItem;
   }
   
   @Override
   public final void onTrackInfo(TrackMetadata metadata)
   {
     // Dialog 3 is removed before dialog 2 is shown.
     this.owner.removeDialog(3);
     Audio73104.access$5300(this.owner);
     this.owner.trackInfoTitle = this.item.title;
     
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
     Audio73104.access$5100(owner);
   	this.owner.showingTrackInfo = true;
     Audio73104.access$5500(owner);
   	this.owner.showDialog(2);
   	// The "MediaMetadata" label separates this path from the error fallback, which logs the same
   	// event.
   	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
