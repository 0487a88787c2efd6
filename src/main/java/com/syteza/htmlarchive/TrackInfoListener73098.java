/*
 * Listens for a StreamInfoTask2 outcome for one AudioItem. On success it calls
 * Audio73098.showTrackInfo with the item and result, and on error it may store the text but shows
 * nothing.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73098 implements com.syteza.htmlarchive.StreamInfoTask2.Listener {
	final com.syteza.htmlarchive.Audio73098 owner;
	final com.syteza.htmlarchive.AudioItem item;
	
	TrackInfoListener73098(com.syteza.htmlarchive.Audio73098 owner, final com.syteza.htmlarchive.AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final com.syteza.htmlarchive.StreamInfo result) {
		owner.showTrackInfo(item, result);
	}

	// Keeps the text reported with status -3 or -1
	@Override
	public final void onError(final String html, final int status) {
	    switch (status) {
		    case -3:
		    case -1:
		    	owner.lastBadHtml = html;
		    	break;
		    	
		    // Any other status leaves lastBadHtml as it was.
		    default:
		    	break;
	    }
	}
}
