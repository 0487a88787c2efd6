/*
 * Hosts a single WebView that shows a bundled archive page and decides, link by link, whether a
 * URL stays in the WebView or is handed to another app. onCreate configures the WebView settings,
 * installs the two client classes and picks the start page. Navigation flows through
 * shouldOverrideUrlLoading into handleUrlOverride, which records each handled URL in currentUrl
 * for later about:blank handling. Page start and finish callbacks toggle the loading flag and the
 * refresh menu item's action view. Geolocation requests are parked in the pending callback fields
 * until the OS permission result arrives in onRequestPermissionsResult, and the WebView and cookie
 * sync follow onPause and onResume.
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

public class Html95121 extends AndromoActivity {
	/**
	 * Assigned in onCreate; invokeWebViewMethod and onOptionsItemSelected guard against null,
	 * while the other lifecycle methods assume onCreate has run.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so setRefreshing and onPageFinished skip it when
	 * it is null.
	 */
	MenuItem refreshMenuItem;
	int pendingRequestCode = -1;
    /**
     * Both location permissions are requested together with request code 1, which is the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
	private int lastError = -1;
    /**
     * When false, sms and smsto links go to launchUriIntent, and unrecognised URLs take the final
     * branch of handleUrlOverride; when true, they are checked against shouldLoadInWebView and may
     * be sent out to another app.
     */
    private boolean externalAppsEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the refresh state.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the early deny in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Static, so all instances share it; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker permissionHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the WebView's geolocation callback while the rationale dialog or OS permission request
     * is open; only onRequestPermissionsResult resets these two fields to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it;
	 * lookup, access and invocation failures are swallowed, so an absent method becomes a no-op.
	 */
	private void invokeWebViewMethod(String methodName)	{
    	if (webView == null)
    		return;
		try {
			Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
    
	@Override
	protected void setContentView() {
    	// The layout must contain webView1 and contentAdLayout, because onCreate finds both by id.
    	setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95121_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return permissionHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Makes every navigation decision for the WebView, keeping the last URL it handled in
	 * currentUrl so that an about:blank navigation can replay or reroute it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
    	String currentUrl = "";

		/**
		 * currentUrl is updated before the launch, so it changes even when no app is found; any
		 * exception from building or starting the intent shows a toast and yields false, and
		 * callers ignore the result.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			currentUrl = uri.toString();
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
		 * Same pattern as launchUriIntent, except that an errorResId of 0 suppresses the toast.
		 */
		private boolean launchActionIntent(String action, Uri uri, int errorResId) {
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true; 
			} catch (Exception e) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * checks run in a fixed order: app links, tel, sms or smsto (only when external apps are
         * off), mailto, geo, market, vnd.youtube, and then either the external-apps branch or the
         * in-WebView branch. Because of this order, a tel link opens the dialer whatever
         * externalAppsEnabled is.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)	{
            String scheme = uri.getScheme();
        	String urlString = uri.toString();
            // App links are always consumed, even when opening them fails; the failure only
            // produces a toast.
            if (UriUtils.isAppLink(uri))	{
                if(! IntentHelper.openAppLink(Html95121.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
        		currentUrl = uri.toString();
        		return true;
            }
        	else 
        	if ("tel".equals(scheme)) {
        		// ACTION_DIAL opens the dialer with the number filled in without placing the call;
        		// the URI is first converted by toDialUri and then passed through prepareUri.
        		launchActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
        				R.string.dialer_not_available);
        		return true;
        	}
        	else 
        	if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        		launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        		return true;
        	}
        	else 
        	if ("mailto".equals(scheme)) {
        		launchActionIntent(Intent.ACTION_VIEW,
        				IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        		return true;
        	}
        	else 
        	if ("geo".equals(scheme)) {
        		launchActionIntent(Intent.ACTION_VIEW,
        				IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        		return true;
        	}
        	else 
        	if ("market".equals(scheme)) {
        		launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
        				R.string.no_app_found_to_open_market_link);
        		return true;
        	}
        	else 
        	if ("vnd.youtube".equals(scheme)) {
        		launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
        				R.string.no_app_found_to_open_url);
        		return true;
        	}
        	else 
        	if (externalAppsEnabled) {
        		Uri outerUri = null;
        		String outerUrl = null;
        		try {
        			if(UriUtils.shouldLoadInWebView(uri)) {
                        currentUrl = urlString;
                        return false;
                    }
                    outerUri = IntentFactory.toExternalUri(uri);
                    outerUrl = outerUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), outerUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = outerUrl;
                    return true;
                } catch (Exception  e) {}
        		
                // Every fallback path returns true, so a URL whose hand-off failed is never loaded
                // in the WebView.
                if(UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    currentUrl = urlString; 
                    return true;
                } else
                if(outerUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(outerUri)), Toast.LENGTH_SHORT).show();
                    currentUrl = outerUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = urlString;
    	           return true;
    	           
    	        } else {	
                // The asset webkit URL loads as is and leaves currentUrl untouched.
                if("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else {
    				// An about:blank navigation is not loaded. If the previous URL used a scheme
    				// handled outside the WebView, it is rerouted again; otherwise the previous
    				// URL is reloaded. For example, after a mailto link, currentUrl holds that
    				// mailto URL and a following about:blank reopens the mail intent. The
    				// recursive call cannot come back to this branch, because the rerouted URL's
    				// scheme is never about.
    				if("about:blank".equalsIgnoreCase(urlString)) {
                    Uri currentUri = Uri.parse(currentUrl);
    				    boolean isBlocked = false;
    				    if(currentUri != null) {
                            String currentScheme = currentUri.getScheme();
        					if("andromo".equals(currentScheme)
        							|| "tel".equals(currentScheme)
        							|| "mailto".equals(currentScheme)
        							|| "geo".equals(currentScheme)
        							|| "market".equals(currentScheme)
        							|| "vnd.youtube".equals(currentScheme)
        							|| "sms".equals(currentScheme)
        							|| "smsto".equals(currentScheme)	) {
        						isBlocked = true;
        					}
    					}
    					if (isBlocked) {
    						handleUrlOverride(view, currentUri);
    				    	return true;
    					}
    					view.loadUrl(currentUrl);
    				    return true;
    				}
                    // All remaining URLs are recorded and left for the WebView to load.
                    currentUrl = urlString;
                    return false;
                }
            }
        }

		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, String url)	{
            // A null or empty URL is consumed without any load, and currentUrl takes that value.
            if(url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
	    }

        /**
         * The API 24+ overload receives a parsed Uri and does no empty check before delegating.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	return handleUrlOverride(view, request.getUrl());
        }

    	@Override
    	public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
    		return super.shouldInterceptRequest(view, url);
    	}
    	
	    @Override
	    public final void onPageFinished(WebView view, String url)	{
	    	loading = false;
	        if(refreshMenuItem != null)	{
	        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	        }
    	    CookieSyncManager.getInstance().sync();
	    }
	    
	    @Override 
	    public final void onPageStarted(WebView view, String url, Bitmap favicon)	{
	    	// The flag is set before setRefreshing so that a menu created later in
	    	// onCreateOptionsMenu can expand the item itself.
	    	loading = true;
	        setRefreshing();
	    }
	    
	    @Override 
	    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)	{
	    }
	    
    	@Override
    	public final void onLoadResource(WebView view, String url) {
    	}
	}
	
	/**
	 * Expands the refresh item's action view; onPageFinished collapses it again.
	 */
	protected final void setRefreshing() {
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
	}

	/**
	 * Supplies web storage quota and geolocation decisions to the WebView.
	 */
	private final class ArchiveChromeClient extends WebChromeClient	{
        @Override
        public final void onExceededDatabaseQuota(
        		String url, String databaseIdentifier, long quota,
                long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        	// Grants twice the estimated size and ignores totalQuota; for example, an estimate of
        	// 5 MB yields a 10 MB quota.
        	quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(!geolocationEnabled) {
                // The third argument, false, tells the WebView not to retain the decision, so the
                // origin is asked again next time.
                callback.invoke(origin, false, false);
                return;
            }
            // Geolocation is allowed at once only when both fine and coarse permissions are
            // already granted.
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Html95121.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html95121.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // We don't have OS permission and need it so prompt user
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // The rationale dialog appears only when the platform reports that an explanation
            // should be shown. OK requests the permissions, and the result arrives in
            // onRequestPermissionsResult, while Cancel or dismissal denies at once without
            // clearing the fields.
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                    Html95121.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                    Html95121.this, Manifest.permission.ACCESS_COARSE_LOCATION))	{
        		String requestPermissionMessage = getString(R.string.location_permission_request);
        		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                    	switch (item) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            	break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Html95121.this, locationPermissions, 1);
                                break;
                    	} 
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                    	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html95121.this)
                    .setMessage(requestPermissionMessage)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(onCancelListener)
                    .create()
                    .show();
                
            } else {
                // Rationale not applicable so request permissions directly
                ActivityCompat.requestPermissions(
                        Html95121.this, locationPermissions, 1);
            }
        }
	} 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// CookieSyncManager.createInstance must run here, before the getInstance calls made by
		// onPageFinished, onPause and onResume.
		super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Html95121_activity_title);
    	CookieSyncManager.createInstance(this); 
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, which is built from the
        // package name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance exist only from Lollipop on, so
        // they are set behind this check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays on while its on-screen buttons are hidden, which leaves pinch zoom
        // only.
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // A download first tries a view intent typed by its MIME type; if no app matches, the URL
        // goes to IntentHelper.openUrl, and only if that also fails does a toast appear.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no activity can view this mime type, so hand the URL off instead
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String loadPage = "";
        Intent intent = getIntent();
        if(intent != null) {
        	loadPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if(savedInstanceState == null && loadPage != null && !(loadPage.equals(""))) {
        	String url = "file:///android_asset/Html95121" + loadPage;
        	webView.loadUrl(url);
        } else
        if (savedInstanceState != null) {	
        		webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Html95121_webview_content));
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is captured here, and if a page is already loading it is expanded now, because
        // onPageStarted may have fired before the menu existed.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if(loading) {
        	setRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()	{
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history and reaches the superclass only when there
        // is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Only the refresh item is handled here; it reloads the current page, and every other item
       // goes to the superclass.
       if (item.getItemId() != R.id.refresh) {
          return super.onOptionsItemSelected(item);
       } else {
           if (webView != null)	{
           	webView.reload();
           }
           return true;
       }
    }

	@Override
	protected void onPause() {
		super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
        // in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Only request code 1 with a pending callback is handled here. Access is granted only if
        // the results array is non-empty and every entry is granted, so an empty array counts as a
        // denial. The fields are then cleared so a later result cannot reuse a stale callback, and
        // every other result is forwarded to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)	{
            boolean permissionsGranted = false;
            if(grantResults.length > 0)	{
                permissionsGranted = true;
                search:
	                for (int result : grantResults) {
	                    if (result != PackageManager.PERMISSION_GRANTED)	{
	                        permissionsGranted = false;
	                        break search;
	                    }
	                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }	else
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // Stores the WebView history in the same bundle that onCreate passes to restoreState when
        // the activity is recreated.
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
}
