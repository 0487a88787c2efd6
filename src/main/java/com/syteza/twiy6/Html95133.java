/*
 * Hosts a WebView that shows bundled HTML pages, or restored state, inside a toolbar activity and
 * routes navigations that leave the page to other apps. ArchiveWebViewClient decides per URL
 * whether the WebView loads it or an Intent is started, and it keeps lastUrl so that a later
 * about:blank navigation can replay the previous target. ArchiveWebChromeClient answers
 * geolocation prompts; when a runtime permission request is needed it parks the callback in
 * pendingGeoCallback/pendingGeoOrigin until onRequestPermissionsResult answers it. Page start and
 * finish toggle the loading flag and the refresh menu item's action view, and lifecycle callbacks
 * pause and resume the WebView and cookie syncing.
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

public class Html95133 extends AndromoActivity {

	private final class ArchiveWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the estimate, not to what is already used: an
			// estimatedSize of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// geolocationEnabled starts false and nothing in this class sets it, so with that
			// value every prompt falls to the final else and is denied.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html95133.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html95133.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					// The final false means the grant is not retained, so each new prompt for the
					// origin comes back through here.
					callback.invoke(origin, true, false);
				}
				else {
					// Stored on the activity so that the dialog buttons or
					// onRequestPermissionsResult can answer later; a second prompt arriving before
					// that answer overwrites the first callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// A rationale dialog is shown only when the system asks for one for either
					// permission; otherwise the request goes straight out.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95133.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html95133.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the check in
										// onRequestPermissionsResult, or the parked callback is
										// never answered.
										ActivityCompat.requestPermissions(Html95133.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or an outside touch counts as a denial,
						// so the page is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html95133.this);
						dialogBuilder.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else {
						ActivityCompat.requestPermissions(Html95133.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Last URL this client handled or handed off; the about:blank branch of handleUrl reads it
		 * to replay that navigation.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is recorded before the attempt, so it holds the URI even when no activity
		 * handles it. Any exception returns false; an errorMessageId of 0 suppresses the toast.
		 */
		private boolean startActionIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * The URL scheme is passed as the default action for IntentHelper to build the Intent
		 * from; any failure shows the generic no-app toast.
		 */
		private boolean startIntentForUri(Uri uri, String defaultIntentAction) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, defaultIntentAction);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the URL has been consumed, so the WebView does not load it, and false
		 * to let the WebView load it. Checks run in order: app links first, then fixed schemes,
		 * then the external-apps branch, then the asset and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String urlScheme = url.getScheme();
			String urlAsString = url.toString();
			if (UriUtils.isAppLink(url)) {
				if (!IntentHelper.openAppLink(Html95133.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			}
			// tel links are handled whatever externalAppsEnabled is: the number is pulled out and
			// rewrapped before ACTION_DIAL.
			if ("tel".equals(urlScheme)) {
				String phoneNumber = UriUtils.getPhoneNumber(url);
				Uri dialIntentUri = IntentFactory.prepareUri(phoneNumber, 5432);
				startActionIntent(Intent.ACTION_DIAL, dialIntentUri, R.string.dialer_not_available);
				return true;
			}
			// sms and smsto are only caught here while externalAppsEnabled is false; when it is
			// true they reach the generic external branch below instead.
			if (!externalAppsEnabled && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
				Uri normalizedUri = IntentFactory.prepareUri(url, 5432);
				startIntentForUri(normalizedUri, urlScheme);
				return true;
			}
			if ("mailto".equals(urlScheme)) {
				Uri normalizedUri = IntentFactory.prepareUri(url, 5418);
				startActionIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(urlScheme)) {
				Uri normalizedUri = IntentFactory.prepareUri(url, 5418);
				startActionIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(urlScheme)) {
				Uri normalizedUri = IntentFactory.prepareUri(url, 5432);
				startActionIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(urlScheme)) {
				Uri normalizedUri = IntentFactory.prepareUri(url, 5383);
				startActionIntent(Intent.ACTION_VIEW, normalizedUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalAppsEnabled) {
				Uri normalizedUrl = null;
				String urlAsStringWithGoogleParams = null;
				try {
					if (UriUtils.shouldLoadInWebView(url)) {
						lastUrl = urlAsString;
						return false;
					}
					// If this rewrite throws, normalizedUrl stays null and the catch reports the
					// original URL instead.
					normalizedUrl = IntentFactory.toExternalUri(url);
					urlAsStringWithGoogleParams = normalizedUrl.toString();
					try {
						IntentHelper.openUrl(view.getContext(), urlAsStringWithGoogleParams);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlAsStringWithGoogleParams;
					return true;
				}
				catch (Exception e) {
					// Three failure cases: a WebView-bound URL gets a formatted message, a
					// rewritten URL is reported and kept as lastUrl, anything else reports the
					// original.
					if (UriUtils.shouldLoadInWebView(url)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(
								UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
					}
					else if (normalizedUrl != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(normalizedUrl)), Toast.LENGTH_SHORT).show();
						lastUrl = urlAsStringWithGoogleParams;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = urlAsString;
				return true;
			}
			// This asset URL is left for the WebView to load without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(urlAsString)) {
				return false;
			}
			if ("about:blank".equalsIgnoreCase(urlAsString)) {
				Uri lastUri = Uri.parse(lastUrl);
				Boolean handled = false;
				if (lastUri != null) {
					String scheme = lastUri.getScheme();
					if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo"
							.equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme)
							|| "smsto".equals(scheme)) {
						handled = true;
					}
				}
				if (handled) {
					handleUrl(view, lastUri);
					return true;
				}
				else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			// Anything not matched above is recorded and loaded by the WebView itself.
			lastUrl = urlAsString;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// onCreateOptionsMenu reads this flag to restart the refresh animation when the menu
			// is created mid-load.
			loading = false;

			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Cookies are flushed after every finished page so they survive the process.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;

			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = super.shouldInterceptRequest(view, url);
			return response;
		}

		/**
		 * Used on API 24 and later; earlier releases call the String overload below, and both
		 * funnel into handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and stored as lastUrl without loading anything.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			else {
				lastUrl = url;
				return true;
			}
		}
	}

	/**
	 * Both permissions are requested together, and onRequestPermissionsResult requires every entry
	 * to be granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static ParentChecker activityHelper = new ParentChecker();
	WebView webView;
	MenuItem refreshMenuItem;
	int unusedIndex = -1;
	private int savedIndex = -1;

	/**
	 * These flags keep their initial values unless changed elsewhere; they choose geolocation
	 * handling, the URL routing branch and the zoom settings.
	 */
	private boolean externalAppsEnabled = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Non-null only while a geolocation answer is outstanding; cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup or invocation
	 * failures are ignored, and a null webView makes this a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress; onPageFinished collapses it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95133_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * CookieSyncManager is created before the clients can fire, because onPageFinished, onPause
	 * and onResume all call getInstance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95133_activity_title);

		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ArchiveWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is derived from the package name, for example
		// /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookie settings exist only from Lollipop onward, so they
		// are skipped on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four zoom and viewport settings together, while the on-screen
		// zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to an app that views its MIME type, then opened as a plain
		// URL, and only then reported as unopenable.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Intent intent = getIntent();
		String navigationPage = "";
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
			String urlTemplate = "file:///android_asset/Html95133%s";
			String url = String.format(urlTemplate, navigationPage);
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			// Restored state wins over the default content whenever the activity is recreated.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html95133_webview_content));
		}

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be created after onPageStarted has already run, so the animation is started
		// here if a load is still in progress.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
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
		// Back first walks the WebView's history and leaves the activity only when there is no
		// earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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
					webView.reload();
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Only request code 1 with a parked callback is answered here; everything else goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			Boolean success = false;
			// Success needs a non-empty result with every entry granted: {GRANTED, DENIED} or an
			// empty array from a cancelled request both give false.
			if (grantResults.length > 0) {
				success = true;
				for (int w : grantResults) {
					if (w != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
			// Clearing the pending fields makes later results with code 1 pass through to the
			// superclass.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Mirrors onPause: the WebView resumes and cookie syncing restarts each time the activity
		// returns to the foreground.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved view state is restored in onCreate when the activity is recreated.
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
		// The layout must supply webView1 and contentAdLayout, which onCreate looks up by id.
		setContentView(R.layout.webview_main);
	}
}
