/*
 * Shows bundled HTML pages, or a default content string, in a WebView and decides for each link
 * whether the WebView loads it or another app receives it. onCreate sets up the WebView, attaches
 * the two inner clients and a download listener, then loads a page from the intent extra, from
 * saved state or from the default string. ArchiveWebViewClient keeps the last URL in lastUrl so a
 * blank page can replay it, and it flips pageLoading, which drives the refresh item's animation.
 * ArchiveChromeClient stores geolocation callbacks in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers request code 1.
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

public class ArchiveActivity extends AndromoActivity {
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult allows location only
	 * if every entry in the result is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	WebView webView;
	MenuItem refreshItem;
	int cachedIndex = -1;
	private int pendingId = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html94999_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
	/**
	 * When false, sms and smsto links go to launchExternalIntent. When true, they skip that and
	 * fall through to the general external branch in handleUrl with all other remaining schemes.
	 */
	private boolean externalHandlingEnabled = false;
	/**
	 * onPageStarted sets this and onPageFinished clears it, so a menu built during a load can
	 * still start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt in
	 * ArchiveChromeClient; while false, every site prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Set by the constructor before onCreate reads it, and copied into the four zoom and viewport
	 * settings there.
	 */
	private boolean zoomEnabled;

	// Calls a WebView lifecycle method by reflection, ignoring it where it is unavailable
	private void invokeWebViewMethod(String methodName) {
		// Returns quietly when no WebView has been bound yet.
		if (this.webView == null) {
			return;
		}
		try {
			// getMethod finds only public no-argument methods; an exception thrown inside the
			// called method arrives as InvocationTargetException and is dropped as well.
			WebView.class.getMethod(methodName).invoke(this.webView);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {}
	}

	// Checks that a file URL has no parent-directory segments leading out of its asset folder
	private static boolean isWithinAssetFolder(String url) {
		// getPath returns the decoded path, so percent-encoded dots are compared after decoding; a
		// URL with no path counts as outside.
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		// Splits on both slash and backslash and trims each segment. For example,
		// "/android_asset/Html94999/a/../b.html" yields a ".." segment and is rejected.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem; onCreateOptionsMenu checks
	 * pageLoading to catch up on a load that began before that.
	 */
	protected final void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	public ArchiveActivity() {
		this.zoomEnabled = true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html94999_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		// The layout must contain webView1, because every following line dereferences it.
		this.webView = ((WebView)findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new ArchiveChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new ArchiveWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Storage path is built from the package name, for example
		// "/data/data/<package>/databases/".
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// This and third-party cookies need API 21.
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		// ECLAIR_MR1 is API 7, so the plugin setting applies from API 8 upward.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// On-screen zoom buttons stay hidden even when zoom is enabled, leaving pinch gestures as
		// the only zoom control.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Downloads go first to an app that can view the URL with its MIME type, then to
		// IntentHelper.openUrl, and a toast appears only when both fail.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					ArchiveActivity.this.startActivity(intent);
					return;
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(ArchiveActivity.this.webView.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ArchiveActivity.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// getStringExtra returns null when the extra is absent, which is why the check below tests
		// for null as well as empty.
		String content = "";
		Intent intent = getIntent();
		if (intent != null) {
			content = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// The navigation extra is appended to the asset prefix and loaded only if it has no ".."
		// segment. It is loaded on a fresh start; a recreated activity restores its saved state
		// instead. Otherwise the default content string is loaded.
		if (savedInstanceState == null && (content != null) && (!content.equals("")) && (isWithinAssetFolder("file:///android_asset/Html94999" + content))) {
			content = "file:///android_asset/Html94999" + content;
			this.webView.loadUrl(content);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Html94999_webview_content));
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse the item's action view.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// WebView history is consumed before the activity handles back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only the refresh item is handled here; reload goes through onPageStarted, which starts the
	 * animation again.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (this.webView != null) {
			this.webView.reload();
		}
		return true;
	}
	protected void onPause() {
		super.onPause();
		// Pausing the WebView and stopping cookie sync here is reversed, in the same order, by
		// onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a callback still waiting is handled; any other result, or a
		// result after the fields were cleared, goes to the superclass.
		if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean result = true;
		// An empty result array, as when the request is interrupted, counts as denied. Any
		// entry that is not granted also denies.
		if (grantResults.length > 0) {
			// For example, [GRANTED, DENIED] stops at the second entry and denies.
			for (int permissionResult : grantResults) {
				if (permissionResult != PackageManager.PERMISSION_GRANTED) {
					result = false;
					break;
				}
			}
		} else {
			result = false;
		}
		// The last argument is the retain flag, so the choice is not remembered and the site asks
		// again next time; the fields are cleared so a later result cannot answer twice.
		this.pendingGeoCallback.invoke(this.pendingGeoOrigin, result, false);
		this.pendingGeoCallback = null;
		this.pendingGeoOrigin = null;
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState) {
		// The WebView state is saved with the activity state. onCreate restores it when the
		// activity is recreated.
		super.onSaveInstanceState(outState);
		this.webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * lastUrl holds the most recent URL this client loaded or passed to another app, and the
	 * about:blank case replays it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		String lastUrl = "";

		private ArchiveWebViewClient() {}

		/**
		 * Records the URI before trying, so a failed launch is still replayed later. It catches
		 * any exception, not only a missing app, and an errorMessageId of 0 suppresses the toast.
		 * Callers ignore the returned flag.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				ArchiveActivity.this.startActivity(intent);

				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(ArchiveActivity.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Like launchIntentWithFallback, but builds the intent through IntentHelper.createIntent,
		 * which receives the scheme as its second argument, and it always shows the generic toast
		 * on failure.
		 */
		private boolean launchExternalIntent(Uri uri, String url) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, url);
				ArchiveActivity.this.startActivity(intent);

				return true;
			} catch (Exception e) {
				Toast.makeText(ArchiveActivity.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URI and false to let it load. The checks
		 * run in order: app links, fixed schemes, the external-handling branch, the webkit asset
		 * URL, then about:blank.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			// An app link is consumed even when it fails to open, so the WebView never loads it.
			if (UriUtils.isAppLink(uri)) {
					if (!IntentHelper.openAppLink(ArchiveActivity.this, uri)) {
						Toast.makeText(ArchiveActivity.this.getApplicationContext(), ArchiveActivity.this.getString(R.string.failed_to_open_url, new Object[] {
							UriUtils.toDisplayString(uri)
						}), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			} else {
				if ("tel".equals(scheme)) {
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call.
					launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
					return true;
				}
				if ((!ArchiveActivity.this.externalHandlingEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
					launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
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
				if (ArchiveActivity.this.externalHandlingEnabled) {
					String externalUrlString = null;
					Uri externalUri = null;
					try {
						// URIs that should stay in the WebView are recorded and loaded normally;
						// all others go to another app.
						if (UriUtils.shouldLoadInWebView(uri)) {
							this.lastUrl = urlString;
							return false;
						}
						externalUri = IntentFactory.toExternalUri(uri);
						externalUrlString = externalUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), externalUrlString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(ArchiveActivity.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = externalUrlString;
						return true;
					} catch (Exception e) {
						if (UriUtils.shouldLoadInWebView(uri)) {
							Toast.makeText(ArchiveActivity.this.getApplicationContext(), ArchiveActivity.this.getString(R.string.failed_to_open_url, new Object[] {
								UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))
							}), Toast.LENGTH_SHORT).show();
						} else {
							// If conversion succeeded before the failure, the toast names the
							// converted URI and that URI is recorded.
							if (externalUri != null) {
								Toast.makeText(ArchiveActivity.this.getApplicationContext(), ArchiveActivity.this.getString(R.string.failed_to_open_url, new Object[] {
									UriUtils.toDisplayString(externalUri)
								}), Toast.LENGTH_SHORT).show();
								this.lastUrl = externalUrlString;
								return true;
							}
							Toast.makeText(ArchiveActivity.this.getApplicationContext(), ArchiveActivity.this.getString(R.string.failed_to_open_url, new Object[] {
								UriUtils.toDisplayString(uri)
							}), Toast.LENGTH_SHORT).show();
						}
						this.lastUrl = urlString;
						return true;
					}
				}
				// This asset URL loads without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				}
				// A blank page replays the last URL, re-dispatching it if it was handed to another app
				if ("about:blank".equalsIgnoreCase(urlString)) {
					Uri lastUri = Uri.parse(this.lastUrl);
					boolean isSpecialUri = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						// The scheme list matches the schemes handed off above, plus "andromo".
						isSpecialUri = ("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
					}
					if (isSpecialUri) {
						handleUrl(view, lastUri);
						return true;
					}
					view.loadUrl(this.lastUrl);
					return true;
				}
				// Any other URL is recorded and loads in the WebView.
				this.lastUrl = urlString;
			}
			return false;
		}

		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Used on API 24 and later; it shares handleUrl with the string overload below.
			return handleUrl(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is recorded as the last URL and blocked.
			if ((url == null) || (url.equals(""))) {
				this.lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Load errors are ignored and the WebView shows its own error page.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			ArchiveActivity.this.pageLoading = true;
			ArchiveActivity.this.startRefreshAnimation();
		}

		public final void onLoadResource(WebView view, String url) {}

		public final void onPageFinished(WebView view, String url) {
			ArchiveActivity.this.pageLoading = false;
			if (ArchiveActivity.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(ArchiveActivity.this.refreshItem);
			}
			// Flushes cookies after each finished page as well as on the periodic sync started in
			// onResume.
			CookieSyncManager.getInstance().sync();
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		private ArchiveChromeClient() {}

		/**
		 * Denies when geolocation is off and allows when both permissions are already granted.
		 * Otherwise it stores the callback, then shows an explanation dialog if either permission
		 * calls for one, or goes straight to the system request.
		 */
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!ArchiveActivity.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			if ((ContextCompat.checkSelfPermission(ArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(ArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				callback.invoke(origin, true, false);
				return;
			}
			ArchiveActivity.this.pendingGeoCallback = callback;
			ArchiveActivity.this.pendingGeoOrigin = origin;
			if ((ActivityCompat.shouldShowRequestPermissionRationale(ArchiveActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(ArchiveActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
				String message = ArchiveActivity.this.getString(R.string.location_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The negative button denies. The positive button
						// starts the system request, whose answer arrives with code 1.
						case DialogInterface.BUTTON_NEGATIVE:
							ArchiveActivity.this.pendingGeoCallback.invoke(ArchiveActivity.this.pendingGeoOrigin, false, false);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(ArchiveActivity.this, locationPermissions, 1);
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						ArchiveActivity.this.pendingGeoCallback.invoke(ArchiveActivity.this.pendingGeoOrigin, false, false);
					}
				};
				// Cancelling the dialog by tapping outside it or pressing back also denies,
				// through onCancel.
				new android.support.v7.app.AlertDialog.Builder(ArchiveActivity.this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
				return;
			}
			ActivityCompat.requestPermissions(ArchiveActivity.this, locationPermissions, 1);
		}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5,000,000 bytes gives a
			// quota of 10,000,000.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}
	}

}
