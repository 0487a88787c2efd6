/*
 * Shows one audio item's track info once its tags have been read. onMetadata fills the outer
 * screen's fields from the item (title, description) and from the tags (artist, album, year), or
 * with "" when no tags came. It then refreshes the views, sets the showing flag and replaces
 * dialog 3 with dialog 2.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73097 implements MetadataCallback {
   final Audio73097 outer;
   final AudioItem item;

   TrackMetadataCallback73097(Audio73097 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      this.outer.trackInfoTitle = this.item.title;
      // A null arrives when deliverMetadata had no tags, because it forwards the value before
      // substituting an empty TrackMetadata.
      if(metadata != null) {
         this.outer.trackInfoArtist = metadata.artist;
         this.outer.trackInfoAlbum = metadata.album;
         this.outer.trackInfoYear = metadata.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The shoutcast field is always "" on this path, since nothing here reads it from the tags.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.prepareTrackInfoDialog();
      this.outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
