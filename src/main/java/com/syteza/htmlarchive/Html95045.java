/*
 * Shows packaged HTML content in a WebView and decides, link by link, whether the WebView loads a
 * URL or it is handed to another app. onCreate sets up the WebView and installs two clients. The
 * view client routes navigation by scheme and tracks the last URL handled. The chrome client
 * answers geolocation prompts and enlarges storage quotas. The activity and the view client share
 * pageLoading and refreshItem, so the refresh item shows progress whether the menu or the page
 * load comes first. A geolocation prompt that needs runtime permission waits in pendingGeoCallback
 * and pendingGeoOrigin until a dialog button or onRequestPermissionsResult answers it.
 */
package com.syteza.htmlarchive;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html95045 extends AndromoActivity {

	/**
	 * One checker shared by every instance of this activity; isParentReachable queries it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	int savedPageIndex = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95045_activity_title);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Does nothing until the menu exists, which is why onCreateOptionsMenu calls it again when a
	 * load is already running.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView. If the method
	 * is missing or the call fails, the exception is swallowed and the lifecycle callback goes on.
	 */
	private void invokeWebMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * lastUrl holds the most recent URL this client routed, so that an about:blank navigation can
	 * replay it.
	 */
	private final class ArchiveViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Non-empty URLs go through the shared routing. A null or empty URL is consumed by
			// returning true, so the WebView never loads it.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrlOverride(view, uri);
			}
			lastUrl = url;
			return true;
		}

		@Override
        @TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recorded so that a menu created mid-load can still show the indicator.
			pageLoading = true;
			startLoadingIndicator();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are synced after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * Returns true when the app dealt with the URL and false to let the WebView load it. The
		 * checks run in a fixed order: app link, tel, sms/smsto, mailto, geo, market, vnd.youtube,
		 * the fallback block, then the asset and about:blank cases. Because of this order, tel and
		 * mailto links leave the WebView even when fallback is on.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			// A failed app link still returns true, so the WebView never tries to load it itself.
			if (UriUtils.isAppLink(uri)) {
				if (IntentHelper.openAppLink(Html95045.this, uri) == false) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
					toast.show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}

			// With fallbackEnabled set, sms links skip this branch and reach the fallback block
			// instead.
			if (fallbackEnabled == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// URLs that UriUtils accepts stay in the WebView. Any other URL is converted by
			// IntentFactory.toExternalUri and opened outside the app. Only
			// ActivityNotFoundException is handled inline; any other exception lands in the catch
			// below.
			if (fallbackEnabled) {
				String fallbackUrlString = null;
				Uri fallbackUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrlString = fallbackUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrlString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrlString;
					return true;
				} catch (Exception e) {
					// Fall through to the error message below
				}
				// The toast depends on how far the try got. If toExternalUri threw, fallbackUri is
				// still null, so the original URI is shown and lastUrl becomes url. If conversion
				// succeeded first, the converted URI is shown and is kept as lastUrl.
				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
				} else if (fallbackUri != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = fallbackUrlString;
					return true;
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}

			// The webkit asset URL always loads in the WebView.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A blank page after an app link: handle that link again instead of loading the blank page
				Uri last = Uri.parse(lastUrl);
				if (last != null) {
					String lastScheme = last.getScheme();
					if ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {
						handleUrlOverride(view, last);
						return true;
					} else {
						// For any other earlier URL, the WebView reloads that URL in place of the
						// blank page.
						view.loadUrl(lastUrl);
						return true;
					}
				}
			}
			// Default case: remember the URL and let the WebView load it.
			lastUrl = url;
			return false;
		}

		/**
		 * lastUrl is set before the attempt, so an about:blank replay targets this URI even if no
		 * activity starts. Any exception counts as failure. An onErrorTostId of 0 suppresses the
		 * toast.
		 */
		private boolean startActivityForUri(String action, Uri uri, int onErrorTostId) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent dialIntent = new Intent(action, uri);
				startActivity(dialIntent);
				result = true;
			} catch (Exception e) {
				if (onErrorTostId != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), onErrorTostId, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			return result;
		}

		/**
		 * Same pattern as startActivityForUri, except the intent comes from
		 * IntentHelper.createIntent with the scheme, and failure always shows the generic toast.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
			}
			return result;
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate; for example, an estimatedSize of 500000 bytes yields a
			// quota of 1000000.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			// When geolocation is off, the origin is denied at once. When both location
			// permissions are held, it is allowed without retaining the decision. Otherwise the
			// callback is parked and permission is requested, first through an explanatory dialog
			// if the system advises one.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html95045.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html95045.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95045.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html95045.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the check in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html95045.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining or cancelling the dialog denies the parked
										// origin.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html95045.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener);
						alertBuilder.create().show();
					} else {
						ActivityCompat.requestPermissions(Html95045.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Both permissions are requested together; onRequestPermissionsResult allows the origin only
	 * if each one is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};

	private int savedIndex = -1;
	/**
	 * fallbackEnabled switches handleUrlOverride to external-fallback routing. geolocationEnabled
	 * is read both by onCreate and by the chrome client. zoomEnabled drives the zoom settings in
	 * onCreate.
	 */
	private boolean fallbackEnabled = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Set only while a runtime permission answer is outstanding, and cleared once
	 * onRequestPermissionsResult delivers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95045_activity_title);

		// Must run before any CookieSyncManager.getInstance call in the client and in the
		// lifecycle methods.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		ArchiveChromeClient archiveChromeClient = new ArchiveChromeClient();
		webView.setWebChromeClient(archiveChromeClient);
		if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		ArchiveViewClient archiveViewClient = new ArchiveViewClient();
		webView.setWebViewClient(archiveViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
		// Zoom support, built-in gestures, overview mode and wide viewport all follow zoomEnabled.
		// The on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app matching its URL and MIME type. If none exists, the URL
		// is opened generically, and if that also fails a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException anfe) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// On a fresh start a navigation page from the intent is loaded; a recreated activity
		// restores its saved state instead. The page is appended directly to the asset path, so it
		// must carry its own leading separator. The default content loads only when there is
		// neither a navigation page nor saved state.
		if (savedInstanceState == null && navigationPage != null && navigationPage.equals("") == false) {
			String url = "file:///android_asset/Html95045" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restore the state
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95045_webview_content));
		}


		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The WebView and cookie syncing resume together here, and onPause stops them in the same
		// way.
		invokeWebMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved WebView state is what onCreate restores when savedInstanceState is non-null.
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
		webView.saveState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; the activity handles it only when there is
		// nowhere left to go back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Cached so that both clients can expand or collapse it during page loads.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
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
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean handled = false;
		// Code 1 is the geolocation request made by the chrome client; other codes go to the
		// superclass.
		if (requestCode == 1) {
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				boolean allow = true;
				// An empty result array counts as denial. So does any entry not granted: [GRANTED,
				// DENIED] gives allow = false.
				if (grantResults.length > 0) {
					for (int r : grantResults) {
						if (r != PackageManager.PERMISSION_GRANTED) {
							allow = false;
							break;
						}
					}
				} else {
					allow = false;
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
				// Cleared so that a later result cannot invoke an already answered callback.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				handled = true;
			}
		}
		if (!handled) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
