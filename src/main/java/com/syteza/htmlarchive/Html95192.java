package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import java.util.LinkedList;

public class Html95192 extends AndromoActivity {
    
    WebView webView;
    MenuItem refreshItem;
    int requestCode = -1;
    private int pendingFlag = -1;
    private boolean useExternalHandler = false;  // all links are opened in an external browser
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Safely invokes a WebView method, EVEN if that method does not exist on all supported devices.
     * @param name name of the no-argument WebView method to call
     */
    private void invokeWebViewMethod(String name) {
        // Local variables
        Class<?> c;
        Method method;
        
        // Check if the webView is set
        if (webView == null)
            return;
        
        try {
            c = WebView.class;
            // getMethod finds only public no-argument methods. If the method is absent on this API
            // level, not accessible, or throws, the call quietly does nothing.
            method = c.getMethod(name);
            
            // Call the method
            method.invoke(webView);
        }
        catch (NoSuchMethodException nsme) {
            // Method does not exist in this API version - QUIETLY ignore!
        }
        catch (IllegalAccessException iae) {
            // Method is not accessible
        }
        catch (InvocationTargetException ite) {
            // Exception calling method
        }
    }
    
    /**
     * Checks that the path of a file URL, once its "." and ".." segments are resolved, stays below the given folder.
     */
    private static boolean isPathInsideFolder(String url, String folderPath) {
        // Uri.getPath() returns the decoded path, so an encoded "%2e%2e" is already ".." before
        // the segments are resolved. A URL with no path is rejected.
        String path = Uri.parse(url).getPath();
        if (path == null)
            return false;

        LinkedList<String> segments = new LinkedList<String>();
        // Tab, newline and carriage return are removed and backslashes are treated as "/". This
        // way ".\n." is resolved as ".." and "a\..\b" splits into its segments. Empty and "."
        // segments are dropped, so "//" and "/./" change nothing.
        for (String segment : path.replaceAll("[\\t\\n\\r]", "").replace('\\', '/').split("/")) {
            if (segment.length() == 0 || segment.equals("."))
                continue;
            if (segment.equals("..")) {
                // A ".." with nothing left to pop would climb above the root. The whole path is
                // rejected instead of being clamped at "/".
                if (segments.isEmpty())
                    return false;
                segments.removeLast();
            }
            else
                segments.add(segment);
        }

        StringBuilder normalized = new StringBuilder();
        for (String segment : segments)
            normalized.append('/').append(segment);

        return normalized.toString().startsWith(folderPath);
    }

    protected final void startRefreshAnimation() {
        // Just return if the refresh item is not set
        if (refreshItem == null)
            return;

        // Start the animation
        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html95192_activity_title);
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
        Resources res;
        
        // Get the resources for this activity
        res = this.getResources();
        
        return res.getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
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
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set the toolbar title
        setToolbarTitle(R.string.Html95192_activity_title);
        
        // Create cookie sync manager
        CookieSyncManager.createInstance(this);
        
        // Get the web view and set the handler on it
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // setMixedContentMode and setAcceptThirdPartyCookies only exist from API 21. The guard
        // keeps older devices from calling them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content in compatibility mode on 5.0 and above
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // For this WebView, enable 3rd party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState is called only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // zoomEnabled drives all four zoom and viewport settings together. The on-screen zoom
        // buttons stay hidden either way, so zoom is by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app registered for the URL and MIME type. If none exists,
        // the URL opens in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    Context context = webView.getContext();
                    try {
                        IntentHelper.openUrl(context, url);
                    }
                    catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Check if this activity was started with a navigation page
        String navigationPage = "";
        Intent intent = getIntent();
        // The extra is read only from the starting intent. A null or empty value means "no
        // navigation page", and state restore or the default URL is used instead.
        if (intent != null) {
            // Check if this activity is a "homegrown" content navigation
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Check for empty strings
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            // The extra is appended directly after the folder name, so it is expected to start with
            // "/". The resolved result must stay under the asset folder; otherwise the default
            // content is loaded instead. A navigation page is loaded only on a fresh start; a
            // recreated activity restores its saved WebView state.
            String contentUrl = "file:///android_asset/Html95192" + navigationPage;
            if (isPathInsideFolder(contentUrl, "/android_asset/Html95192"))
                webView.loadUrl(contentUrl);
            else
                webView.loadUrl(getString(R.string.Html95192_webview_content));
        }
        else if (savedInstanceState != null) {
            // Restore state
            webView.restoreState(savedInstanceState);
        }
        else {
            // Load the default URL
            webView.loadUrl(getString(R.string.Html95192_webview_content));
        }
        
        // Load the content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is requested after the content load has started. onDelayedAdLoad requests it
        // again.
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
    }
    
    // Inflate the menu; this adds items to the action bar if it is present
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu inflater
        MenuInflater inflater = this.getMenuInflater();
        
        // Inflate the menu
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Get pointers to the menu items we will need
        this.refreshItem = menu.findItem(R.id.refresh);
        
        // Enable the animation if the page is loading
        if (this.pageLoading)
            this.startRefreshAnimation();
        
        // Chain to the superclass
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Chain to the base class
        super.onDelayedAdLoad();
        
        // Load the content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy() {
        // Call the superclass
        super.onDestroy();
    }
    
    /**
     * Back first walks the WebView history. Only when there is nothing to go back to does the key
     * reach the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check for Back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Check for history
            if (this.webView.canGoBack()) {
                // Go back in the view
                this.webView.goBack();
                
                // The key is consumed so the activity is not closed as well.
                return true;
            }
        }
        
        // Chain to the base class
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
            // Refresh
            case R.id.refresh:
                // Reload the page
                if (this.webView != null) {
                    this.webView.reload();
                }
                
                // Refresh is consumed even when there is no WebView yet.
                return true;
            default:
                break;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Call the superclass
        super.onPause();
        
        // Call the WebView onPause() method
        invokeWebViewMethod("onPause");
        
        // Flush cookies
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Request code 1 is the one ChromeClient uses for the location request. Other codes, or a
     * result with no pending callback, go to the superclass unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;

        // Check if this is our request code
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Check if all permissions are granted
        if (grantResults.length > 0) {
            // An empty grantResults array leaves "granted" false, so an interrupted request is
            // treated as a denial. A single denied permission also denies.
            granted = true;
            for (int x : grantResults)
                if (x != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
        }

        // The third argument (retain) is false, so WebView does not remember the answer and asks
        // again next time. The callback is cleared so a late or repeated result cannot answer it
        // twice.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Call the superclass
        super.onResume();
        
        // Call the WebView onResume() method
        invokeWebViewMethod("onResume");
        
        // Resume cookie flush
        CookieSyncManager.getInstance().startSync();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Call the superclass
        super.onSaveInstanceState(outState);

        // Save the web view state
        this.webView.saveState(outState);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // Call the superclass
        super.onStart();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Call the superclass
        super.onStop();
    }
    
    @Override
    protected void setContentView() {
        // Set the base content view
        setContentView(R.layout.webview_main);
    }
    
    /**
     * Handler class for the webView chrome. Mainly used for location services.
     */
    private final class ChromeClient extends WebChromeClient {
        
        /**
         * Only the estimated size is used; the current quota is ignored. For example, an estimate
         * of 5 MB yields a 10 MB quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Up the quota by 2x
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * Flow: deny outright when geolocation is off, allow directly when both location
         * permissions are held, and otherwise ask the user. The answer then arrives in
         * onRequestPermissionsResult.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Check if we should even allow this
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false); // deny
                return;
            }

            // Check if we already have permissions
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95192.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html95192.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Save the callback
            geoCallback = callback;
            // The callback and origin are kept until onRequestPermissionsResult answers them. A
            // second prompt arriving before then replaces the first. Both are stored before the
            // dialog or request is shown because the result handler ignores results while either
            // is null.
            geoOrigin = origin;

            // Immediately request permissions if user has never denied before,
            // or if this is the first request
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95192.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html95192.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Prompt
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicks CANCEL button
                                geoCallback.invoke(geoOrigin, false, false);
                                return;
                            // The positive button starts the system request with code 1. The
                            // callback stays pending until the result comes back.
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicks OK button
                                ActivityCompat.requestPermissions(
                                        Html95192.this,
                                        locationPermissions,
                                        1);
                                return;
                            default:
                                break;
                        }
                    }

                };
                // Dismissing the dialog with Back or outside the dialog counts as a denial, the
                // same as the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    /**
                     * Callback for dismissing the dialog.
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancels the dialog
                        geoCallback.invoke(geoOrigin, false, false);
                    }

                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95192.this);
                builder = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener);

                builder.setNegativeButton(android.R.string.cancel, listener); // negative
                builder.setOnCancelListener(cancelListener);

                // Show
                builder.create().show();
            }
            else {
                // Immediate request
                ActivityCompat.requestPermissions(Html95192.this, locationPermissions, 1);
            }
        }
    }
    
    /**
     * Handler class for the webview events
     */
    private final class PageViewClient extends WebViewClient {
        /**
         * Last URL seen by handleUrl or the intent helpers, used by the about:blank branch. Its
         * initial value is "".
         */
        String lastUrl = "";
        
        /**
         * Both shouldOverrideUrlLoading overloads end in handleUrl, so older and newer WebView
         * versions route links the same way.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Get the URL
            Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }

        /**
         * A null or empty URL is consumed (true) and is not loaded.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String uriString) {
            // Check for null or empty
            if (uriString == null || uriString.equals("")) {
                // Save the last URL
                this.lastUrl = uriString;

                // Tell the WebView not to process this URI
                return true;
            }

            // Parse to a URI object
            Uri uri = Uri.parse(uriString);

            return handleUrl(view, uri);
        }

        /**
         * A return of true means the app handled the URI and WebView must not load it. A return of
         * false lets WebView load it. App links and the specific schemes are checked before the
         * generic cases. sms and smsto are handled here only when useExternalHandler is false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Local variables
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Switch for the navigation type
            if (UriUtils.isAppLink(uri)) {
                // For Andromo app links, the link should "just work".
                if (!IntentHelper.openAppLink(Html95192.this, uri)) {
                    // Show a toast
                    Toast.makeText(getApplicationContext(), Html95192.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Save the last URL
                this.lastUrl = uri.toString();

                // Override the normal behavior
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Open the phone dialer - tel
                startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

                // Override the normal behavior
                return true;
            }
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Open in message activity - sms
                openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);

                // Override the normal behavior
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // Open in e-mail client - mailto
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);

                // Override the normal behavior
                return true;
            }
            else if ("geo".equals(scheme)) {
                // Open in map viewer - geo
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                // Override the normal behavior
                return true;
            }
            else if ("market".equals(scheme)) {
                // Open Google Play/store - market
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                // Override the normal behavior
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                // Open YouTube - vnd.youtube
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

                // Override the normal behavior
                return true;
            }
            else if (useExternalHandler) {
                Uri targetUri = null;
                String targetUrl = null;

                // For external handlers, the link should also "just work".
                // Use try/catch since some WebView clients may fail on unknown URLs.
                try {
                    // Always allow intent URIs
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Save the last URL
                        this.lastUrl = uriString;

                        // Allow the normal behavior
                        return false;
                    }

                    // Get a fallback URI - for allowed schemes
                    targetUri = IntentFactory.toExternalUri(uri);

                    // Get the target URL as a string
                    targetUrl = targetUri.toString();

                    // Try to start browser activity
                    Context context = view.getContext();
                    try {
                        IntentHelper.openUrl(context, targetUrl);
                    }
                    catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Save the last URL
                    this.lastUrl = targetUrl;
                }
                catch (Exception ex) {
                    if (UriUtils.shouldLoadInWebView(uri))
                        Toast.makeText(getApplicationContext(), Html95192.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (targetUri != null) {
                        Toast.makeText(getApplicationContext(), Html95192.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();

                        // Save the last URL
                        this.lastUrl = targetUrl;

                        // Override the normal behavior
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), Html95192.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                    // Save the last URL
                    this.lastUrl = uriString;

                    // Override the normal behavior
                    return true;
                }

                // Override the normal behavior
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(uriString)) {
                // Ignore these

                // Allow the normal behavior
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString)) {
                // Ignore these if the last URL was some form of our Andromo app link, or an SMS too
                uri = Uri.parse(this.lastUrl);
                // about:blank can arrive right after a tel, mailto or other app link was handed
                // off. In that case the previous link is dispatched again. The re-dispatch cannot
                // recurse further, because that URI has a real scheme and is not about:blank. Any
                // other about:blank reloads the last URL.
                boolean isLastUrlAppLink = false;
                if (uri != null) {
                    // Get the scheme
                    scheme = uri.getScheme();

                    // Try several popular schemes
                    isLastUrlAppLink =
                            "andromo".equals(scheme) ||
                                    "tel".equals(scheme) ||
                                    "mailto".equals(scheme) ||
                                    "geo".equals(scheme) ||
                                    "market".equals(scheme) ||
                                    "vnd.youtube".equals(scheme) ||
                                    "sms".equals(scheme) ||
                                    "smsto".equals(scheme);
                }

                // Handle app links within about:blank
                if (isLastUrlAppLink) {
                    // Invoke this method recursively with the last URL
                    handleUrl(view, uri);

                    // Override the final behavior
                    return true;
                }

                // Load the last URL
                view.loadUrl(this.lastUrl);

                // Override the normal behavior
                return true;
            }

            // Save the last URL
            this.lastUrl = uriString;

            // Allow the normal behavior
            return false;
        }

        /**
         * Don't do anything.
         */
        public void onLoadResource(WebView view, String url) {
            // Don't do anything.
            // Do NOT call parent method!
        }
        
        public void onPageFinished(WebView view, String url) {
            // The flag lets onCreateOptionsMenu restart the animation if the menu is built while a
            // page is still loading. Cookies are synced after each finished page.
            pageLoading = false;

            // Stop the animation
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Flush cookies
            CookieSyncManager.getInstance().sync();
        }
        
        /**
         * If the menu is not created yet, the animation call returns early, and
         * onCreateOptionsMenu starts it later from pageLoading.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;

            // Start the animation
            startRefreshAnimation();
        }
        
        /**
         * Load errors are not handled here; WebView shows its own error page.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are ignored
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String uriString) {
            // Chain to the base class
            return super.shouldInterceptRequest(view, uriString);
        }

        /**
         * lastUrl is recorded before starting the activity so the about:blank follow-up can find
         * it even if the start fails. An errorMessageId of 0 suppresses the toast. Callers return
         * true regardless, so WebView never loads the URI itself.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html95192.this.startActivity(intent);

                // Override the normal behavior
                return true;
            }
            catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same rule as startActivityForUri: lastUrl is set first, and a failure only shows a
         * toast.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95192.this.startActivity(intent);

                // Override the normal behavior
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

        }
    }
}
