/*
 * Displays HTML content in a WebView, either a page from the bundled asset folder named by an
 * intent extra or a URL from a string resource. onCreate configures JavaScript, storage, zoom,
 * cookies and downloads, then installs two inner clients. NavigationWebViewClient decides for each
 * navigation whether the WebView loads it or another app handles it, and keeps lastUrl so a later
 * about:blank can be retried. PermissionChromeClient answers geolocation prompts, parking the
 * callback and origin in fields until onRequestPermissionsResult answers request code 1. The
 * refresh menu item doubles as a loading indicator driven by pageLoading, and the lifecycle
 * methods pause or resume the WebView and cookie syncing.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Html95082 extends AndromoActivity {
	
	/**
	 * Passed to requestPermissions with request code 1; onRequestPermissionsResult counts the
	 * prompt as granted only when every entry here is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so it is shared by all instances; isParentReachable queries it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
	
	WebView webView; 
	/**
	 * Assigned in onCreateOptionsMenu and null until the menu exists, which is why every
	 * loading-indicator call checks it first.
	 */
	MenuItem refreshItem;
	int lastValue = -1;
	private int savedIndex = -1;
	/**
	 * With false, handleUrl sends sms and smsto links through openIntentFromUri and lets every
	 * other ordinary URL load in the WebView; with true, those URLs go through the
	 * external-handler branch instead.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Stays false, so onCreate leaves WebView geolocation off and the chrome client denies every
	 * origin that asks.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Parked here between a geolocation prompt and the permission result;
	 * onRequestPermissionsResult uses the pair only when both are non-null and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingOrigin = null;
	
	// Invokes a no-argument WebView method by name, ignoring any failure.
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException nsme) {
			}
			catch (IllegalAccessException iae) {
			}
			catch (InvocationTargetException ite) {
			}
		}
	}
	
	/**
	 * The expanded refresh action view serves as the spinner; onPageFinished collapses it again.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95082_activity_title);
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
    	Resources res = getResources();
    	// The parent class names come from a string array resource rather than from code.
    	return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity() {
		return false;
	}
    
    @Override
	protected boolean isParentReachable() {
    	return checker.isReachable(this, "material");
	}
    
    @Override
    protected boolean isToolbarEnabled() {
    	// The value is fixed at 2, so this method always returns true.
    	int toolbarType = 2;
		return toolbarType == 1 || toolbarType == 2;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html95082_activity_title);
		
		// Created before any CookieSyncManager.getInstance call in onPause, onResume and
		// onPageFinished, which depend on the instance existing.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new PermissionChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new NavigationWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files sit under the app's own data folder, e.g. package com.example gives
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on Lollipop and later, where
		// these settings exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays on while the on-screen zoom buttons are hidden, leaving pinch
		// gestures as the only zoom control.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to another app as ACTION_VIEW with the server's MIME type; failing
		// that, IntentHelper.openUrl is tried, and only when both find no app does a toast appear.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(url), mimetype);
					try {
						startActivity(i);
					}
					catch (ActivityNotFoundException anfe) {
						try {
							IntentHelper.openUrl(webView.getContext(), url);
						}
						catch (ActivityNotFoundException anfe2) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
			}
        });
		
		String url = "";
		Intent param = this.getIntent();
		if (param != null) {
			// getStringExtra returns null when the extra is absent, and the next check guards
			// against that.
			url = param.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		
		if (savedInstanceState == null && url != null && !url.equals("")) {
			url = "file:///android_asset/Html95082" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
            url = getString(R.string.Html95082_webview_content);
			webView.loadUrl(url);
		}
    	
		// The ad is loaded into the content layout once at creation; onDelayedAdLoad repeats the
		// same call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);
    	
    	refreshItem = menu.findItem(R.id.refresh);
    	// The page may have started loading before the menu was built, so the indicator is started
    	// here to catch up.
    	if (pageLoading) {
			startLoadingIndicator();
    	}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
    
    @Override
	protected void onDestroy() {
        super.onDestroy();
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through WebView history first and only reaches the activity when
        // there is nothing left to go back to.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// The refresh item is consumed even when webView is null.
        	case R.id.refresh: {
        		if (webView != null) {
        			webView.reload();
        		}
        		return true;
        	}
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
		
		callWebViewMethod("onPause");
			
        // Paired with startSync in onResume so cookies sync only while the activity is in the
        // foreground.
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback and origin is handled here; anything else
        // goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            // success starts false for an empty result array, which Android delivers when a
            // request is interrupted; e.g. {GRANTED, DENIED} also ends false at the second entry.
            boolean success = grantResults.length > 0;
            for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					success = false;
					break;
				}
			}

            // The final false tells the WebView not to retain this decision, so the page can
            // prompt again later.
            pendingGeoCallback.invoke(pendingOrigin, success, false);
            pendingGeoCallback = null;
            pendingOrigin = null;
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
		// WebView history goes into the bundle so onCreate can restore it when the activity is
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
        setContentView(R.layout.webview_main);
    }
    
    private final class NavigationWebViewClient extends WebViewClient {
    	
    	/**
    	 * Remembers the most recent target so an about:blank navigation can be redirected back to
    	 * it.
    	 */
    	String lastUrl = "";

	    @Override
	    public void onLoadResource(WebView view, String url) {
	    }

		@Override
	    public void onPageFinished(WebView view, String url) {
	    	pageLoading = false;
	    	if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    	}
			
			// Flushes cookies once each page has finished loading.
			CookieSyncManager.getInstance().sync();
	    }
		
	    @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	pageLoading = true;
			startLoadingIndicator();
	    }
		
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    }
	    
	    /**
	     * Records the URI as lastUrl before launching; any exception becomes a toast and a false
	     * result, which handleUrl does not check.
	     */
	    private boolean openIntentFromUri(Uri uri, String text) {
	    	lastUrl = uri.toString();
	    	try {
    			Intent intent = IntentHelper.createIntent(uri, text);
				startActivity(intent);
				return true;
	    	}
	    	catch (Exception e) {
	    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    		return false;
	    	}
	    }

	    /**
	     * Returns true when the WebView must not load the URI itself and false when it should. App
	     * links are checked first, then the special schemes, then the branch chosen by
	     * useExternalHandler.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
	    	String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are consumed even when opening fails; the user sees a toast with the
            // display form of the URI.
            if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95082.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}
	    	
	    	// For tel links the number is extracted and rebuilt into a fresh URI before dialing,
	    	// and the link is always consumed.
	    	if ("tel".equals(scheme)) {
				String uriString = UriUtils.getPhoneNumber(uri);
				Uri phoneUri = IntentFactory.prepareUri(uriString, 5432);
	    		
	    		startActivityWithIntent(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
	    		return true;
	    	}
	    	else if (!useExternalHandler && (("sms".equals(scheme) || "smsto".equals(scheme)))) {
	    		uri = IntentFactory.prepareUri(uri, 5432);
    			openIntentFromUri(uri, scheme);
    			return true;
	    	}
	    	else if ("mailto".equals(scheme)) {
	    		uri = IntentFactory.prepareUri(uri, 5418);
				startActivityWithIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
	    	}
	    	else if ("geo".equals(scheme)) {
	    		uri = IntentFactory.prepareUri(uri, 5418);
				startActivityWithIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
	    	}
	    	else if ("market".equals(scheme)) {
	    		uri = IntentFactory.prepareUri(uri, 5432);
				startActivityWithIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
	    	}
	    	else if ("vnd.youtube".equals(scheme)) {
	    		uri = IntentFactory.prepareUri(uri, 5383);
	    		startActivityWithIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
	    		return true;
	    	}
	    	if (useExternalHandler) {
	    		String uriStr = null;
	    		Uri convertedUri = null;
				
				try {
                    // URLs that UriUtils says belong in the WebView are recorded and left for the
                    // WebView to load.
                    if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

                    convertedUri = IntentFactory.toExternalUri(uri);
					uriStr = convertedUri.toString();
					
					try {
						// A missing app only shows a toast here; the inner catch keeps it from
						// reaching the outer handler.
						IntentHelper.openUrl(view.getContext(), uriStr);
					}
					catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = uriStr;
					return true;
	    		}
	    		catch (Exception e) {
	    			// The toast depends on how far processing got: a WebView-loadable URI, a
	    			// converted URI that failed after conversion (lastUrl becomes the converted
	    			// string), or a failure before conversion.
	    			if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (convertedUri != null) {
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
	    				lastUrl = uriStr;
	    				return true;
	    			}
	    			else {
	    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	    			}
	    			
		    		lastUrl = url;
		    		return true;
	    		}
	    	}
	    	else {
	    		// This asset URL loads in the WebView without updating lastUrl.
	    		if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				// A blank page after an external link: retry the last URL.
				if ("about:blank".equalsIgnoreCase(url)) {
					// An app scheme in lastUrl is dispatched again through handleUrl, e.g.
					// "tel:123" opens the dialer again; any other lastUrl is reloaded in the
					// WebView. The blank page itself is always consumed.
					uri = Uri.parse(lastUrl);
					boolean supported = false;
                    if (uri != null) {
						String lastScheme = uri.getScheme();
						if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
							supported = true;
						}
					}
					if (supported) {
						handleUrl(view, uri);
					}
					else {
						view.loadUrl(lastUrl);
					}
					return true;
				}

                // Ordinary URLs are recorded and loaded by the WebView.
                lastUrl = url;
				return false;
	    	}
	    }
		
		/**
		 * Sets lastUrl even when launching fails; a zero resource id suppresses the toast.
		 */
		private boolean startActivityWithIntent(String action, Uri uri, int errorNotificationResourceId) {
	    	lastUrl = uri.toString();
    		try {
    			Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
    		}
			catch (Exception e) {
				if (errorNotificationResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorNotificationResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
    	}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	    
		@Override
		@TargetApi(24)
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed rather than loaded, and lastUrl takes that value.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}
	}

	private final class PermissionChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimated size, e.g. an estimate of 5 MB raises the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html95082.this.geolocationEnabled) {
				// Both fine and coarse location must already be granted for an immediate yes.
				if (ContextCompat.checkSelfPermission(Html95082.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95082.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Parked so that onRequestPermissionsResult or the dialog listeners can answer
					// later.
					pendingGeoCallback = callback;
					pendingOrigin = origin;
					// The rationale dialog appears when either permission calls for an
					// explanation; otherwise the request goes straight to the system.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95082.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95082.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String rationale = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Html95082.this, LOCATION_PERMISSIONS, 1);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingGeoCallback.invoke(pendingOrigin, false, false);
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingOrigin, false, false);
							}
						};
						// One listener serves both buttons and switches on which: OK requests the
						// permissions, Cancel denies; dismissing with back denies through the
						// cancel listener.
						new android.support.v7.app.AlertDialog.Builder(Html95082.this).setMessage(rationale).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
					}
					else {
						ActivityCompat.requestPermissions(Html95082.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else {
				// With geolocation disabled every origin is refused at once and nothing is parked.
				callback.invoke(origin, false, false);
			}
		}
	}
}
