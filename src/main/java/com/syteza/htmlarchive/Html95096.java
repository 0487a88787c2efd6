/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a URL loads in place or
 * is handed to another app through an intent. UrlWebViewClient routes each navigation through
 * handleUrl and keeps lastUrl, so a later request for about:blank can replay or reload the
 * previous address. Its page callbacks share pageLoading and refreshItem with the activity to
 * start and stop the refresh animation. GeoChromeClient answers geolocation prompts and, when
 * permission is missing, parks the prompt in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it under request code 1. onCreate configures the WebView
 * before choosing the first page, and the pause and resume hooks forward to the WebView and to
 * cookie syncing.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Html95096 extends AndromoActivity
{
	/**
	 * Set in onCreate from the webview_main layout; invokeWebViewMethod and the refresh handler
	 * check it for null before use.
	 */
	WebView webView;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so setRefreshAnimating and
	 * onPageFinished check it before expanding or collapsing its action view.
	 */
	MenuItem refreshItem;
	/**
	 * Set together with pendingGeoOrigin when a prompt must wait for the user, and cleared
	 * together once onRequestPermissionsResult has answered it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both location permissions are requested in one call with request code 1;
	 * onRequestPermissionsResult treats the request as granted only if every returned result is
	 * granted.
	 */
	private final static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
    /**
     * Static and shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static final AndromoActivity.ParentChecker styleChecker = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html95096_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isToolbarEnabled() {
	    return true;
    }

    @Override
    protected boolean isParentReachable() {
        return styleChecker.isReachable(this, "material");
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method, access failure or exception thrown inside the call is swallowed, so the call
     * then does nothing.
     */
    private void invokeWebViewMethod(String name) {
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
	private final class UrlWebViewClient extends WebViewClient {
        /**
         * Starts empty and is updated by most branches of handleUrl, so an about:blank request can
         * replay or reload whatever was routed last.
         */
        String lastUrl = "";
        /**
         * lastUrl is recorded before the launch, so it is kept even when no app opens the link;
         * any failure shows a toast and returns false, a value handleUrl does not use.
         */
        private boolean launchUriIntent(Uri yourUri, String scheme) {
            lastUrl = yourUri.toString();
            try {
                Intent viewUriIntent = IntentHelper.createIntent(yourUri, scheme);
                startActivity(viewUriIntent);
                return true;
            }
            catch (Exception e) {
                // Ignore exception, no app found
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        /**
         * Same pattern as launchUriIntent, but for a plain action intent; an errorMessage of 0
         * suppresses the toast.
         */
        private boolean launchActivity(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                Intent viewUriIntent = new Intent(action, uri);
                startActivity(viewUriIntent);
                return true;
            }
            catch (Exception e) {
                if (errorMessage != 0)
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean handleUrl(WebView view, Uri originalUri) {
            String scheme = originalUri.getScheme();
            String originalUrl = originalUri.toString();

            // App links are checked before any scheme and are always consumed, even when opening
            // them fails and only a toast is shown.
            if (UriUtils.isAppLink(originalUri)) {
                // Directly show URLs once again pointing to this app
                if (!IntentHelper.openAppLink(Html95096.this, originalUri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(originalUri)), Toast.LENGTH_SHORT).show();
                lastUrl = originalUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String phoneNumber = UriUtils.getPhoneNumber(originalUri);
                launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(phoneNumber, 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(originalUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(originalUri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(originalUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(originalUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(originalUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (handleExternally) {
				String fallbackUrl = null;
				Uri externalUri = null;
				try {
                    boolean isWeb = UriUtils.shouldLoadInWebView(originalUri);
	                if (isWeb) {
						// Web links are left to the WebView
						lastUrl = originalUrl;
						return false;
					}
                    // Non-web links are converted and handed to another app; the method still
                    // returns true when no app accepts them, because the toast has already told
                    // the user.
                    externalUri = IntentFactory.toExternalUri(originalUri);
					fallbackUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e) {
						// No application can handle this intent
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					boolean webLink = UriUtils.shouldLoadInWebView(originalUri);
					// Web links report the formatted original; otherwise the converted URI is
					// reported if conversion got that far, else the original, and lastUrl follows
					// the same choice.
					String message = webLink
							? getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(originalUri)))
							: externalUri != null
							? getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri))
							: getString(R.string.failed_to_open_url, UriUtils.toDisplayString(originalUri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					lastUrl = !webLink && externalUri != null ? fallbackUrl : originalUrl;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(originalUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(originalUrl)) {
				// Reconstruct the last url if it used one of the handled schemes
                Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    boolean isValidUri =
                            "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
					if (isValidUri) {
                        handleUrl(view, lastUri);
                        return true;
                    }
				}
				// Loads the previous address in place of the blank page, so about:blank itself is
				// never shown.
				view.loadUrl(lastUrl);
				return true;
			}

            // Let WebView handle it
            lastUrl = originalUrl;
            return false;
        }

        /**
         * The platform calls this overload on API 24 and later and the string overload on older
         * versions; both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is stored as lastUrl and consumed by returning true, so nothing
			// is loaded.
			if (urlString == null || urlString.equals(""))
				lastUrl = urlString;
			else {
                Uri originalUri = Uri.parse(urlString);
                return handleUrl(view, originalUri);
			}
			return true;
		}
		
		public void onLoadResource(WebView view, String url) {
		}

		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			// Kept so onCreateOptionsMenu can restart the animation when the menu is built while a
			// page is still loading.
			pageLoading = true;
			setRefreshAnimating();
		}
		
		public void onPageFinished (WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies through the CookieSyncManager created in onCreate, so they persist
			// after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

        @SuppressWarnings("deprecation")
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
	}

	private boolean handleExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// Grants twice the size the page says it needs; for example an estimatedSize of 5 MB
        	// gives a 10 MB quota.
        	quotaUpdater.updateQuota(2 * estimatedSize);
        }
	    @Override
	    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	        // One of three outcomes: deny at once when geolocation is off, allow when both
	        // permissions are already held, otherwise ask the user and answer later; the final
	        // false in each invoke means the choice is not remembered.
	        if (!geolocationEnabled) {
	            // Deny
	            callback.invoke(origin, false, false);
	            return;
	        }
	        // Check for permissions
	        if (
	            (ContextCompat.checkSelfPermission(Html95096.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
	            (ContextCompat.checkSelfPermission(Html95096.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	           ) {
	            // Allow
	            callback.invoke(origin, true, false);
	            return;
	        }
	        // Save callback and ask for permissions
	        pendingGeoCallback = callback;
	        pendingGeoOrigin = origin;
		    // When Android says a rationale should be shown, a dialog explains first: OK requests
		    // the permissions and Cancel denies the prompt.
		    if (
			   ActivityCompat.shouldShowRequestPermissionRationale(Html95096.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
			   ActivityCompat.shouldShowRequestPermissionRationale(Html95096.this, Manifest.permission.ACCESS_COARSE_LOCATION)
			) {
			    String message = getString(R.string.location_permission_request);
			    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialogInterface, int which) {
			            switch (which) {
			                case DialogInterface.BUTTON_POSITIVE: // Yes button clicked
			                    // Request Location permissions
			                    ActivityCompat.requestPermissions(Html95096.this, locationPermissions, 1);
			                    break;
			                case DialogInterface.BUTTON_NEGATIVE: // No button clicked
			                    // Deny
			                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			                    break;
			            }
			        }
			    };
			    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95096.this);
			    builder.setMessage(message);
			    builder.setPositiveButton(android.R.string.ok, listener);
			    builder.setNegativeButton(android.R.string.cancel, listener);
			    // Dismissing the dialog with back or an outside tap also denies, so the page is
			    // not left waiting for an answer.
			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialogInterface) {
			            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			        }
			    };
			    builder.setOnCancelListener(cancelListener);
			    builder.create().show();
			    return;
			}
	        // Request Location permissions
	        ActivityCompat.requestPermissions(Html95096.this, locationPermissions, 1);
	    }
	}

	private boolean zoomEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95096_activity_title);

	    // Must run before onResume, onPause and onPageFinished call
	    // CookieSyncManager.getInstance().
	    CookieSyncManager.createInstance(this);

    	webView = (WebView) findViewById(R.id.webView1);
		GeoChromeClient geoWebChromeClient = new GeoChromeClient();
		webView.setWebChromeClient(geoWebChromeClient);
        // The WebView setting is only turned on with the flag; otherwise GeoChromeClient denies
        // every prompt before checking permissions.
        if (geolocationEnabled)
		    webView.getSettings().setGeolocationEnabled(true);

	    UrlWebViewClient myWebViewClient = new UrlWebViewClient();
        webView.setWebViewClient(myWebViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points the WebView database store at this package's private databases folder, built from
		// the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure content; both calls exist
            // only from API 21, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // zoomEnabled drives these four settings together; pinch zoom stays on while the on-screen
        // zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
    	
		// Downloads are handed off in three steps: an ACTION_VIEW with the reported MIME type,
		// then IntentHelper.openUrl on the bare URL, then a toast if neither finds an app.
		webView.setDownloadListener(new DownloadListener() {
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

		String relativePath = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent; the null check below sends
			// that case to the default page.
			relativePath = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

    	if (savedInstanceState != null || relativePath == null || relativePath.equals("")) {
    		// Saved WebView state is restored when the activity is recreated.
    		if (savedInstanceState != null)
                //noinspection deprecation
                webView.restoreState(savedInstanceState);
    		else
    			webView.loadUrl(getString(R.string.Html95096_webview_content));
    	}
    	else {
    		String fullPath = "file:///android_asset/Html95096" + relativePath;
    		webView.loadUrl(fullPath);
    	}

        // Apply ad to layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the same layout.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    /**
     * Stores WebView history so onCreate can restore it when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //noinspection deprecation
        webView.saveState(outState);
    }

    @Override
	protected void onStart() {
       	super.onStart();
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	// Resumes the WebView's own processing alongside the activity; onPause stops it again and
    	// also stops cookie syncing.
    	invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first; only when there is no earlier page does the key reach
		// the activity and close it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu may be built after onPageStarted already ran, so the animation is started here
        // if a load is still underway.
        if (pageLoading)
        	setRefreshAnimating();

        return super.onCreateOptionsMenu(menu);
	}

    /**
     * Loading is shown by expanding the refresh item's action view; onPageFinished collapses it.
     */
    protected final void setRefreshAnimating() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();
	    		// The refresh item is consumed even when there is no WebView to reload.
	    		return true;
	    }
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Apply ad to layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 1 with a waiting prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Granted only when the results are non-empty and every entry is granted; an empty array,
        // as from an interrupted request, counts as a denial.
        if (grantResults.length > 0) {
            granted = true;
            for (int r : grantResults)
            {
                if (r != PackageManager.PERMISSION_GRANTED)
                   granted = false;
            }
        }
        // Invoke
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        // Cleared so a later code 1 result with no waiting prompt falls through to the superclass.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

}
