package com.syteza.htmlarchive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;

/**
 * Intents for the links that leave a screen. The store checks are a build setting: this build
 * targets Google Play, so isAmazonStore() and isSamsungStore() answer false.
 */
public final class IntentHelper {

	/** The extra every HTML screen reads: the page of its archive to open, e.g. "/page2.html". */
	private static final String EXTRA_NAVIGATION_PAGE = "com.syteza.twiy6.NAVIGATION_PAGE";

	private IntentHelper() {
	}

	/**
	 * Opens the screen an app link names: andromo://ID/page starts the dashboard entry whose title
	 * is ID_activity_title, with the page in the NAVIGATION_PAGE extra. False if nothing started.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		String title = uri.getHost() + "_activity_title";
		Resources res = activity.getResources();
		String[] classes = res.getStringArray(R.array.dashboard_classes);
		TypedArray titles = res.obtainTypedArray(R.array.dashboard_titles);
		try {
			for (int i = 0; i < classes.length; i++) {
				int id = titles.getResourceId(i, 0);
				if (id != 0 && title.equals(res.getResourceEntryName(id))) {
					Intent intent = new Intent(activity, Class.forName(classes[i]));
					String page = uri.getPath();
					if (page != null && page.length() > 0) {
						intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
					}
					activity.startActivity(intent);
					return true;
				}
			}
		} catch (ClassNotFoundException | ActivityNotFoundException e) {
			// not a screen of this app
		} finally {
			titles.recycle();
		}
		return false;
	}

	/** The intent that opens an sms: or smsto: link in a messaging app. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** Opens a URL in a browser or another app; throws ActivityNotFoundException if none takes it. */
	public static void openUrl(Context context, String url) {
		context.startActivity(viewIntent(context, url));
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
