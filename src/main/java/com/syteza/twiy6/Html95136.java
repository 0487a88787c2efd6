/*
 * Shows bundled HTML pages in a WebView and hands links with special schemes, downloads and
 * location requests to other apps or to the system. onCreate configures the WebView and picks the
 * first page from an intent extra, from saved state, or from a string resource. PageWebViewClient
 * sends every navigation through handleUrl, which either lets the WebView load it or launches an
 * intent, and records lastUrl so a later about:blank can be replaced. PageChromeClient answers
 * geolocation prompts, and when a runtime permission is missing it keeps the callback in fields
 * until onRequestPermissionsResult receives request code 1. pageLoading and refreshItem link page
 * start and finish to the refresh menu item's action view.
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

public class Html95136 extends AndromoActivity {
	/**
	 * Shared by all instances and used only by isParentReachable, which passes it this activity
	 * and the "material" key.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	//region Other Members
	int defaultState = -1;
	private int pendingState = -1;

	WebView webView;
	MenuItem refreshItem;

	/**
	 * When true, handleUrl's external-link branch takes over, including sms and smsto, which then
	 * skip their own branch.
	 */
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restart the
	 * animation if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting and the prompt handling; while false, every
	 * geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives five zoom and viewport settings at once in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Requested together with request code 1, the code onRequestPermissionsResult checks for.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Holds a pending geolocation prompt between the permission request and its asynchronous
	 * result; geoOrigin is set alongside it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	//endregion

	//region WebView Setup
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95136_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage is placed under the app's private data directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content and third-party cookie settings exist only from Lollipop on, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps the on-screen zoom buttons hidden while pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView does not download files itself: each download URL goes to an app that can
		// view its MIME type, then to IntentHelper.openUrl, and only if both fail does a toast
		// appear.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ignore) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// getStringExtra returns null when the extra is absent, which is why the checks below test
		// for both null and empty.
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && url != null && !url.equals("")) {
			String pUrl = "file:///android_asset/Html95136" + url;
			webView.loadUrl(pUrl);
		} else if (savedInstanceState != null) {
			// Saved state is restored when the activity is recreated. Otherwise the default URL
			// from resources is loaded.
			webView.restoreState(savedInstanceState);
		} else {
			// Fresh start without a usable extra falls back to the URL in resources.
			webView.loadUrl(getString(R.string.Html95136_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Start the loading animation if a page is currently loading.
		refreshItem = menu.findItem(R.id.refresh);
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when there is none does the activity
		// handle the key.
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

		// Pauses the WebView through reflection; see invokeWebViewMethod.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requests made in PageChromeClient; location is allowed only
		// if grantResults is non-empty and every entry is granted, so an empty result counts as a
		// denial.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allow = false;
			if (grantResults.length > 0) {
				allow = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			// The third argument false means the decision is not retained for this origin; the
			// fields are then cleared so a later result cannot reuse them.
			geoCallback.invoke(geoOrigin, allow, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		// The state saved here is what onCreate restores when the activity is recreated.
		webView.saveState(saveInstanceState);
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
	 * Expanding the action view shows loading progress; refreshItem is null until the menu is
	 * created, hence the check.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				int fineLocation = ContextCompat.checkSelfPermission(Html95136.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocation = ContextCompat.checkSelfPermission(Html95136.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				// Both fine and coarse permission must already be granted to allow the origin at
				// once.
				if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before asking because the answer arrives later, in
					// onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;

					// The rationale dialog appears if the system says so for either permission.
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95136.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95136.this, Manifest.permission.ACCESS_COARSE_LOCATION);

					if (showRationale) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
								// OK starts the real permission request; Cancel denies the pending
								// prompt right away; other buttons do nothing.
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95136.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog by back or an outside touch also denies the
						// prompt.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95136.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html95136.this, LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				// Geolocation off: deny without retaining the decision.
				callback.invoke(origin, false, false);
			}
		}
	}

	final private class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or launched; handleUrl reads it when about:blank arrives, to decide
		 * whether to replay or reload.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is set before the launch, so failed launches are recorded too; any exception is
		 * caught, and a resource id of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ignore) {
				if (errorMessageResId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntent, but the intent comes from IntentHelper.createIntent for the given
		 * scheme and failure always shows the generic toast.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ignore) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL and false when it should; branches
		 * are tried in order, so app links win over every scheme check.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95136.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone call.
				Uri phoneUri = UriUtils.toDialUri(uri);
				// ACTION_DIAL opens the dialer with the number filled in without placing the call.
				uri = IntentFactory.prepareUri(phoneUri, 5432);
				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Text message.
				uri = IntentFactory.prepareUri(uri, 5432);
				launchUriIntent(uri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Email message.
				uri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Map location.
				uri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Google Play app link.
				uri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// YouTube video.
				uri = IntentFactory.prepareUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				String externalUri = null;
				Uri resolvedUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlString;
						return false;
					} else {
						resolvedUri = IntentFactory.toExternalUri(uri);
						externalUri = resolvedUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), externalUri);
						} catch (ActivityNotFoundException ignore) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = externalUri;
						return true;
					}
				} catch (Exception ignore) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					} else if (resolvedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUri;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}
				}
			} else {
				// This exact asset URL is always left to the WebView.
				if ("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(urlString)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean handledAsSpecialScheme = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						handledAsSpecialScheme =
							"andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme);
					}

					if (handledAsSpecialScheme) {
						// Handle the last special-scheme URL again.
						handleUrl(view, lastUri);
						return true;
					} else {
						// Reload the last URL instead of the blank page.
						view.loadUrl(lastUrl);
						return true;
					}
				} else {
					// Regular in-browser URL.
					lastUrl = urlString;
					return false;
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies set during the page load to storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used from Android N on; older versions call the String overload below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is blocked by returning true, and lastUrl takes that value.
			if (urlString != null && !urlString.equals("")) {
				Uri uri = Uri.parse(urlString);
				return this.handleUrl(view, uri);
			}

			lastUrl = urlString;
			return true;
		}
	}
	//endregion

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95136_activity_title);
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
		return helper.isReachable(this, "material");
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
	 * Looks up a public no-argument WebView method by name and calls it; if the method is missing
	 * or the call fails, nothing happens, and a null webView is skipped.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}
}
