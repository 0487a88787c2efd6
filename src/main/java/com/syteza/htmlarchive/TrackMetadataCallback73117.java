/*
 * Shows one audio item's file tags in the outer screen's dialog. The info fields get the item's
 * title and description and the tag artist, album and year, or "" when null. The views are
 * refreshed, the flag is set, the dialog is prepared, and dialog 2 replaces dialog 3.
 */
package com.syteza.htmlarchive;

final class TrackMetadataCallback73117 implements MetadataCallback {
        final Audio73117 outer;
        final AudioItem item;

        TrackMetadataCallback73117(Audio73117 audio73117, AudioItem audioitem) {
            outer = audio73117;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackMetadata result) {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            // On this screen the track-info fields are named info*, not trackInfo*.
            outer.infoTitle = item.title;
            // A null result comes from deliverMetadata when there are no tags, and all three
            // fields then get "".
            if (result != null) {
                outer.infoArtist = result.artist;
                outer.infoAlbum = result.album;
                outer.infoYear = result.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoShoutcast = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
