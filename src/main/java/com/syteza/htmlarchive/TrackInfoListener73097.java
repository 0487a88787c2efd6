/*
 * Forwards a successful stream-info lookup to Audio73097.showTrackInfo together with the stored
 * item. Errors with code -3 or -1 save their text in lastBadHtml, and all other codes are ignored.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73097 implements StreamInfoTask2.Listener {
   final Audio73097 outer;
   final AudioItem item;

   TrackInfoListener73097(Audio73097 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.outer.lastBadHtml = html;
      }

   }
}
