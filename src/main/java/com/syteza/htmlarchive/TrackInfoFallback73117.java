/*
 * Shows an Audio73117's track-info dialog from one AudioItem. The title and description are copied
 * into its info fields and the other four are blanked before the views refresh, dialog 2 opens and
 * an analytics event is logged.
 */
package com.syteza.htmlarchive;

final class TrackInfoFallback73117 implements Runnable {
        final Audio73117 outer;
        final AudioItem item;

        TrackInfoFallback73117(Audio73117 audio73117, AudioItem audioitem) {
            outer = audio73117;
            item = audioitem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.prepareTrackInfoDialog();
            // Fields on this owner carry the info prefix, and only title and description take item
            // values.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoShoutcast = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
