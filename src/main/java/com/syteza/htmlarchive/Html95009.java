/*
 * Shows HTML pages bundled in an asset folder inside a WebView, choosing the start page from an
 * intent extra or a string resource, or restoring saved WebView state when the activity is
 * recreated. Every link the page follows goes through PageClient.handleUrl, which hands phone,
 * SMS, mail, map, store, video and app links to other apps, lets ordinary URLs load in place, and
 * records the last URL it handled. ChromeClient answers geolocation prompts, parking the WebView
 * callback and origin in shared fields until onRequestPermissionsResult resolves them under
 * request code 1. onPageStarted and onPageFinished toggle the loading flag, which, together with
 * onCreateOptionsMenu, drives the refresh item's action view.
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

public class Html95009 extends AndromoActivity {
    /**
     * Both permissions are requested together under code 1, while ChromeClient checks each one
     * separately before asking.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance of this activity and consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int initialPageIndex = -1;
    private int savedPageIndex = -1;
    /**
     * When false, sms and smsto links go to launchUri and the generic external-handler branch of
     * handleUrl is skipped; when true, those links fall through to that branch instead.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has already started.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves the WebView geolocation setting alone and ChromeClient denies
     * every prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Non-null only between a prompt that needed a runtime permission and its answer; together
     * with pendingGeoOrigin it decides whether a code 1 result is handled here.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods; the three caught exceptions are dropped, so
                // onPause and onResume carry on even if the call cannot be made.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    // Checks that a page URL stays inside this activity's asset folder.
    private static boolean isAssetPageUrl(String url) {
        Uri uri = Uri.parse(url);
        // Only file: URLs qualify, so an http or content URI returns false straight away.
        if (!"file".equals(uri.getScheme())) {
            return false;
        }
        String path = uri.getPath();
        if (path == null) {
            return false;
        }
        // Backslashes are turned into slashes first so that a ".." written with backslashes is
        // still split out as its own segment below.
        path = path.replace('\\', '/');
        if (!path.startsWith("/android_asset/Html95009")) {
            return false;
        }
        // Without this loop "/android_asset/Html95009/../other.html" would pass the prefix test
        // and reach outside the folder; any ".." segment rejects the URL.
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the refresh item's action view as the loading indicator, and onPageFinished
     * collapses it again. Before the menu exists refreshItem is null, so nothing happens and
     * onCreateOptionsMenu catches up through the loading flag.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95009_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html95009_activity_title);
        // The sync manager instance must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, giving the app's own databases
        // directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, mixed content follows compatibility mode and third-party
            // cookies are accepted for this WebView.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom, overview mode and wide viewport all follow zoomEnabled, while on-screen zoom
        // buttons stay hidden, so zooming is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is first offered to any app that views its URL with its MIME type; if none
        // exists IntentHelper.openUrl is tried, and only if that also fails is a toast shown.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95009.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95009.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95009.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // getStringExtra can return null when the extra is absent, which is why the test below
        // checks for both null and empty.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A recreated activity restores its saved WebView state, so rotation keeps the current page
        // and its history.
        if (bundle != null || page == null || page.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Html95009_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Html95009" + page;
            if (isAssetPageUrl(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Html95009_webview_content));
            }
        }
        // The ad goes into contentAdLayout here, and onDelayedAdLoad repeats the same call into
        // the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the loading indicator can be expanded and collapsed outside this method.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page that began loading before the menu existed gets its indicator shown now.
        if (this.loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks back through WebView history first and leaves the activity only when there is
        // none.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // A refresh with no WebView is still reported as handled.
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Stops the cookie sync that onResume starts again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another code, or with no prompt waiting, go to the superclass untouched.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only when at least one result came back and every result is granted;
        // {granted, denied} or an empty array (request interrupted) both deny.
        boolean granted = false;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    granted = true;
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    i++;
                }
            }
        }
        // The third argument false means the answer is not retained, so the WebView will ask again
        // on the next request; clearing both fields afterwards sends later code 1 results to the
        // superclass.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the WebView's history into the bundle that onCreate later hands to restoreState.
        this.webView.saveState(bundle);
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
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles the WebView's storage quota and geolocation prompts for this activity.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota; the
            // current quota and total quota are not used.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Three outcomes: deny when geolocation is off, grant at once when both permissions
            // are already held, otherwise ask the user.
            if (!Html95009.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html95009.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95009.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored before asking, because the dialog buttons and onRequestPermissionsResult
                // answer the WebView later through these fields.
                Html95009.this.pendingGeoCallback = callback;
                Html95009.this.pendingGeoOrigin = origin;
                // The explanation dialog appears when the system says either permission needs a
                // rationale; otherwise the system request starts directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95009.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95009.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Html95009.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The negative button denies; the positive button
                            // starts the system permission request, answered in
                            // onRequestPermissionsResult.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95009.this.pendingGeoCallback.invoke(Html95009.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95009.this, Html95009.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with back or by touching outside runs onCancel, which
                    // denies the same way the negative button does.
                    new android.support.v7.app.AlertDialog.Builder(Html95009.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html95009.this.pendingGeoCallback.invoke(Html95009.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html95009.this, Html95009.locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app takes it, and keeps
     * lastUrl so that about:blank can be replayed.
     */
    private final class PageClient extends WebViewClient {
        String lastUrl;

        private PageClient() {
            // lastUrl starts empty and is then set by nearly every handleUrl branch.
            this.lastUrl = "";
        }

        /**
         * Records the URI before trying; any exception from startActivity shows the toast, unless
         * messageId is 0, and returns false. The callers in handleUrl ignore that result and still
         * report the link as handled.
         */
        private boolean launchIntent(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                Html95009.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Html95009.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme,
         * and a failure always shows the same toast.
         */
        private boolean launchUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html95009.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95009.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link has been handled here and the WebView must not load it, false
         * to let the WebView load it. Branch order matters: app links are tested before any
         * scheme, and tel is handled whatever the external-handler flag says.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95009.this, uri)) {
                    Toast.makeText(Html95009.this.getApplicationContext(), Html95009.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95009.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95009.this.useExternalHandler) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95009.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception e2) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95009.this.getApplicationContext(), Html95009.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(Html95009.this.getApplicationContext(), Html95009.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html95009.this.getApplicationContext(), Html95009.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the last app-scheme link, otherwise reload the last page
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean isAppScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // Only these schemes count as app links worth dispatching again; anything
                        // else makes the WebView reload lastUrl.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            isAppScheme = true;
                        }
                    }
                    if (isAppScheme) {
                        // The parsed last URI goes back through handleUrl, so it is dispatched by
                        // the same scheme branches as before.
                        handleUrl(webView, lastUri);
                        return true;
                    }
                    webView.loadUrl(this.lastUrl);
                    return true;
                } else {
                    // Ordinary URLs are recorded and then left for the WebView to load.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag, collapses the indicator and flushes cookies once each page
            // has finished.
            Html95009.this.loading = false;
            if (Html95009.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95009.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Setting the flag before showing the indicator lets a menu created later during the
            // load still show it.
            Html95009.this.loading = true;
            Html95009.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // The request-based overload used on newer platforms takes the same path as the string
            // overload below, through handleUrl.
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed by returning true, so nothing loads, and that value
            // is stored as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }
}
