/*
 * Shows HTML content in a WebView inside a toolbar activity, with an ad area and a refresh menu
 * item that doubles as a loading indicator. onCreate configures the WebView and installs a chrome
 * client for storage quota and geolocation prompts. It also installs a view client that decides
 * for each URL whether the WebView loads it or another app handles it. It then loads a page named
 * by the launching intent, the saved WebView state, or a default URL from resources. The view
 * client and onCreateOptionsMenu share pageLoading and refreshItem so the indicator reflects loads
 * that began before the menu existed. A geolocation prompt that needs a runtime permission keeps
 * its callback and origin in two fields until onRequestPermissionsResult answers it for request
 * code 1.
 */
package com.syteza.twiy6;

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
import com.syteza.htmlarchive.*;

public class Html95188 extends AndromoActivity {
	/**
	 * Assigned in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so
	 * onCreate must have run first.
	 */
	WebView webView;
	/**
	 * Set from the inflated menu in onCreateOptionsMenu and null until then, so
	 * showLoadingIndicator and onPageFinished check it before expanding or collapsing its action
	 * view.
	 */
	MenuItem refreshItem;
	
	int loadAttempts = -1;
	private int savedSelection = -1;
	/**
	 * When true, handleUrlOverride sends URLs that the WebView should not load to an outside app,
	 * and sms links skip the messaging branch and take that path instead.
	 */
	private boolean externalLinksEnabled = false;
	/**
	 * True between onPageStarted and onPageFinished; lets onCreateOptionsMenu show the indicator
	 * for a load that started before the menu was created.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and every geolocation prompt is refused
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives zoom support, built-in pinch zoom, overview mode and wide viewport in onCreate; the
	 * on-screen zoom buttons are hidden either way.
	 */
	private boolean zoomEnabled = true; 
	
	/**
	 * Hold a geolocation prompt while a rationale dialog or permission request is open; answered
	 * and cleared in onRequestPermissionsResult, or answered with a refusal when the dialog is
	 * dismissed or cancelled.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * One checker shared by every instance of this activity; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or
	 * one that throws is swallowed, and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// Do nothing
			} catch (IllegalAccessException e) {
				// Do nothing
			} catch (InvocationTargetException e) {
				// Do nothing
			}
		}
	}
		
	/**
	 * Answers storage quota requests and geolocation prompts raised by page script.
	 */
	private final class PermissionWebChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			   // Grants twice the size the page estimates, so an estimate of 1000 bytes gets a
			   // quota of 2000.
			   quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both location permissions must already be granted to allow the origin right
				// away; the last argument false tells WebView not to remember the decision.
				if ((ContextCompat.checkSelfPermission(Html95188.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Html95188.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Saved before any dialog or request so the listeners below and
					// onRequestPermissionsResult can answer this same prompt later; a new prompt
					// arriving meanwhile replaces them.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95188.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95188.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			    		// Provide an additional rationale to the user. This would happen if the user denied the
			            // request previously, but didn't check the "Don't ask again" checkbox.
			    		String permissionRequestText = getString(R.string.location_permission_request);				        
						// Rationale dialog: OK requests the permissions, while Cancel refuses the
						// origin.
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95188.this);
			        	builder.setMessage(permissionRequestText);
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	switch (which) {
			                		case DialogInterface.BUTTON_POSITIVE:
			                			ActivityCompat.requestPermissions(Html95188.this, locationPermissions, 1);
			                			break;
			                		case DialogInterface.BUTTON_NEGATIVE:
			                			pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			                			break;
			                	}
			                }
			            });
			            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	switch (which) {
			                		case DialogInterface.BUTTON_POSITIVE:
			                			ActivityCompat.requestPermissions(Html95188.this, locationPermissions, 1);
			                			break;
			                		case DialogInterface.BUTTON_NEGATIVE:
			                			pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			                			break;
			                	}				            	
			                }
			            });
			            // Dismissing the dialog with Back or a tap outside it also counts as a
			            // refusal, so the waiting prompt still gets an answer.
			            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override 
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}							
			            });
			            builder.create().show();
						
			    	} else {
			    		// Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the request
			    		// previously with the 'Don't ask again' checkbox checked.
			            ActivityCompat.requestPermissions(Html95188.this, locationPermissions, 1);
			        }
				}
			} else {
				// With geolocation off, the origin is refused without asking.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Routes each navigation either to the WebView or to another app, tracks loading for the
	 * refresh item, and syncs cookies after each finished page.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last URL this client routed, whether loaded in place or handed to an app; an about:blank
		 * navigation reloads it or routes it again.
		 */
		String currentUrl = "";
    	
		/* Returns: true if the action was successful, false otherwise */
		private boolean launchActionOrToast(String actionName, Uri uri, int errorStringResId) {
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(actionName, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorStringResId != 0) {
					Toast toast = Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
			return false;
		}
		
		/* Returns: true if the action was successful, false otherwise */
		private boolean startIntentForUri(Uri uri, String scheme) {
			currentUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
			}
			return false;
		}
    	
		/**
		 * Returns true when the navigation is consumed here and false when the WebView should load
		 * it itself. Checks run in order: app links, then the tel, sms/smsto, mailto, geo, market
		 * and vnd.youtube schemes, then the external-link path or the in-place path. For example,
		 * a tel link is turned into a dial URI and passed to ACTION_DIAL, and the WebView never
		 * loads it.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
			String urlString = uri.toString(); 
    		// App links are tried before any scheme check; a failed open only shows a toast, and
    		// the navigation is still consumed.
    		if (UriUtils.isAppLink(uri)) {
    			if (!IntentHelper.openAppLink(Html95188.this, uri)) {
    				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
    				toast.show();
    			}
				currentUrl = uri.toString();
		        return true;
    		} 
				
			// Handle some specific URIs that bypass the external link check
			if ("tel".equals(scheme)) {
				// Dial
				launchActionOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// Only reached with external links off; with them on, sms links fall through to the
			// external-link path below.
			if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS messaging
				{
					// Start the messaging app to allow the user to send the message
					startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
			if ("mailto".equals(scheme)) {
				// Email
				launchActionOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				// Use built-in maps app
				launchActionOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				// Use the market app
				launchActionOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				// Use the youtube app
				launchActionOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Handle external app launch
	    	if (externalLinksEnabled) {
	    		/* Handle URLs in external browser */
	    		Uri newUri = null;
	    		String actionableUrl = null;
	    		try {
	    			// URLs that UriUtils says belong in the WebView are left to it; all others are
	    			// converted and opened in an outside app.
	    			if (UriUtils.shouldLoadInWebView(uri)) {
	    				// Let the webview handle this URL
	            		currentUrl = urlString;
	    				return false;
            			}
	    			newUri = IntentFactory.toExternalUri(uri);
	    			actionableUrl = newUri.toString();
	    			// A missing handler app only produces a toast; the navigation still counts as
	    			// handled.
	    			try {
	    				IntentHelper.openUrl(view.getContext(), actionableUrl);
	    			} catch (ActivityNotFoundException ex) {
	    				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
	    				toast.show();	    					
	    			}
		    		currentUrl = actionableUrl;
	    			return true;
	    		} catch (Exception ex) {
		    		if (UriUtils.shouldLoadInWebView(uri)) {
						Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
	   					toast.show();
	    				currentUrl = urlString;
	    				return true;
	    			} else if (newUri != null) {
	    				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT);
	    				toast.show();	    					
	    				currentUrl = actionableUrl;
	    				return true;
	    			} else {
	    				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
	    				toast.show();
	    				currentUrl = urlString;
	    				return true;
	    			}
	    		}
	    	} else if ("file:///android_asset/webkit/".equals(urlString)) {
	    		return false;
	    	} else {
	    		/* Handle URLs in same activity */
	    		if ("about:blank".equalsIgnoreCase(urlString)) {
	    			// Reload the last genuine url
	    			Uri parsedUri = Uri.parse(currentUrl);
	    			boolean isProtocolHandler = false;
	    			if (parsedUri != null) {
	    				String currentUrlScheme = parsedUri.getScheme();
	    				if ("andromo".equals(currentUrlScheme)
	    					|| "tel".equals(currentUrlScheme)
    						|| "mailto".equals(currentUrlScheme)
                            || "geo".equals(currentUrlScheme)
                            || "market".equals(currentUrlScheme)
                            || "vnd.youtube".equals(currentUrlScheme)
    						|| "sms".equals(currentUrlScheme)
    						|| "smsto".equals(currentUrlScheme)) {
	    					isProtocolHandler = true;
	    				}
	    			}
	    			if (isProtocolHandler) {
	    	        	// Handle URLs in the WebView that use a special app protocol
    	        		handleUrlOverride(view, parsedUri);
	    	        	return true;
	    			} else {
						view.loadUrl(currentUrl);
						return true;
	    			}
	    		}
	    	}
			// Plain URLs on the in-place path are recorded and left for the WebView to load.
			currentUrl = urlString;
			return false;
    	}
    	
		/**
		 * WebView calls this overload on API 24 and later with a request object, and the String
		 * overload below on older versions; both share handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
        @Override                                                             
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		return handleUrlOverride(view, request.getUrl());
        }

		@Override                                                             
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is consumed without loading and is still recorded as currentUrl.
        	if (url == null || url.equals("")) {
        		currentUrl = url;
        		return true;
        	}
    		return handleUrlOverride(view, Uri.parse(url));
        }  
        
		@Override                                                             
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Set before the indicator is shown so that a menu created during this load can show
        	// it too.
        	pageLoading = true;
    		showLoadingIndicator();
        }
    	
    	@Override
        public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
		    if (refreshItem != null) {
    			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
	    	// Flushes in-memory cookies to storage after each finished page.
	    	CookieSyncManager.getInstance().sync();
        }
    	
    	@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Do nothing
        }
    	
    	@Override
        public void onLoadResource (WebView view, String url) {
    		// Do nothing
        }
        
    	@Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
        }
    }
	
	public Html95188() {
		super();
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html95188_activity_title);
		
	    // For CookieSyncManager
		android.webkit.CookieSyncManager.createInstance(this);
		
		// Set up the webview. Anything that should be initialized BEFORE URL loading goes here.
		webView = (WebView)findViewById(R.id.webView1);
		// Both clients are installed before any load so that the first navigation already goes
		// through them.
		webView.setWebChromeClient(new PermissionWebChromeClient());
		if (geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, mixed secure and insecure content is allowed in compatibility
        // mode, and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Downloads go first to an app that can view the URL with the reported MIME type. If there
        // is none, IntentHelper opens the bare URL, and a toast appears only if that fails too.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ex2) {
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
						toast.show();
					}
				}	            	
            }
        });
        
        String firstPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			firstPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && (firstPage != null) && (!firstPage.equals(""))) {
			String url = "file:///android_asset/Html95188" + firstPage;
			webView.loadUrl(url);
		} else {
			// Saved WebView state is restored when the activity is recreated; otherwise the default
			// content string is loaded.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String firstUrl = getString(R.string.Html95188_webview_content);
				webView.loadUrl(firstUrl);				
			}
		}
		
		// Load an ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Fills contentAdLayout with the default placement; onDelayedAdLoad loads the same
		// placement into the same layout.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from an array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}
	
	/**
	 * An expanded action view on the refresh item serves as the loading indicator and
	 * onPageFinished collapses it; this has no effect before the menu exists.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the WebView client can expand and collapse it; if a page is already loading, the
		// indicator is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
            	// Reload the webview
            	if (webView != null) {
            		webView.reload();
            	}
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView's back and forward history into the same bundle that onCreate passes
		// to restoreState.
		webView.saveState(outState);
    }
	
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95188_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected void setContentView() {
		super.setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, and cookie syncing stops until onResume restarts
		// it.
		invokeWebViewMethod("onPause");
		android.webkit.CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Handles only request code 1 while a prompt is waiting; anything else goes to the base
		// class. An empty result array means the request was cancelled and counts as a refusal.
		// Results {GRANTED, DENIED} leave allGranted false, so the origin is refused.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0) {
				boolean allGranted = true;
	        	for (int nextResult: grantResults) {
	        		if (nextResult != PackageManager.PERMISSION_GRANTED) {
	        			// One or more permissions were denied
		          		allGranted = false;
						break;
		          	}
	        	}
	        	pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
	        } else {
	        	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	        }
        	// Cleared so that a later code 1 result with no new prompt goes to the base class.
        	pendingGeoCallback = null;
        	pendingGeoOrigin = null;
	    } else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
}
