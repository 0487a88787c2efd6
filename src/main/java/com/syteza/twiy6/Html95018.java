/*
 * Shows web content in a WebView inside a toolbar activity, with its own page client and chrome
 * client. onCreate sets up the WebView, then prefers a page named by a navigation extra, then
 * saved history, then the default content string. UrlClient decides for each navigation whether
 * the WebView loads it or another app is started, and it keeps the last URL so a blank page can
 * replay it. Its page callbacks drive the refresh menu indicator through the shared loading flag.
 * ChromeClient answers location prompts, holding the WebView callback in two fields until
 * onRequestPermissionsResult answers it for request code 1.
 */
package com.syteza.twiy6;

import android.Manifest;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import com.syteza.htmlarchive.*;

public class Html95018 extends AndromoActivity {

	private int cachedIndex = -1;
	/**
	 * When true, links that no scheme rule claims go through the external-handler branch of
	 * handleUrl, and sms links lose their own rule and reach that branch too.
	 */
	private boolean useExternalHandler = false;
	MenuItem refreshItem;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can show
	 * the refresh indicator at once.
	 */
	private boolean loading = false;
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Read in onCreate and on each location prompt; while false, every prompt is denied without
	 * asking the user.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold the WebView's location callback and origin between the permission request and
	 * onRequestPermissionsResult, which applies a result only when both are non-null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	// Calls a no-argument WebView method by name, ignoring it when unavailable
	private void invokeWebViewMethod(String methodName) {
		// Reflection lets the call be made whether or not WebView has the method; a failed lookup
		// or invocation is swallowed and the call simply does nothing more.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException occurred) {
				// ignore
			} catch (IllegalAccessException occurred) {
				// ignore
			} catch (InvocationTargetException occurred) {
				// ignore
			}
		}
	}
	int sentinel = -1;
	WebView webView;
	/**
	 * Expands the refresh item's action view as a busy indicator; before the menu exists
	 * refreshItem is null and nothing happens, which onCreateOptionsMenu makes up for by checking
	 * loading.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html95018_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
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
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Html95018_activity_title);
		// The sync manager must be created here before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)this.findViewById(R.id.webView1);
		webView.setWebChromeClient(this.new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(this.new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The mixed-content and third-party cookie settings were added in Lollipop, so earlier
		// releases skip both.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom, overview fitting and the wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hands each download to an app that can view its URL and MIME type; if none exists it
		// falls back to opening the plain URL, and shows a toast only when that also fails.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html95018.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(Html95018.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String buffer = "";
		boolean handled = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			buffer = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && buffer != null && !buffer.equals("")) {
			handled = true;
			String url = "file:///android_asset/Html95018" + buffer;
			webView.loadUrl(url);
		}
		// A navigation extra is loaded only on a fresh start; a recreated activity restores its
		// saved state. Without either the default content string is loaded.
		if (savedInstanceState != null && !handled) {
			webView.restoreState(savedInstanceState);
		} else if (!handled) {
			webView.loadUrl(this.getString(R.string.Html95018_webview_content));
		}
		// Loads an ad into the content layout on creation, and onDelayedAdLoad repeats this when
		// the base activity calls it.
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse the indicator after the menu exists.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is no earlier page does the key go
		// to the base activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Reload repeats the current page; the refresh item is consumed even when there is
				// no WebView.
				if (webView != null) {
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView and cookie syncing are paused together here and resumed together in
		// onResume.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only request code 1, the one ChromeClient uses, with a held callback is handled here;
		// any other result goes to the base class.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean allowed = false;
		// Location is allowed only when every result is granted, so an empty result array counts
		// as denied.
		if (grantResults.length > 0) {
			allowed = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		}
		// The answer is not retained by the WebView, and clearing the fields stops a later result
		// from answering the same callback twice.
		pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history written here is what onCreate restores when the activity is
		// recreated.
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
		this.setContentView(R.layout.webview_main);
	}
	/**
	 * Routes each navigation and tracks lastUrl, the most recent URL it handled, which is replayed
	 * when the WebView lands on about:blank.
	 */
	private final class UrlClient extends WebViewClient {
		String lastUrl = "";
		/**
		 * Records data as lastUrl before trying, so even a failed launch is what a later
		 * about:blank replays; a messageId of 0 suppresses the toast.
		 */
		private boolean openIntent(String action, Uri data, int messageId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				Html95018.this.startActivity(intent);
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(Html95018.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
		private boolean openUri(Uri data, String scheme) {
			lastUrl = data.toString();
			try {
				Intent intent = IntentHelper.createIntent(data, scheme);
				Html95018.this.startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(Html95018.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, false to
		 * let the WebView load it. Rules are tried in order: app links, tel, sms, mailto, geo,
		 * market, vnd.youtube, then the external handler or in-WebView loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95018.this, uri)) {
					Toast.makeText(Html95018.this.getApplicationContext(), Html95018.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// Dial links open the dialer rather than calling, and true is returned even when no
			// dialer exists.
			if ("tel".equals(scheme)) {
				openIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			if (!useExternalHandler) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					openUri(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
			if ("mailto".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Links the utility says belong in the WebView load there; others are converted and
			// opened externally. A missing app only shows a toast and leaves failed false, while
			// an exception such as one from the conversion sets failed.
			if (useExternalHandler) {
				boolean failed = false;
				String failedUrl = null;
				Uri failedUri = null;
				Uri nativeUrl;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					nativeUrl = IntentFactory.toExternalUri(uri);
					failedUri = nativeUrl;
					failedUrl = failedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), failedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html95018.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					failed = false;
				} catch (Exception e) {
					failed = true;
				}
				// On failure the toast names the converted URI if conversion got that far, and
				// then lastUrl takes it; otherwise lastUrl keeps the original URL. The WebView
				// does not load the link in any of these cases.
				if (failed) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(Html95018.this.getApplicationContext(), Html95018.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (failedUri != null) {
						Toast.makeText(Html95018.this.getApplicationContext(), Html95018.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(failedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = failedUrl;
						return true;
					} else {
						Toast.makeText(Html95018.this.getApplicationContext(), Html95018.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
				} else {
					lastUrl = failedUrl;
				}
				return true;
			} else {
				// This asset path is loaded by the WebView without being recorded, so it never
				// becomes lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// Returning to a blank page: repeat the last special link or reload the last page
					Uri last = Uri.parse(lastUrl);
					// For example, after a mailto link lastUrl holds that mailto URI, so a later
					// about:blank sends it through handleUrl again and reopens the mail app; after
					// an http page the WebView reloads that page instead.
					boolean repeat = false;
					if (last != null) {
						final String lastScheme = last.getScheme();
						repeat = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
					}
					if (repeat) {
						// The recursion ends because a URI with one of these schemes is never
						// about:blank, so it cannot reach this branch again.
						this.handleUrl(view, last);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					lastUrl = url;
				}
				return false;
			}
		}
		public final void onLoadResource(WebView view, String url) {
		}
		/**
		 * Clears the busy state set in onPageStarted and pushes cookies from this page to storage.
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			startRefreshIndicator();
		}
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		/**
		 * From API 24 the WebView passes the request instead of a string, and both overloads share
		 * handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.handleUrl(view, request.getUrl());
		}
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An empty or null URL is swallowed and still recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return this.handleUrl(view, Uri.parse(url));
		}
	}
	private final class ChromeClient extends WebChromeClient {
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each quota overflow grants twice the size the page estimated, so an estimate of 5 MB
			// raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		/**
		 * Answers at once when location is off or both permissions are already granted; otherwise
		 * it holds the callback and asks the system, first showing an explanation dialog when the
		 * system says one is due.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html95018.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html95018.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95018.this, locationPermissions[0]) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95018.this, locationPermissions[1]))
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95018.this, locationPermissions, 1);
										break;
									case Dialog.BUTTON_NEGATIVE:
										// Declining answers the held callback with a denial;
										// accepting asks the system, whose result arrives in
										// onRequestPermissionsResult.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button also denies the request.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html95018.this).
							setMessage(message).
							setPositiveButton(android.R.string.ok, listener).
							setNegativeButton(android.R.string.cancel, listener).
							setOnCancelListener(cancelListener).
							create().
							show();
					} else {
						// No explanation is due, so the request goes straight to the system under
						// request code 1.
						ActivityCompat.requestPermissions(Html95018.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
