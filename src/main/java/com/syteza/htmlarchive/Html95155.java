/*
 * Hosts a WebView that shows bundled HTML pages from the app's assets or a default content URL,
 * inside a toolbar activity with an ad slot. onCreate configures the view and attaches two
 * clients: a ChromeClient for database quota and geolocation prompts, and a PageClient that routes
 * each navigation through handleUrl. It then loads an intent-supplied asset page, restored state
 * or the default page. PageClient's onPageStarted and onPageFinished flip the shared loading flag
 * and drive the refresh item's animation, and onCreateOptionsMenu also reads that flag when the
 * menu is built after loading has begun. A pending geolocation prompt is parked in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it with request code 1.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html95155 extends AndromoActivity {

	WebView webView;
	MenuItem refreshItem;
	int pendingIndex = -1;
	private int lastIndex = -1;
	/**
	 * When true, handleUrl sends ordinary links to other apps unless UriUtils says they should
	 * stay in the WebView. While false, sms and smsto links go through openUriWithApp and other
	 * web links load in place.
	 */
	private boolean openExternally = false;
	private boolean loading = false;
	/**
	 * Read in onCreate and again on each geolocation prompt; while false, every page request for
	 * location is denied without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds five zoom-related WebSettings in onCreate; the on-screen zoom buttons stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Holds the WebView's geolocation answer while the system permission dialog is open; paired
	 * with geoOrigin and cleared once answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Calls a no-argument public WebView method by name through reflection so onPause and onResume
	 * reach the view. A null view, a missing method or a failed call is silently ignored.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Rejects a URL whose path has a '..' segment, after turning backslashes into slashes, so an
	 * intent extra cannot climb out of the asset folder; a URL with no path also fails. Example:
	 * '/Html95155/../x' splits into '', 'Html95155', '..' and 'x', so it returns false.
	 */
	private static boolean isWithinAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

	/**
	 * Expands the refresh item's action view as a loading indicator. Before the menu is inflated,
	 * refreshItem is null and nothing happens, which is why onCreateOptionsMenu repeats the call
	 * when loading is already true.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95155_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95155_activity_title);

		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Geolocation is switched on in the settings only when the flag is set; ChromeClient still
		// answers prompts either way.
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies need API 21 or later, so older devices skip
		// both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			WebSettings.PluginState pluginState = WebSettings.PluginState.ON;
			webView.getSettings().setPluginState(pluginState);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to any app that can view its URL with the reported MIME type.
		// Failing that, the URL is opened as a link, and a short toast appears only if that also
		// finds no app.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				i.setDataAndType(uri, mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException exception) {
						Toast.makeText(Html95155.this.getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Starts empty so a missing intent skips the asset branch; getStringExtra may still set it
		// to null, which the check below also handles.
		String cmd = "";
		Intent intent = getIntent();
		if (intent != null) {
			cmd = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// On a fresh start a navigation page from the intent is loaded if it stays inside the asset
		// folder. A recreated activity, or a null or empty extra, falls back to restoring state or
		// the default content.
		if (savedInstanceState == null && cmd != null && !cmd.equals("")
				&& isWithinAssetFolder("file:///android_asset/Html95155" + cmd)) {
			String url = "file:///android_asset/Html95155" + cmd;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				// Brings back the history and page that onSaveInstanceState stored.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95155_webview_content));
			}
		}
		// The ad slot is filled here and again from onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can start and stop the refresh animation.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through the WebView history first and leaves the activity only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			// The refresh item counts as handled even when the view is missing.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 answers a parked geolocation prompt. If nothing is parked, control falls through
		// to the default case and the superclass handles the result.
		switch (requestCode) {
			case 1: {
				if (geoCallback != null && geoOrigin != null) {
					boolean hasPermission = true;
					// An empty result array counts as denied; otherwise every entry must be
					// granted. Example: {GRANTED, DENIED} gives false.
					if (grantResults.length > 0) {
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								hasPermission = false;
								break;
							}
						}
					} else {
						hasPermission = false;
					}
					// The last argument false means the answer is not retained for the origin.
					// Clearing the pair afterwards keeps a later result from reusing it.
					geoCallback.invoke(geoOrigin, hasPermission, false);
					geoCallback = null;
					geoOrigin = null;
                    return;
				}
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's history into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size each time a database outgrows its quota, so a 5 MB
			// estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Without the flag, the origin is refused at once. With it, holding both permissions
			// grants at once, and missing either one parks the callback and asks.
			if (geolocationEnabled) {
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95155.this,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
						|| (android.support.v4.content.ContextCompat.checkSelfPermission(Html95155.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					geoCallback = callback;
					geoOrigin = origin;
					// If the system wants a rationale for either permission, a dialog explains
					// first; otherwise the permission request goes out directly.
					if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html95155.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html95155.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener geoClickListener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// Only the
								// positive button goes on to the system permission request.
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Html95155.this,
											Html95155.locationPermissions,
											1);
									break;
								default:
								}
							}
						};
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button denies the origin, just
								// as the cancel button does.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95155.this);
						// Both buttons share one listener that switches on which button was
						// pressed.
						builder.setMessage(message).setPositiveButton(android.R.string.ok, geoClickListener).setNegativeButton(android.R.string.cancel, geoClickListener).setOnCancelListener(onCancel);
						builder.create().show();
					} else {
						ActivityCompat.requestPermissions(
								Html95155.this,
								Html95155.locationPermissions,
								1);
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Routes every navigation through handleUrl and tracks page loading. lastUrl remembers the
	 * most recent URL handled so an about:blank load can return to it.
	 */
	private final class PageClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Starts an activity for the given action and URI and reports whether it launched; on any
		 * failure it shows a toast with errorStringId unless the id is 0. lastUrl is set before
		 * the attempt, so it holds the URI even when no app answers.
		 */
		private boolean launchIntentForUri(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			boolean retVal = false;
			try {
				Intent sendIntent = new Intent(action, uri);
				Html95155.this.startActivity(sendIntent);
				retVal = true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast.makeText(Html95155.this.getApplicationContext(),
							errorStringId,
							Toast.LENGTH_SHORT).show();
				}
			}
			return retVal;
		}

		/**
		 * Works like launchIntentForUri but builds the intent with IntentHelper from the scheme,
		 * and always uses the generic no-app message.
		 */
		private boolean openUriWithApp(Uri uri, String schema) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, schema);
				Html95155.this.startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html95155.this.getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns false to let the WebView load the URL itself and true when the link is taken
		 * over. App links, tel, mailto, geo, market and vnd.youtube links, and sms or smsto links
		 * when openExternally is false, each go to another app and return true even if the launch
		 * fails. Remaining URLs either follow the openExternally path or load in place, with
		 * about:blank treated as a return to lastUrl.
		 */
		private boolean handleUrl(WebView view, Uri parsedUri) {
			String schema = parsedUri.getScheme();
			String url = parsedUri.toString();

			if (UriUtils.isAppLink(parsedUri)) {
				boolean openedExternal = IntentHelper.openAppLink(Html95155.this, parsedUri);
				if (!openedExternal) {
					Toast.makeText(Html95155.this.getApplicationContext(),
							Html95155.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = parsedUri.toString();
				return true;
			}
			// A tel link opens the dialer with the number filled in rather than placing a call.
			if ("tel".equals(schema)) {
				launchIntentForUri(Intent.ACTION_DIAL,
						IntentFactory.prepareUri(UriUtils.toDialUri(parsedUri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			if (!openExternally && ("sms".equals(schema) || "smsto".equals(schema))) {
				Uri newUri = IntentFactory.prepareUri(parsedUri, 5432);
				openUriWithApp(newUri, schema);
				return true;
			}
			if ("mailto".equals(schema)) {
				Uri newUri = IntentFactory.prepareUri(parsedUri, 5418);
				launchIntentForUri(Intent.ACTION_VIEW, newUri,
						R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(schema)) {
				Uri newUri = IntentFactory.prepareUri(parsedUri, 5418);
				launchIntentForUri(Intent.ACTION_VIEW, newUri,
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(schema)) {
				Uri newUri = IntentFactory.prepareUri(parsedUri, 5432);
				launchIntentForUri(Intent.ACTION_VIEW, newUri,
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(schema)) {
				Uri newUri = IntentFactory.prepareUri(parsedUri, 5383);
				launchIntentForUri(Intent.ACTION_VIEW, newUri,
						R.string.no_app_found_to_open_url);
				return true;
			}
			// In external mode, URLs that UriUtils keeps in the WebView load in place; others are
			// converted and opened outside, and an exception inside the try falls through to the
			// toasts below.
			if (openExternally) {
				Uri newUri = null;
				String newUrlString = null;
				try {
					if (UriUtils.shouldLoadInWebView(parsedUri)) {
						lastUrl = url;
						return false;
					}
					newUri = IntentFactory.toExternalUri(parsedUri);
					newUrlString = newUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), newUrlString);
					} catch (ActivityNotFoundException exception) {
						Toast.makeText(Html95155.this.getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrlString;
					return true;
				} catch (Exception e) {
				}
				// Reached only after an exception; each branch shows a failure toast and returns
				// true, so the WebView does not load the URL. lastUrl becomes the converted URL
				// when one was built, otherwise the original.
				if (UriUtils.shouldLoadInWebView(parsedUri)) {
					Toast.makeText(Html95155.this.getApplicationContext(),
							Html95155.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(parsedUri))),
							Toast.LENGTH_SHORT).show();
				} else if (newUri != null) {
					Toast.makeText(Html95155.this.getApplicationContext(),
							Html95155.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = newUrlString;
					return true;
				} else {
					Toast.makeText(Html95155.this.getApplicationContext(),
							Html95155.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}

			// This asset URL is left to the WebView before the about:blank check runs.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A blank page after a special-scheme link: retry that link, or reload the last page
			if ("about:blank".equalsIgnoreCase(url)) {
				parsedUri = Uri.parse(lastUrl);
				boolean handled = false;
				if (parsedUri != null) {
					String newSchema = parsedUri.getScheme();
					// Only schemes in this list are retried through handleUrl; any other lastUrl
					// is reloaded in the WebView.
					handled = "andromo".equals(newSchema)
							|| "tel".equals(newSchema)
							|| "mailto".equals(newSchema)
							|| "geo".equals(newSchema)
							|| "market".equals(newSchema)
							|| "vnd.youtube".equals(newSchema)
							|| "sms".equals(newSchema)
							|| "smsto".equals(newSchema);
				}
				if (handled) {
					handleUrl(view, parsedUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			lastUrl = url;
			return false;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Ends the loading state set in onPageStarted, collapses the refresh indicator and flushes
		 * cookies to storage.
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshAnimation();
		}

		public final void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * A null or empty URL is blocked, and that value is stored in lastUrl.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && !url.equals("")) {
				return this.handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}

		/**
		 * Entry point for API 24 and later; it passes the request URI straight to handleUrl
		 * without the null and empty check of the string version.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
	}
}
