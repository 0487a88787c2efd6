/*
 * Sends a stream-info result for one AudioItem to Audio73118.showTrackInfo. An error records its
 * HTML in lastBadHtml only when the code is -3 or -1.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73118
  implements StreamInfoTask2.Listener
{
  final Audio73118 audio;
  final AudioItem item;

  TrackInfoListener73118(Audio73118 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    // Codes other than -3 and -1 leave here, and those two drop through to the store.
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = html;
  }
}
