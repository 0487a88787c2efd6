/*
 * Shows an HTML archive in a WebView and routes links that the WebView should not load itself to
 * other apps. onCreate sets up the WebView and then loads one of three things: an asset page named
 * by an intent extra, the saved history, or a default content URL. WebClient sends every
 * navigation through handleUrl. handleUrl hands special schemes to other apps as intents and
 * records lastUrl, so that a later about:blank navigation can replay the previous target.
 * ChromeClient answers geolocation prompts and keeps the pending callback and origin in fields
 * that onRequestPermissionsResult resolves under request code 1. Page start and finish toggle the
 * loading flag that drives the refresh action view, and pause/resume forward to the WebView
 * through reflection and stop or start cookie sync.
 */
package com.syteza.htmlarchive;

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

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class Html95166 extends AndromoActivity {
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about "material".
	 */
	private static ParentChecker helper = new ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	WebView webView;
	MenuItem refreshItem;
	int savedIndex = -1;
	private int pageIndex = -1;

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. If webView is
	 * null it does nothing. If the method is missing or the call fails, the reflection exception
	 * is swallowed so the lifecycle callback still completes.
	 */
	private void invokeWebViewMethod(String methodName) {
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
	 * Does nothing until onCreateOptionsMenu has set refreshItem, which is why that method checks
	 * loading again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	// Controls whether page navigation happens in the WebView when possible or all links open externally.
	private boolean openExternally = false;
	/**
	 * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it.
	 */
	private boolean loading = false;
	/**
	 * While this is false, onCreate leaves the geolocation setting off and ChromeClient denies
	 * every prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five settings in onCreate: built-in zoom, zoom support, overview mode and
	 * wide viewport.
	 */
	private boolean zoomEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95166_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95166_activity_title);
		// The instance must exist before CookieSyncManager.getInstance is called in onPause,
		// onResume and onPageFinished.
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
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Allow mixed content (https pages loading http resources) in compatibility mode and accept third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available without the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);

		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to an app that can view the MIME type, falling back to the browser.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent content = new Intent(Intent.ACTION_VIEW);
				content.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(content);
				} catch (ActivityNotFoundException err) {
					// Second attempt through the browser; if that also finds no activity, only a
					// toast is shown.
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// If a navigation page was passed in, load it from the assets.
		String page = "";
		// getStringExtra returns null when the extra is absent, and the check below treats null
		// the same as empty.
		Intent i = getIntent();
		if (i != null) {
			page = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && page != null && !page.equals("") && isAssetPage(page)) {
			String content = "file:///android_asset/Html95166" + page;
			webView.loadUrl(content);
		} else {
			// A valid navigation page from the intent is loaded on a fresh start; a recreated
			// activity restores its saved WebView history instead.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95166_webview_content));
			}
		}
		// Load in the DEFAULT position ad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	/**
	 * Percent-decodes the page, strips tabs, newlines and carriage returns, turns backslashes into
	 * slashes, and rejects the page if any segment is exactly "..". For example, "%2E%2E/x"
	 * decodes to "../x" and is rejected, and "a\..\b" becomes "a/../b" and is rejected, while
	 * "a/..b" passes because "..b" is not "..".
	 */
	private static boolean isAssetPage(String page) {
		String path = Uri.decode(page).replaceAll("[\\t\\n\\r]", "").replace('\\', '/');
		for (String segment : path.split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/*** Application state saving methods ***/
	@Override
	public void onSaveInstanceState(Bundle webViewState) {
		super.onSaveInstanceState(webViewState);
		// The WebView's back/forward state goes into the bundle too; onCreate restores it when the
		// activity is recreated.
		webView.saveState(webViewState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept so that page callbacks can expand and collapse its action view later.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load ad in the corresponding layout
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is nothing to go back to does the
		// key reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// reload fires onPageStarted again, which restarts the refresh animation.
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing is paused here and restarted in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches the requestPermissions calls in ChromeClient. A pending callback and
		// origin are also required; any other result goes to the superclass.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			// Granted only if there are results and all of them are granted
			boolean granted = grantResults.length > 0;
			// Example: results [GRANTED, DENIED] give false, and an empty array (an interrupted
			// request) also gives false.
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			// The third argument false tells the WebView not to retain the decision. The fields
			// are cleared afterwards so a later code-1 result with no pending prompt goes to
			// super.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Fine and coarse location are always requested together.
	 */
	private static String[] locationPermissions = new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

	private final class ChromeClient extends WebChromeClient {

		private ChromeClient() {
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,
		                                    WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If necessary, ask for the Android permissions needed for Location
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95166.this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						android.support.v4.content.ContextCompat.checkSelfPermission(Html95166.this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Check if we should show an explanation to the user about why we need the permission
					geoCallback = callback;
					// Stored before asking so that onRequestPermissionsResult, or the dialog
					// buttons, can answer the WebView later.
					geoOrigin = origin;
					// When the platform says a rationale should be shown, an explanatory dialog
					// comes before the system request.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95166.this, ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95166.this, ACCESS_COARSE_LOCATION)) {

						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// One listener serves both buttons: positive starts the system
								// request, and negative denies the origin at once.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95166.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						// Cancelling the dialog (back key or outside touch) is treated the same as
						// the negative button.
						new android.support.v7.app.AlertDialog.Builder(Html95166.this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						}).create().show();
					} else {
						// With no rationale needed, the system permission request starts straight
						// away.
						ActivityCompat.requestPermissions(Html95166.this, locationPermissions, 1);
					}
				} else {
					// Allow geolocation in this origin
					callback.invoke(origin, true, false);
				}
			} else {
				// Deny geolocation in this origin
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class WebClient extends WebViewClient {
		/**
		 * The last navigation target recorded by handleUrl and both launch helpers; the
		 * about:blank branch reads it to replay or reload.
		 */
		String lastUrl = "";

		private WebClient() {
		}

		/**
		 * Builds the intent through IntentHelper.createIntent and starts it. It returns true on
		 * success; any exception produces a toast and returns false.
		 */
		private boolean launchIntent(Uri intentUri, String errorId) {
			lastUrl = intentUri.toString();
			try {
				Intent i = IntentHelper.createIntent(intentUri, errorId);
				startActivity(i);
				return true;
			} catch (Exception err) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the app has consumed the navigation and false to let the WebView load
		 * it. Checks run in order: app links, special schemes, then the openExternally branch,
		 * then the internal asset URL, then about:blank, then the default case.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// App links are always consumed, even when opening them fails.
			if (UriUtils.isAppLink(uri)) {
				// First try to open the app link
				boolean opened = IntentHelper.openAppLink(Html95166.this, uri);
				if (!opened) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// Special schemes are handed to other apps.
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
			} else if (openExternally) {
				Uri fallback = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					// Open the fallback URL in the browser.
					fallback = IntentFactory.toExternalUri(uri);
					url = fallback.toString();
					try {
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				} catch (Exception err) {
					// The link could not be opened; tell the user.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					if (fallback != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallback)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView handle this internal asset URL itself.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Example: if lastUrl was "tel:123", the tel link is handed to handleUrl again so
				// the dialer reopens. A lastUrl with any other scheme is loaded into the WebView
				// instead.
				Uri last = Uri.parse(lastUrl);
				boolean delegated = false;
				if (last != null) {
					String lastScheme = last.getScheme();
					delegated = "andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (delegated) {
					handleUrl(view, last);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				// Store and return false to let the regular WebView do its business.
				lastUrl = url;
				return false;
			}
			// Every special-scheme branch above reaches this line, so the WebView never tries to
			// load those URIs itself.
			return true;
		}

		/**
		 * The overload used from API 24 onward, where the request already carries a parsed Uri.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading anything, and lastUrl records it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * lastUrl is set before the attempt, so an about:blank navigation that follows can replay
		 * it. An errorNlsStringId of 0 suppresses the toast on failure.
		 */
		private boolean launchActivityForUri(String action, Uri uri, int errorNlsStringId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception err) {
				if (errorNlsStringId != 0) {
					Toast.makeText(getApplicationContext(), errorNlsStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView webView, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag set by onPageStarted, collapses the refresh view, and syncs cookies
			// so they are persisted after each page.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			// Sets loading before animating, so that a menu created mid-load starts the animation
			// too.
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}
	}
}
