package com.syteza.htmlarchive;

import android.net.Uri;

/** Tests and display forms of the links a screen's WebView is asked to load. */
public final class UriUtils {

	private UriUtils() {
	}

	/** Whether the link opens a screen of this app (scheme andromo). */
	public static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** The link as shown in the failed_to_open_url message. */
	public static String toDisplayString(Uri uri) {
		return uri.toString();
	}

	/** Shortens a display string for a message. */
	public static String formatForDisplay(String displayString) {
		return displayString.length() > 100 ? displayString.substring(0, 99) + "\u2026" : displayString;
	}

	/** A tel link rebuilt as tel:number, so tel://123 and tel:123 dial alike. */
	public static Uri toDialUri(Uri telUri) {
		return Uri.fromParts("tel", getPhoneNumber(telUri), null);
	}

	/** The number of a tel link. */
	public static String getPhoneNumber(Uri telUri) {
		String number = telUri.getSchemeSpecificPart();
		return number.startsWith("//") ? number.substring(2) : number;
	}

	/** In external-links mode: whether the WebView loads this link itself (local and web pages). */
	public static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "file".equals(scheme) || "about".equals(scheme) || "http".equals(scheme) || "https".equals(scheme);
	}
}
