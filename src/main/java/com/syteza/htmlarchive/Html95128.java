/*
 * Shows bundled HTML pages in a WebView inside an activity with a toolbar, a refresh menu item and
 * an ad area. onCreate configures the view and installs a client that decides, link by link,
 * whether the WebView loads a URL or an Intent hands it to another app. It also installs a chrome
 * client that answers page geolocation prompts. The refresh item and the page-loading flag are
 * shared state: page start and finish callbacks show and hide the indicator, and menu creation
 * restarts it if a load is already running. A pending geolocation callback and its origin wait in
 * fields until a permission result or the dialog answers them.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html95128 extends AndromoActivity {

    /**
     * Assigned in onCreate; onSaveInstanceState and onKeyDown use it directly, so they rely on
     * onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use checks it: page callbacks
     * can arrive before the menu exists.
     */
    MenuItem refreshItem;
    int menuState = -1;
    private int pendingIndex = -1;
    private boolean externalFallback = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can tell whether
     * a load began before the menu was built.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to switch on WebView geolocation and in the chrome client; while it is
     * false, every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt's callback while the permission answer is outstanding, together
     * with pendingGeoOrigin; onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing,
     * inaccessible or throwing method is swallowed, and a null webView makes it do nothing;
     * onResume and onPause pass their own names.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html95128_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95128_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        // Get the web view
        webView = (WebView)findViewById(R.id.webView1);

        // Always use our own chrome client for permission handling
        webView.setWebChromeClient(new PermissionChromeClient());

        // The WebView's geolocation setting is only touched when the flag is on; otherwise it
        // keeps its default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Use our own web view client to route URLs
        webView.setWebViewClient(new UrlRoutingClient());

        // Allow JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

        // Database support
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Modern web page support
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content and third-party-cookie calls exist only from API 21, so older devices
        // skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content in compatibility mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Accept third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is only set on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom setup
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are never saved here. Each one goes to another app through ACTION_VIEW with
        // the server's MIME type; if no app takes that type, IntentHelper.openUrl is tried with
        // the bare URL, and if that also fails a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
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

        // getStringExtra returns null when the extra is absent, so the check below tests for null
        // as well as empty.
        String webpage = "";
        Intent intent = getIntent();
        if (intent != null) {
            webpage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && webpage != null && !webpage.equals("")) {
            webpage = "file:///android_asset/Html95128" + webpage;
            webView.loadUrl(webpage);
        } else {
	        // Saved history is restored after recreation instead of reloading the start page or the
	        // extra's page.
	        if (savedInstanceState != null) {
	            webView.restoreState(savedInstanceState);
	        } else {
	            webView.loadUrl(getString(R.string.Html95128_webview_content));
	        }
		}

        // Ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout onCreate used once the base class signals a delayed ad
        // load.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout views that onCreate looks up by
        // id.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // WebView and cookie sync follow the activity lifecycle: onResume starts sync and onPause
        // stops it again.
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
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's history in the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the Webview menu so we can show the Refresh option
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Save the refresh menu item so we can stop the progress bar upon page load
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started before the menu was inflated, onPageStarted found refreshItem null, so
        // the indicator is started here instead.
        if (pageLoading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the WebView's history; only when no earlier page exists does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId())
    	{
    	case R.id.refresh:
            // A null webView skips the reload, but the selection is still reported as handled.
            if(webView != null)
                webView.reload();
    		return true;
    	}

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a waiting geolocation callback is handled here; every other
        // result goes to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permissionGranted = false;

            // granted only when every result is granted
            if (grantResults.length > 0) {
                // An empty results array, which Android returns when the request is interrupted,
                // leaves the answer as denied.
                permissionGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }

            // The final false means the WebView does not keep the decision, so the page prompts
            // again next time. The fields are then cleared so a later result cannot answer the
            // same callback twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	// Extend WebViewClient to handle custom URLs

    private final class UrlRoutingClient extends WebViewClient {
        /**
         * The URL most recently routed or loaded. The launch helpers overwrite it with the
         * prepared URI, and the about:blank branch handles it again.
         */
        String lastUrl = "";

        // When a page is redirected to about:blank, the last URL is handled again:
        // its scheme is routed, or it is reloaded in the web view.

        private boolean handleUrl(WebView view, Uri uri) {
            boolean result;
            boolean loadFinished = true;
            String scheme = uri.getScheme();
            String uriFull = uri.toString();
            Uri storeUri;

            // Links inside the app
            if (UriUtils.isAppLink(uri)) {
                // A failed in-app link only shows a toast naming it; either way the WebView does
                // not load it.
                if (!IntentHelper.openAppLink(Html95128.this, uri)) { // internal links
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                loadFinished = true;
                lastUrl = uri.toString();

            } else if ("tel".equals(scheme)) {
                // The launch result is overwritten, so a tel link is consumed whether or not a
                // dialer started. The same holds for each external scheme below.
                loadFinished = launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                loadFinished = true;

            } else if (!externalFallback && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                loadFinished = launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                loadFinished = true;

            } else if ("mailto".equals(scheme)) {
                loadFinished = launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                loadFinished = true;

            } else if ("geo".equals(scheme)) {
                loadFinished = launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                loadFinished = true;

            } else if ("market".equals(scheme)) {
                loadFinished = launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                loadFinished = true;

            } else if ("vnd.youtube".equals(scheme)) {
                loadFinished = launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                loadFinished = true;

            } else if (externalFallback) {
                // Remaining urls open outside the app, unless they belong in the web view
                boolean resolved = false;
                storeUri = null;
                String storeUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriFull;
                        return false;
                    }
                    storeUri = IntentFactory.toExternalUri(uri);
                    storeUrl = storeUri.toString();
                    resolved = true;
                } catch (Exception e) {
                }
                if (resolved) {
                    try {
                        try {
                            // A missing handler only shows a toast; the link still counts as
                            // consumed and lastUrl becomes the converted URL.
                            IntentHelper.openUrl(view.getContext(), storeUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = storeUrl;
                        return true;
                    } catch (Exception e) {
                    }
                }
                // Opening failed, tell the user
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = uriFull;
                } else if (storeUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(storeUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = storeUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = uriFull;
                }
                loadFinished = true;

            } else if ("file:///android_asset/webkit/".equals(uriFull)) {
                loadFinished = false; // let the web view load it

            } else if ("about:blank".equalsIgnoreCase(uriFull)) {
                storeUri = Uri.parse(lastUrl);
                result = false;
                if (storeUri != null) {
                    uriFull = storeUri.getScheme();
                    if ("andromo".equals(uriFull))
                        result = true;
                    else if ("tel".equals(uriFull))
                        result = true;
                    else if ("mailto".equals(uriFull))
                        result = true;
                    else if ("geo".equals(uriFull))
                        result = true;
                    else if ("market".equals(uriFull))
                        result = true;
                    else if ("vnd.youtube".equals(uriFull))
                        result = true;
                    else if ("sms".equals(uriFull))
                        result = true;
                    else if ("smsto".equals(uriFull))
                        result = true;
                }
                if (result) {
                    // The recursive call cannot reach this branch again, because storeUri's scheme
                    // is one of the listed ones and is never about:blank.
                    handleUrl(view, storeUri);
                    loadFinished = true;
                } else {
                    view.loadUrl(lastUrl);
                    loadFinished = true;
                }

            } else {
                // Any URL not matched above is loaded by the WebView itself and remembered for a
                // later about:blank redirect.
                loadFinished = false;
                lastUrl = uriFull;
            }
            return loadFinished;
        }

        /**
         * Records the URI in lastUrl before launching, so a later about:blank can retry it. Any
         * exception from building or starting the intent shows a generic toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            boolean result = false;
            Intent i;

            lastUrl = uri.toString();
            try {
                i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                result = true;
            }catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Works like launchIntentForUri but builds a plain Intent from the action; a resource id
         * of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int shortMsgResId) {
            boolean result = false;
            Intent i;

            lastUrl = uri.toString();
            try {
                i = new Intent(action, uri);
                startActivity(i);
                result = true;
            } catch (Exception e) {
                if (shortMsgResId != 0) {
                    Toast.makeText(getApplicationContext(), shortMsgResId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result;
            if (url != null) {
                // Empty and null URLs are both consumed without doing anything.
                if (url.equals("")) {
                    // An empty link does nothing
                    lastUrl = url;
                    result = true;
                } else {
                    Uri uri = Uri.parse(url);
                    result = handleUrl(view, uri);
                }
            } else {
                lastUrl = url;
                result = true;
            }
            return result;
        }

        /**
         * On API 24 and later, the WebView calls this overload; it passes the request's URI
         * straight to handleUrl without the empty or null checks.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the indicator starts, so a menu built later during this load
            // still shows it.
            pageLoading = true;
            startRefreshIndicator();
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag stops onCreateOptionsMenu from restarting the indicator after the
            // load.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Make sure the cookie manager writes to storage
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        }
    }
    
    // Extend WebChromeClient to handle permissions
    private final class PermissionChromeClient extends WebChromeClient {
		@Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each time a page exceeds its quota, twice its estimated size is granted; an estimate
            // of 5 MB gets 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Check the app geolocation setting
            if (geolocationEnabled) {

                // only prompt for permissions if they haven't been granted
                if (ContextCompat.checkSelfPermission(Html95128.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html95128.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Allowed without retention, so later prompts come through this check again.
                    callback.invoke(origin, true, false);
                }
                else {
                    // save the callback so it can be invoked later
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The saved callback is answered from onRequestPermissionsResult or the dialog
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95128.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html95128.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // With no rationale needed, the system dialog opens directly, and its
                        // answer arrives in onRequestPermissionsResult under code 1.
                        ActivityCompat.requestPermissions(Html95128.this, locationPermissions, 1);
                    } else {
                        // Ask the user with a custom dialog whether the web page may access their location
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK starts the system request, and its result answers the
                                    // stored callback through onRequestPermissionsResult.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission
                                        ActivityCompat.requestPermissions(Html95128.this, locationPermissions, 1);
                                        break;

                                    // Cancel denies the page at once without asking the system;
                                    // the stored fields stay set until the next prompt overwrites
                                    // them.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // send deny to the web page
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog by back or an outside touch is also a denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // send deny to the web page
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95128.this);
                        // Both buttons share clickListener, which tells them apart by the which
                        // argument.
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            }
            else {
                // With geolocation switched off, every origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }
}
