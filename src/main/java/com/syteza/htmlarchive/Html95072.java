/*
 * Shows bundled or remote HTML content in a WebView inside a toolbar activity, and routes special
 * links out to other apps. onCreate configures the WebView, attaches the chrome and navigation
 * clients and picks the first page. The navigation client's handleUrl decides for each link
 * whether the WebView loads it or an external intent handles it. The chrome client asks for
 * runtime location permission and parks the WebView's callback in fields that
 * onRequestPermissionsResult later answers and clears. pageLoading and refreshItem keep the
 * toolbar refresh animation in step with page loads.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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

/**
 * Activity hosting one WebView; lifecycle callbacks forward pause and resume to the WebView and
 * keep cookie syncing running only while it is in the foreground.
 */
public class Html95072 extends AndromoActivity {
	WebView webView;

	MenuItem refreshItem;

	int initialState = -1;
	private int savedState = -1;

	/**
	 * When true, handleUrl opens links outside the WebView and skips the sms shortcut; as
	 * initialized here it is false.
	 */
	private boolean externalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still start
	 * the refresh animation.
	 */
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

	/**
	 * Location callback and origin awaiting a permission answer; both are set together and read by
	 * the dialog listeners and onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private final static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(final String name) {
		// Reflection lets the call compile and run even where the named method is absent, and any
		// lookup or invocation failure is swallowed so lifecycle handling continues.
		if (webView != null) {
			try {
				final Method pause = WebView.class.getMethod(name);
				pause.invoke(webView);
			} catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
			}
		}
	}

	protected final void startRefreshAnimation() {
		// The refresh item exists only after onCreateOptionsMenu, so calls before the menu is
		// built do nothing; onPageFinished collapses the item again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private static ParentChecker parentHelper = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95072_activity_title);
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
		return parentHelper.isReachable(this, "material");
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
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95072_activity_title);

		// Must run before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		android.webkit.CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client answers location prompts and database quota requests for pages.
		webView.setWebChromeClient(new GeoChromeClient());

		// Location access is only switched on for the WebView when the flag is true; otherwise the
		// prompt handler denies every origin.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed HTTP and HTTPS content is allowed in compatibility mode and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All zoom-related settings follow one flag; on-screen zoom buttons stay hidden so only
		// pinch gestures zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				// A download is handed to any app that can view the URL with its MIME type, then
				// to IntentHelper.openUrl, and only if both find no app is a toast shown.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String initialPage = "";
		Intent intent = getIntent();
		if (intent!=null) {
			initialPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (initialPage!=null && !initialPage.equals("") && savedInstanceState == null) {
			final String corrected = "file:///android_asset/Html95072" + initialPage;
			webView.loadUrl(corrected);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95072_webview_content));
		}

		// The ad is loaded after the content so the layout already holds the ad container.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// Pages can start loading before the menu exists, so the animation is started here if a
		// load is in progress.
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, @NonNull final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first steps through the WebView's history and leaves the activity only when
			// there is no earlier page.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		final int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// Reload triggers onPageStarted, which restarts the refresh animation.
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");

		// Stops cookie syncing while in the background; onResume starts it again.
		android.webkit.CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   @NonNull final String permissions[], @NonNull final int[] grantResults) {
		// Request code 1 matches both requestPermissions calls in the chrome client; other codes,
		// or results with nothing pending, go to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// Location is allowed only if every requested permission was granted, e.g. fine
			// granted and coarse denied gives false. An empty result array, as when the request is
			// interrupted, is treated as a denial.
			if (grantResults.length > 0) {
				boolean passed = true;
				for (final int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						passed = false;
						break;
					}
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, passed, false);
			} else {
				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			}
            // Clearing the pending pair lets a later unrelated result with the same code fall
            // through to the superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		android.webkit.CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so history survives recreation.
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

	/**
	 * Answers the WebView's storage and location requests on behalf of pages.
	 */
	private final class GeoChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimated size, e.g. an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both permissions must already be held to allow the origin straight away; the
				// final false means the WebView does not remember the decision.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95072.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html95072.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The Android permissions have been granted.
					callback.invoke(origin, true, false);
				} else {
					// Saved before any dialog or request so the asynchronous answers below can
					// reach the WebView's callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If either permission warrants an explanation, a dialog is shown first and
					// only its positive button requests the permissions.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95072.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html95072.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// A rationale should be shown before asking again.
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95072.this, locationPermissions, 1);
										break;
									case Dialog.BUTTON_NEGATIVE:
										// Declining or cancelling the dialog denies the page
										// without asking the system.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Deny the web view's location request
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95072.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// We're showing the permission request
						ActivityCompat.requestPermissions(Html95072.this, locationPermissions, 1);
					}
				}
			} else {
				// Location is disabled for this activity, so every origin is refused.
				callback.invoke(origin, false, false);
			}
		}

	}

	/**
	 * Decides for each navigation whether the WebView loads the URL or another app handles it, and
	 * drives the refresh animation and cookie sync around page loads.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or loaded; handleUrl replays it when navigation lands on about:blank.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clearing the flag first keeps a menu built afterwards from restarting the animation.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes cookies from the finished page to storage right away.
			android.webkit.CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// On API 24 and later the request form is used; both forms return handleUrl's answer,
			// where true means the WebView does not load the URL.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed so the WebView does not navigate, and are still
			// recorded in lastUrl.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Recorded before launching so an about:blank navigation can replay this URI. Any failure
		 * shows a toast and returns false, though the sms caller consumes the link either way.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html95072.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Checks run in a fixed order: app links, tel, sms (only with externalLinks off), mailto,
		 * geo, market, vnd.youtube, then the external-link branch, then WebView fallbacks. Each
		 * matched scheme returns true so the WebView does not try to load a URL it cannot render.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlToLoad = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95072.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true; // handled
			}
			if ("tel".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!externalLinks) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
			if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Only URIs that UriUtils says belong in the WebView load there; every other URL is
			// converted and sent to a browser, and every failure path still consumes it.
			if (externalLinks) {
				// Links leaving the app are opened outside the WebView.
				Uri browserUri = null;
				String browserUrl = null;
				try {
					final boolean isAndromoUri = UriUtils.shouldLoadInWebView(uri);

					if (isAndromoUri) {
						lastUrl = urlToLoad;
						return false;
					}

					browserUri = IntentFactory.toExternalUri(uri);
					browserUrl = browserUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), browserUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = browserUrl;
					return true;
				} catch (Exception e) {
					// The toast shows the most useful form available: the original URI when it was
					// meant for the WebView, the converted URI if conversion succeeded, else the
					// original.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (browserUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
						lastUrl = browserUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlToLoad;
					return true;
				}
			}
			// This asset URL is left to the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(urlToLoad)) {
				return false;
			}
			// Navigating to about:blank replays the previous URL instead. If that URL used one of
			// the listed special schemes it goes back through handleUrl, otherwise the WebView
			// reloads it, so the blank page is never shown.
			if ("about:blank".equalsIgnoreCase(urlToLoad)) {
				boolean wasAndromoSchemeUsed = false;
				final Uri imageLink = Uri.parse(lastUrl);
				if (imageLink != null) {
					final String lastUrlScheme = imageLink.getScheme();
					wasAndromoSchemeUsed =
							("andromo".equals(lastUrlScheme) ||
									"tel".equals(lastUrlScheme) ||
									"mailto".equals(lastUrlScheme) ||
									"geo".equals(lastUrlScheme) ||
									"market".equals(lastUrlScheme) ||
									"vnd.youtube".equals(lastUrlScheme) ||
									"sms".equals(lastUrlScheme) ||
									"smsto".equals(lastUrlScheme)
							);
				}
				if (wasAndromoSchemeUsed) {
					handleUrl(view, imageLink);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Ordinary URLs are remembered and returned false so the WebView loads them
				// itself.
				lastUrl = urlToLoad;
				return false; // handler did not consume URL.
			}
		}

		/**
		 * Records the URI for about:blank replay and starts the action. A fallback id of 0
		 * suppresses the toast, and any failure, not only a missing app, returns false.
		 */
		private boolean launchIntentWithFallback(String action, final Uri uri, int fallbackMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html95072.this.startActivity(intent);
				return true;
			} catch (android.content.ActivityNotFoundException ex) {
				if (fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			} catch (Exception ex) {
				if (fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

	}

}
