/*
 * Shows HTML content in a WebView, either an asset page named by an intent extra, a configured
 * default URL, or the page history restored after recreation. A WebViewClient decides for every
 * link whether the WebView loads it or another app gets it: app links, tel, sms, mailto, geo,
 * market and YouTube links go out through intents, and everything else loads inline unless
 * external-link mode sends it to a browser. A WebChromeClient answers page geolocation requests.
 * When runtime permission is still needed, it parks the page's callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it. Page start and finish events drive
 * pageLoading and the refresh item's action view, and lifecycle callbacks pause and resume the
 * WebView and cookie syncing.
 */
package com.syteza.htmlarchive;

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

public class Html95068 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1.
     * onRequestPermissionsResult matches that code and grants the page access only if every
     * returned result is granted.
     */
    private static String[] s_locationPermissions = new String[] {
    		android.Manifest.permission.ACCESS_FINE_LOCATION, 
    		android.Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Static, so all instances share one checker. isParentReachable is its only caller here.
	 */
	private static AndromoActivity.ParentChecker s_reachabilityChecker = new ParentChecker();
	
	WebView webView;
    int savedMenuIndex = -1;
	private int savedPageIndex = -1;
	
	/**
	 * When true, handleUrl skips the sms/smsto branch and opens in an external app any link that
	 * UriUtils.shouldLoadInWebView rejects.
	 */
	private boolean externalLinkMode = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it to restart
	 * the refresh animation when the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler. When false,
	 * every page location request is denied without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;
	
	/**
	 * Set with pendingGeoOrigin while a runtime permission request or rationale dialog is open.
	 * onRequestPermissionsResult invokes the callback with the final answer.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
    /**
     * Calls a public no-argument WebView method by name through reflection. If the method does not
     * exist on this platform or throws, the exception is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String name) {
    	if (webView != null) {
    		try { WebView.class.getMethod(name).invoke(webView); }
    		catch (NoSuchMethodException e) { }
    		catch (IllegalAccessException e) { }
    		catch (InvocationTargetException e) { }
    	}
    }

    /**
     * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it.
     * Does nothing before the menu exists.
     */
    protected final void startRefreshAnimation() {
    	if (refreshItem != null)
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    
    
    @Override
    protected String getActivityTitleForAnalytics() {
            return getString(R.string.Html95068_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
            return "HTML Archive";
    }

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return s_reachabilityChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    /* End parent activity functions            */
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html95068_activity_title);

		// CookieSyncManager.createInstance must run before the getInstance calls in onPause,
		// onResume and onPageFinished, which would otherwise throw IllegalStateException.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // For package "a.b" this gives "/data/data/a.b/databases/", the app's private database
        // directory.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // With zoomEnabled false, pinch zoom, overview mode and wide viewport are all off, so
        // pages render at their own width without fitting to the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Don't show the +/- buttons
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // The WebView never downloads anything itself. It first offers the URL and MIME type to
        // any app that handles ACTION_VIEW, then falls back to IntentHelper.openUrl, and shows a
        // toast only if both find no activity.
        webView.setDownloadListener(new DownloadListener() {
	    		public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
	    			Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setDataAndType(Uri.parse(url), mimetype);
	    			try {
	    				startActivity(intent); 
	    			} catch (ActivityNotFoundException e) {
	    				try {
	    					IntentHelper.openUrl(webView.getContext(), url);
	    				} catch (ActivityNotFoundException e2) {
	    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    				}
	    		    }
	      		}
		});

        // Load order is saved state on recreation, then the navigation extra, then the default
        // content. A recreated activity therefore keeps its history.
        String navigationPage = "";
        Intent i = getIntent();
        if (i != null) {
            // getStringExtra returns null when the extra is absent, which the next condition
            // checks.
            navigationPage = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/" + "Html95068" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
   			webView.restoreState(savedInstanceState);
   		}
   		else {
   			String url = getString(R.string.Html95068_webview_content);

   			webView.loadUrl(url);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	/**
	 * lastUrl holds the most recent URL this client handled or dispatched. handleUrl replays it
	 * when a page navigates to about:blank.
	 */
	private final class UrlLoadingClient extends WebViewClient {
    	String lastUrl = "";

    	/**
    	 * Records the URI before trying, so even a failed dispatch is remembered for the
    	 * about:blank replay. Any exception shows the message unless messageId is 0. handleUrl
    	 * ignores the result and returns true either way.
    	 */
    	private boolean startActivityForAction(final String action, Uri uri, int messageId) {
			lastUrl = uri.toString();

            try {
			      Intent intent = new Intent(action, uri);
                  startActivity(intent);
                  
                  return true;
	        } catch (Exception e) {
		      	if (messageId != 0)
		      		Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
		    }
		    
		   	return false;
    	}

    	/**
    	 * Same pattern as startActivityForAction, but the intent is built by
    	 * IntentHelper.createIntent from the scheme and the failure toast is always shown.
    	 */
    	private boolean  openIntentUri(Uri uri, String scheme) {
    		lastUrl = uri.toString();
    		
	        try {
	      		Intent sendIntent = IntentHelper.createIntent(uri, scheme);
	          	startActivity(sendIntent);
	            
	            return true;
	        } catch (Exception e) {
	          	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	        }
	    
	    	return false;
    	}
    	
    	/**
    	 * Returns true when the link is consumed and the WebView must not load it, false to let
    	 * the WebView load it. Checks run in order: app links, fixed schemes, external-link mode,
    	 * the webkit asset URL, about:blank, then inline loading.
    	 */
    	private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String url = uri.toString();

    		if (UriUtils.isAppLink(uri)) {
    			if (!IntentHelper.openAppLink(Html95068.this, uri)) {
    				// Intent not found, show alert...
    	        	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
    			}

    			lastUrl = uri.toString();
    			return true;
    		}
    		else if ("tel".equals(scheme)) {
    			// ACTION_DIAL opens the dialer with the number filled in but does not place the
    			// call.
    			startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
    			return true;
    		}
    		else if (!externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
    			openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
    			return true;
    		}
    		else if ("mailto".equals(scheme)) {
    			startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
    			return true;
    		}
    		else if ("geo".equals(scheme)) {
    			startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
    			return true;
    		}
    		else if ("market".equals(scheme)) {
    			startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
    			return true;
    		}
    		else if ("vnd.youtube".equals(scheme)) {
    			startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
    			return true;
    		}
		
    		// Links the WebView can load stay inline. Others are converted and opened outside,
    		// with a toast if no app accepts them. If conversion or opening throws anything else,
    		// the code below reports the failure. When toExternalUri itself threw, externalUri is
    		// still null and the toast shows the original URI.
    		if (externalLinkMode) {
    			Uri externalUri = null;
    			String externalUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

				    externalUri = IntentFactory.toExternalUri(uri);
				    externalUrl = externalUri.toString();
				    try {
				    	IntentHelper.openUrl(view.getContext(), externalUrl);
				    } catch (ActivityNotFoundException e) {
				    	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				    }
				    lastUrl = externalUrl;
				    return true;
                } catch (Exception e2) {}

                // The link could not be handed to a browser, tell the user
                if (UriUtils.shouldLoadInWebView(uri)) {
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (externalUri != null) {
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                	lastUrl = externalUrl;
                	return true;
                }
                else {
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
    		}

    		// This exact asset URL always loads inline, before the about:blank check.
    		if ("file:///android_asset/webkit/".equals(url)) {
    			return false;
    		}
    		
    		// Navigating to about:blank replays lastUrl. For example, after a mailto link lastUrl
    		// is "mailto:...", so the mail app is opened again instead of showing a blank page.
    		// Non-intent URLs are reloaded in the view.
    		if ("about:blank".equalsIgnoreCase(url)) {
    			// Load the last URL again, or handle it once more if it used an intent scheme...
    			Uri lastUri = Uri.parse(lastUrl);
    			boolean useIntent = false;
    			
    			if (lastUri != null) {
    				String lastScheme = lastUri.getScheme();
    				useIntent = "andromo".equals(lastScheme)
    						|| "tel".equals(lastScheme)
    						|| "mailto".equals(lastScheme)
    						|| "geo".equals(lastScheme)
    						|| "market".equals(lastScheme)
    						|| "vnd.youtube".equals(lastScheme)
    						|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
    			}
    			
    			if (useIntent) {
    				handleUrl(view, lastUri);
    				return true;
    			}
    			else {
    				view.loadUrl(lastUrl);
    				return true;
    			}
    		}
    		
    		// Any other URL loads in the WebView and becomes the replay target.
    		lastUrl = url;
    		return false;
    	}

    	@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }

    	@Override
    	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}

    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty URL is consumed so the WebView does not try to load it.
    		if (url == null || url.equals("")) {
    			lastUrl = url;
    			return true;
    		}

    		return handleUrl(view, Uri.parse(url));
        }

    	@Override
		public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
        	if (refreshItem != null)
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Flushes cookies to persistent storage after each page load.
			CookieSyncManager.getInstance().sync();
		}

		@Override public void onLoadResource (WebView view, String url) { }

    	@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		pageLoading = true;
    		startRefreshAnimation();
		}

    	/**
    	 * The API 24 overload sends request URIs through the same handleUrl, so both overloads
    	 * route links alike.
    	 */
    	@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	Uri uri = request.getUrl();
	    	return handleUrl(view, uri);
		}
	}

    private final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, so a 5 MB estimate is allowed 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
		    	return;
		    }
			if (ContextCompat.checkSelfPermission(Html95068.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
		    		ContextCompat.checkSelfPermission(Html95068.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
		    	callback.invoke(origin, true, false);
		    }
		    else {
		    	pendingGeoCallback = callback;
		        pendingGeoOrigin = origin;
				
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html95068.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html95068.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
		      		// Show an expanation to the user *asynchronously* -- don't block
					// this thread waiting for the user's response! After the user
					// sees the explanation, try again to request the permission.
		      		// prompt the user once explanation has been shown
					String message = getString(R.string.location_permission_request);
					// OK starts the real permission request. Cancel, or dismissing the dialog
					// through the cancel listener, denies the page without asking the system.
					android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							switch (which) {
					        	case DialogInterface.BUTTON_POSITIVE:
					        		ActivityCompat.requestPermissions(Html95068.this, Html95068.s_locationPermissions, 1);
					        		break;

					        	case DialogInterface.BUTTON_NEGATIVE:
					    	    	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					    	    	break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(android.content.DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html95068.this)
					    .setMessage(message)
					    .setPositiveButton(android.R.string.ok, clickListener)
					    .setNegativeButton(android.R.string.cancel, clickListener)
					    .setOnCancelListener(cancelListener)
					    .create()
					    .show();
		    	} else {
		      		// No explanation needed, we can request the permission.
		    		ActivityCompat.requestPermissions(Html95068.this, s_locationPermissions, 1);
				}
		    }
		}
	};
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Taken after inflation so page callbacks can animate it. If a load is already running,
        // the animation starts at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        	startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reloads the current page; onPageStarted then shows the loading indicator again.
            case R.id.refresh:
            	if (webView != null)
            		webView.reload();
            	return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	protected void onPause() {
    	super.onPause();
    	
    	// Reflection lets platforms that lack WebView.onPause skip the call instead of failing.
    	// Cookie syncing stops while the activity is not visible.
    	invokeWebViewMethod("onPause");
	    CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
	protected void onResume() {
    	super.onResume();

    	// Mirrors onPause: resumes the WebView and restarts cookie syncing.
    	invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// WebView state is written too. onCreate restores it when the activity is recreated.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and leaves the activity only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Handles only request code 1 while a page callback is pending; anything else goes to the
    	// superclass. The loop yields true only when every result is granted, and an empty result
    	// array counts as a denial. Both pending fields are cleared afterwards, so a later result
    	// cannot answer the same request twice. The last argument false asks the WebView not to
    	// remember the decision.
    	if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
    		boolean permitted = false;
    				
    		if (grantResults.length > 0 ) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
						permitted = false;
						break;
					}
					permitted = true;
                }
            } else
            	permitted = false;
    		
    		pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
    		pendingGeoCallback = null;
    		pendingGeoOrigin = null;
    	}
    	else
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
