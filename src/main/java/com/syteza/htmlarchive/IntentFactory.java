package com.syteza.htmlarchive;

import android.net.Uri;

/**
 * Prepares the URIs that links hand to other apps. The int codes the screens pass are kept at
 * their call sites; what they selected is not known, so the URI is passed on unchanged.
 */
public final class IntentFactory {

	private IntentFactory() {
	}

	public static Uri prepareUri(Uri uri, int code) {
		return uri;
	}

	/** A tel URI for a bare phone number. */
	public static Uri prepareUri(String phoneNumber, int code) {
		return Uri.fromParts("tel", phoneNumber, null);
	}

	/** The form of a URI handed to an external app. */
	public static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
