/*
 * Sends a StreamInfoTask2 result for one AudioItem to Audio73104.showTrackInfo. On error it
 * records the text in lastBadHtml when the code is -3 or -1, and shows nothing.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73104 implements StreamInfoTask2.Listener
{
	final Audio73104 owner;
	final AudioItem item;

   TrackInfoListener73104(Audio73104 activity, AudioItem audioItem)
   {
   	this.owner = activity;
   	this.item = audioItem;
   }
   
   @Override
   public final void onStreamInfo(StreamInfo streamInfo)
   {
   	this.owner.showTrackInfo(this.item, streamInfo);
   }

  	@Override
  	public final void onError(String html, int code)
  	{
  	  if ((code == -3) || (code == -1))
  	  	this.owner.lastBadHtml = html;
  	}
}
