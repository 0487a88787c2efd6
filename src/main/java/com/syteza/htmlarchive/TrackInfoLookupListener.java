/*
 * Forwards a successful stream lookup for the item to owner.showTrackInfo; on error it only keeps
 * the returned html in owner.lastBadHtml.
 */
package com.syteza.htmlarchive;

final class TrackInfoLookupListener implements StreamInfoTask2.Listener {

	TrackInfoLookupListener(Audio73106 owner, AudioItem anItem) {
		this.owner = owner;
		item = anItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int status) {
		// Any other status is ignored and leaves lastBadHtml unchanged.
		switch(status) {
			// only the -3 and -1 results are remembered
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}

	private final Audio73106 owner;
	private final AudioItem item;
}
