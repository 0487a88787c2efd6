/*
 * Shows pages from a bundled asset folder in a WebView, with a toolbar refresh item that shows
 * progress while a page loads. onCreate sets up the WebView (JavaScript, DOM and database storage,
 * zoom, cookies, downloads) and chooses what to load: an intent extra on a fresh start, saved
 * history on recreation, or a string resource otherwise. An inner WebViewClient sets the loading
 * flag that the options menu reads, and routes link clicks by scheme, handing tel, sms, mailto,
 * geo, market and similar links to other apps while remembering the last URL it handled. An inner
 * WebChromeClient answers geolocation prompts, storing the callback and origin in fields until
 * onRequestPermissionsResult supplies the user's answer.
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95173 extends AndromoActivity {

	int unusedCounter = -1;

	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult acts only on results carrying that code.
	 */
	private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	private int pendingRequestCode = -1;

	//region Variables
	private boolean handleUrlsExternally = false;
	/**
	 * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it so a
	 * menu built in the middle of a load still shows progress.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt without asking for permissions.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom and viewport settings in onCreate; the on-screen zoom buttons stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;

	WebView webView;
	MenuItem refreshMenuItem;
	/**
	 * Set together only when a permission request or rationale dialog is about to be shown, and
	 * cleared together after onRequestPermissionsResult answers the page.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	//endregion

	//region Methods
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95173_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection. Any
	 * lookup or invocation failure is swallowed, so a method that does not exist is a no-op. A
	 * null webView also makes this a no-op.
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * The null check matters because onPageStarted can fire before onCreateOptionsMenu has stored
	 * the item; onCreateOptionsMenu then catches up using the loading flag.
	 */
	protected final void showRefreshProgress() {
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
	}

	private static boolean staysInAssetFolder(String assetUrl) {
		for (String segment : Uri.parse(assetUrl).getPathSegments()) {
			for (String part : segment.split("[/\\\\]")) {
				if (part.equals("..")) {
					return false;
				}
			}
		}
		return true;
	}
	//endregion

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//region Activity Overrides
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		
        // Set screen title
        setToolbarTitle(R.string.Html95173_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which throw IllegalStateException when no instance has been created.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());

		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// To enable JavaScript
			webView.setWebViewClient(new HtmlViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);

		// The storage path is built from the package name, so it follows the app's own data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		final int API = android.os.Build.VERSION.SDK_INT;
		// Mixed content mode and per-WebView third-party cookies exist only from Lollipop.
		// Compatibility mode lets some insecure subresources load inside secure pages.
		if (API >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Do things for lollipop and above sdk
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// The plugin setting is applied only above API 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		////////////////////////////////////////////////////////////////////////////////////////////////
		// DOWNLOAD

		webView.setDownloadListener(new DownloadListener() {
			// First asks the system to view the URL with the MIME type the server reported. If no
			// activity matches, IntentHelper.openUrl is tried with the bare URL, and a toast
			// appears only when that fails too.
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimeType,
										long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {

					startActivity(i);
				} catch (ActivityNotFoundException ex) {

					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException exotk) {
						Toast.makeText(Html95173.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					return;
				}
			}
		});

		////////////////////////////////////////////////////////////////////////////////////////////////
		// LOAD CONTENT
		String contentUrl = "";
		Intent activityIntent = getIntent();
		if (activityIntent != null) {
			// The extra is a path that gets appended to the asset folder base, so it is expected
			// to begin with a slash.
			contentUrl = activityIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// On a fresh start the intent extra is loaded. A recreated activity, or a null or empty
		// extra, or one that fails the asset check, falls through to the restored history or the
		// default page.
		if (savedInstanceState == null && contentUrl != null && !contentUrl.equals("") && staysInAssetFolder("file:///android_asset/Html95173" + contentUrl)) {

			String loadUrl = "file:///android_asset/Html95173" + contentUrl;
			webView.loadUrl(loadUrl);

		} else if (savedInstanceState != null) {
			// Restores the back/forward history that onSaveInstanceState stored, so the page last
			// shown comes back without reading the intent again.
			webView.restoreState(savedInstanceState);
		} else {

			webView.loadUrl(getString(R.string.Html95173_webview_content));
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the WebViewClient callbacks can expand and collapse the progress view on this
		// item.
		this.refreshMenuItem = menu.findItem(R.id.refresh);

		if (this.loading) {
			showRefreshProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first; only when there is no page to go back to does the
		// key reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

			webView.goBack();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the refresh item is handled here; every other item goes to the superclass.
		if (item.getItemId() != R.id.refresh) {

			return super.onOptionsItemSelected(item);
		}

		if (webView != null) {

			webView.reload();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection. onResume resumes it the same way.
		invokeWebViewMethod("onPause");

		// Stops cookie syncing while the screen is paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes, or arriving when no prompt is waiting, go to the
		// superclass.
		if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {

			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			return;
		}

		// An empty grantResults array counts as denied. Otherwise every entry must be granted:
		// {GRANTED, DENIED} gives false.
		boolean allGranted = false;

		if (grantResults.length > 0) {
			allGranted = true;

			for (int i : grantResults) {

				if (i != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;

					break;
				}
			}
		}

		// Passing false for retain means the WebView asks again on the next prompt. The fields are
		// cleared afterwards so a later result cannot answer the same prompt twice.
		this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
		this.pendingGeoCallback = null;
		this.pendingGeoOrigin = null;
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

		// The WebView history saved here is restored in onCreate when the activity is recreated.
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

	//endregion

	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}



	//region Nested Classes
	private final class HtmlChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		/**
		 * Denies at once when geolocation is off and allows at once when both permissions are
		 * already held. Otherwise it stores the callback and requests the permissions, showing a
		 * rationale dialog first when the system says one should be shown.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			if (!Html95173.this.geolocationEnabled) {

				callback.invoke(origin, false, false);

				return;
			}

			final boolean accessFineLocation = ContextCompat.checkSelfPermission(Html95173.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			final boolean accessCoarseLocation = ContextCompat.checkSelfPermission(Html95173.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			// Both permissions must be held to allow immediately. If either is missing, both are
			// requested.
			if (accessFineLocation && accessCoarseLocation) {
				callback.invoke(origin, true, false);

				return;
			}

			// Stored before any request so that onRequestPermissionsResult can answer the page
			// once the user responds.
			Html95173.this.pendingGeoCallback = callback;
			Html95173.this.pendingGeoOrigin = origin;

			// When neither permission needs a rationale, the system request goes out directly and
			// the dialog below is skipped.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95173.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95173.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

				ActivityCompat.requestPermissions(Html95173.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);

				return;
			}

			String message = Html95173.this.getString(R.string.location_permission_request);

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {

					// OK moves on to the system permission request. Cancel denies the page
					// immediately.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html95173.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							Html95173.this.pendingGeoCallback.invoke(Html95173.this.pendingGeoOrigin, false, false);

							break;
					}
				}
			};

			DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {

					// Dismissing the dialog with back or a tap outside it also denies the page.
					Html95173.this.pendingGeoCallback.invoke(Html95173.this.pendingGeoOrigin, false, false);
				}
			};

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95173.this);
			builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
		}
	}

	private final class HtmlViewClient extends WebViewClient {

		/**
		 * Holds the last URL the client handled or let through; the about:blank branch of
		 * handleUrl replays it.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {

		}

		@Override
		public final void onPageFinished(WebView view, String url) {

			// Clears the loading flag, collapses the progress view and flushes cookies to storage
			// once a page finishes.
			Html95173.this.loading = false;
			if (Html95173.this.refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(Html95173.this.refreshMenuItem);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {

			Html95173.this.loading = true;
			showRefreshProgress();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Used on API 24 and up; both overloads share handleUrl.
			return this.handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL returns true, which cancels the load, and lastUrl keeps that
			// value.
			if (urlString == null || urlString.equals("")) {
				this.lastUrl = urlString;

				return true;
			}
			return handleUrl(view, Uri.parse(urlString));
		}

		/**
		 * Records the URL before trying to launch it. If the launch fails, a toast is shown only
		 * when the resource id is non-zero, and false is returned. The callers in handleUrl ignore
		 * that result and still return true.
		 */
		private boolean startIntentForUri(String intentAction, Uri uri, int errorTextResourceId) {

			this.lastUrl = uri.toString();
			try {

				Intent intent = new Intent(intentAction, uri);
				Html95173.this.startActivity(intent);

				return true;
			} catch (Exception ex) {

				if (errorTextResourceId != 0) {

					Toast.makeText(Html95173.this.getApplicationContext(), errorTextResourceId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		/**
		 * Builds the intent through IntentHelper for the given scheme. Any failure shows the
		 * generic no-app toast and returns false.
		 */
		private boolean openUriWithIntent(Uri uri, String scheme) {

			this.lastUrl = uri.toString();

			try {

				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html95173.this.startActivity(intent);

				return true;
			} catch (Exception e) {

				Toast.makeText(Html95173.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		/**
		 * Returning true cancels the WebView load and returning false lets it proceed. App links
		 * and the tel, mailto, geo, market and vnd.youtube schemes always go to other apps. sms
		 * and smsto take their own branch only while links are not handled externally; otherwise
		 * they fall into the external branch with every other URL. URLs that reach neither branch
		 * load in the WebView, apart from two special cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			String scheme = uri.getScheme();

			String uriString = uri.toString();

			if (UriUtils.isAppLink(uri)) {

				if (!IntentHelper.openAppLink(Html95173.this, uri)) {

					Toast.makeText(Html95173.this.getApplicationContext(), Html95173.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				this.lastUrl = uri.toString();

				return true;

			} else if ("tel".equals(scheme)) {

				// ACTION_DIAL opens the dialer with the number filled in but does not place the
				// call.
				this.startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;

			} else if (!Html95173.this.handleUrlsExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {

				this.openUriWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;

			} else if ("mailto".equals(scheme)) {

				this.startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;

			} else if ("geo".equals(scheme)) {

				this.startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;

			} else if ("market".equals(scheme)) {

				this.startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;

			} else if ("vnd.youtube".equals(scheme)) {

				this.startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;

			} else if (Html95173.this.handleUrlsExternally) {

				// Declared outside the try so that the catch block can tell whether the external
				// URI was already built before the failure.
				Uri marketUri = null;
				String marketUriString = null;
				try {

					if (UriUtils.shouldLoadInWebView(uri)) {

						this.lastUrl = uriString;

						return false;
					}

					marketUri = IntentFactory.toExternalUri(uri);
					marketUriString = marketUri.toString();

					try {

						IntentHelper.openUrl(view.getContext(), marketUriString);
					} catch (ActivityNotFoundException exotk) {

						Toast.makeText(Html95173.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = marketUriString;

					return true;
				} catch (Exception otherEx) {

					// A URL that should stay in the WebView gets a failure toast but is still
					// cancelled. If the external URI was built, it is reported and recorded
					// instead of the original.
					if (UriUtils.shouldLoadInWebView(uri)) {

						Toast.makeText(Html95173.this.getApplicationContext(), Html95173.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();

					} else if (marketUri != null) {

						Toast.makeText(Html95173.this.getApplicationContext(), Html95173.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(marketUri)), Toast.LENGTH_SHORT).show();

						this.lastUrl = marketUriString;

						return true;
					} else {

						Toast.makeText(Html95173.this.getApplicationContext(), Html95173.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = uriString;

					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(uriString)) {

				// Do nothing.

				return false;

			} else if ("about:blank".equalsIgnoreCase(uriString)) {

				// Replays lastUrl. A scheme handed to another app is passed through handleUrl
				// again: after "tel:123", an about:blank load dials again. Any other URL is loaded
				// into the WebView.
				Uri lastUri = Uri.parse(this.lastUrl);
				String lastScheme = lastUri == null ? "file" : lastUri.getScheme();
				if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {

					this.handleUrl(view, lastUri);
                    return true;
				} else {

					view.loadUrl(this.lastUrl);

					return true;
				}
			}

			// Every URL that reaches this point is recorded and loads in the WebView.
			this.lastUrl = uriString;

			return false;
		}
	}
	//endregion
}
