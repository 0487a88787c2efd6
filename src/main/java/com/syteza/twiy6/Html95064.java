/*
 * Shows a packaged HTML archive in a WebView and decides, link by link, whether a URL stays in the
 * WebView or goes to another app through an intent. ArchiveWebViewClient routes every navigation
 * through handleUrlOverride and records the last routed URL in lastUrl, so that a later
 * about:blank load can replay it. ArchiveChromeClient handles location prompts; when runtime
 * permission is missing it parks the WebView callback in pendingGeoCallback and pendingGeoOrigin
 * until a dialog answer or onRequestPermissionsResult settles it. onCreate configures the WebView
 * and picks the first page. The pause and resume hooks pause the WebView and cookie syncing, then
 * start them again.
 */
package com.syteza.twiy6;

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
import com.syteza.htmlarchive.*;

/**
 * Shows an HTML archive in a WebView.
 */
public class Html95064 extends AndromoActivity {
    /**
     * Static, so every instance shares it; isParentReachable passes it this activity and the fixed
     * key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * HTML WebView
     */
    WebView webView;
    /**
     * Whether links that are not web pages are opened in another app instead of the WebView.
     */
    private boolean externalAppsEnabled = false;
    /**
     * onRequestPermissionsResult compares against this code to tell the location request started
     * here from other requests, which go to super.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;
    /**
     * Fine and coarse location are requested together, and geolocation is granted only if every
     * returned result is granted.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still shows the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Stays null until onCreateOptionsMenu inflates the menu, so every use checks for null first.
     */
    MenuItem refreshMenuItem;

    /**
     * Whether the WebView may ask for the device location.
     */
    private boolean geolocationEnabled = false;
    /**
     * Passed to four zoom and viewport settings in onCreate; the on-screen zoom buttons stay
     * hidden whatever its value.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a prompt needs runtime permission;
     * onRequestPermissionsResult clears both on every path that answers it, and a new prompt
     * overwrites them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Routes navigations: returning true keeps the WebView from loading the URL, and returning
     * false lets it load.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL this client routed, whether it loaded or went to another app; the about:blank
         * branch reloads or reprocesses it.
         */
        String lastUrl = "";

        /**
         * Helper method to launch an intent with a given URL. If the URL cannot be loaded, answer false.
         * If there's a fallback error message in a string resource, it is shown to the user.
         *
         * @param uri              URI to load.
         * @param fallbackErrorMsg Fallback error message when the URI cannot be processed.
         * @return <code>true</code> if the URI was loaded.
         */
        private boolean launchIntent(final String action, final Uri uri, final int fallbackErrorMsg) {
            // Recorded before the launch attempt, so a failed launch is still the URL an
            // about:blank load will retry.
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                // Zero means show nothing; every caller in this class passes a string resource, so
                // a failure always produces a toast here.
                if (fallbackErrorMsg != 0) {
                    Toast.makeText(getApplicationContext(), fallbackErrorMsg, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Open a URI using the operating system. Answers true if the URI was (probably) processed successfully.
         *
         * @param uri    URI to open.
         * @param scheme URI scheme
         * @return <code>true</code> if the URI was processed successfully.
         */
        private boolean openUriWithIntent(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                // Any exception from building or starting the intent, not only a missing activity,
                // ends in the same toast and a false result.
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Handles a URI and indicates whether it was processed within the WebView.
         *
         * @param view View
         * @param uri  Uri
         * @return <code>true</code> if the URI could be handled, <code>false</code> to let the WebView handle it.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {
            // Checks run in a fixed order: app links, tel, sms and smsto (only when external apps
            // are disabled), mailto, geo, market, vnd.youtube, then the general branch. Each
            // special scheme returns true even when its launch fails, so the WebView never tries
            // to load it.
            final String scheme = uri.getScheme();
            final String originalUrl = uri.toString();
            // An app link is consumed even when IntentHelper.openAppLink reports failure; the user
            // then sees a toast with the display form of the URI.
            if (UriUtils.isAppLink(uri)) {
                // Andromo URI - process via Andromo
                if (!IntentHelper.openAppLink(Html95064.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // The URI is first converted with UriUtils.toDialUri and opened with ACTION_DIAL,
            // which shows the dialer with the number filled in but places no call.
            if( "tel".equals(scheme)) {
                // Phone URL
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With external apps enabled, sms and smsto skip this branch and reach the general
            // external branch below.
            if(!Html95064.this.externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)) ) {
                openUriWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if( "mailto".equals(scheme) ) {
                // Email URL
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if( "geo".equals(scheme) ) {
                // Map URL
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if( "market".equals(scheme) ) {
                // App Store URL
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if( "vnd.youtube".equals(scheme) ) {
                // Youtube link URL
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Non of the above links: Use the WebView behaviour or open in Browser
            // app...
            if(Html95064.this.externalAppsEnabled) {
                String newUrl = null;
                Uri uriToLoad = null;
                try {
                    // Only URIs accepted by UriUtils.shouldLoadInWebView reach the WebView on this
                    // path; the method returns false for them.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Web scheme: load in WebView
                        lastUrl = originalUrl;
                        return false;
                    }
                    uriToLoad = IntentFactory.toExternalUri(uri);

                    newUrl = uriToLoad.toString();
                    // A missing handler app is caught here, so the method still records the
                    // converted URL and consumes the navigation.
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (final Exception e2) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Web scheme URI
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (uriToLoad != null) {
                        // Fallback scheme
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriToLoad)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                        return true;
                    } else {
                        // Something else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached from the first and last catch cases; the navigation is still consumed,
                // so the WebView shows nothing new.
                lastUrl = originalUrl;
                return true;
            } else {
                // This asset URL is loaded by the WebView without touching lastUrl, so a later
                // about:blank still replays the earlier URL.
                if ("file:///android_asset/webkit/".equals(originalUrl)) {
                    return false;
                }

                // An about:blank navigation never shows a blank page. For example, if lastUrl has
                // the scheme "tel", the URI is run through handleUrlOverride again and reopens the
                // dialer. An ordinary page URL is reloaded in the WebView instead.
                if( "about:blank".equalsIgnoreCase(originalUrl)) {
                    // Reload the previously requested URL instead.
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean externalUri = false;
                    if( lastUri != null ) {
                        String lastScheme = lastUri.getScheme();
                        // This list mirrors the special schemes handled above, plus "andromo", and
                        // ignores the externalAppsEnabled setting.
                        if( "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||  "market".equals(lastScheme) ||  "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            externalUri = true;
                        }
                    }

                    if( externalUri ) {
                        // The lastUrl was a special/external URI so reprocess it via handleUrlOverride()
                        handleUrlOverride(view, lastUri);
                    } else {
                        // The lastUrl wasn't special so reprocess it via the WebView
                        view.loadUrl(lastUrl);
                    }
                    // Consumed in both cases because the replay already started its own load or
                    // intent.
                    return true;
                }
                // Every remaining URL is recorded and left to the WebView's default loading.
                lastUrl = originalUrl;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is stored as it is in lastUrl and swallowed, so the WebView does
            // not navigate.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        // Variant called on API 24 and higher
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Passes the request's URI straight on, without the null or empty check of the string
            // variant.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            // Falls back to the default, so the WebView fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Also expands the refresh menu item when the menu already exists.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            pageLoading = false;
            // Stop refresh animation
            if (refreshMenuItem != null) {
                // Collapsing the action view ends the animation that startRefreshAnimation began.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Flushes cookies after each finished page, so cookies set by the page are stored
            // without waiting for the periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size and ignores the current quota; for an estimate of 5
            // MB the new quota is 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The three outcomes are: deny when geolocation is off, allow at once when both
            // permissions are already held, or otherwise ask the user and answer the callback
            // later.
            if (!geolocationEnabled) {
                // WebView has not been configured for geolocation. Deny access to location.
                callback.invoke(origin, false, false);
                return;
            }
            // Geolocation requires the location permissions
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95064.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html95064.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // We have permission to location
                callback.invoke(origin, true, false);
                return;
            }

            // Permission was not granted yet. Store the callback in case the user grants permission.
            pendingGeoCallback = callback;
            // Both fields are read later by the dialog listeners and by
            // onRequestPermissionsResult, which answer the WebView for this origin.
            pendingGeoOrigin = origin;
            // Android returns true here after an earlier denial that did not choose "don't ask
            // again", so the explanation dialog is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95064.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html95064.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Explain why the location is needed before asking again.
                String message = getString(R.string.location_permission_request);
                // One listener serves both buttons and tells them apart by the which argument.
                final DialogInterface.OnClickListener geoCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Html95064.this, locationPermissions, REQUEST_CODE_LOCATION_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel answers the WebView with a denial at once, without asking
                                // the system.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap counts as a denial as well.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Html95064.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, geoCallback)
                        .setNegativeButton(android.R.string.cancel, geoCallback)
                        .setOnCancelListener(onCancel)
                        .create().show();
            } else {
                // Request permission
                ActivityCompat.requestPermissions(Html95064.this, locationPermissions, REQUEST_CODE_LOCATION_PERMISSION);
            }
        }
    }

    int unusedCounter = -1;
    private int unusedState = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95064_activity_title);

        // Set up cookie syncing
        CookieSyncManager.createInstance(this);

        // Initialize WebView
        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client must be in place before any page loads so it can receive geolocation
        // prompts and quota callbacks.
        webView.setWebChromeClient(new ArchiveChromeClient());
        // The WebView geolocation setting and the prompt handler both depend on this same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts may open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // HTML5 Offline Storage
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name; for package "a.b" the path is "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content and third-party cookies on API 21 and higher
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Both calls exist only from API 21, hence the version check; mixed content runs in
            // compatibility mode and cookies from third-party sites are accepted.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins above API level 7
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is set only above API 7, matching the version check.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Configure WebView for zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The system draws no zoom buttons, so zooming is by pinch alone when built-in controls
        // are on.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // END: Configure WebView for zooming

        // Handle Downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Try to open using intent
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A download is first offered to any app that views this URL and MIME type. If
                // none exists, IntentHelper.openUrl is tried. If that also finds no app, a toast
                // is shown.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Fallback: open in browser
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // END: Handle Downloads

        // Handle navigation intent extras
        String navigationTarget = "";
        // A NAVIGATION_PAGE extra is a path relative to the archive folder.
        Intent navIntent = getIntent();
        if (navIntent != null) {
            // getStringExtra returns null when the extra is absent, which the check below allows
            // for.
            navigationTarget = navIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && navigationTarget != null && !navigationTarget.equals("")
                && isInsideArchive("file:///android_asset/Html95064" + navigationTarget)) {
            String navigationUrl = "file:///android_asset/Html95064" + navigationTarget;
            webView.loadUrl(navigationUrl);
        } else {
            // Handle saved state for webView
            if (savedInstanceState != null) {
                // On re-creation the saved history wins over both the extra and the configured
                // start URL.
                webView.restoreState(savedInstanceState);
            } else {
                // Load the configured URL
                webView.loadUrl(getString(R.string.Html95064_webview_content));
            }
        }
        // END: Handle navigation intent extras

        // Show Content  Ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout from the layout set in setContentView; onDelayedAdLoad fills
        // the same space again.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The allowed parent activities come from a string-array resource.
        String[] buttonParentClassName = getResources().getStringArray(R.array.activity_000_classes);
        return buttonParentClassName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is captured so later page events can start and stop its animation.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history is written into the same bundle that onCreate hands to restoreState.
        super.onSaveInstanceState(outState);
        // Save state of webView
        webView.saveState(outState);
    }

    @Override
    public void onDelayedAdLoad() {
        // Call the super implementation
        super.onDelayedAdLoad();

        // Fill the content ad space
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through the WebView history first and leaves the activity only when there is
        // no page to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // Reloads the current page, which fires onPageStarted and so restarts the refresh
                // animation.
                webView.reload();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // WebView.onPause is called through reflection, so a missing method does nothing. Cookie
        // syncing stops while paused, and onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if we requested this permission
        if (requestCode != REQUEST_CODE_LOCATION_PERMISSION || pendingGeoCallback == null || pendingGeoOrigin == null) {
            // This isn't our permission
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // If the "Allow" button is pressed, the value is PackageManager.PERMISSION_GRANTED.
        // If the "Deny" button is pressed, the value is PackageManager.PERMISSION_DENIED.
        if (grantResults.length > 0) {
            // Any result other than granted denies the pending origin, and so does an empty result
            // array. Every outcome clears both pending fields, so a later result with the same
            // code goes to super.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // We're not allowed to access geolocation
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
            }
        } else {
            // For some reason we did not receive the permissions we asked for
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        // Reached only when every result is granted; the false retain flag means the WebView does
        // not keep the permission for this origin.
        pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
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

    /**
     * The refresh item's action view serves as the loading indicator; before the menu exists
     * nothing happens.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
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
    protected void setContentView() {
        // Supplies the layout holding webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    // Answers whether a file URL points into the archive asset folder without leaving it
    private static boolean isInsideArchive(final String url) {
        // Accepts only file URLs whose path starts with the archive folder, then rejects any ".."
        // part.
        final Uri uri = Uri.parse(url);
        final String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/Html95064")) {
            return false;
        }
        for (final String segment : uri.getPathSegments()) {
            // Each path segment is also split on backslashes, so a segment such as "x\.." yields
            // the parts "x" and ".." and is rejected.
            for (final String part : segment.split("\\\\")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(final String name) {
        // Nothing happens before onCreate sets webView. The method is found by name with no
        // parameters, and lookup or call failures are ignored, so the lifecycle hooks never fail
        // because of them.
        if (webView != null) {
            try {
                final Class params[] = {};
                final Method method = WebView.class.getMethod(name, params);
                method.invoke(webView);
            } catch (final NoSuchMethodException e) {
            } catch (final IllegalAccessException e) {
            } catch (final InvocationTargetException e) {
            }
        }
    }
}
