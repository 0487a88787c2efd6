/*
 * Hosts a WebView screen that shows bundled HTML pages or a configured starting URL, hands non-web
 * links to other apps, and asks for location permission when a page wants geolocation. onCreate
 * sets up the WebView and picks the first page from an intent extra, saved state, or a string
 * resource. Both shouldOverrideUrlLoading overloads funnel into shouldOverrideUri, which records
 * lastUrl so a later about:blank can replay or reload it. Page start and finish toggle pageLoading
 * and the refresh item's action view. A geolocation prompt is parked in
 * pendingGeoCallback/pendingGeoOrigin until the rationale dialog or onRequestPermissionsResult
 * answers it.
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

public class Html28252 extends AndromoActivity {
	WebView webView;
	/**
	 * -1 acts as a sentinel: onCreate replaces it with AppColors.getDefaultColor only while it
	 * still holds -1.
	 */
	int adType = -1;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;

	private String getPageUrl() {
		String pageUrl = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			String page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
			if (page != null && !page.equals("")) {
				pageUrl = "file:///android_asset/Html28252" + page;
			}
		}

		return pageUrl;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same layout that onCreate fills.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (adType == -1)
			adType = AppColors.getDefaultColor(this);

		setToolbarTitle(R.string.Html28252_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClientHandler());

		// The field initializer has already run, so this reads the constant false unless the field
		// is changed.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new UrlLoadingClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the app's package name, giving the
		// /data/data/<package>/databases/ directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content compatibility and third-party cookies are set only on API 21 and up; older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Enabling and disabling zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when built-in zoom is on, so only pinch zoom is
		// offered.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
				// Downloads are handed to an app that can view the URL with its MIME type. If none
				// exists, IntentHelper.openUrl is tried, and if that also fails the user only sees
				// a toast.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch( ActivityNotFoundException ex2 ) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String pageUrl = getPageUrl();

		// On a fresh start an explicit navigation page wins over the default content; a recreated
		// activity restores its saved state instead.
		if (savedInstanceState == null && pageUrl != null && !pageUrl.equals("")) {
			// An explicit page is loaded only when there is no saved state, so rotating the screen
			// does not reset navigation.
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// With neither a saved state nor a navigation extra, the string resource is loaded as
			// the URL.
			webView.loadUrl(getString(R.string.Html28252_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is nothing to go back to does the
		// activity's default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Refresh reloads the current page and is reported as consumed; every other item goes to
		// the superclass.
		if (itemId == R.id.refresh) {
			if (webView != null)
				webView.reload();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// A page may have started loading before the menu existed. pageLoading replays that missed
		// onPageStarted so the indicator still appears.
		if (pageLoading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	protected final void showLoadingIndicator() {
		// Expanding the refresh item's action view is the loading indicator; onPageFinished
		// collapses it.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Written by onPageStarted and onPageFinished, and read by onCreateOptionsMenu.
	 */
	private boolean pageLoading = false;

	private final class ChromeClientHandler extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Denies without prompting; retain is false, so WebView will ask again for this
				// origin later.
				callback.invoke(origin, false, false);
				return;
			}

			// If fine and coarse location are both already granted, the origin is allowed at once
			// and nothing is stored as pending.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html28252.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
				&& android.support.v4.content.ContextCompat.checkSelfPermission(Html28252.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored so the dialog or onRequestPermissionsResult can answer later; a new prompt
			// overwrites any earlier pending pair.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If the system says either permission needs an explanation, a dialog is shown first.
			// OK requests the permissions, while Cancel or dismissing the dialog denies the
			// origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html28252.this, Manifest.permission.ACCESS_FINE_LOCATION) 
				|| ActivityCompat.shouldShowRequestPermissionRationale(Html28252.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String msg = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Request code 1 must match the check in onRequestPermissionsResult,
							// or the pending callback is never answered.
							ActivityCompat.requestPermissions(Html28252.this, locationPermissions, 1);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html28252.this)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, buttonListener)
					.setNegativeButton(android.R.string.cancel, buttonListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					})
					.create()
					.show();
			} else {
				// Without a rationale to show, permissions are requested directly.
				ActivityCompat.requestPermissions(Html28252.this, locationPermissions, 1);
			}
		}
	}

	private final class UrlLoadingClient extends WebViewClient {
		/**
		 * The last URL that was handed off or loaded; the about:blank branch of shouldOverrideUri
		 * replays or reloads it.
		 */
		String lastUrl = "";

		/**
		 * Called when a page has finished loading; hides the loading indicator
		 * and syncs cookies.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;

			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		/**
		 * Called when a page has started loading; shows the loading indicator.
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		/**
		 * Loading errors are ignored.
		 */
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/**
		 * Notify the host application that a request to load the specified URL
		 * is about to be made.
		 */
		@Override
		public final void onLoadResource(WebView WebView, String url) {
		}

		/**
		 * Notify the host application that a URL is about to be loaded. Empty
		 * URLs are swallowed.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} 

			Uri uri = Uri.parse(url);
			return shouldOverrideUri(view, uri);
		}

		/**
		 * Notify the host application that a URL is about to be loaded in the 
		 * current WebView. Returns true to cancel the current load, otherwise 
		 * false.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override 
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24+ overload; both overloads give the same decision through shouldOverrideUri.
			Uri uri = request.getUrl();
			return shouldOverrideUri(view, uri);
		}

		/**
		 * Returns true when the link was handed to another app or swallowed, and false to let the
		 * WebView load it. Branches are tested in order, and sms/smsto is claimed here only when
		 * handleSchemesInternally is off. Otherwise those schemes fall into the internal-handling
		 * branch.
		 */
		private boolean shouldOverrideUri(WebView view, Uri uri) {
			boolean handled = false;
			String scheme = uri.getScheme();
			String url = null;

			url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				// try andromo:// scheme first
				if (!IntentHelper.openAppLink(Html28252.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				handled = true;
			} else if ("tel".equals(scheme)) {
				// Handle "tel:" scheme uris as a DIAL action rather than a VIEW action
				String number = UriUtils.getPhoneNumber(uri);
				// A tel: link opens the dialer with the number filled in rather than placing a
				// call.
				Uri telUri = IntentFactory.prepareUri(number, 5432);
				startActivityForAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				handled = true;
			} else if (!handleSchemesInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				startSmsActivity(smsUri, scheme);
				handled = true;
			} else if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				handled = true;
			} else if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				handled = true;
			} else if (handleSchemesInternally) {
				Uri httpUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					httpUri = IntentFactory.toExternalUri(uri);
					url = httpUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), url);
					} catch( ActivityNotFoundException ex ) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					handled = true;
				} catch (Exception ex) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uri.toString();
					} else if (httpUri != null) {
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else {
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,	UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uri.toString();
					}
					handled = true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This webkit asset URL is left to the WebView to load.
				handled = false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// For about:blank, a previous link with one of the listed external schemes is
				// dispatched again, e.g. a prior "tel:" link reopens the dialer. Any other
				// previous URL is reloaded in the WebView, and about:blank itself is always
				// consumed.
				Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) 
						|| "mailto".equals(lastScheme) || "geo".equals(lastScheme) 
						|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) 
						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						handled = true;
					}
				}

				if (handled) {
					// The recursive call's result is not used; the branch reports handled either
					// way.
					shouldOverrideUri(view, lastUri);
					handled = true;
				} else {
					view.loadUrl(lastUrl);
					handled = true;
				}
			} else {
				// Any other URL loads normally in the WebView and becomes the new lastUrl.
				handled = false;
				lastUrl = url;
			}

			return handled;
		}

		/*
		 * Intercept resource requests; the default handling is used.
		 */
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		private boolean startSmsActivity(Uri uri, String scheme) {
			boolean handled = false;
			// lastUrl is set before the launch, so an about:blank replay still sees this link even
			// if the launch throws.
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				handled = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}

		/**
		 * Records lastUrl, then starts the intent. Any launch failure shows failedMessage, unless
		 * it is 0, and returns false.
		 */
		private boolean startActivityForAction(String action, Uri uri, int failedMessage) {
			boolean handled = false;
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				handled = true;
			} catch (Exception e) {
				if (failedMessage != 0) {
					Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return handled;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history so onCreate can restore it when the activity is recreated.
		webView.saveState(outState);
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
	protected boolean isParentReachable() {
		// Asks the static ParentChecker whether the parent activity can be reached, passing
		// "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html28252_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	private int unusedIndex = -1;
	/**
	 * While false, sms/smsto links go to startSmsActivity and the internal-handling branch of
	 * shouldOverrideUri is never taken.
	 */
	private boolean handleSchemesInternally = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and whether prompts are answered
	 * at all.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Fine and coarse location are always requested together, so both must be granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static ParentChecker activityHelper = new ParentChecker();

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback and origin is handled here; anything else
		// goes to the superclass.
		if (requestCode != 1 
			|| pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean granted = false;

		// Access is granted only if the results are non-empty and every entry is granted.
		// [GRANTED, DENIED] gives false, and an empty array, as from an interrupted request, also
		// denies.
		if (grantResults.length > 0) {
			granted = true;

			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

		// Clearing the pending pair means a repeated result cannot answer the same prompt twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	// Calls a no-argument WebView method by reflection, ignoring failures.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// Looks up a public no-argument WebView method by name; if it is absent or fails,
				// the call is silently skipped.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected void onResume() {
		super.onResume();

		// Resumes the WebView and restarts cookie syncing; onPause pauses it and stops syncing in
		// the same order.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}
}
