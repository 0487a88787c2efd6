package com.syteza.htmlarchive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links that leave a screen. The store checks are a build setting: this build
 * targets Google Play, so isAmazonStore() and isSamsungStore() answer false.
 */
public final class IntentHelper {

	private IntentHelper() {
	}

	public static boolean isAmazonStore() {
		return false;
	}

	public static boolean isSamsungStore() {
		return false;
	}

	/** The Amazon id for a Play sublink; "" when there is none. */
	public static String getAmazonAppId(String urlSubscript) {
		return "";
	}

	/** The Samsung store link for a Play sublink; null when there is none. */
	public static String getSamsungAppId(Context context, String urlSubscript) {
		return null;
	}

	/** Opens the store URI, or the web URL when no app takes it. */
	public static void openStoreLink(Context context, String storeUri, String webUrl) {
		try {
			context.startActivity(viewIntent(context, storeUri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(context, webUrl));
		}
	}

	private static Intent viewIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
