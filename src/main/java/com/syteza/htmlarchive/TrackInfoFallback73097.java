package com.syteza.htmlarchive;

final class TrackInfoFallback73097 implements Runnable {
   final Audio73097 outer;
   final AudioItem item;

   TrackInfoFallback73097(Audio73097 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   /**
    * Fallback showing dialog 2 with only the item's title and description. Unlike
    * TrackMetadataCallback73097, the state is cleared before the fields are filled.
    */
   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
