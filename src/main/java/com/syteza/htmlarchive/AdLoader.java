package com.syteza.htmlarchive;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in: ads are an outside service that is not rebuilt. Shows no ad; the ad layout stays
 * empty.
 */
public final class AdLoader {

	private AdLoader() {
	}

	public static void loadAd(Context context, LinearLayout container, AdConfig.AdPlacement placement) {
	}

	public static void loadAd(Context context, LinearLayout container) {
		loadAd(context, container, AdConfig.AdPlacement.DEFAULT);
	}

	/** Refreshes the ad after the screen restarts. */
	public static void refresh() {
	}
}
