/*
 * Shows bundled HTML pages in one WebView screen and routes each link either into the WebView or
 * out to another app. On start it loads an asset page named by the launching intent, restores
 * saved WebView state, or loads a default page from resources. The inner web view client checks
 * each URL's scheme and records the last URL it handled, so that a later about:blank navigation
 * can replay or reload that URL. The chrome client answers geolocation prompts and keeps the
 * callback and origin in fields until onRequestPermissionsResult or its dialog settles them. Page
 * start and finish set pageLoading and expand or collapse the refresh action, and the lifecycle
 * methods pause and resume the WebView and cookie syncing.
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

public class Html95078 extends AndromoActivity {

	/**
	 * Expands the refresh action view to show that a page is loading. It is called from
	 * onPageStarted, and from onCreateOptionsMenu when a load began before the menu existed. It
	 * does nothing while the menu item is still null.
	 */
	protected final void showRefreshing() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95078_activity_title);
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
		// Whether the parent can be reached is decided by a shared static checker, always with the
		// key "material".
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the toolbar title
		setToolbarTitle(R.string.Html95078_activity_title);

		// Create an instance of the CookieSyncManager
		CookieSyncManager.createInstance(this);

		// Get a reference to the web view
		webView = (WebView) findViewById(R.id.webView1);

		// The chrome client is installed before the settings below because it receives the
		// geolocation prompts and database quota requests for every page.
		final ArchiveChromeClient webChromeClient = new ArchiveChromeClient();
		webView.setWebChromeClient(webChromeClient);

		// Geolocation is turned on in the WebView only when the flag is set. The chrome client
		// checks the same flag again and denies prompts when it is off.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		ArchiveWebViewClient webViewClient = new ArchiveWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		//noinspection deprecation
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie acceptance exist only from Lollipop, hence
		// this guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			//noinspection deprecation
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives zoom support, built-in zoom gestures, overview mode and the wide
		// viewport together. The on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		//if the webview can download a file, then download it in the browser
		webView.setDownloadListener(new DownloadListener() {
            // Downloads are handed to another app. The code first tries an ACTION_VIEW intent with
            // the URL and MIME type. If no activity takes it, it tries IntentHelper.openUrl with
            // the bare URL, and only if that also fails does it show a toast.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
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

		// startPage starts empty so that a missing intent falls through to the default branch.
		// getStringExtra can return null, and the check below handles that too.
		String startPage = "";
		Intent startIntent = getIntent();
		if (startIntent != null) {
			startPage = startIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && startPage != null && !startPage.equals("")) {
			startPage = "file:///android_asset/Html95078" + startPage;
			webView.loadUrl(startPage);
		} else {
			// Saved WebView state is restored when the activity is recreated. The bundled default
			// content loads only on a fresh start.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95078_webview_content));
			}
		}
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		// The ad is placed into the content ad layout of the inflated webview_main layout.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The refresh item is kept so the web view client can expand and collapse it later. If a
		// page started loading before the menu was inflated, pageLoading is already true and the
		// indicator is shown right away.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The delayed load fills the same layout that onCreate used.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history. Only when there is no earlier page does the key
		// go to the activity.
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
				// The refresh item reloads the current page. It is consumed even when there is no
				// WebView.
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

		// The WebView's pause is called by name through reflection. If the method is missing or
		// the call fails, nothing happens.
		invokeWebViewMethod("onPause");

		// Stops cookie syncing while paused. It pairs with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
	}


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the code the chrome client uses for location. The result is applied
        // only while a callback is pending. An empty result array counts as denied, and so does
        // any single denial: {GRANTED, DENIED} gives false.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

			// Both fields are cleared so that a later result with code 1 and no pending prompt
			// goes to the superclass.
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
		// Writes the WebView's history into the same bundle that onCreate later passes to
		// restoreState.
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
	 * Fine and coarse location are always requested together, and both request sites use this
	 * array.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Holds the last URL handled or loaded. The about:blank branch of handleUrl relies on it,
		 * and it starts empty.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag so that a menu created later does not show the indicator. It
			// then collapses the refresh action and syncs cookies to storage.
			pageLoading = false;
			if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		/**
		 * Returns true when it consumed the URL (by starting an intent, showing a toast or loading
		 * a page itself) and false when the WebView should load it. The checks run in order: app
		 * links, tel, sms/smsto (only when the external handler is off), mailto, geo, market and
		 * vnd.youtube. After those, the external-handler branch takes every other URL. The asset,
		 * about:blank and plain-load cases below are reached only with the external handler off.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();

			if (UriUtils.isAppLink(url)) {
				if (!IntentHelper.openAppLink(Html95078.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				String telNumber = UriUtils.getPhoneNumber(url);
				// The phone number is pulled out of the link and rebuilt into a URI before it goes
				// to an ACTION_DIAL intent.
				Uri uri = IntentFactory.prepareUri(telNumber, 5432);
				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				int showType = 5432;
				Uri uri = IntentFactory.prepareUri(url, showType);
				startIntentFromUri(uri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				int showType = 5418;
				Uri uri = IntentFactory.prepareUri(url, showType);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				int showType = 5418;
				Uri uri = IntentFactory.prepareUri(url, showType);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				int showType = 5432;
				Uri uri = IntentFactory.prepareUri(url, showType);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				int showType = 5383;
				Uri uri = IntentFactory.prepareUri(url, showType);
				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(url)) {
						lastUrl = urlString;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(url);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// falls through to the failure message below
				}
				// Any other exception lands here. The toast shows the most specific form
				// available: the original URL if it was meant for the WebView, the converted URI
				// if conversion succeeded, and otherwise the original URL.
				if (UriUtils.shouldLoadInWebView(url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				} else if (externalUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}
				return true;
			}

			// This asset folder URL loads as it is, and lastUrl is not updated.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				boolean restoredLastUri = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						restoredLastUri = true;
					}
				}
				if (restoredLastUri) {
					handleUrl(view, lastUri);
					return true;
				}

				view.loadUrl(lastUrl);
				return true;
			}

			// An ordinary page is remembered and left to the WebView to load.
			lastUrl = urlString;
			return false;
		}

		/**
		 * The newer callback with a request object is passed straight to the shared handler.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String rawUrl) {
			// A null or empty URL is consumed without loading anything, and lastUrl takes that
			// value.
			if (rawUrl == null || rawUrl.equals("")) {
				lastUrl = rawUrl;
				return true;
			}
			Uri url = Uri.parse(rawUrl);
			return handleUrl(view, url);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * lastUrl is recorded before the attempt, so an about:blank replay works even when the
		 * intent fails. Any exception gives the generic toast and false.
		 */
		private boolean startIntentFromUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Records lastUrl first, like startIntentFromUri. An errorStringId of 0 suppresses the
		 * toast when the launch fails.
		 */
		private boolean launchIntent(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

	}

	private final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size each time the quota is exceeded. For example, an
			// estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the origin is denied and the answer is not retained by the
            // WebView.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            final int fineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html95078.this, Manifest.permission.ACCESS_FINE_LOCATION);
            final int coarseLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Html95078.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // When both permissions are already granted, the origin is allowed at once and the
            // answer is not retained.
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The callback and origin are kept until the permission result or the rationale dialog
            // settles them.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // The explanation dialog appears only when the system says a rationale should be
            // shown. Otherwise the request goes out directly with code 1.
            final boolean showRationale = (ActivityCompat.shouldShowRequestPermissionRationale(Html95078.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95078.this, Manifest.permission.ACCESS_COARSE_LOCATION));
            if (!showRationale) {
                ActivityCompat.requestPermissions(Html95078.this, locationPermissions, 1);
                return;
            }

            final String locationPermissionRequest = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener locationButtonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK starts the system permission request. Cancel denies the pending origin.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95078.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };

            android.support.v7.app.AlertDialog.Builder locationPermissionDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html95078.this);
            locationPermissionDialogBuilder.setMessage(locationPermissionRequest).setPositiveButton(android.R.string.ok, locationButtonListener).setNegativeButton(android.R.string.cancel, locationButtonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or by tapping outside denies the origin, the
                    // same as Cancel.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            });
            locationPermissionDialogBuilder.create().show();
        }
    }

	/**
	 * Looks up a public no-argument WebView method by name and calls it. With a null WebView it
	 * does nothing, and a lookup or call failure is ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
			}
		}
	}


	/**
	 * Assigned in onCreate and used by the callbacks that run after it.
	 */
	WebView webView;
	MenuItem refreshMenuItem;

	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	int savedIndex = -1;
	private int lastIndex = -1;
	/**
	 * Chooses which path handleUrl takes for schemes other than app links, tel, mailto, geo,
	 * market and vnd.youtube.
	 */
	private boolean useExternalHandler = false;
	private boolean pageLoading = false;
	/**
	 * Read both when the WebView is configured and when each geolocation prompt arrives.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all of the zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Set together when a location prompt waits for permission, and cleared together in
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

}
