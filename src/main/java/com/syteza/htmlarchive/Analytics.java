package com.syteza.htmlarchive;

import android.util.Log;

/**
 * Stand-in: analytics is an outside service that is not rebuilt. Records each call in the log
 * (tag "Analytics").
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	/** The primary event of a screen (play, refresh, a store link). */
	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label);
	}

	/** A secondary event (details of the primary one). */
	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "detail " + category + " / " + action + " / " + label);
	}

	public static void flush() {
		Log.i(TAG, "flush");
	}

	public static void beginScreen(String screenName) {
		Log.i(TAG, "begin screen " + screenName);
	}

	public static void endScreen() {
		Log.i(TAG, "end screen");
	}
}
