package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import com.syteza.htmlarchive.*;

public class Html95051 extends AndromoActivity {

    /**
     * Other parameters
     */
    private boolean externalHandlingEnabled = false;
    private boolean loadingInProgress = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback geoPermissionCallback = null;
    private String geoPermissionOrigin = null;
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Parent checker
     */
    private static ParentChecker permissionHelper = new ParentChecker();

    /**
     * Reference to the webview
     */
    WebView webView;

    /**
     * Reference to the refresh button
     */
    MenuItem refreshMenuItem;

    /**
     * Called when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Invoke a method on WebView if the method exist.
     *
     * @param name Name of the method
     */
    private void invokeWebViewMethod(String name) {
        // Looks up a public no-argument WebView method by name. A missing method or a failure
        // inside it is ignored, and a null webView makes this a no-op.
        try {
            if (webView != null) {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            }
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    int unusedRequestCode = -1;

    private int unusedIndex = -1;

    /**
     * Pause the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // WebView pausing and cookie syncing stop here and restart in onResume, so the two calls
        // stay paired.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Called when the user navigates back to this activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Called when the activity is started
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity stops running
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Web chrome client class
     */
    final private class ChromeWebClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the page's estimate, e.g. an estimate of 5,000,000 bytes
            // gives a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt (final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted to allow the origin without asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95051.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95051.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);

                } else {
                    // The pair is kept so the dialog listeners and onRequestPermissionsResult can
                    // answer the page later. A new prompt before the answer replaces the earlier
                    // pair, and only the newest origin gets a reply.
                    geoPermissionCallback = callback;
                    geoPermissionOrigin = origin;

                    // The rationale dialog appears if either permission needs one. Negative and
                    // cancel deny at once; positive only starts the system request, whose answer
                    // arrives in onRequestPermissionsResult.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95051.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95051.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        final String msg = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener actionlistener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int btn) {
                                switch (btn) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        geoPermissionCallback.invoke(geoPermissionOrigin, false, false);
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        // Request the permissions
                                        ActivityCompat.requestPermissions(Html95051.this, locationPermissions,1);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoPermissionCallback.invoke(geoPermissionOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html95051.this).setMessage(msg);
                        dialog.setPositiveButton(android.R.string.ok, actionlistener).setNegativeButton(android.R.string.cancel, actionlistener).setOnCancelListener(cancellistener).create().show();


                    } else {
                        // Request the permissions
                        ActivityCompat.requestPermissions(Html95051.this, locationPermissions,1);
                    }
                }
            } else {
                // With geolocation turned off, every prompt is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Web view client class
     */
    final private class LinkWebViewClient extends WebViewClient {

        /**
         * Last URL that was opened
         */
        String lastUrl = "";

        /**
         * Called when the user clicks a link.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            // A null or empty URL is consumed (true), so WebView never loads it, and it is still
            // recorded as lastUrl.
            if (urlString != null && !urlString.equals("")) {
                return handleUrl(view, Uri.parse(urlString));
            } else {
                lastUrl = urlString;
                return true;
            }
        }

        /**
         * Called when the user clicks a link (API level 24 and higher).
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload has no empty-URL check; every request goes to handleUrl.
            return handleUrl(view, request.getUrl());
        }


        /**
         * This method handles the URL loading
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Open internal links
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95051.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // URL is a phone number
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // URL is a short message
            if (!externalHandlingEnabled && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                openIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            // URL is an email address
            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            // URL is geo location
            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // URL is market URI
            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            // URL is youtube
            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // External handling is enabled and the scheme is not a known one
            if (externalHandlingEnabled) {

                Uri newUri = null;
                String newUrl = null;
                // Any exception from preparing or opening lands below. A non-null newUri shows
                // that preparing succeeded, so the message names the prepared URL rather than the
                // original.
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();

                    }

                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
                    // fall through to the error message
                }

                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;

                } else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = newUrl;

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                    lastUrl = urlString;
                }
                return true;
            }

            // The asset base URL is always left for WebView to load and is not recorded as
            // lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;

            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Handle previous URL
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    boolean hasHandler = ("andromo".equals(scheme) || "tel".equals(scheme)
                            || "mailto".equals(scheme) || "geo".equals(scheme)
                            || "market".equals(scheme) || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme) || "smsto".equals(scheme));

                    if (hasHandler) {
                        handleUrl(view, uri);
                        return true;

                    // Unknown URI protocol handler, reopen it
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }

                // No previous URI to handle, reload the last URL
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Recording the URL before WebView loads it lets a later about:blank refer back to it.
            lastUrl = urlString;

            // Let the webview process the URL
            return false;
        }

        /**
         * Open an external intent, display an error message if an error occurred
         *
         * @param action Activity action
         * @param uri URI
         * @param errMsgResource Error message resource in case of errors
         * @return True if no error occurred.
         */
        private boolean launchIntent(String action, Uri uri, int errMsgResource) {
            // lastUrl is set before the launch, so a failed launch is recorded too. Passing 0 as
            // errMsgResource suppresses the toast.
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ex) {
                if (errMsgResource != 0) {
                    Toast.makeText(getApplicationContext(), errMsgResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Open an external intent for a given URI, display an error message if an error occurred
         *
         * @param uri URI
         * @param scheme URI scheme
         * @return True if no error occurred.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            // As in launchIntent, lastUrl is recorded even when no activity can take the intent.
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Notify the host application that a page has finished loading.
         *
         * @param view - The WebView that is initiating the callback.
         * @param url - The url of the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag here and setting it in onPageStarted keeps the refresh item in
            // step with loading. The cookie sync writes cookies from this page to storage.
            loadingInProgress = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Notify the host application that a page has started loading.
         *
         * @param view - The WebView that is initiating the callback.
         * @param url - The url of the page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap facIcon) {
            // The flag lets onCreateOptionsMenu show the loading state if the menu is created
            // after loading began.
            loadingInProgress = true;
            showLoadingState();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Report an error to the host application. These errors are unrecoverable (i.e. the main
         * resource is unavailable). The errorCode parameter corresponds to one of the ERROR_*
         * constants.
         *
         * @param view The WebView that is initiating the callback.
         * @param errorCode The error code corresponding to an ERROR_* value.
         * @param description A String describing the error.
         * @param failingUrl The url that failed to load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // No message is shown for load errors
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    /**
     * Create the Activity
     *
     * @param savedInstanceState Saved state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Html95051_activity_title);

        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, needs this
        // createInstance call first.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeWebClient());

        // Setup geolocation in webview
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Configure the webview
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie settings exist only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all five zoom and viewport settings. On-screen zoom buttons stay
        // hidden, so zoom works by gesture only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its MIME type. If none exists, the URL
        // opens in a browser.
        webView.setDownloadListener(new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // open the URL in browser
                try {
                    IntentHelper.openUrl(webView.getContext(), url);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }});

        String webViewUrl = "";
        Intent myIntent = getIntent();
        if (myIntent != null) {
            webViewUrl = myIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // Load the page passed in the intent
        if (savedInstanceState == null && webViewUrl != null && !webViewUrl.equals("")) {
            String fileUrl = "file:///android_asset/Html95051" + webViewUrl;
            webView.loadUrl(fileUrl);

        // Load state when recreating it
        } else if (savedInstanceState != null) {
            // Restores the back/forward list written by onSaveInstanceState.
            webView.restoreState(savedInstanceState);

        } else {
            // Load the default content
            webView.loadUrl(getString(R.string.Html95051_webview_content));
        }

        // Show the default ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Returns the activity title used for Analytics tracking
     *
     * @return Activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95051_activity_title);
    }

    /**
     * Returns the activity type used for Analytics tracking
     *
     * @return Activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * Custom window color is not supported for this activity
     *
     * @return False
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the parent class names for this activity
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity is not a detail activity
     *
     * @return False
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if there is a valid parent activity to navigate to
     *
     * @return True if there is a parent activity
     */
    @Override
    protected boolean isParentReachable() {
        return permissionHelper.isReachable(this, "material");
    }

    /**
     * Toolbar is enabled for this activity
     *
     * @return True
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set the webview layout
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Create the options menu
     *
     * @param menu Menu
     * @return Suceess
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Pages can start loading before the menu exists, so the loading state is applied once the
        // refresh item is found.
        if (loadingInProgress) {
            showLoadingState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle user navigating back to this activity after a delay
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the default ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Handle options menu selection
     *
     * @param item The menu item that was selected
     * @return Event was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Show the loading state on the refresh item
     */
    protected final void showLoadingState() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Handle back button for WebView pages
     *
     * @param keyCode Key code
     * @param event Event fired
     * @return Event was handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first and leaves the activity only when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when user presses the physical or virtual back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Save current webview state
     *
     * @param outState Saved state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward list so onCreate can restore it when the activity is
        // recreated.
        webView.saveState(outState);
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on
     * {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction with the user is
     * interrupted. In this case you will receive empty permissions and results arrays which should be
     * treated as a cancellation.
     * </p>
     *
     * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     *
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code 1 matches both requestPermissions calls in ChromeWebClient. A result is
        // applied only while a page prompt is pending; otherwise it goes to the superclass.
        if (requestCode == 1 && geoPermissionCallback != null && geoPermissionOrigin != null) {
            boolean allowed = true;
            // An empty grantResults array means the request was interrupted and counts as a
            // denial. Any single non-granted entry denies, so both fine and coarse location must
            // be granted.
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // The last argument false means WebView does not remember the decision, so the page's
            // next request prompts again. Clearing the pair afterwards means a later result with
            // no new prompt is not applied twice.
            geoPermissionCallback.invoke(geoPermissionOrigin, allowed, false);
            geoPermissionCallback = null;
            geoPermissionOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
