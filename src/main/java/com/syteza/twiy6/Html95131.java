/*
 * Hosts one WebView that shows a bundled HTML asset page or a configured start URL, and hands
 * links with non-web schemes, and downloads, to other apps. onCreate configures the WebView and
 * installs two nested clients. The WebViewClient routes each navigation and tracks loading. The
 * WebChromeClient grows database quotas and answers geolocation prompts. The clients share the
 * activity's fields: pageLoading drives the refresh menu item's action view, and a location
 * request parks its callback and origin in pendingGeoCallback and pendingGeoOrigin until a dialog
 * button or onRequestPermissionsResult answers it. onResume and onPause resume or pause the
 * WebView and cookie syncing together.
 */
package com.syteza.twiy6;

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

public class Html95131 extends AndromoActivity
{
	/**
	 * Both location permissions are always requested together under request code 1, the same code
	 * onRequestPermissionsResult matches to finish a pending geolocation prompt.
	 */
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};

	MenuItem refreshMenuItem;

	int initialValue = -1;
	WebView webView;
	private int unusedCounter = -1;
	/**
	 * When true, handleUrlLoading skips the dedicated sms/smsto intent path and sends every URL
	 * not claimed by an earlier scheme check through its external-opening branch.
	 */
	private boolean externalSchemeHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created while a page is still
	 * loading can start the refresh animation late.
	 */
	private boolean pageLoading = false;
	/**
	 * Read in onCreate to switch on WebView geolocation and by the chrome client; while it is
	 * false, every page request for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation answer while the system permission request or rationale
	 * dialog is open; onRequestPermissionsResult invokes it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a public no-argument WebView method by name, ignoring any failure.
	private void invokeNoArgWebViewMethod(String methodName) {
		// getMethod finds public methods, including inherited ones. A missing method, a blocked
		// call and any exception thrown inside the method (wrapped in InvocationTargetException)
		// are all swallowed. A null webView, before onCreate assigns it, is skipped.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Expands the refresh item's action view. If the menu does not exist yet, nothing happens
	 * here, and onCreateOptionsMenu starts the animation instead by checking pageLoading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/* Called when the activity is first created. This is where you should do all of your normal static
	 * set up: create views, bind data to lists, and so on. This method is passed a Bundle object containing
	 * the activity's previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95131_activity_title);

		// The instance must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance(), which throws IllegalStateException otherwise.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// WebSQL databases are kept under this package's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode and per-WebView third-party cookies only exist from Lollipop,
			// hence the version guard.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// setPluginState exists from API 8, so the check is against ECLAIR_MR1 (API 7).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden by the
		// next line.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		// The following settings help to zoom a zoom-able viewPort out to fit within a content space.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView does not save downloads itself. The URL and MIME type go to whatever app
		// views them; failing that, IntentHelper.openUrl tries again, and only when both throw
		// ActivityNotFoundException is a toast shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				// Build and fire off the intent
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// A NAVIGATION_PAGE extra is loaded on a fresh start; a recreated activity restores its
		// saved state. The extra is appended directly to the asset folder path, so it must carry
		// its own leading separator. A missing extra gives null, which the check below treats like
		// an empty one.
		String initialPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			initialPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && initialPage != null && !initialPage.equals("")) {
			webView.loadUrl("file:///android_asset/Html95131" + initialPage);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// Fresh start without an extra: the start URL comes from a string resource.
				webView.loadUrl(getString(R.string.Html95131_webview_content));
			}
		}

		// onDelayedAdLoad repeats this same call into the same container.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	// Called just before the activity becomes visible to the user.
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	// Called just before the activity receives focus. Always followed by onPause().
	@Override
	protected void onResume()
	{
		super.onResume();

		invokeNoArgWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	// Activity partially visible, focus has been lost. Followed by either onResume() if the activity
	// returns back to the front, or by onStop() if it becomes invisible to the user.
	@Override
	protected void onPause()
	{
		super.onPause();

		invokeNoArgWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	// The activity is no longer visible to the user.
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// The final call before the activity is destroyed.
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Return false to NOT allow the base activity (ie AndromoActivity) to set custom window colors.
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// The layout must supply the ids webView1 and contentAdLayout that onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading fires onPageStarted and onPageFinished again, which restart and
					// stop the refresh animation.
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first; only on the first page does the key reach the base
		// activity and close the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("unused")
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	/**
	 * General WebView client class
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * The last URL routed or loaded. When the WebView later reports about:blank, this value
		 * decides whether to re-route it or reload it. The String overload of
		 * shouldOverrideUrlLoading can set it to null or empty.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying, so a following about:blank can re-route it. Any exception
		 * shows the given message (none when the id is 0) and returns false; the callers here
		 * ignore the result.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		// Routes a URL to an external app or lets the WebView load it.
		private boolean handleUrlLoading(WebView webView, Uri url) {
			// Checks run in a fixed order and the first match wins. Returning true means the URL
			// was dealt with here; false lets the WebView load it. App links, tel, mailto, geo,
			// market and vnd.youtube are always sent out, whatever externalSchemeHandling holds.
			String scheme = url.getScheme();
			String urlAsString = url.toString();

			if (UriUtils.isAppLink(url)) {
				if (!IntentHelper.openAppLink(Html95131.this, url)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in but places no call.
				startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432),
						R.string.dialer_not_available);
				return true;
			}

			// With externalSchemeHandling on, sms/smsto skip this and fall into the external
			// branch below.
			if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openWithIntent(IntentFactory.prepareUri(url, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418),
						R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// Every URL entering this branch returns from it, so the checks after it only run
			// while externalSchemeHandling is false.
			if (Html95131.this.externalSchemeHandling) {
				Uri externalUri = null;
				String externalUrl = null;
				// If the conversion throws, externalUri stays null. The fallbacks below then pick
				// the URI shown in the failure toast: the original when it was meant for the
				// WebView, the converted one if conversion had succeeded, otherwise the original.
				try {
					if (UriUtils.shouldLoadInWebView(url)) {
						lastUrl = urlAsString;
						// Let the WebView load it itself
						return false;
					} else {
						externalUri = IntentFactory.toExternalUri(url);
						externalUrl = externalUri.toString();
						try {
							IntentHelper.openUrl(webView.getContext(), externalUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = externalUrl;
						return true;
					}
				} catch (Exception e) {
					// Fall through and report the failure below
				}

				// The URL could not be opened
				if (UriUtils.shouldLoadInWebView(url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
										UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
					lastUrl = urlAsString;
					return true;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
					lastUrl = urlAsString;
					return true;
				}
			}

			// This asset URL goes to the WebView untouched and leaves lastUrl as it was.
			if ("file:///android_asset/webkit/".equals(urlAsString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlAsString)) {
				Uri parsedUrl = Uri.parse(lastUrl);
				boolean handleUrl = false;
				if (parsedUrl != null) {
					String lastScheme = parsedUrl.getScheme();
					handleUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (handleUrl) {
					handleUrlLoading(webView, parsedUrl);
					return true;
				}

				// Reload the last URL
				webView.loadUrl(lastUrl);
				return true;
			}

			// Any other URL is remembered and loaded by the WebView itself.
			lastUrl = urlAsString;
			return false;
		}

		/**
		 * Like startActivityForUri, but the intent is built by IntentHelper from the URI and
		 * scheme, and a failure always shows the generic message.
		 */
		private boolean openWithIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Platforms from API 24 call this overload and older ones the String overload; both end in
		 * handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed, so nothing loads, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlLoading(view, Uri.parse(url));
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Paired with onPageFinished, which clears the flag, collapses the action view and
			// flushes cookies to storage.
			pageLoading = true;

			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	/**
	 * General WebViewChromeClient class
	 */
	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The database gets twice its estimated size, regardless of the current quota. For
			// example, an estimate of 5 MB is granted 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize); // Update the quota to be the double the size of the estimated amount.
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Only allow geolocation when it is enabled.
			if (Html95131.this.geolocationEnabled) {
				// Both permissions must already be granted. The answer is passed with
				// retain=false, so the WebView asks again on the next request instead of
				// remembering it.
				if (ContextCompat.checkSelfPermission(Html95131.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html95131.this,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Already have permission to use location
					callback.invoke(origin, true, false);
				} else {
					// Require permission to use the location
					Html95131.this.pendingGeoCallback = callback;
					Html95131.this.pendingGeoOrigin = origin;
					// The rationale is shown if the user denied either permission before. OK
					// requests the permissions under code 1; Cancel or dismissing the dialog
					// denies the page directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95131.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html95131.this,
							Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Has previously denied permission - need to provide a rationale for permission use then requests permission
						String permissionRationale = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener fixLocationClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95131.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Html95131.this.pendingGeoCallback.invoke(
												Html95131.this.pendingGeoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Html95131.this.pendingGeoCallback.invoke(
										Html95131.this.pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95131.this).setMessage(permissionRationale).
							setPositiveButton(android.R.string.ok, fixLocationClick).setNegativeButton(android.R.string.cancel, fixLocationClick).setOnCancelListener(cancelListener).create().show();
					} else {
						// Has not denied permission before; request permission
						ActivityCompat.requestPermissions(Html95131.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				// Location was called but is currently disabled; disallow permission
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// The saved state is used by onCreate when the activity is recreated.
		webView.saveState(out);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access counts as granted only when every result is granted. For example, [GRANTED,
		// DENIED] gives false, and an empty array, from an interrupted request, also gives false.
		// Clearing the pending fields afterwards sends later results to the base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean locationGranted = false;
			if (grantResults.length > 0) {
				locationGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						locationGranted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, locationGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(Html95131.this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// The analytics title is the same string resource used for the toolbar title in onCreate.
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95131_activity_title);
	}

}
