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
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Html95115 extends AndromoActivity {
	WebView webView;

	MenuItem refreshItem;
	int stateCode = -1;
	private int pendingIndex = -1;
	private boolean useIntentFallback = false;

	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set only while a location permission request is outstanding, and cleared when the result
	 * arrives.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ParentChecker helper = new ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95115_activity_title);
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

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95115_activity_title);

		// Set up cookie syncing
		CookieSyncManager.createInstance(this);

		// Set a chrome client for geolocation prompts and database quota
		this.webView = (WebView)this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ArchiveChromeClient());

		// Enable geolocation if required
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		// Set shouldOverrideUrlLoading to receive web events
		this.webView.setWebViewClient(new ArchiveWebViewClient());

		// Enable Javascript
		this.webView.getSettings().setJavaScriptEnabled(true);

		// Allow JavaScript to open windows
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Set light touch
		this.webView.getSettings().setLightTouchEnabled(true);

		// Enable database and DOM storage
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// To allow mixed http/https content and cookies in Android 5+
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		// Enable plugins on API level 8 and above
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom and overview settings
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Download support
		this.webView.setDownloadListener(new DownloadListener() {
			// The download is offered to any app that can view the URL with its MIME type. If none
			// exists, the URL is opened through IntentHelper instead.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri downloadUrl = Uri.parse(url);
				intent.setDataAndType(downloadUrl, mimetype);
				try {
					Html95115.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Load a web view relative to Android assets
		String url = "";
		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			url = currentIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && url != null && !url.equals("")) {
			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append("file:///android_asset/");

			urlBuilder.append("Html95115");

			urlBuilder.append(url);
			webView.loadUrl(urlBuilder.toString());
		} else if (savedInstanceState != null) {
			// Restores the history that onSaveInstanceState wrote with saveState.
			webView.restoreState(savedInstanceState);
		} else {
			url = getString(R.string.Html95115_webview_content);
			webView.loadUrl(url);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		// The page may have started loading before the menu existed, so the refresh animation is
		// started here if a load is still in progress.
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
		// Check if this was the back key
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			// If it was go back to the previous page within the web view
			this.webView.goBack();
			return true;
		}

		// Otherwise allow the OS to handle the event
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Called after super.onPause so the WebView pauses with the activity. The cookie sync
		// stops here and starts again in onResume.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 is the one passed to requestPermissions by the chrome client. An empty
		// grantResults array, which comes from an interrupted request, counts as a denial. Every
		// requested permission must be granted before geolocation is allowed.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = true;
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}

			// Notify the webview client
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);

			// The pending pair is cleared after use so a later result cannot answer the same
			// prompt twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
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

	// Calls a no-argument WebView method by name, ignoring failures
	private void callWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(java.lang.String url, java.lang.String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Grants twice the estimated size so the next write has headroom. For example, an
			// estimate of 1,048,576 bytes yields a 2,097,152-byte quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// If geolocation is enabled in the configuration
			if (Html95115.this.geolocationEnabled) {
				// If this app already has the necessary location permissions granted
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95115.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html95115.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					// Then allow geolocation
					callback.invoke(origin, true, false);
				} else {
					// Store these values
					Html95115.this.pendingGeoCallback = callback;
					// Kept so onRequestPermissionsResult or the dialog listeners can answer the
					// WebView once the user decides.
					Html95115.this.pendingGeoOrigin = origin;

					// If no rationale needs to be shown for either location permission
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95115.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html95115.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						// Then ask for the necessary location permission
						ActivityCompat.requestPermissions(Html95115.this, locationPermissions, 1);
					} else {
						// Get the permission request dialog string
						String permissionRequestMessage = getString(R.string.location_permission_request);

						// On click listener for alert dialog
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Dismiss request
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Ask for permission again
									ActivityCompat.requestPermissions(Html95115.this, locationPermissions, 1);
									break;
								}
							}
						};

						// On cancel listener
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismiss request
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						// Create and show an alert dialog
						new android.support.v7.app.AlertDialog.Builder(Html95115.this).setMessage(permissionRequestMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
					}
				}
			} else {
				// Otherwise disallow geolocation
				callback.invoke(origin, false, false);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "Override" })
	private final class ArchiveWebViewClient extends WebViewClient {
		String lastUrl = "";

		// lastUrl is recorded before the launch so a later about:blank load can restore it. The
		// return value tells whether an app was started, but handleUrl consumes the URL either
		// way.
		private boolean launchActivityForUri(String action, Uri uri, int errorStringResId) {
			// Store the location so it can be restored on an about:blank load
			lastUrl = uri.toString();

			// Start the activity and don't load url in webView
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorStringResId != 0) {
					Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		// Same as launchActivityForUri, except the intent comes from IntentHelper and any failure
		// shows a generic no-app toast.
		private boolean launchIntentForUri(Uri uri, String scheme) {
			// Store the location so it can be restored on an about:blank load
			lastUrl = uri.toString();

			// Open SMS composer and don't load url in webView
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean handleUrl(WebView webView, Uri uri) {
			boolean success = true;
			String message = null;

			String scheme = uri.getScheme();
			String url = uri.toString();

			// If this is an app action url
			if (UriUtils.isAppLink(uri)) {
				// App action URIs are always consumed, even when handling fails; the user then
				// sees a toast.
				success = IntentHelper.openAppLink(Html95115.this, uri);
				if (!success) {
					message = Html95115.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
				}

				lastUrl = uri.toString();

				if (message != null) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				return true;
			}

			// Otherwise process this action
			if ("tel".equals(scheme)) {
				// Open dialler and don't load url in webView
				launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if ((!useIntentFallback) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Open SMS composer and don't load url in webView
				Uri intentUri = IntentFactory.prepareUri(uri, 5432);
				launchIntentForUri(intentUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Open email composer and don't load url in webView
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Open map apps (including Google Maps)
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Open app in the Play Store
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// Open the video link in an app
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (useIntentFallback) {
				String fallbackUrl = null;
				Uri fallbackUri = null;

				// Use an intent to open the URL
				try {
					// If this url is one the WebView handles
					if (UriUtils.shouldLoadInWebView(uri)) {
						// Then let the WebView handle it
						lastUrl = url;
						return false;
					}

					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();

					try {
						// Open the specialised URL linked application if it's installed
						IntentHelper.openUrl(webView.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					// Save this in case the browser reloads
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception ex) {
					// The message depends on how far the attempt got. Once a fallback URI exists,
					// it is named in the toast and recorded as lastUrl.
					if (UriUtils.shouldLoadInWebView(uri)) {
						String packageName = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
						message = getString(R.string.failed_to_open_url, packageName);
					} else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					} else {
						message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					}

					// Show failure message
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

					// Save this in case the browser reloads
					lastUrl = url;
					return true;
				}
			} else {
				// Otherwise carry on loading any other url into the webView
				if ("file:///android_asset/webkit/".equals(url)) {
					// Handle this url in the web view
					return false;
				}

				// An about:blank load is never shown; the last recorded URL is replayed instead.
				// Schemes that open other apps are sent back through handleUrl, and anything else
				// is reloaded into the WebView.
				if ("about:blank".equalsIgnoreCase(url)) {
					// Get the URI for the last url
					Uri lastUri = Uri.parse(lastUrl);
					String lastScheme = lastUri != null ? lastUri.getScheme() : null;
					// This list matches the schemes handleUrl sends outside the WebView, plus
					// "andromo". Add a new external scheme here as well, or a blank load after it
					// would try to load that URL into the WebView.
					boolean trackAndRedirect = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

					if (trackAndRedirect) {
						handleUrl(webView, lastUri);
					} else {
						webView.loadUrl(lastUrl);
					}
					return true;
				}

				lastUrl = url;
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView webView, String url) {
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			// pageLoading lets onCreateOptionsMenu pick up the correct state when the menu is
			// built after the page events.
			Html95115.this.pageLoading = false;

			if (Html95115.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html95115.this.refreshItem);
			}

			// Pushes cookies set by the finished page to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView webView, String url, Bitmap favicon) {
			Html95115.this.pageLoading = true;

			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			return handleUrl(webView, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// Null or empty URLs are consumed, so the WebView never loads them, and lastUrl takes
			// the same value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = null;
			// url is never null here, because the check above already returned.
			if (url != null) {
				uri = Uri.parse(url);
			}

			return handleUrl(webView, uri);
		}
	}
}
