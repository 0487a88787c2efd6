package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html95139 extends AndromoActivity {
	
	/**
	 * List of permissions to be requested if the web view has requested geolocation permission. 
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	
	/**
	 * The helper used for checking if the parent Activity is reachable. 
	 */
	private static ParentChecker reachabilityChecker = new ParentChecker();
	
	int navigationIndex = -1;
	private int lastIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	
	/**
	 * Flag indicating whether external apps (using an Intent action like ACTION_VIEW) are expected to handle the links,
	 * or links should instead be loaded within the the WebView itself.
	 */
	private boolean externalAppMode = false;
	
	/**
	 * Flag indicating whether or not we're loading a page.
	 */
	private boolean loading = false;	
	
	/**
	 * Flag indicating whether or not Geolocation is enabled.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * Flag indicating whether or not the built-in zoom controls are enabled.
	 */
	private boolean zoomEnabled = true;

	/**
	 * The callback (if any) waiting for user permission to enable Geolocation.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	
	/**
	 * The origin requesting geolocation (associated with the geolocation callback).
	 */
	private String geoOrigin = null;
	
	/**
	 * Calls one of the standard WebView's lifecycle methods using reflection.
	 * 
	 * @param methodName  The name of the method to be called, e.g. "onPause", "onResume".
	 */
	private void callWebViewMethod(String methodName) {
		// A null webView makes this a no-op. The method is looked up by name, so a missing or
		// failing method is silently skipped.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}		
	}	
	
	/**
	 * Starts the refresh animation on the refresh menu item, if present.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95139_activity_title);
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
    	// Returns the names of all parent activities as a String array.
    	return this.getResources().getStringArray(R.array.activity_000_classes);
	}	

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
    	// Returns true if the parent Activity is reachable.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95139_activity_title);
        
        // The CookieSyncManager instance has to be created before getInstance is used in onPause,
        // onResume and onPageFinished.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        
        webView.setWebChromeClient(new ChromeClient());

        // When this flag is false, settings are left alone and ChromeClient denies every
        // geolocation prompt.
        if (geolocationEnabled) {
	        
	        WebSettings settings = webView.getSettings();
	        settings.setGeolocationEnabled(true);
        }
                 
        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);    
        
        // Mixed content mode and the third-party cookie setting only exist from Lollipop on, so
        // the calls are guarded by the SDK level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        
        //  Enable plugins for Android 2.2+
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(PluginState.ON);
        }
                 
        // The single zoomEnabled flag drives built-in zoom, zoom support, overview mode and the
        // wide viewport together.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when pinch zoom is enabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to an app chosen by its MIME type. When no app matches, the
                // URL is opened through IntentHelper instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                	try {
                		IntentHelper.openUrl(webView.getContext(), url);
                	} catch (android.content.ActivityNotFoundException e2) {
                		Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                		toast.show();
                	}
                }
			}
        });  
        
        // The start page is chosen in this order: saved WebView state on recreation, then the
        // navigation extra, then the default content string. getStringExtra returns null when the
        // extra is absent, and null and "" both fall through.
        String page = "";
        
        Intent intent = getIntent();
        if (intent != null) {
        	page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        
        if (savedInstanceState == null && page != null && page.equals("") == false) {
        	String url = "file:///android_asset/Html95139" + page;
        	webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95139_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        
        // onPageStarted can run before the menu exists, while refreshItem is still null. Starting
        // the animation here covers a load that is already in progress.
        if (loading) {
        	startRefreshAnimation();
        }       
        
        return(super.onCreateOptionsMenu(menu));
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
        // Back first steps through the WebView history. It only reaches the activity when there is
        // no page to go back to.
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
                if (webView != null) {
                    webView.reload();
                }                
                
                return(true);
                
            default:
                return super.onOptionsItemSelected(item);
        
        }
    }

   @Override
	protected void onPause() {
		super.onPause();

		callWebViewMethod("onPause");
		// Cookie syncing runs only while the activity is in the foreground. It is started again in
		// onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the requestPermissions calls in ChromeClient. Access counts as
		// granted only when every result is PERMISSION_GRANTED. An empty grantResults array, as
		// delivered for a cancelled request, counts as denied.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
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
			
			// The 3rd parameter is "retain", whether the decision should be remembered.
			geoCallback.invoke(geoOrigin, granted, false);
			// Both fields are cleared after the single invoke, so a later result with code 1 is
			// passed to the superclass instead of reusing a stale callback.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

	private final class ChromeClient extends WebChromeClient {
    	@Override
    	public void onExceededDatabaseQuota(
	            String url,
	            String databaseIdentifier,
	            long currentQuota,
	            long estimatedSize,
	            long totalUsedQuota,
	            WebStorage.QuotaUpdater quotaUpdater){
	              // The new quota is twice the size the site estimated. For example, an estimate
	              // of 5 MB grants 10 MB.
	              quotaUpdater.updateQuota(estimatedSize * 2);
	         }
		
		/**
		 * When a website requests access to the device's geolocation, if Geolocation is enabled, will ensure the user has provided
		 * the appropriate permissions.
		 * 
		 * @param origin  The URI requesting Geolocation access.
		 * @param callback  The callback that must be notified whether access is allowed or not.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			
			if (geolocationEnabled == false) {
				// Deny.
				callback.invoke(origin, false, false);
				return;
			}
			
	    	// Access is given only when both fine and coarse location are held. Otherwise both are
	    	// requested together through locationPermissions.
	    	if (ContextCompat.checkSelfPermission(Html95139.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
	    			ContextCompat.checkSelfPermission(Html95139.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	    		// If we already have both finer location and coarser location permission.
	    		// Permission is granted.
	    		callback.invoke(origin, true, false);
	    	} else {
				// Prompt the user to grant us the necessary permissions.
	    		
	    		// The result is delivered in onRequestPermissionsResult().
	    		geoCallback = callback;
	    		// These fields are stored so that onRequestPermissionsResult, which is delivered
	    		// later, can answer the origin that asked.
	    		geoOrigin = origin;
				
	    		// If we should give explanation of requested permissions.
	    		if (ActivityCompat.shouldShowRequestPermissionRationale(Html95139.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
	    				ActivityCompat.shouldShowRequestPermissionRationale(Html95139.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	    			// Show an explanation to the user *asynchronously* -- don't block
	    			// this thread waiting for the user's response! After the user
	    			// sees the explanation, try again to request the permission.
	    			
	    			String rationale = getString(R.string.location_permission_request);
	    			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    				 @Override
						public void onClick(DialogInterface dialog, int which) {
	    					 switch (which){
	    					 case DialogInterface.BUTTON_POSITIVE:
	    						 ActivityCompat.requestPermissions(Html95139.this, locationPermissions, 1);
	    						 break;

	    					 case DialogInterface.BUTTON_NEGATIVE:
	    				    		// Declining the rationale dialog denies the origin without
	    				    		// ever showing the system permission prompt.
	    				    		geoCallback.invoke(geoOrigin, false, false);
	 	    	    				break;
	    					 }
	    					 
	    				 }
	    			};
	    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
	    				
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog without a button is treated the same as
							// declining.
							geoCallback.invoke(geoOrigin, false, false);								
						}
					};
	    			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95139.this);
	    			builder.setMessage(rationale).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener);
	    			builder.create().show(); 
	    		} else {
	    			// No explanation needed, we can request the permissions.

	    			ActivityCompat.requestPermissions(Html95139.this, locationPermissions, 1);
	    		}
	    	}
		}
	}    

    private final class NavigationClient extends WebViewClient {
        String			lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	loading = false;
        	
            if (refreshItem != null) {
            	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            
            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
        	loading = true;
        	
        	startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

	   	/**
	   	 * Opens a URI using an Intent.
	   	 * 	   	 
	   	 * @param uri  The URI
	   	 * @param scheme  The URI scheme
	   	 * @return true if the intent was started successfully.
	   	 */
	   	private boolean openExternalUri(Uri uri, String scheme) {
		    // lastUrl is set before the attempt, so it holds this URI even when no app can open
		    // it.
		    lastUrl = uri.toString();
			
	   		try {
	   			Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch(Exception e) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
				return false;
			}			
	   		
	   		return true;
	   	}	   	
	   	
	   	/**
	   	 * Starts an Intent using the given action and URI.
	   	 * 
	   	 * @param action  The Intent action (e.g. Intent.ACTION_DIAL)
	   	 * @param uri  The uri (e.g. tel://12345)
	   	 * @param errorMessage  The toast error message resource ID (if an Exception occurs).
	   	 * @return  true if the intent was started successfully.
	   	 */
	   	private boolean startIntentAction(String action, Uri uri, int errorMessage) {
		    lastUrl = uri.toString();
	   		
	   		try {
	   			Intent intent = new Intent(action, uri);
		    	startActivity(intent);				    		
			} catch(Exception e) {
				// An errorMessage of 0 suppresses the toast, but the method still returns false.
				if (errorMessage != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
					toast.show();
				}
				return false;
			}
	   		
	   		return true;			
	   	}	   	
	   		   	
	   	/**
	   	 * Handles a URI based on its scheme using the given WebView.
	   	 * 
	   	 * @param view  The WebView which clicked the link or is loading the URL.
	   	 * @param uri  The URI to be handled.
	   	 * @return true if the event was handled.
	   	 */
	   	private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String url = uri.toString();
    		
		    // Internal URIs are checked before any scheme test. They always return true, even when
		    // opening fails, so the WebView never tries to load them itself.
		    if (UriUtils.isAppLink(uri)) {
		    	if (IntentHelper.openAppLink(Html95139.this, uri) == false) {
		    		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
		    		toast.show();
		    	}
		    	
		    	lastUrl = uri.toString();
		    	return true;
		    } else if ("tel".equals(scheme)) {
		    	// tel URIs are normalized before dialing. ACTION_DIAL only opens the dialer and
		    	// does not place the call.
		    	startIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);			    		
		    	return true;	
		    } else if (externalAppMode == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
		    	openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
		    	return true;
		    } else if ("mailto".equals(scheme)) {
		    	startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
		    	return true;
		    } else if ("geo".equals(scheme)) {
		    	startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
		    	return true;    			    		
		    } else if ("market".equals(scheme)) {
		    	startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);			    		
		    	return true;		    	
	    	} else if ("vnd.youtube".equals(scheme)) {
		    	// YouTube links are always sent out to another app, whatever the external app
		    	// mode.
		    	startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);			    		
		    	return true;		    	
	    	} else if (externalAppMode) {
	    		String newUrl = null;
	    		Uri newUri = null;
	    		
	    		try {
	    			if (UriUtils.shouldLoadInWebView(uri)) {
	    				lastUrl = url;
	    				return false;
	    			}
	    			
	    			newUri = IntentFactory.toExternalUri(uri);
	    			newUrl = newUri.toString();
	    			
	    			try {
						IntentHelper.openUrl(view.getContext(), newUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}
	    			
	    			lastUrl = newUrl;
	    			return true;
	    		} catch (Exception e) {

	        		// The catch block tells two failures apart by newUri. If newUri is set, the
	        		// conversion succeeded and opening failed, so the toast names the converted
	        		// URI and lastUrl takes its form. If newUri is null, the original URI is
	        		// named.
	        		if (UriUtils.shouldLoadInWebView(uri)) {
			    		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
			    		toast.show();
	        		} else {
	        			if (newUri != null) {
				    		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT);
				    		toast.show();
				    		
				    		lastUrl = newUrl;
				    		return true;
	        			} else {
				    		Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
				    		toast.show();
	        			}
	        		}	        		

	    			lastUrl = url;
	    			return true;
	    		}	    			    
	    	} else {
		    	// Every URL other than the bundled webkit asset page records lastUrl. about:blank
		    	// is handled apart. If the last recorded URL used a scheme this class sends to
		    	// another app, it is dispatched again through handleUrl. Otherwise lastUrl is
		    	// reloaded, so the blank page never replaces the content. Because of this, every
		    	// branch that takes a link must set lastUrl first.
		    	if (!"file:///android_asset/webkit/".equals(url)) {
		    		if ("about:blank".equalsIgnoreCase(url)) {
		    			Uri loadUri = Uri.parse(lastUrl);    		    		
		    			boolean enabled = false;
		    			if (loadUri != null) {
		    				String loadScheme = loadUri.getScheme();
		    				enabled = "andromo".equals(loadScheme) || "tel".equals(loadScheme) || "mailto".equals(loadScheme) || "geo".equals(loadScheme) ||
		    						"market".equals(loadScheme) || "vnd.youtube".equals(loadScheme) || 
		    						"sms".equals(loadScheme) || "smsto".equals(loadScheme);
		    			}
		    			if (enabled) {
			    			handleUrl(view, loadUri);
			    			return true;
		    			} else {
			    			// Ignore about:blank
			    			view.loadUrl(lastUrl);
			    			return true;
			    		}	   
		    		}
		    		
					lastUrl = url;
	    			return false;
		    	} else {
			    	return false;
		    	}
	    	}				
	   	}
       
	   	/**
	   	 * Passes the request's URL to be handled.
	   	 * 
	   	 * @param view  The WebView requesting the URL handling.
	   	 * @param request  The request whose URL is to be handled.
	   	 * @return true if the URL was handled here.
	   	 */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// The request-based overload used on newer API levels delegates to the same handling
        	// as the string overload.
        	return handleUrl(view, request.getUrl());
        }
        
	   	/**
	   	 * Passes the URL (as a URI) to be handled.
	   	 * 
	   	 * @param view  The WebView requesting the URL handling.
	   	 * @param url  The URL (string) to be parsed and handled.
	   	 * @return true if the URL was handled here.
	   	 */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is taken as handled (true) so nothing loads. lastUrl is set to
        	// that value.
        	if (url != null && url.equals("") == false) {
        		// If it's parsable as a URI.
        		return handleUrl(view, Uri.parse(url));
        	} else {
        		lastUrl = url;
        		return true;
        	}
        }        
        
    }
        
}
