/*
 * Shows bundled HTML archive pages from the app's assets in a WebView inside a toolbar activity,
 * with an ad loaded below. onCreate configures the WebView and then chooses what to load: the
 * saved history when the activity is recreated, an asset page named by an intent extra once it
 * passes isArchivePage, or else the default content string. ArchiveViewClient routes each
 * navigation by URI scheme, sending tel, sms, mailto, geo, market and YouTube links to other apps
 * and recording the last URL in lastUrl. ArchiveChromeClient and onRequestPermissionsResult share
 * pendingGeoCallback and pendingGeoOrigin to answer a page's geolocation prompt once the
 * permission request with code 1 returns. The loading flag lets the refresh item show progress
 * even when the menu is built after a page has started.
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

public class Html95053 extends AndromoActivity {
	/**
	 * Both permissions are requested together with request code 1, and onRequestPermissionsResult
	 * allows location only when every entry in the result is granted.
	 */
	private final static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Static, so every instance shares one checker; here it is used only by isParentReachable.
	 */
	private static ParentChecker helper = new ParentChecker();
	int pendingCode = -1;
	private int pendingIndex = -1;
	/**
	 * While false, sms/smsto links, the webkit asset request and about:blank get their own
	 * branches in handleUrl. While true, remaining URLs go through the external branch that may
	 * open them outside the app.
	 */
	private boolean externalMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so that a
     * menu inflated during a load still shows the refresh indicator.
     */
    private boolean loading = false;
    /**
     * Gates the WebView geolocation setting in onCreate. While false, ArchiveChromeClient denies
     * every prompt without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for pinch zoom, zoom support, overview mode and wide viewport, so all of them are
     * on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set only when a geolocation prompt needs a runtime permission request.
     * onRequestPermissionsResult invokes it and then clears it together with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin =  null;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95053_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html95053_activity_title);
		
		// The sync manager must exist before CookieSyncManager.getInstance() is called in onPause,
		// onResume and onPageFinished, so this comes before any page can load.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ArchiveChromeClient());

		// With geolocation off the WebView keeps its default setting, and prompts are refused in
		// ArchiveChromeClient anyway.
		if (this.geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new ArchiveViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places WebSQL databases under the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Both calls exist only from Lollipop on. Compatibility mode lets secure pages load some
        // insecure subresources, and third-party cookies are accepted for this WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

        // Plugin state is set only above ECLAIR_MR1, the levels where this setting is applied
        // here.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the next line always hides the on-screen buttons.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false); // Hide the on-screen zoom buttons.
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        
        // Downloads are handed to another app rather than saved: first ACTION_VIEW with the
        // server's MIME type, then a plain URL open, and a toast only if neither finds an app.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                
                try {
                	startActivity(i);
                }
                catch (ActivityNotFoundException ex) {
                	try {
                		IntentHelper.openUrl(webView.getContext(), url);
                	} catch (android.content.ActivityNotFoundException anfe) {
                		Toast.makeText(Html95053.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                	}
                }
            }
        });
		        
        // getStringExtra may return null, so the check below treats null and empty alike as 'no
        // page requested'.
        String navigationPage = "";
        Intent intent = getIntent();
		
		// Load upon external request.
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		
		// A recreated activity restores its saved back/forward history. On a fresh start a
		// non-empty extra is loaded, and without one the default content.
		if (savedInstanceState != null || navigationPage == null || navigationPage.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95053_webview_content));
			}
		}
		else {
			navigationPage = "file:///android_asset/Html95053" + navigationPage;
			if (isArchivePage(navigationPage)) {
				webView.loadUrl(navigationPage);
			} else {
				webView.loadUrl(getString(R.string.Html95053_webview_content));
			}
		}
		
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	private static boolean isArchivePage(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Html95053")) {
			return false;
		}
		// Splits on both forward and back slashes, so a ".." written with either separator is
		// caught.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Kept so that page start and finish callbacks can expand or collapse the refresh action
		// view.
		refreshItem = menu.findItem(R.id.refresh);
		
		// Covers a page that began loading before the menu existed, when startRefreshing found no
		// item.
		if (loading)
			startRefreshing();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem; the loading flag lets the
	 * menu catch up later.
	 */
	protected final void startRefreshing() {
        if (refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		// Loads into the same layout and placement as onCreate.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the WebView's own history; only when no earlier page exists does the
	    // activity's default back handling run.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	    	goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	private void goBack() {
		webView.goBack();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Refresh reloads the current page and consumes the event; every other item goes to the
	    // superclass.
	    if (item.getItemId() == R.id.refresh) { 
	    	
	    	if (webView != null) {
		    	webView.reload();
		    }
	    } else {
	        return super.onOptionsItemSelected(item);
	    }
	    
	    return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Pauses the WebView through reflection by method name, then stops cookie syncing;
		// onResume undoes both in the same order.
		invokeWebViewMethod("onPause");		
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {	  
		// Only request code 1 with a stored callback and origin is handled here; any other result
		// goes to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		boolean allowLocationRequest = false;
		
		// An empty result, as when the request is interrupted, leaves the answer false. Otherwise
		// one denied entry is enough to deny: fine granted and coarse denied gives false.
		if (grantResults.length > 0) {
			allowLocationRequest = true;
			
		    for (int result : grantResults) {
		        if (result != PackageManager.PERMISSION_GRANTED) {
		            allowLocationRequest = false;
		            break;
		        }
		    }
		}

		// The last argument false means the WebView does not keep the decision. Clearing the
		// fields stops a later result from reusing a callback already answered.
		pendingGeoCallback.invoke(pendingGeoOrigin, allowLocationRequest, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		// Mirrors onPause: the WebView resumes first, then cookie syncing restarts.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The back/forward list stored here is what onCreate restores when the activity is
		// recreated.
		super.onSaveInstanceState(savedInstanceState);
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

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or
	 * failed call is ignored, and nothing happens while webView is still null.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException exception) {
			}
			catch (IllegalAccessException exception) {
			}
			catch (InvocationTargetException exception) {
			}
		}
	}	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
		    	callback.invoke(origin, false, false);
		    	return;
		    }
				
            // Both fine and coarse permissions must already be held for the page to get location
            // at once without a request.
            if (ContextCompat.checkSelfPermission(Html95053.this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED &&
            		ContextCompat.checkSelfPermission(Html95053.this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            	callback.invoke(origin, true, false);
            	return;
            }
            
            // Stored before either branch, because the dialog buttons and
            // onRequestPermissionsResult both finish the prompt through these fields.
            Html95053.this.pendingGeoCallback = callback;
            Html95053.this.pendingGeoOrigin = origin;
            
            // The explanation dialog appears if the system says either permission needs a
            // rationale; OK repeats the request, while Cancel or dismissing denies the page.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html95053.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            		ActivityCompat.shouldShowRequestPermissionRationale(Html95053.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            	
            	String msg = getString(R.string.location_permission_request);
            	
            	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which) {
            	        case DialogInterface.BUTTON_POSITIVE:
            	        	// Request permission again.
            	        	android.support.v4.app.ActivityCompat.requestPermissions(Html95053.this, LOCATION_PERMISSIONS, 1);
                	        break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	        	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            	            break;
            	        }
            	    }
            	};
            	
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            		
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
            	};
            	
            	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95053.this);
            	
            	builder.setMessage(msg)
            		.setPositiveButton(android.R.string.ok, clickListener)
            		.setNegativeButton(android.R.string.cancel, clickListener)
            		.setOnCancelListener(cancelListener)
            		.create()
            		.show();
            	
            } else {
            	// No rationale needed; request the permissions directly.
            	android.support.v4.app.ActivityCompat.requestPermissions(Html95053.this, LOCATION_PERMISSIONS, 1);
            }
		}
    }
	
	private final class ArchiveViewClient extends WebViewClient {
        /**
         * Last URL handled or recorded by handleUrl and the helpers below; the about:blank branch
         * replays it.
         */
        String lastUrl = "";

        /**
         * Returns true when the URL was dealt with here, by another app or a replay, and false to
         * let the WebView load it. Branches are tried in order, so app links and tel links are
         * handled before externalMode matters.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();  
            // Holds the URL text unchanged; it is compared exactly with the webkit asset URL and
            // ignoring case with about:blank.
            String uriLowerCase = uri.toString();

            if (UriUtils.isAppLink(uri)) {
            	if (!IntentHelper.openAppLink(Html95053.this, uri)) {           		
            		Toast.makeText(Html95053.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
            	
            	// Recorded even when opening failed, so an about:blank that follows replays this
            	// link.
            	lastUrl = uri.toString();
            	return true;	// We have now handled this URL.
            } else if ("tel".equals(scheme)) {
            	openIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            	return true;
            } else if (!externalMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	openWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
            	return true;
            } else if ("mailto".equals(scheme)) {						// Open email intent.
            	openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            	return true;
            } else if ("geo".equals(scheme)) {							// Open map intent
            	openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            	return true;
            } else if ("market".equals(scheme)) {						// Open market intent
            	openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            	return true;
            } else if (!externalMode && "file:///android_asset/webkit/".equals(uriLowerCase)) {	// ignore this file request.
            	return false;
            } else if (!externalMode && "about:blank".equalsIgnoreCase(uriLowerCase)) {
            	Uri previousUri = Uri.parse(this.lastUrl);
            	boolean specialUri = false;
            	
            	if (previousUri != null) {
	            	String previousScheme = previousUri.getScheme();
	            	
	            	// These are the schemes handled outside the WebView, so they are re-dispatched
	            	// through handleUrl instead of being loaded as a page.
	            	if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || 
	            		"market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme))
	            	{
	            		specialUri = true;
	            	}
            	}
            	
            	if (specialUri) {
            		// Handle the previous special link again.
                	handleUrl(view, previousUri);
                	return true;
            	} else {
            		view.loadUrl(this.lastUrl);
            		return true;
            	}
            } else if ("vnd.youtube".equals(scheme)) {		// Open YouTube intent
            	openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            	return true;
            } else if (externalMode) {
            	Uri intentUri = null;
            	
            	try {
	            	String url;
	            	
	            	if (UriUtils.shouldLoadInWebView(uri)) {
	            		this.lastUrl = uriLowerCase;
	            		return false;
	            	} else {
	            		intentUri = IntentFactory.toExternalUri(uri);
	            		url = intentUri.toString();
	            	}
	            	
	            	try {
                 		IntentHelper.openUrl(view.getContext(), url);        		
	            	} catch (android.content.ActivityNotFoundException anfe) {           
	            		Toast.makeText(Html95053.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	            	}        	
		        	
	            	this.lastUrl = url;
	            	return true;
            	} catch (Exception ex) {
            		if (UriUtils.shouldLoadInWebView(uri)) {
            			Toast.makeText(Html95053.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();			            		
            		} else if (intentUri != null) {
            			Toast.makeText(Html95053.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
            			this.lastUrl = intentUri.toString();
            			return true;
            		} else {
            			Toast.makeText(Html95053.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            		}
            		
            		this.lastUrl = uriLowerCase;
            		return true;
            	}
            } else {
            	// Ordinary URLs are recorded and left for the WebView to load.
            	this.lastUrl = uriLowerCase;
            	return false;
            }
        }

        /// Open intent; shows the error message if no app can handle it.
		private boolean openIntent(String action, Uri intentUri, int errorMsgId) {
        	// lastUrl is set before launching, so a failed launch still counts for the about:blank
        	// replay.
        	this.lastUrl = intentUri.toString();
        	
    		try {
    	    	Intent intent = new Intent(action, intentUri);
    			Html95053.this.startActivity(intent);
    		} catch (Exception ex) {
    			// An id of 0 means no message, and the method just returns false.
    			if (errorMsgId != 0)
    				Toast.makeText(Html95053.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
    			
    			return false;
    		}
    		
    		return true;
		}

		/**
		 * Like openIntent, but IntentHelper builds the intent from the URI and scheme, and any
		 * failure shows the generic 'no app' message.
		 */
		private boolean openWithIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				
				Html95053.this.startActivity(intent);
			}
			catch (Exception ex) {
				Toast.makeText(Html95053.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			return true;			
		}
        
        @Override  
        public void onLoadResource(WebView view, String url) {
        }  
		
        @Override
        public void onPageFinished(WebView view, String url) {  
        	// Ends the loading state, collapses the refresh indicator if the menu exists, and
        	// syncs cookies to storage.
        	loading = false;
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	}
        	
            CookieSyncManager.getInstance().sync();
        } 

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets loading before startRefreshing so a menu created later also shows the
            // indicator.
            loading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// Errors are ignored.
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Newer WebViews call this request-based overload; it goes through the same handleUrl
            // as the string version.
            return handleUrl(view, req.getUrl());
        }      

        @Override        
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is recorded and consumed, so nothing is loaded.
        	if (url == null || url.equals(""))
        	{
            	this.lastUrl = url;
        		return true;       		
        	}

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    } 	
}
