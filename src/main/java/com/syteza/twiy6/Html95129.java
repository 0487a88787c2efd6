/*
 * Shows HTML pages packaged in the app's asset folder inside a WebView, opening a page named by an
 * intent extra or restoring the saved history when the activity is recreated. onCreate sets up the
 * WebView, installs ChromeClient for storage quota and location prompts and WebClient for link
 * routing, and then loads the first page. WebClient sends links with schemes such as tel, mailto,
 * geo, market and sms to other apps through intents, and keeps lastUrl so that an about:blank
 * navigation can replay the last target. The lifecycle callbacks pause and resume the WebView and
 * cookie syncing, while the loading flag and refreshItem tie page progress to the toolbar refresh
 * action. Location permission requests pass geoCallback and geoOrigin from the prompt to
 * onRequestPermissionsResult under request code 1.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import com.syteza.htmlarchive.*;

/**
 * Activity that shows bundled HTML archive content in a WebView.
 */
public class Html95129 extends AndromoActivity {
    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, so every use checks it
     * first.
     */
    MenuItem refreshItem;
    WebView webView;
    int pendingRequest = -1;
    private int savedIndex = -1;

    private static AndromoActivity.ParentChecker appHelper =
            new AndromoActivity.ParentChecker();

    /**
     * customSchemeHandling decides in handleUrl whether sms links go through launchUriWithHandler
     * and whether unmatched schemes take the external-open path. loading is true between
     * onPageStarted and onPageFinished, so a menu built in the middle of a load can start the
     * animation.
     */
    private boolean customSchemeHandling, loading;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient asks for
     * permissions. While it is false, every origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Requested together under request code 1, the code that onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Calls the named no-argument WebView method via reflection, ignoring any failure.
     *
     * @param webViewMethod the WebView method to call such as onResume or onPause
     */
    private void callWebViewMethod(String webViewMethod) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods. Lookup and call errors are
                // swallowed, so a missing method just skips the call and the lifecycle callback
                // carries on.
                WebView.class.getMethod(webViewMethod).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu. Before the menu exists it does nothing,
     * and onCreateOptionsMenu catches up by checking loading.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95129_activity_title);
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
        Resources resources = this.getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker and passes the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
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

        setToolbarTitle(R.string.Html95129_activity_title);

        // Set up cookie syncing for the WebView
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // The WebView keeps its default geolocation setting unless the flag is set.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);

        // Let JavaScript open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These calls need API 21. They allow mixed HTTP and HTTPS content in compatibility mode
        // and accept third-party cookies for this WebView only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        // With zoomEnabled false, pages are laid out at device width and cannot be zoomed.
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to an app that can view its MIME type. If none exists, the
        // bare URL goes to IntentHelper.openUrl, and if that fails too a toast is shown.
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (android.content.ActivityNotFoundException e2) {
                        Toast.makeText(Html95129.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Stays empty when there is no intent. getStringExtra returns null when the extra is
        // absent, which the check below handles.
        String pageForNavigation = "";

        Intent intent = getIntent();
        if (intent != null) {
            pageForNavigation = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // The extra is appended with no separator, so it must start with "/". Saved state takes
        // precedence on recreation, then a navigation extra, then the default content.
        if (savedInstanceState == null && (pageForNavigation != null) && (!pageForNavigation.equals(""))
                && staysInAssetFolder("file:///android_asset/Html95129" + pageForNavigation)) {
            pageForNavigation = "file:///android_asset/Html95129" + pageForNavigation;
            webView.loadUrl(pageForNavigation);
        } else if (savedInstanceState != null) {
            // restoreState brings back the back/forward list that onSaveInstanceState stored,
            // instead of reloading the start page.
            webView.restoreState(savedInstanceState);
        } else {
            // The default start URL comes from a string resource.
            webView.loadUrl(getString(R.string.Html95129_webview_content));
        }


        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same ad load.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Accepts only file-scheme URLs whose path segments contain no ".." and no backslash. For
     * example, the extra "/a/../b" gives the segments android_asset, Html95129, .., a, b... and is
     * rejected. getPathSegments decodes percent escapes, so "%2E%2E" is rejected in the same way.
     * When the check fails, onCreate falls back to restored state or the default content.
     */
    private static boolean staysInAssetFolder(String url) {
        Uri uri = Uri.parse(url);
        if (!"file".equals(uri.getScheme())) {
            return false;
        }
        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment) || segment.contains("\\")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that page events can expand and collapse the refresh action later. If a load is
        // already running, the animation starts here.
        this.refreshItem = menu.findItem(R.id.refresh);

        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history. Only when there is no earlier page does
        // the activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloads the current page. The item counts as handled even when webView is null.
                if (webView != null) webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection and stops cookie syncing. onResume undoes both in
        // mirror order.
        callWebViewMethod("onPause");

        CookieSyncManager cookieMgr = CookieSyncManager.getInstance();
        cookieMgr.stopSync();
    }

    /**
     * Hold the WebView's pending location prompt while the system permission request or the
     * rationale dialog is open. onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((geoCallback != null) && (geoOrigin != null)) {
                    // Access is allowed only when there is at least one result and every result is
                    // granted. An empty array, as from an interrupted request, denies. For
                    // example, granted plus denied gives false.
                    boolean allow = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allow = false;
                            break;
                        }
                    }

                    // The last argument false means WebView does not keep the decision for later
                    // visits from this origin.
                    geoCallback.invoke(geoOrigin, allow, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
            }
        }

        // Reached for other request codes, and when code 1 arrives with no pending callback,
        // because the case falls out of the switch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView and restarts cookie syncing, the reverse of onPause.
        callWebViewMethod("onResume");

        CookieSyncManager cookieMgr = CookieSyncManager.getInstance();
        cookieMgr.startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The WebView state is written too. onCreate restores it when the activity is recreated.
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        /**
         * The updater gets twice the page's estimate, so an estimate of 5 MB grants 10 MB,
         * whatever the current quota.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Double quota
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both location permissions must already be granted to allow access right away,
                // without storing the callback.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95129.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Html95129.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that the asynchronous permission result can answer this origin
                    // later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // A rationale dialog appears when the system says one is warranted for either
                    // permission. OK starts the system request, while Cancel or dismissing the
                    // dialog denies the origin.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(Html95129.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
                            (ActivityCompat.shouldShowRequestPermissionRationale(Html95129.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        // Give the user an app-specific reason why they need to give permission.
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener doclick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95129.this, locationPermissions, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener ocancel = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95129.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, doclick)
                                .setNegativeButton(android.R.string.cancel, doclick)
                                .setOnCancelListener(ocancel)
                                .create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html95129.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, every prompt is denied at once and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * Records the most recent target that was handled or loaded. The about:blank branch of
         * handleUrl reads it to decide what to replay.
         */
        String lastUrl = "";

        /**
         * Builds the intent through IntentHelper.createIntent. Any exception, not only a missing
         * handler, shows the generic toast and returns false. handleUrl returns true whichever
         * value comes back.
         */
        private boolean launchUriWithHandler(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(Html95129.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * A resource id of 0 suppresses the toast when no app handles the intent.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (errorMessageResource != 0)
                    Toast.makeText(Html95129.this.getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the navigation was handled outside the WebView or suppressed, and
         * false to let the WebView load it. The branch order matters: app links win over every
         * scheme check, and sms falls into the custom-scheme branch when customSchemeHandling is
         * on.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            int errorMessageResource = 0;

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95129.this, uri)) {
                    Toast.makeText(Html95129.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                errorMessageResource = R.string.dialer_not_available;
                // The tel link becomes a dial URI opened with ACTION_DIAL, which shows the dialer
                // without placing the call.
                uri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, uri, errorMessageResource);
                return true;
            } else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchUriWithHandler(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                errorMessageResource = R.string.no_email_clients_configured;
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, errorMessageResource);
                return true;
            } else if ("geo".equals(scheme)) {
                errorMessageResource = R.string.no_app_found_to_open_map_location;
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, errorMessageResource);
                return true;
            } else if ("market".equals(scheme)) {
                errorMessageResource = R.string.no_app_found_to_open_market_link;
                uri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, errorMessageResource);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                errorMessageResource = R.string.no_app_found_to_open_url;
                uri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, errorMessageResource);
                return true;
            } else if (customSchemeHandling) {
                String cachedUrl = null;
                Uri cachedUri = null;

                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        cachedUri = IntentFactory.toExternalUri(uri);
                        cachedUrl = cachedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), cachedUrl);
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(Html95129.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = cachedUrl;

                        return true;
                    }
                } catch (Exception e) {
                }

                // After an exception, a non-null cachedUri means the conversion succeeded but
                // opening it threw something other than ActivityNotFoundException. In that case
                // the converted form is shown and remembered.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(Html95129.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (cachedUri != null) {
                    Toast.makeText(Html95129.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(cachedUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = cachedUrl;

                    return true;
                } else {
                    Toast.makeText(Html95129.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // When the last target used one of the listed schemes, about:blank re-dispatches
                // it through handleUrl. For example, after a tel link lastUrl holds the prepared
                // tel URI, so the dialer opens again. Any other last target is reloaded in the
                // WebView.
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = lastUri != null ? lastUri.getScheme() : null;

                boolean overrideFailures =
                        ("andromo".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme));

                if (overrideFailures) {
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Every other URL loads in the WebView and is remembered as the last target.
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh action and flushes cookies once the
            // page is done.
            loading = false;

            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager cookieMgr = CookieSyncManager.getInstance();
            cookieMgr.sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks a load in progress so that a menu built later also starts the animation.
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
         * The API 24 variant receives a Uri directly, and the string variant below parses one.
         * Both route through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true and is recorded as the last target.
            if ((url != null) && (!url.equals(""))) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }
    }

}
