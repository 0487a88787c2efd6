package com.syteza.htmlarchive;

final class Audio73117$17 implements MetadataCallback {
        final Audio73117 outer;
        final AudioItem item;

        Audio73117$17(Audio73117 audio73117, AudioItem audioitem) {
            outer = audio73117;
            item = audioitem;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata result) {
            // Closes dialog 3 before showing dialog 2 with the track info.
            outer.removeDialog(3);
            Audio73117.access$5300(outer);
            outer.infoTitle = item.title;
            // A null result clears artist, album and year so no earlier track's values remain.
            if (result != null) {
                outer.infoArtist = result.artist;
                outer.infoAlbum = result.album;
                outer.infoYear = result.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // Always cleared on this path.
            outer.infoShoutcast = "";
            outer.infoDescription = item.description;
            Audio73117.access$5100(outer);
            outer.showingTrackInfo = true;
            Audio73117.access$5500(outer);
            outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
