/*
 * Shows bundled HTML pages in a WebView with a refresh menu item, and hands links that need other
 * apps (dialer, SMS, mail, maps, market, app links) to those apps. UrlWebViewClient decides for
 * each navigation whether the WebView loads the URL or an intent is fired, and keeps the last
 * handled URL so an about:blank navigation can replay it. WebChromeHandler answers page
 * geolocation prompts by holding the WebView callback in activity fields until the runtime
 * permission result or a rationale dialog settles it. onCreate configures the WebView and picks
 * the first page from saved state, an intent extra or a string resource. The lifecycle methods
 * pause and resume the WebView and cookie syncing in step with the activity.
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

public class Html95008 extends AndromoActivity {
    WebView webView;
    int stateIndex = -1;
    MenuItem refreshMenuItem;
    private int selectedIndex = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource, not
        // from code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Html95008_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed label, so analytics always report this screen as the same type whatever page is
        // shown.
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only read in this file and set to false here, so while it stays false sms and smsto links go
     * through launchIntentForUri and the generic external-app branch of handleUrl is skipped.
     */
    private boolean customSchemeHandling = false;

    /**
     * Each navigation goes through handleUrl: returning true stops the WebView from loading the
     * URL, and false lets it load. lastUrl records the most recent URL handled, for the
     * about:blank case.
     */
    private class UrlWebViewClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default behaviour, so no request is intercepted or replaced.
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * Records the URI in lastUrl before launching, so a later about:blank can replay it even
         * if the launch fails. An errorMessageId of 0 suppresses the toast. Callers ignore the
         * boolean and always consume the URL.
         */
        private boolean launchAction(String action, Uri contactUri, int errorMessageId) {
            lastUrl = contactUri.toString();
            try {
                Intent intent = new Intent(action, contactUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchAction, but IntentHelper builds the intent from the scheme, and any failure
         * shows the generic no-app toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The order of checks matters: app links are tested before any scheme branch, and the
         * custom-scheme branch comes before the about:blank and default cases. The scheme branches
         * return true even when no app could open the link, so the WebView never tries to render
         * these schemes itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are opened outside the WebView. On failure a toast shows a display form of
            // the URI, and lastUrl is still updated.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95008.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (customSchemeHandling) {
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    // Only ActivityNotFoundException is caught here, and it still counts as
                    // handled. Any other exception from openUrl goes to the outer catch.
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                }
                catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri previousUri = Uri.parse(lastUrl);
                boolean tempHandle = false;

                // see if we can handle it
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();

                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) ||
                            "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) ||
                            "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        tempHandle = true;
                    }
                }
                if (tempHandle) {
                    handleUrl(view, previousUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URL, including http and https, is recorded and loaded inside the WebView.
            lastUrl = url;
            // change this if your webview should NOT open urls in the internal browser.
            return false;
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so the WebView navigates nowhere. lastUrl takes
            // that null or empty value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * On API 24 and later the request URI is passed straight to handleUrl, so both overloads
         * route links the same way.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public void onLoadResource(WebView view, String url) {
        }


        /**
         * pageLoading is set here so that a menu created mid-load can restart the spinner in
         * onCreateOptionsMenu.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }


        /**
         * Collapsing the refresh action view ends the loading animation. Cookies are synced once
         * the page has finished loading.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }


    /**
     * Both location permissions are requested together under request code 1.
     * onRequestPermissionsResult matches that code to resolve the pending prompt.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * The pending callback and origin hold a WebView geolocation prompt open across the
     * asynchronous permission request. They are cleared only in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private class WebChromeHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. Example: an estimate of 5 MB raises the quota to 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third invoke argument is false throughout, so no decision is retained and the
            // page is asked again on its next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95008.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html95008.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            }
            else {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When neither permission needs a rationale, the system request is made at once.
                // Otherwise a dialog explains first. OK requests the permissions, while Cancel or
                // dismissal denies the pending prompt.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95008.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html95008.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html95008.this, locationPermissions, 1);
                }
                else {
                    // explain why the location is needed before asking again
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95008.this, locationPermissions, 1);
                                    break;
                                default:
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
                    new android.support.v7.app.AlertDialog.Builder(Html95008.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                }
            }
        }
    }

    /**
     * While false, onCreate does not turn on WebView geolocation and every prompt is denied
     * immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch that drives built-in zoom, zoom support, overview mode and wide viewport
     * together. On-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95008_activity_title);

        // Must run before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance(), which fails if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under this app's own databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed HTTP/HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // FROYO - 1 makes this test true for FROYO and every later release.
        if (Build.VERSION.SDK_INT > (Build.VERSION_CODES.FROYO - 1)) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go first to an app that views the URL with its MIME type, then to a plain URL
        // open. A toast appears only when both fail.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String url = "";
        Intent linkSourceIntent = getIntent();
        if (linkSourceIntent != null) {
            url = linkSourceIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // Saved state wins over the intent extra, so rotation keeps the current page and history.
        // With neither, the default content string resource is loaded.
        if (savedInstanceState != null || (url == null) || (url.equals(""))) {
            // Saved state is restored when the activity is recreated; a fresh start with no page
            // loads the default content.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                url = getString(R.string.Html95008_webview_content);
                webView.loadUrl(url);
            }
        }
        else {
            url = "file:///android_asset/Html95008" + url;
            webView.loadUrl(url);
        }

        // onDelayedAdLoad loads into the same layout and placement when the base class calls it.
        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync here is undone by the matching calls in
        // onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    private boolean pageLoading = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshMenuItem stays null until the menu exists, which is why the animation helpers
        // check it for null.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads the current page and consumes the event. Other items go to the base
        // class.
        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // if it's the back button
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // then go back in the history
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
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
    protected boolean isParentReachable() {
        // The answer depends on the shared static checker, this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Calls a no-argument WebView method by name through reflection. If it is missing or
     * inaccessible, or if it throws, the call does nothing, so callers can invoke it
     * unconditionally.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {  /* swallow it */ }
            catch (IllegalAccessException e) {  /* swallow it */ }
            catch (InvocationTargetException e) {  /* swallow it */ }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant holds only if every result is granted. Example: [GRANTED, DENIED] denies. An
        // empty result array, as when the request was interrupted, also denies. The pending fields
        // are then cleared so a later result cannot invoke a stale callback.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
