/*
 * Displays a finished tag read on the owner screen. onMetadata resets the track-info fields, then
 * sets them from the item's title and description and from the tag artist, album and year, or ""
 * for null. The views are refreshed, the showing flag is set and dialog 2 replaces dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73112 implements MetadataCallback
{
    final Audio73112 owner;
    final AudioItem item;

    TrackMetadataCallback73112(final Audio73112 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata meta)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result means deliverMetadata had no tags, so every tag field gets "".
        if (meta != null) {
            owner.trackInfoArtist = meta.artist;
            owner.trackInfoAlbum = meta.album;
            owner.trackInfoYear = meta.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared only after every field and the flag are assigned.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
