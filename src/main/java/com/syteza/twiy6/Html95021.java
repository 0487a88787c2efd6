/*
 * Hosts a WebView that shows bundled HTML content, sets up its storage, zoom, cookie and download
 * behaviour, and passes links the page can't show to other apps. onCreate configures the view and
 * picks the first page: a navigation extra, saved state, or a default URL resource. ChromeClient
 * answers database quota and geolocation prompts; a geolocation prompt is parked in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or a dialog resolves
 * it. PageClient flags loading so the refresh menu item can animate, and sends each navigation
 * through handleUrl, which keeps lastUrl so an about:blank navigation can replay the previous
 * target. onPause and onResume pause and resume the WebView and cookie syncing as a pair.
 */
package com.syteza.twiy6;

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
import com.syteza.htmlarchive.*;

/**
 * Activity that wraps a WebView
 */
public class Html95021 extends AndromoActivity {
	
	/**
	 * One checker shared by all instances; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();
	
	/**
	 * Requested together under request code 1; onRequestPermissionsResult allows geolocation only
	 * if every entry in the result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	// For loading WebView content
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so each use first checks it for null.
	 */
	MenuItem refreshItem;

	int defaultState = -1;
	private int initialState = -1;
	/**
	 * While false, sms and smsto links go to launchUriIntent; while true, they fall through to the
	 * catch-all custom-scheme branch in handleUrl.
	 */
	private boolean handleCustomSchemes = false;
	/**
	 * Set by PageClient so that a menu created in the middle of a load can start the refresh
	 * animation straight away.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every
	 * geolocation prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation prompt while the system permission request is open;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; if the method is missing
	 * or the call fails, nothing happens.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				Class<WebView> c = WebView.class;
				Method aMethod = c.getMethod(methodName);
				aMethod.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95021_activity_title);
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
		// Parent activity class names come from a string array resource, not from code.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html95021_activity_title);
		// The CookieSyncManager singleton must exist before onPause, onResume and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		
		
		webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new PageClient());
        
        webView.getSettings().setJavaScriptEnabled(true);	//Required
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        // database for local storage, also requires enabling DOM storage
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so com.syteza.twiy6 gives
        // /data/data/com.syteza.twiy6/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        
        //required for HTML5 localStorage
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed content mode and per-WebView third-party cookie control exist only from API 21 on,
        // so older devices skip both calls.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Plugin state is set only above API level 7.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
	        //enable plugins
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // configure zoom and scale controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden; when zoomEnabled is set, pinch zoom still works and
        // the page opens zoomed out to fit its wide viewport.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Handle file downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
            	// A download first tries any app that can view the URL with its MIME type, then
            	// IntentHelper.openUrl, and shows a toast only if both throw
            	// ActivityNotFoundException.
            	Intent download = new Intent(Intent.ACTION_VIEW);
            	download.setDataAndType(Uri.parse(url), mimetype);
            	try {
            	    startActivity(download);
            	} catch (ActivityNotFoundException anf) {
            		try {
            			IntentHelper.openUrl(Html95021.this.webView.getContext(), url);
            		}
            		catch (ActivityNotFoundException any) {
            			Toast.makeText(getApplicationContext(),
            					R.string.no_app_found_to_open_url,
            					Toast.LENGTH_SHORT).show();
            		}
            	}
            }
        });
        
   
        Intent intent = getIntent();
		String navPage = "";
		if(intent != null) {
			navPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		
		if(savedInstanceState == null && navPage != null && !navPage.equals("")) {
			// load query
	        navPage = "file:///android_asset/" + "Html95021" + navPage;
	        webView.loadUrl(navPage);
		}
		else if (savedInstanceState != null) {
			// Restore state if it was saved
			webView.restoreState(savedInstanceState);
		}
		else {
			// Load the main content URL from resource
			webView.loadUrl(getString(R.string.Html95021_webview_content));
		}
		
		// The banner is loaded here and again from onDelayedAdLoad into the same layout.
		LinearLayout adBannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adBannerLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// If a page started loading before the menu existed, the animation that onPageStarted
		// could not show starts here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout adBannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adBannerLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks back through the WebView history first; only when there is none does
		// the base class handle it.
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
					webView.reload(); // reload the current page
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// in mirror order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked prompt is answered here. An empty grantResults array
		// counts as denied, and passing false as the retain flag stops the WebView from
		// remembering the answer for the origin.
		if (requestCode == 1 &&
			pendingGeoCallback != null && pendingGeoOrigin != null) {
				
			boolean allowed = false;
			if (grantResults.length > 0) {
				allowed = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}
				
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This state is read back in onCreate when the activity is recreated.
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
	 * Expands the refresh item's action view to show loading; onPageFinished collapses it.
	 */
	protected final void startRefreshAnimation() {
    	if (this.refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    	}
 	}

	private final class ChromeClient extends WebChromeClient {
		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        		long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		    // With geolocation on, an origin is allowed at once when both location permissions are
		    // already held; otherwise the prompt is parked and permission is requested.
		    if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95021.this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat.checkSelfPermission(Html95021.this, Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
					
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
		    		// If no rationale is needed for either permission, permission is requested
		    		// directly; otherwise an explanation dialog is shown first.
		    		if (!android.support.v4.app.ActivityCompat
		    				.shouldShowRequestPermissionRationale(Html95021.this,
		    						Manifest.permission.ACCESS_FINE_LOCATION)
		    			&& !android.support.v4.app.ActivityCompat
		    				.shouldShowRequestPermissionRationale(Html95021.this,
		    						Manifest.permission.ACCESS_COARSE_LOCATION)){
		    				
		    			android.support.v4.app.ActivityCompat
		    				.requestPermissions(Html95021.this,
		    						LOCATION_PERMISSIONS,
		    						1);
	    			}
		    		else {
		    			String title = getString(R.string.location_permission_request);

		    	    	// OK starts the same permission request as the direct path; Cancel denies
		    	    	// the parked prompt.
		    	    	DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		    	    		@Override
		    	    		public void onClick(DialogInterface dialog, int which) {
		    					switch (which){
		    					case DialogInterface.BUTTON_POSITIVE:
		    		    			android.support.v4.app.ActivityCompat
		    		    				.requestPermissions(Html95021.this,
		    		    						LOCATION_PERMISSIONS,
		    		    						1);
		    						break;
		    				
		    					case DialogInterface.BUTTON_NEGATIVE:
		    						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		    						break;         			
		    					}
		    	    		}

		    	    	};
		    	    	
		    	    	// Dismissing the dialog without a button also denies the parked prompt.
		    	    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		    	    		@Override
		    	    		public void onCancel(DialogInterface dialog) {						
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
		    	    		}
		    	    	};
		    	    	
		    	    	// Both dialog buttons share the same click listener
		    			new android.support.v7.app.AlertDialog.Builder(Html95021.this)
		    				.setMessage(title)
		    				.setPositiveButton(android.R.string.ok, dialogListener)
		    				.setNegativeButton(android.R.string.cancel, dialogListener)
		    				.setOnCancelListener(cancelListener)
		    				.create()
		    				.show();
		    		}
		    	}
		    	else {
		    		callback.invoke(origin, true, false);
		    	}
		    }
		    else {
		    	callback.invoke(origin, false, false);
		    }
		}
	}
	
	private final class PageClient extends WebViewClient {

    	/**
    	 * The last URL routed by handleUrl or the launch helpers, starting empty; the about:blank
    	 * branch reads it to decide what to replay.
    	 */
    	String lastUrl = "";
    	
        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
		/**
		 * Returns whatever the base client gives, so requests load normally.
		 */
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	WebResourceResponse webRes = super.shouldInterceptRequest(view, url);

            return webRes;
        }
            
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        // Flags the load so that a menu created later still shows the animation.
	        pageLoading = true;
	        startRefreshAnimation();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
	        // Clears the flag, stops the animation and flushes cookies to storage once the page is
	        // done.
	        pageLoading = false;
	        if (refreshItem != null) {
	        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	        }
	        

            // Call the sync() method to perform the CookieSyncManager's
            // actual synchronise operation.
            CookieSyncManager.getInstance().sync();
        }
        
        /**
         * API 24 and later call this overload; older versions call the String overload, and both
         * end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	return handleUrl(view, request.getUrl());
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String location) {
        	// A null or empty location is consumed without loading anything.
        	if(location != null && !location.equals("")) {
        		return handleUrl(view, Uri.parse(location));
        	}
        	
        	lastUrl = location;
        	return true;
        }
        
        /**
         * Returns true when the activity has dealt with the URL itself (another app or an error
         * toast) and false to let the WebView load it. The branches are checked in order, so with
         * handleCustomSchemes true the catch-all branch decides every URL that reaches it, before
         * the asset and about:blank checks.
         */
        private boolean handleUrl(WebView view, Uri uri) {
        	String lowerScheme = uri.getScheme();
        	String uriStr = uri.toString();

        	// App links go to IntentHelper.openAppLink, and a toast names the link if it could not
        	// be opened.
        	if (UriUtils.isAppLink(uri)) {
        		if (!IntentHelper.openAppLink(Html95021.this, uri)) {
            		Toast.makeText(getApplicationContext(),
        					getString(R.string.failed_to_open_url,
        							UriUtils.toDisplayString(uri)),
        					Toast.LENGTH_SHORT).show();
        		}
        		
            	lastUrl = uri.toString();
        		return true;
        	}
        	else if ("tel".equals(lowerScheme)) {
        		// The extracted number goes to the dialer through ACTION_DIAL, which fills in the
        		// number without placing the call.
        		String tel = UriUtils.getPhoneNumber(uri);
        		launchActionIntent(Intent.ACTION_DIAL,				
        				IntentFactory.prepareUri(tel, 5432),
        				R.string.dialer_not_available);
        		return true;
        	}
        	else if (!handleCustomSchemes &&
				("sms".equals(lowerScheme) ||
				"smsto".equals(lowerScheme))) {
        		// Special handling for sms
        		launchUriIntent(
        				IntentFactory.prepareUri(uri, 5432),
        				lowerScheme);
        		return true;
        	}
        	else if ("mailto".equals(lowerScheme)) {
        		launchActionIntent(Intent.ACTION_VIEW,
        				IntentFactory.prepareUri(uri, 5418),
        				R.string.no_email_clients_configured);
        		return true;
        	}
        	else if ("geo".equals(lowerScheme)) {
        		launchActionIntent(Intent.ACTION_VIEW,
        				IntentFactory.prepareUri(uri, 5418),
        				R.string.no_app_found_to_open_map_location);
        		return true;
        	}
        	else if ("market".equals(lowerScheme)) {
        		launchActionIntent(Intent.ACTION_VIEW,
        				IntentFactory.prepareUri(uri, 5432),
        				R.string.no_app_found_to_open_market_link);
        		return true;
        	}
        	else if ("vnd.youtube".equals(lowerScheme)) {
        		launchActionIntent(Intent.ACTION_VIEW,
        				IntentFactory.prepareUri(uri, 5383),
        				R.string.no_app_found_to_open_url);
        		return true;
        	}
        	else if (handleCustomSchemes) {
				// Override the URL Loading for non-standard schemes not 
				// handled above
				String fallbackUrl = null;
				Uri fallbackUri = null;
        		// A non-web URI is converted with toExternalUri and opened externally; a web URI
        		// returns false so the view loads it. An exception skips to the failure toasts
        		// below.
        		try {
        			if (!UriUtils.shouldLoadInWebView(uri)) {
        				// This should only handle non-web schemes
        				fallbackUri = IntentFactory
        					.toExternalUri(uri);
        				fallbackUrl = fallbackUri
        					.toString();
        				
        				try {
        					IntentHelper.openUrl(
				    				view.getContext(), fallbackUrl);
        				}
        				catch (ActivityNotFoundException any) {
        					Toast.makeText(getApplicationContext(),
        							R.string.no_app_found_to_open_url,
        							Toast.LENGTH_SHORT).show();
        				}
        				
        				// Set the current URL
                    	lastUrl = fallbackUrl;

                    	return true;
        			}
        			else {
        				// Web URLs are loaded in the view
        				lastUrl = uriStr;
        				return false;
        			}
        		}
        		catch (Exception e) {
        			// Eat this exception
        		}
        			
        		// After an exception, the toast names the original URI if it is a web URI, else
        		// the converted URI if conversion worked, else the original.
        		if (UriUtils.shouldLoadInWebView(uri)) {
	                Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url,
									UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
	                
                	lastUrl = uriStr;
                	return true;
        		}
        		else if (fallbackUri != null) {
        			Toast.makeText(getApplicationContext(),
    					getString(R.string.failed_to_open_url,
    							UriUtils.toDisplayString(fallbackUri)),
    					Toast.LENGTH_SHORT).show();
	                
                	lastUrl = fallbackUrl;
                	return true;
        		}
        		else {
        			Toast.makeText(getApplicationContext(),
    					getString(R.string.failed_to_open_url,
    							UriUtils.toDisplayString(uri)),
    					Toast.LENGTH_SHORT).show();
	                
                	lastUrl = uriStr;
                	return true;
        		}
			}
        	else if ("file:///android_asset/webkit/".equals(uriStr)) {
        		// Let the WebView handle its internal asset URL
        		return false;
        	}
        	else if ("about:blank".equalsIgnoreCase(uriStr)) {
        		// Check last url and if it was a handled scheme then
        		// process it again, otherwise reload it in the view.
        		Uri lastUri = Uri.parse(lastUrl);

        		// If the last routed URL used one of these schemes, it is handled again; otherwise
        		// lastUrl is loaded in the view. After a tel link, lastUrl holds the prepared tel
        		// URI, so a following about:blank opens the dialer again.
        		if (lastUri != null &&
        			("andromo".equals(lastUri.getScheme()) ||
        			"tel".equals(lastUri.getScheme()) ||
        			"mailto".equals(lastUri.getScheme()) ||
        			"geo".equals(lastUri.getScheme()) ||
        			"market".equals(lastUri.getScheme()) ||
        			"vnd.youtube".equals(lastUri.getScheme()) ||
        			"sms".equals(lastUri.getScheme()) ||
        			"smsto".equals(lastUri.getScheme()))) {
        			// This was a recognized scheme so attempt to process it
        			handleUrl(view, lastUri);
        		}
        		else {
                	view.loadUrl(lastUrl);
        		}
        		return true;
        	}
        	else {
        		// Return false to load the url in the view

        		// Set the current URL
            	lastUrl = uriStr;
            	return false;
        	}
        }
        
        /**
         * lastUrl is recorded before launching, so an about:blank replay works even when the
         * launch fails; any exception shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
        	lastUrl = uri.toString();
    	    try {
    	    	Intent i = IntentHelper.createIntent(uri, scheme);
    			startActivity(i);
    		} catch (Exception anf) {
    			Toast.makeText(getApplicationContext(),
    					R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    			return false;
    		}
    		return true;
        }
        
        /**
         * A zero errorResId suppresses the toast on failure; lastUrl is set first, as in
         * launchUriIntent.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorResId) {
        	lastUrl = uri.toString();
    	    try {
    			Intent i = new Intent(action, uri);
    			startActivity(i);
    		} catch (Exception anf) {
    			if (errorResId != 0) {
	    			Toast.makeText(getApplicationContext(),
	    					errorResId, Toast.LENGTH_SHORT).show();
    			}
    			return false;
    		}
    		return true;
        }
    }
}
