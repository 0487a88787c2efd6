/*
 * Shows pages from the app's Html95174 asset folder, or a default page from a string resource, in
 * a WebView inside a toolbar activity that also loads an ad. onCreate configures the WebView and
 * picks the first page from saved state, an intent extra or that resource. WebClient routes each
 * navigation: tel, mailto, geo, market and similar schemes go to other apps through intents, other
 * URLs load in place, and its lastUrl lets an about:blank navigation be replayed. ChromeClient and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin to answer a page's
 * geolocation prompt once the location permission request with code 1 returns. Page start and
 * finish events expand and collapse the refresh menu item, and lifecycle callbacks pause and
 * resume both the WebView and cookie syncing.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.syteza.htmlarchive.*;

/**
 * Silences the lint warning for the setJavaScriptEnabled(true) call in onCreate.
 */
@SuppressLint( {
	"SetJavaScriptEnabled" })
public class Html95174 extends AndromoActivity {

	// Both permissions are requested together under request code 1, which
	// onRequestPermissionsResult matches to answer a pending geolocation prompt.
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	// Static, so every instance shares one checker; isParentReachable queries it with the key
	// "material".
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Assigned in onCreate from the layout; the reflective helper, the refresh action, the back
	// key and the download fallback all act on it.
	WebView webView;

	// Stays null until onCreateOptionsMenu runs, so updateRefreshItem and onPageFinished check it
	// first.
	MenuItem refreshItem;

	int unusedCounter = -1;
	private int unusedRequestCode = -1;

	// When true, handleUrl hands URLs the WebView should not load to other apps and skips the
	// sms/smsto branch.
	private boolean useExternalHandlers = false;
	// Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	// show the loading state.
	private boolean pageLoading = false;
	// Read in onCreate to enable WebView geolocation and in ChromeClient, which denies every
	// prompt at once while it is false.
	private boolean geolocationEnabled = false;
	// Drives five zoom and viewport settings together in onCreate.
	private boolean zoomEnabled = true;

	// Held between a geolocation prompt and the permission result; set by ChromeClient, answered
	// and cleared in onRequestPermissionsResult.
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Rejects a URL whose parsed path has a ".." segment: ".../Html95174/../x.html" gives false,
	// ".../Html95174/page.html" gives true. A path with no segments gives true.
	private static boolean isWithinAssetFolder(String url) {
		for (String segment : Uri.parse(url).getPathSegments()) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	// Calls a public no-argument WebView method by name through reflection; if the method is
	// missing, inaccessible or throws, the call is silently skipped, and nothing happens before
	// onCreate sets webView.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate: an estimate of 5,000,000 bytes requests a quota of
			// 10,000,000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both permissions already granted: allow at once with retain set to false, so the
			// decision is not kept beyond this prompt.
			if (ContextCompat.checkSelfPermission(Html95174.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html95174.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Saved before any request so the dialog listeners and onRequestPermissionsResult can
			// answer this same callback later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// The explanatory dialog appears only when the system reports a rationale is due; OK
			// starts the permission request, while Cancel or dismissing the dialog denies the
			// origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html95174.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html95174.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

				String rationale = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html95174.this, LOCATION_PERMISSIONS, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								return;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html95174.this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				return;
			}

			// No rationale needed: request directly; the answer arrives in
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(Html95174.this, LOCATION_PERMISSIONS, 1);
		}
	}

	private final class WebClient extends WebViewClient {

		/**
		 * Last URL loaded or handed to another app; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and stored as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Newer WebViews call this overload; both overloads funnel into handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		// Returns false to let the WebView load the URL itself
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Checks run in a fixed order: app links, then tel, sms/smsto, mailto, geo, market,
			// vnd.youtube, then the external-handler branch, then about:blank recovery; the first
			// match wins, so reordering changes which handler gets a URL.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95174.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// App links are consumed even when opening failed, after a toast names the URL.
				lastUrl = uri.toString();
				return true;
			}

			// Important! Tel, mailto etc should always be handled regardless of external handlers boolean.

			if ("tel".equals(scheme)) {
				// Each scheme branch returns true whether or not an app was found, so the WebView
				// never loads these URLs itself.
				openWithIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Only when useExternalHandlers is false; with it true, sms and smsto fall through to
			// the external-handler branch.
			if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				openWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				openWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				openWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				openWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In the try, a URL the WebView should load returns false; anything else is converted
			// by IntentFactory.toExternalUri and opened, and a missing handler only shows a toast.
			// Any other exception drops to the fallback toasts below.
			if (useExternalHandlers) {

				Uri fileUri = null;
				String fileUrl = null;

				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					fileUri = IntentFactory.toExternalUri(uri);
					fileUrl = fileUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fileUrl);
					} catch (ActivityNotFoundException ignored) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fileUrl;
					return true;

				} catch (Exception ignored) {
				}

				// After a failure: a WebView-loadable URL is reported and blocked, a converted URL
				// is reported and stored, otherwise the original URL is reported; every path
				// returns true.
				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast
							.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
							.show();

				} else if (fileUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fileUri)), Toast.LENGTH_SHORT).show();
					lastUrl = fileUrl;
					return true;

				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			}

			// This exact asset URL always loads in the WebView and leaves lastUrl unchanged.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			if ("about:blank".equalsIgnoreCase(url)) {
				// Try and determine if it's a failed url event by matching lastUrl to
				// andromo, tel, mail or other custom scheme
				Uri last = Uri.parse(lastUrl);
				boolean foundUrl = false;
				if (last != null) {
					scheme = last.getScheme();

					if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
							"geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) ||
							"smsto".equals(scheme)) {

						foundUrl = true;
					}
				}

				// A lastUrl with one of the listed schemes is sent back through handleUrl, whose
				// result is ignored; any other lastUrl is reloaded in the WebView, so a page that
				// leads to about:blank loads again.
				if (foundUrl) {
					handleUrl(view, last);

				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Default: remember the URL and let the WebView load it.
			lastUrl = url;
			return false;
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clearing the flag keeps a later onCreateOptionsMenu from re-expanding the refresh
			// item.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Flushes cookies after each page; relies on the CookieSyncManager instance created in
			// onCreate.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/**
		 * Sets lastUrl before starting the activity so a following about:blank can replay this
		 * URL. A failed start shows errorMessageId, or nothing when it is 0; handleUrl ignores the
		 * returned boolean.
		 */
		private boolean openWithIntent(String action, Uri uri, @StringRes int errorMessageId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;

			} catch (Exception ignored) {

				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Like openWithIntent, but IntentHelper.createIntent builds the intent and a failure
		 * always shows the generic no-app toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;

			} catch (Exception ignored) {
			}

			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Returns the default result, so every request loads normally.
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95174_activity_title);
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
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: CookieSyncManager must exist before onResume, onPause and onPageFinished
		// call getInstance, and the clients and settings must be in place before the first loadUrl
		// below.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95174_activity_title);

		// This is needed for the WebView to open and save cookies.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under the app's own databases directory, built from its package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From Lollipop, mixed content on secure pages follows compatibility mode and
			// third-party cookies are accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom works by gesture only; the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed off: first a view intent with the URL and its MIME type, then
		// IntentHelper.openUrl with the URL alone, then a toast if neither finds an app.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ignored) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ignored2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String url = "";

		Intent intent = getIntent();
		if (intent != null) {
			// Page path relative to the Html95174 asset folder; null when the extra is absent.
			url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// A recreated activity restores the saved state from onSaveInstanceState. The default page
		// loads only on a fresh start without a page extra.
		if (savedInstanceState != null || url == null || url.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95174_webview_content));
			}
		} else {
			url = "file:///android_asset/Html95174" + url;
			if (isWithinAssetFolder(url)) {
				webView.loadUrl(url);
			} else {
				webView.loadUrl(getString(R.string.Html95174_webview_content));
			}
		}

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the content layout.
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page events can expand or collapse it; a load already running replays the
		// expansion, since onPageStarted found no item then.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only when there is none does the activity handle
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				// The action is consumed even when webView is null.
				return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView, then stops cookie syncing until onResume restarts it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Only code 1 with a stored prompt is handled here; every other case goes to the
				// superclass.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allowed = true;

					// Allowed only when the array is non-empty and every entry is granted:
					// [GRANTED, DENIED] and [] both deny.
					if (grantResults.length > 0) {
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allowed = false;
								break;
							}
						}
					} else {
						allowed = false;
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
					// Cleared after answering, so a later code-1 result with nothing pending goes
					// to the superclass.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}
				break;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		// This state is what onCreate restores when the activity is recreated.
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// The expanded action view marks a page as loading; onPageFinished collapses it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
