/*
 * Handles a completed tag read for one item on the audio screen. The track-info fields get the
 * item's title and description and the tag artist, album and year, or "" for null. The views are
 * refreshed, the flag is set, and dialog 2 replaces dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73118
  implements MetadataCallback
{
  final Audio73118 audio;
  final AudioItem item;

  TrackMetadataCallback73118(Audio73118 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // Null is what deliverMetadata forwards for a file without tags.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    // Dialog 2 is shown only after the fields, views and flag are all updated.
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
