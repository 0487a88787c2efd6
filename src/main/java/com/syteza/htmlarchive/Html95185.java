package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

/**
 * An activity that uses a WebView. May also be used for Html activities within Archive apps.
 * 
 */
public class Html95185 extends AndromoActivity {
	WebView webView;
	/** The refresh menu item. Will be null if the refresh option is not available in the UI. */
	MenuItem refreshMenuItem;
	private boolean openInExternalApp = false;
    private boolean pageLoading = false;
	/** Whether or not the app has location features enabled. */
	private boolean geolocationEnabled = false;
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
    private boolean zoomEnabled = true;

	/**
	 * Invokes the specified method on a WebView. Silently ignores failures.
	 *
	 * @param methodName The name of the method to invoke.
	 */
	private void invokeWebViewMethod(String methodName) {
		// webView is null before onCreate assigns it. Reflection failures are ignored, so the call
		// may do nothing.
		if (webView != null) {
			try {
				@SuppressWarnings("rawtypes")
				Class webViewClass = WebView.class;
				@SuppressWarnings("unchecked")
				Method method = webViewClass.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ex) {
				// Suppress
			} catch (IllegalAccessException ex) {
				// Suppress
			} catch (InvocationTargetException ex) {
				// Suppress
			}
		}
	}

	/** Enable the spinning refresh indicator and icon if the feature is enabled in the UI. */
	protected final void showRefreshing() {
		// refreshMenuItem stays null until onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

    /** Default constructor */
    public Html95185() {
        super();
    }

    int defaultIndex = -1;

    private int savedIndex = -1;

	/**
	 * Implementation of {@linkplain WebViewClient} that launches custom URI schemes and intent URIs.
	 * <p/>
	 * This class must not be in a static context, so that the instance can call {@link android.app.Activity#startActivity(Intent)}.
	 */
	@SuppressLint("UseOfObsoleteApiLevel")
	private final class AppWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			final Uri uri;
            // A null or empty URL is consumed here, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
			 	return true;
			} else {
				uri = Uri.parse(url);
			}

			return handleUrlLoading(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			// This overload is used from API 24 and shares the same dispatch as the String
			// version.
			return handleUrlLoading(view, request.getUrl());
		}

		private boolean handleUrlLoading(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Check if we will handle the URL locally (e.g. by launching a custom URI scheme)
			if (UriUtils.isAppLink(uri)) {
				// Let OS launch the intent and return to us
				if (!IntentHelper.openAppLink(Html95185.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL only fills in the dialer and never places the call.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openInExternalApp && ("smsto".equals(scheme) || "sms".equals(scheme))) {
				launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				// This branch comes after the scheme checks and before the asset and about:blank
				// checks. So while openInExternalApp is set, every remaining URL leaves the app,
				// including about:blank.
				return true;
			} else if (openInExternalApp) {
				// Anything else is probably an http(s) URL that we'll launch externally

				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Returning false lets the WebView handle the intent URI itself, so it is not
					// launched a second time.
					if (UriUtils.shouldLoadInWebView(uri)) {
						// Don't launch again, WebView will handle it
						lastUrl = url;
						return false;
					}

					// Launch in external app
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException ex) {
						Context appContext = getApplicationContext();
						Toast.makeText(appContext, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception ex) {
					// Can't handle!
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load the url
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Force-reload the last page
				boolean isAppScheme = false;
				// When about:blank is requested, lastUrl is replayed instead. Every branch above
				// records the URL it handed off, so this repeats the last intent launch or reloads
				// the last page.
				Uri foolHours = Uri.parse(lastUrl);
				if (foolHours != null) {
					final String foolScheme = foolHours.getScheme();
					// These schemes must match the branches above that hand the URL to another
					// app. If a scheme is added there but not here, replaying it would load it
					// into the WebView instead of dispatching it again.
					isAppScheme = "andromo".equals(foolScheme)
							|| "tel".equals(foolScheme) || "mailto".equals(foolScheme)
							|| "geo".equals(foolScheme) || "market".equals(foolScheme)
							|| "vnd.youtube".equals(foolScheme)
							|| "sms".equals(foolScheme) || "smsto".equals(foolScheme);
				}
				if (isAppScheme) {
					// Handle the last app scheme url again
					handleUrlLoading(view, foolHours);
					return true;
				} else {
					// Reload the last url
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				// Allow the WebView to load a normal http(s) link
				lastUrl = url;
				return false;
			}
		}

		private boolean launchExternalIntent(Uri uri, String scheme) {
			// lastUrl is recorded before the launch, so about:blank replays the attempt even if no
			// app handled it.
			lastUrl = uri.toString();
			try {
				Intent smsIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(smsIntent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startIntentWithFallback(String action, Uri uri, int fallbackError) {
			// lastUrl is recorded before the launch for the same reason as in
			// launchExternalIntent.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				// A fallbackError of 0 means the failure is silent.
				if (fallbackError != 0) {
					Toast.makeText(getApplicationContext(), fallbackError, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Cleared so that a menu created later does not start the refresh indicator.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

			// Cookies are flushed after each finished page so they persist.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@SuppressWarnings("deprecation")
        @Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Show refresh icon
			pageLoading = true;
			showRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Load errors are ignored
		}
	}

	/**
	 * Implementation of {@link WebChromeClient} that supports database storage and geo location features.
	 * <p/>
	 * This class must not be in a static context, so that the instance can call {@link android.app.Activity#startActivity(Intent)}.
	 */
	private final class AppWebChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant twice the estimated size
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is off, every origin is denied without asking the user.
			if (geolocationEnabled) {
				boolean needRationale = false;
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95185.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html95185.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Everything is OK
					callback.invoke(origin, true, false);
				} else {
					// Check if we should be showing a rationale (custom message to user)
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95185.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95185.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						needRationale = true;
					}

					if (!needRationale) {
						// Request code 1 must match the check in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Html95185.this, locationPermissions, 1);
					} else {
						// Present delayed permission request dialog
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// deny
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// allow
										ActivityCompat.requestPermissions(Html95185.this, locationPermissions, 1);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html95185.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, onClickListener)
								.setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener)
								.create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95185_activity_title);

		// Initialize cookie syncing
        CookieSyncManager.createInstance(this);
		
		// Setup the view for displaying the web pages
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new AppWebChromeClient());
		// Geolocation in the WebView is only switched on when the activity's flag is set.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());

		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Enable "light touch"
		webView.getSettings().setLightTouchEnabled(true);

		// Turn on database features and set DB path to the app's private data
		webView.getSettings().setDatabaseEnabled(true);
		// Databases are kept under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		// Enable DOM storage for HTML5
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookies are configured only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		
		// The plugin setting is only applied above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Set zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads first try to open an app for the MIME type. If none is found, the URL itself
		// is opened.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Open the downloaded file itself - but this will only open known mime types
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					// No activity found for the mime type, let's open the download url
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ex2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Set the location of the web content
		String baseUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			baseUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// Saved state is restored when the activity is recreated. Otherwise the default content is
		// loaded.
		if (savedInstanceState != null || baseUrl == null || baseUrl.equals("")) {
			// Load the main page of the content
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95185_webview_content));
			}
		} else {
			// A specific file in my assets is specified, so load that
			baseUrl = "file:///android_asset/Html95185" + baseUrl;
			webView.loadUrl(baseUrl);
		}


		// Set ads
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted has already fired, so the indicator is
        // re-applied here.
        if (pageLoading) {
            showRefreshing();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Set ads
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key walks the WebView history first and only leaves the activity when there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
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
		// Normal behavior
		super.onPause();

		// Pause the WebView
		invokeWebViewMethod("onPause");

		// Stop cookie syncing while paused
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         // Results are only handled for request code 1 while a prompt is pending. Any other code
         // goes to the superclass.
         if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permissionAllowed = false;
            // An empty result array, as from an interrupted request, counts as denied. All
            // requested permissions must be granted.
            if (grantResults.length > 0) {
                permissionAllowed = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionAllowed = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, permissionAllowed, false);
             // The pending prompt is cleared so it is never answered twice.
             geoCallback = null;
             geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void onResume() {
		// Normal behavior
		super.onResume();

		// Resume the WebView
		invokeWebViewMethod("onResume");
		
		// Resume cookie syncing
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history that restoreState reads in onCreate.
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

    /** Parent checker helper. */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();


    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }


    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }


    @Override
    protected boolean isParentReachable() {

        return navigationHelper.isReachable(this, "material");
    }

}
