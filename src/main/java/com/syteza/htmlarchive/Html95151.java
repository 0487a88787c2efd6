/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and hands links the page should
 * not load itself to other apps. onCreate configures the WebView and installs ChromeClient for
 * storage quotas and location prompts and NavigationClient for link routing. It then loads a page
 * named by the launch intent, the saved history or a URL from a string resource.
 * NavigationClient's page callbacks set pageLoading and expand or collapse the refresh menu item,
 * and onCreateOptionsMenu reapplies that state if loading began before the menu existed. A
 * location prompt that needs a runtime permission keeps the WebView callback and origin in fields
 * until onRequestPermissionsResult answers request code 1.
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

/**
 * Activity that shows an HTML archive in a WebView.
 */
public class Html95151 extends AndromoActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
	 */
	MenuItem refreshItem;
	int savedValue = -1;
    private int noSelection = -1;
    /**
     * Starts false and nothing in this class sets it, so sms links go to startExternalIntent and
     * the custom-handling block in handleUrlOverride is skipped.
     */
    private boolean useCustomUrlHandling = false;
    /**
     * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it to
     * restore the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt.
     */
    private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
    /**
     * The WebView callback and its origin waiting for the runtime permission answer; both are set
     * together and cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together, always with request code 1, which
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	/**
	 * Looks up a public no-argument WebView method by name and calls it by reflection. A missing
	 * method or a failed call is silently ignored, so onPause and onResume cannot fail here.
	 */
	private void invokeWebViewMethod(String methodName) {

		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}

    protected final void showLoadingIndicator() {

        // Loading is shown by expanding the refresh item's action view; onPageFinished collapses
        // it again.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Html95151_activity_title);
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

		return Html95151.parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	public void onBackPressed() {

        super.onBackPressed();
	}
	
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95151_activity_title);

    	// Creates the cookie sync instance that onResume, onPause and onPageFinished later fetch
    	// with getInstance.
    	CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the package name, e.g. a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");    
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies are set only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives zoom, overview mode and wide viewport together; on-screen zoom buttons
		// stay hidden, so zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        
		// Downloads are offered to an app that views the URL with its MIME type. If none exists,
		// IntentHelper.openUrl is tried, and a toast is shown only when that also finds no app.
		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				Intent openDocumentIntent = new Intent(Intent.ACTION_VIEW);
				openDocumentIntent.setDataAndType(Uri.parse(url), mimetype);

				try {

					startActivity(openDocumentIntent);
				}
				catch (ActivityNotFoundException e) {

					try {
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

        boolean loaded = false;

		Intent intent = getIntent();
		// getStringExtra returns null when the extra is absent, so s can be null or empty after
		// this.
		String s = "";
		if (intent != null) {
			s = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && s != null && !s.equals("")) {
			s = "file:///android_asset/Html95151" + s;
			webView.loadUrl(s);
			loaded = true;
		}

        // Without an intent page, a recreated activity uses its saved history and a fresh one
        // loads the URL held in a string resource.
        if (!loaded) {
            // Saved WebView history is restored when the activity is recreated.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                String urlString = getString(R.string.Html95151_webview_content);
                webView.loadUrl(urlString);
            }
        }

        // The ad is requested here and again in onDelayedAdLoad, both into the same layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

	    // Kept so page callbacks can expand or collapse it outside menu creation.
	    refreshItem = menu.findItem(R.id.refresh);

        // onPageStarted may fire before the menu exists, when refreshItem is still null, so the
        // indicator is applied here instead.
        if (pageLoading) {
            showLoadingIndicator();
        }

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
    protected void onDestroy() {

        super.onDestroy();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the WebView history; only when it has none does the key go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.refresh: {

				if (webView != null) {
					webView.reload();
				}

				return true;
			}
			default: {

				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
    protected void onPause() {

        super.onPause();

        // Pauses the WebView and stops cookie syncing after the activity pauses; onResume undoes
        // both in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {

            boolean permissionGranted = false;

            // An empty result array counts as a denial, and every entry must be granted. For
            // example, {GRANTED, DENIED} breaks at the second entry and yields false.
            if (grantResults.length > 0) {

                permissionGranted = true;

                for (final int result : grantResults) {

                    if (result != PackageManager.PERMISSION_GRANTED) {

                        permissionGranted = false;
                        break;
                    }
                }
            }

            // The last argument false means the WebView does not keep this decision, so the origin
            // is asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);

            // Clearing both fields stops a later code-1 result from answering a callback that was
            // already used.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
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
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The back-forward history stored here is what onCreate restores with restoreState.
        webView.saveState(savedInstanceState);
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

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; e.g. an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            if (geolocationEnabled) {
                // Access is granted at once only when both fine and coarse location are already
                // granted.
                if (ContextCompat.checkSelfPermission(Html95151.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html95151.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);
                }
                else {

                    // Stored before any dialog or request so onRequestPermissionsResult and the
                    // dialog listeners can answer the WebView later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If the system says a rationale should be shown for either permission, the
                    // request is made only after the user presses OK in a dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95151.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95151.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String permissionRequest = Html95151.this.getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {

                                        ActivityCompat.requestPermissions(Html95151.this, Html95151.locationPermissions, 1);

                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {

                                        // Cancel answers the WebView with a denial without asking
                                        // the system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                // Dismissing the dialog, e.g. with back, is also treated as a
                                // denial.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html95151.this)
                                .setMessage(permissionRequest)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html95151.this, Html95151.locationPermissions, 1);
                    }
                }
            }
            else {
                // With geolocation turned off, every origin is denied and nothing is kept.
                callback.invoke(origin, false, false);
            }
        }
    }

	@SuppressWarnings("deprecation")
	private final class NavigationClient extends WebViewClient {
		
		/**
		 * Records the last URL handled or allowed to load; the about:blank branch uses it to
		 * return to that URL.
		 */
		String lastUrl = "";

		/**
		 * Records the URI, builds an intent with IntentHelper using the given prefix and starts
		 * it. Any exception shows a toast and returns false.
		 */
		private boolean startExternalIntent(Uri uri, String prefix) {

			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, prefix);
				startActivity(intent);

				return true;
			}
			catch (Exception e) {

				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		/**
		 * Returns true when the link is consumed and false when the WebView should load it. Checks
		 * run in order: app links, tel, sms/smsto, mailto, geo, market, vnd.youtube, custom
		 * handling, one exact asset URL, about:blank, then anything else loads normally.
		 */
		private boolean handleUrlOverride(final WebView view, final Uri uri) {

			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// Check for Andromo links first
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95151.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			// Handle tel: links
			if ("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI and opened with ACTION_DIAL, so the dialer
				// shows the number without calling.
				startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// Handle sms: and smsto: links
			if (!useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// The link is consumed whether or not an app opens it; startExternalIntent shows
				// the toast on failure.
				startExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			
			// Handle mailto: links
			if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			// Handle geo: links
			if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			// Handle Android Market links
			if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// Handle YouTube links
			if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Check for custom URL handling
			if (useCustomUrlHandling) {

				// Declared outside the try so the fallback after an exception can still report the
				// converted URI.
				Uri custom = null;
				String customUrlString = null;
								
				try {
					// URIs the WebView should show itself are recorded and allowed to load.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = uriString;
						return false;
					}

					custom = IntentFactory.toExternalUri(uri);
					customUrlString = custom.toString();
					
					try {
						IntentHelper.openUrl(view.getContext(), customUrlString);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = customUrlString;
					
					return true;
				}
				catch (Exception e) {
					
					// Just eat it
				}
				
				// Reached only after an exception. The message shows the original URI when it
				// should load in the WebView, otherwise the converted one if conversion succeeded.
				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					
					lastUrl = uriString;
					
					return true;
				}
				else if (custom != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(custom)), Toast.LENGTH_SHORT).show();
					
					lastUrl = customUrlString;
					
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();	
					
					lastUrl = uriString;
					
					return true;
				}				
			}

			// Only an exact match loads without updating lastUrl; longer paths under it fall
			// through.
			final String TO_EXTERNAL_URL = "file:///android_asset/webkit/";
			if (TO_EXTERNAL_URL.equals(uriString)) {

				return false;
			}

			// Handle blank page loads by going back to the last URL
			final String PAGE_ERROR = "about:blank";
			// A blank page, matched ignoring case, returns to lastUrl. If that had a special
			// scheme it is dispatched again, e.g. "tel:123" reopens the dialer; otherwise it is
			// loaded in the WebView.
			if (PAGE_ERROR.equalsIgnoreCase(uriString)) {
				Uri lastUri = Uri.parse(lastUrl);
				
				// If last URL was a special URL, let's handle it
				boolean specialUrl = false;
				
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						specialUrl = true;
					}
				}
				
				if (specialUrl) {
					handleUrlOverride(view, lastUri);
					return true;
				}
				else {
					view.loadUrl(lastUrl);
					
					return true;
				}
			}

			// Every other URL is recorded and loaded by the WebView.
			lastUrl = uriString;
			
			return false;
		}
		
		/**
		 * Records the URI, then starts an activity for the action. On any exception it shows the
		 * message only when errorMessageId is not 0, and returns false.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorMessageId) {
			
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				
				startActivity(intent);

				return true;
			}
			catch (Exception e) {
				
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				
				return false;
			}			
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {

            // Cleared before the indicator collapses so a menu built later does not show loading
            // again.
            pageLoading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

			// Writes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

            pageLoading = true;

            showLoadingIndicator();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and later pass a request object; both overloads share handleUrlOverride.
			Uri uri = request.getUrl();

			return handleUrlOverride(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed without loading and is stored as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(url));
		}
	}
}
