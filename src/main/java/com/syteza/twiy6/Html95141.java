/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity, starting from a page named by
 * an intent extra, from restored history, or from a default URL held in resources. onCreate
 * configures the WebView and installs two inner clients. A chrome client answers storage-quota and
 * geolocation prompts, and a link client sends special-scheme links to outside apps while ordinary
 * pages stay in the WebView. The loading flag and refreshItem are shared by the page callbacks and
 * onCreateOptionsMenu, so the refresh indicator works whichever of them runs first. A geolocation
 * prompt that needs a runtime permission parks its callback and origin in two fields until
 * onRequestPermissionsResult answers it and clears them.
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

public class Html95141 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * These one-line overrides return constant answers to the base activity's hooks: analytics
	 * labels, toolbar enabled, no custom window color and not a detail screen.
	 */
	public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }
	protected String getActivityTitleForAnalytics() { return this.getString(R.string.Html95141_activity_title); }
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }
	protected boolean getHandleCustomWindowColor() { return false; }
	protected boolean isDetailActivity() { return false; }
	/**
	 * Delegates to the shared static checker below with the key "material".
	 */
	protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
	protected boolean isToolbarEnabled() { return true; }
	int sentinel = -1;
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private int currentIndex = -1;
	/**
	 * When true, handleUrl hands web links to outside apps instead of loading them. Because the
	 * sms branch requires this flag to be false, sms links then fall through to that external
	 * branch too.
	 */
	private boolean openExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
	 * menu inflated mid-load still starts the refresh indicator.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings in onCreate together, so pinch zoom and wide-viewport
	 * overview are on or off as a set.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt that is waiting on the runtime permission dialog; paired with
	 * pendingGeoOrigin and cleared once answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Returns false when the decoded path of the URL contains a parent-directory segment.
	private static boolean isInsideAssetFolder(String pageUrl) {
		String decodedPath = Uri.parse(pageUrl).getPath();
		// A URL with no path counts as outside the folder.
		if (decodedPath == null) {
			return false;
		}
		for (String segment : decodedPath.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		if (this.webView != null) {
			try {
				// getMethod looks up only public no-argument methods, and a method missing on the
				// running platform is skipped instead of crashing the lifecycle call.
				WebView.class.getMethod(methodName).invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void startRefreshAnimation() {
		if (this.refreshItem != null) {
			// Expanding the refresh item shows its loading action view; onPageFinished collapses
			// it again.
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Html95141_activity_title);
		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance, so it must run before any of them.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView) this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new Html95141.ChromeWebClient());

		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new Html95141.LinkWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);

		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's private data directory, built from the package
		// name.
		String path = "/data/data/" + this.getPackageName() + "/databases/";
		this.webView.getSettings().setDatabasePath(path);
		this.webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Both calls exist only from Lollipop on; they allow mixed http/https content and
			// third-party cookies in this WebView.
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		// setPluginState is used only above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Zoom gestures stay available, but the on-screen zoom buttons are hidden.
		this.webView.getSettings().setDisplayZoomControls(false);

		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		this.webView.setDownloadListener(new DownloadListener() {
			// Hands the download to an app that can view the URL with its MIME type. If none
			// exists it retries as a plain URL through IntentHelper, and only then shows a toast.
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					Html95141.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(Html95141.this.webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(Html95141.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// getStringExtra returns null when the extra is absent; the check below treats null like
		// empty.
		String navigationPage = "";
		Intent fileToLoad = this.getIntent();
		if (fileToLoad != null) {
			navigationPage = fileToLoad.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// The same prefixed string that passes the check is the one loaded, so a page is opened
		// only on a fresh start and only when its path has no ".." segment. A recreated activity,
		// or a null or empty extra, falls through to restored or default content.
		if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("") && isInsideAssetFolder("file:///android_asset/Html95141" + navigationPage)) {
			String pageUrl = "file:///android_asset/Html95141" + navigationPage;
			this.webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(this.getString(R.string.Html95141_webview_content));
		}

		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		// The same ad load is repeated in onDelayedAdLoad.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and leaves the
		// activity only when there is no history left.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				if (this.webView != null) {
					// A null WebView still consumes the refresh item, so the base class never sees
					// it.
					this.webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection before stopping cookie sync; onResume mirrors both
		// steps.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	protected void onResume() {
		super.onResume();
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history is stored here so onCreate can restore it when the activity is
		// recreated.
		this.webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1, the code both geolocation requests use, and only while a
		// prompt is pending; anything else goes to the base activity.
		if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Granted only when every requested permission was granted.
		boolean granted = grantResults.length > 0;
		// An empty result array leaves granted false, so an interrupted request counts as a
		// denial.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		// Passing false as the last argument means the answer is not remembered, so the page will
		// prompt again next time. Clearing the fields stops a later result from reusing this
		// callback.
		this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
		this.pendingGeoCallback = null;
		this.pendingGeoOrigin = null;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			this.startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	private final class ChromeWebClient extends WebChromeClient {
		private ChromeWebClient() {
		}

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: deny when the feature is off, allow when both location permissions
			// are already held, or otherwise park the callback and ask.
			if (!Html95141.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95141.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95141.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				Html95141.this.pendingGeoCallback = callback;
				Html95141.this.pendingGeoOrigin = origin;
				// Requests the permissions directly unless the platform says a rationale should be
				// shown, in which case a dialog explains first and OK then requests.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95141.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95141.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Html95141.this, Html95141.locationPermissions, 1);
				} else {
					String message = Html95141.this.getString(R.string.location_permission_request);
					android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// The cancel button and dismissing the dialog both deny the
									// waiting page.
									Html95141.this.pendingGeoCallback.invoke(Html95141.this.pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html95141.this, Html95141.locationPermissions, 1);
									break;
							}

						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							Html95141.this.pendingGeoCallback.invoke(Html95141.this.pendingGeoOrigin, false, false);
						}
					};
					(new android.support.v7.app.AlertDialog.Builder(Html95141.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				}
			}

		}
	}

	private final class LinkWebViewClient extends WebViewClient {
		/**
		 * The last URL this client handled or let load; handleUrl replays it when the page
		 * navigates to about:blank.
		 */
		String lastUrl;

		private LinkWebViewClient() {
			this.lastUrl = "";
		}

		/**
		 * Builds the intent through IntentHelper using the scheme; every failure is caught and
		 * shown as a toast. Callers ignore the returned flag.
		 */
		private boolean startUriIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();

			try {
				Intent e = IntentHelper.createIntent(uri, scheme);
				Html95141.this.startActivity(e);
				return true;
			} catch (Exception ex) {
				Toast.makeText(Html95141.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Passing 0 as errorMessageRes suppresses the failure toast.
		 */
		private boolean startActionIntent(String action, Uri uri, int errorMessageRes) {
			this.lastUrl = uri.toString();

			try {
				Intent e = new Intent(action, uri);
				Html95141.this.startActivity(e);
				return true;
			} catch (Exception ex) {
				if (errorMessageRes != 0) {
					Toast.makeText(Html95141.this.getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		/**
		 * Returns true when the link has been dealt with here so the WebView must not load it, and
		 * false to let the WebView load it. App links are tested first, then each scheme in turn,
		 * so order decides which branch wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String urlScheme = uri.getScheme();
			String actionUrl = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95141.this, uri)) {
					Toast.makeText(Html95141.this.getApplicationContext(), Html95141.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
				}

				// Recorded even when opening the app link failed.
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(urlScheme)) {
				// Dial intents only pre-fill the number; the user still places the call.
				this.startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!Html95141.this.openExternally && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
				this.startUriIntent(IntentFactory.prepareUri(uri, 5432), urlScheme);
				return true;
			} else if ("mailto".equals(urlScheme)) {
				this.startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(urlScheme)) {
				this.startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(urlScheme)) {
				this.startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(urlScheme)) {
				this.startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (Html95141.this.openExternally) {
				String convertedUrl = null;
				Uri convertedUri = null;

				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						this.lastUrl = actionUrl;
						return false;
					}

					convertedUri = IntentFactory.toExternalUri(uri);
					convertedUrl = convertedUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), convertedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html95141.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = convertedUrl;
					return true;
				} catch (Exception ex) {
					// The toast reflects how far the attempt got. If toExternalUri threw,
					// convertedUri is still null and the original URI is shown; if opening the
					// converted URI failed, that URI is shown and recorded.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(Html95141.this.getApplicationContext(), Html95141.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
					} else if (convertedUri != null) {
						Toast.makeText(Html95141.this.getApplicationContext(), Html95141.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(convertedUri)}), Toast.LENGTH_SHORT).show();
						this.lastUrl = convertedUrl;
						return true;
					} else {
						Toast.makeText(Html95141.this.getApplicationContext(), Html95141.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = actionUrl;
					return true;
				}
			} else {
				// This exact URL loads in the WebView without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(actionUrl)) {
					return false;
				} else {
					if ("about:blank".equalsIgnoreCase(actionUrl)) {
						// Replay the previous URL when it used a scheme handled outside the WebView.
						Uri previousUri = Uri.parse(this.lastUrl);
						boolean isSpecialScheme = false;
						if (previousUri != null) {
							isSpecialScheme = "andromo".equals(previousUri.getScheme()) || "tel".equals(previousUri.getScheme()) || "mailto".equals(previousUri.getScheme()) || "geo".equals(previousUri.getScheme()) || "market".equals(previousUri.getScheme()) || "vnd.youtube".equals(previousUri.getScheme()) || "sms".equals(previousUri.getScheme()) || "smsto".equals(previousUri.getScheme());
						}

						if (isSpecialScheme) {
							// For example, if lastUrl was "tel:123", the dial intent is started
							// again instead of showing a blank page.
							this.handleUrl(view, previousUri);
							return true;
						} else {
							view.loadUrl(this.lastUrl);
							return true;
						}
					} else {
						this.lastUrl = actionUrl;
						return false;
					}
				}
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			// Clears the loading flag, hides the refresh indicator and flushes cookies to storage
			// after each page.
			Html95141.this.loading = false;
			if (Html95141.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html95141.this.refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// If the menu is not yet inflated, refreshItem is null and nothing animates;
			// onCreateOptionsMenu starts it later from the loading flag.
			Html95141.this.loading = true;
			Html95141.this.startRefreshAnimation();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.handleUrl(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: loading is cancelled and lastUrl takes that value.
			if (url != null && !url.equals("")) {
				return this.handleUrl(view, Uri.parse(url));
			} else {
				this.lastUrl = url;
				return true;
			}
		}
	}
}
