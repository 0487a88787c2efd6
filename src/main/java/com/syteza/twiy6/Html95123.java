/*
 * Shows archived HTML pages in a WebView inside a toolbar activity. On creation it loads one of
 * three things: the saved WebView state, an asset page named by an intent extra, or the default
 * content string. The inner WebViewClient sorts each navigation by scheme. App links and dialer,
 * SMS, mail, map, store and video links go to other apps through intents; other URLs load in the
 * WebView, and the last URL is recorded so a later about:blank can be sent back to it. The chrome
 * client answers geolocation prompts at once or parks the callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it under request code 1. pageLoading,
 * set by page start and finish, lets a menu built mid-load show the refresh spinner.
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

public class Html95123 extends AndromoActivity {
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * grants only if every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Null until onCreateOptionsMenu runs; page loads can start before then, so every use checks
	 * for null.
	 */
	MenuItem refreshMenuItem;
	WebView webView;
	int pendingIndex = -1;
	private int unusedIndex = -1;
	/**
	 * When true, SMS links skip their own branch and URIs that UriUtils does not keep in the
	 * WebView are converted and opened externally.
	 */
	private boolean externalHandling = false;

	/**
	 * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to restore the
	 * spinner on a menu built during a load.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the handling of each prompt; when
	 * false every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin when permissions must be asked for, and cleared after
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by reflection, ignoring failures.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, including inherited ones; a missing method
				// or one that throws makes the call a no-op.
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	/**
	 * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95123_activity_title);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Html95123_activity_title);

		// Create the Cookie Manager
		CookieSyncManager.createInstance(this);

		// Container Content
		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client is installed before any page loads so geolocation and quota callbacks
		// reach it.
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. package a.b gives
        // /data/data/a.b/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and the third-party cookie setting exist only from Lollipop, so older
		// versions skip both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Support mixed-content mode.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Enable third-party cookies.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays on for pinch gestures while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		if (zoomEnabled) {
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		} else {
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			webView.getSettings().setUseWideViewPort(false);
		}

		// Downloads go to another app with ACTION_VIEW and the server's MIME type; if none
		// matches, the bare URL is opened, and if that also fails a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html95123.this.startActivity(intent);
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
		if (intent != null) {
			// getStringExtra returns null when the extra is absent; the check below treats null
			// like an empty string.
			initialPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// A recreated activity restores its saved state. On a fresh start the intent extra is
		// loaded, or without it the default content.
		if (savedInstanceState != null || initialPage == null || initialPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95123_webview_content));
			}
		} else {
			String aPage = "file:///android_asset/Html95123";
			aPage += initialPage;
			webView.loadUrl(aPage);
		}
		// onDelayedAdLoad makes the same call again into the same container.
		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAd, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A load that began before the menu existed could not expand the spinner, so it is
		// expanded here.
		if (pageLoading) {
			startRefreshSpinner();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAd, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; the activity handles the key only when there
		// is no page to go back to.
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
				// Reloading triggers onPageStarted, which shows the spinner again.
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
		// The WebView is paused and cookie syncing stopped while hidden; onResume reverses both in
		// the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request under code 1 with a callback still pending is answered here;
		// any other result goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = false;
			// An empty result array leaves granted false, so the origin is denied.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The last argument false keeps the WebView from remembering the decision, so the
			// origin is asked about again later.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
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
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves into the same bundle that onCreate later passes to restoreState.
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

    private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * The URL most recently handled, handed off or loaded, replayed when about:blank arrives.
		 */
		String lastUrl = "";

		private ArchiveWebViewClient() {
		}

        /**
         * Records the URI before trying; returns false with a toast if creating or starting the
         * intent throws.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
			return false;
        }

		/**
		 * Returns true when the navigation is consumed here and false to let the WebView load it.
		 * App links are checked before the scheme branches.
		 */
		private boolean handleUriOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriAsString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95123.this, uri)) {
					String errorMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI becomes a dial URI and is sent with ACTION_DIAL, which opens the
				// dialer without placing the call.
				Uri temp = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
				startIntentForUri(Intent.ACTION_DIAL, temp, R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri temp = IntentFactory.prepareUri(uri, 5432);
				this.openExternalUri(temp, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri temp = IntentFactory.prepareUri(uri, 5418);
				startIntentForUri(Intent.ACTION_VIEW, temp, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri temp = IntentFactory.prepareUri(uri, 5418);
				startIntentForUri(Intent.ACTION_VIEW, temp, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri temp = IntentFactory.prepareUri(uri, 5432);
				startIntentForUri(Intent.ACTION_VIEW, temp, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri temp = IntentFactory.prepareUri(uri, 5383);
				startIntentForUri(Intent.ACTION_VIEW, temp, R.string.no_app_found_to_open_url);
				return true;
			} else {
				// Each branch below sets lastUrl: URIs the WebView should load return false,
				// others are converted and opened outside, and any exception gives a toast.
				if (externalHandling) {
					Uri temp = null;
					try {
						if (UriUtils.shouldLoadInWebView(uri)) {
							lastUrl = uriAsString;
							return false;
						}
						temp = IntentFactory.toExternalUri(uri);
						uriAsString = temp.toString();
						try {
							IntentHelper.openUrl(view.getContext(), uriAsString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = uriAsString;
						return true;
					} catch (Exception e) {
						String errorMsg;
						// A non-null temp means the conversion succeeded and opening failed, so
						// the message shows the converted URI instead of the original.
						if (UriUtils.shouldLoadInWebView(uri)) {
							errorMsg = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
						} else if (temp != null) {
							errorMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(temp));
						} else {
							errorMsg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
						}
						Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
						lastUrl = uriAsString;
						return true;
					}
				}
				// This exact URL is let through without touching lastUrl.
				if ("file:///android_asset/webkit/".equals(uriAsString)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(uriAsString)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean custom = false;
					if (lastUri != null) {
						String customScheme = lastUri.getScheme();
						custom = ("andromo".equals(customScheme)
								|| "tel".equals(customScheme)
								|| "mailto".equals(customScheme)
								|| "geo".equals(customScheme)
								|| "market".equals(customScheme)
								|| "vnd.youtube".equals(customScheme)
								|| "sms".equals(customScheme)
								|| "smsto".equals(customScheme));
					}
					if (custom) {
						this.handleUriOverride(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					lastUrl = uriAsString;
					return false;
				}
			}
		}

		/**
		 * Records the URI before starting; an errorMsgId of 0 suppresses the toast when no
		 * activity can take the intent.
		 */
		private boolean startIntentForUri(String action, Uri data, int errorMsgId) {
			lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                if (errorMsgId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
			return false;
		}

		public final void onLoadResource(WebView webView, String url) {
		}

		/**
		 * Clears the loading flag, collapses the spinner and flushes cookies to storage once each
		 * page finishes.
		 */
		public final void onPageFinished(WebView webView, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshSpinner();
		}

		public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * The request-based overload is used from Nougat on; both overloads share
		 * handleUriOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
			Uri uri = webResourceRequest.getUrl();
			return handleUriOverride(webView, uri);
		}

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is consumed by returning true, so the WebView loads nothing.
			if (url != null && !url.equals("")) {
				return handleUriOverride(webView, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}
	}

    private final class ArchiveChromeClient extends WebChromeClient {
		private ArchiveChromeClient() {
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimated size, e.g. an estimate of 5 MB gives 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both location permissions must already be held to grant at once; otherwise the
				// callback is parked for later.
				if (ContextCompat.checkSelfPermission(Html95123.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html95123.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system advises a rationale, a dialog explains it first. OK requests
					// the permissions, while Cancel or dismissal denies the pending origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95123.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95123.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String text = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95123.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95123.this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						// The answer arrives in onRequestPermissionsResult under request code 1.
						ActivityCompat.requestPermissions(Html95123.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
