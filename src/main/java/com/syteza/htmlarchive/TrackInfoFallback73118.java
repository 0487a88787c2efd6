/*
 * Removes dialog 3 from an Audio73118 and resets and prepares its track info. It sets only the
 * title and description from the AudioItem, blanks the rest, refreshes the views, shows dialog 2
 * and logs an analytics event.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73118
  implements Runnable
{
  final Audio73118 audio;
  final AudioItem item;

  TrackInfoFallback73118(Audio73118 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Called once every field is assigned, so the views reflect this item.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
