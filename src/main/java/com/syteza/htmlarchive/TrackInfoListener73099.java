/*
 * Delivers a stream-info result with its AudioItem to Audio73099.showTrackInfo. An error writes
 * its content to lastBadHtml only when the response is -3 or -1.
 */
package com.syteza.htmlarchive;

final class TrackInfoListener73099 implements StreamInfoTask2.Listener {
	final Audio73099 owner;
	final AudioItem item;

	TrackInfoListener73099(final Audio73099 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String badContent, final int response) {
		if (response != -3 && response != -1) {
			// For example, response -2 exits here and the stored text is unchanged.
			return;
		}

		owner.lastBadHtml = badContent;
	}
}
