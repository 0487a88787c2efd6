/*
 * Shows bundled HTML content in a WebView screen, with a toolbar refresh item, back navigation
 * through web history, downloads handed to other apps, and an ad slot. onCreate configures the
 * WebView settings, picks the first page and attaches two clients: ChromeClient grants database
 * quota and answers geolocation prompts through runtime permissions, and NavigationClient decides
 * per URL whether the WebView loads it or an external intent handles it. State shared across these
 * pieces includes the loading flag, which page callbacks set and menu creation reads, and the
 * pending geolocation callback and origin, which the prompt stores and onRequestPermissionsResult
 * consumes. onPause and onResume forward to the WebView and stop or start cookie syncing.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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

public class Html95001 extends AndromoActivity {

    /**
     * Request code used both when asking for location permissions and to recognise the answer in
     * onRequestPermissionsResult; results with any other code go to the superclass.
     */
    private static final int LOCATION_REQUEST_CODE = 1;

    /**
     * Fine and coarse location are always requested together, and the geolocation prompt is
     * granted only when both are held.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Shared by every instance; isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    WebView webView;
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu is inflated; showLoading
     * and onPageFinished check for that.
     */
    MenuItem refreshItem;
    int pendingCode = -1;
    private int pendingIndex = -1;
    /**
     * Chosen by handleUrl: when true, sms and smsto fall through to the general external-scheme
     * branch, and any unmatched scheme is opened outside the WebView unless UriUtils says it
     * belongs inside.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a page that starts before the menu
     * exists still gets its indicator when the menu is created.
     */
    private boolean loading = false;
    /**
     * With this false, geolocation is not enabled in the WebView settings and every geolocation
     * prompt is answered with a denial.
     */
    private boolean locationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate: built-in zoom, zoom support, overview
     * mode and wide viewport.
     */
    private boolean zoomEnabled = true;

    // The following fields are used for pausing and resuming during a geolocation request.
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, access
     * failure or exception thrown inside it is swallowed, so the call does nothing. It is also a
     * no-op while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    // Shows the loading indicator on the refresh menu item.
    protected final void showLoading() {
        if (refreshItem != null) {
            // Expanding the action view shows the loading indicator; onPageFinished collapses it
            // again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html95001_activity_title);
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
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return (Html95001.navigationHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95001_activity_title);

        // The CookieSyncManager instance is created here because onPause, onResume and
        // onPageFinished fetch it with getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is only switched on in the settings when locationEnabled is true.
        if (this.locationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new NavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are never saved by the WebView. The URL is offered to another app with
        // ACTION_VIEW and the reported MIME type. If no app matches, it falls back to
        // IntentHelper.openUrl, and if that also finds nothing, a short toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                                              final String mimetype, final long contentLength) {
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95001.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95001.this.getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String pageName = "";
        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // getStringExtra returns null when the extra is absent, so the check below handles
            // both null and the empty string.
            pageName = startingIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // A recreated activity restores its saved state. On a fresh start a navigation page from
        // the intent is loaded, otherwise the default content.
        if (savedInstanceState != null || (pageName == null) || pageName.equals("")) {
            // If there is savedInstanceState, we need to reload the state
            if (savedInstanceState != null) {
                // restoreState reads the same bundle that onSaveInstanceState filled with
                // saveState.
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(this.getString(R.string.Html95001_webview_content));
            }
        } else {
            final String url = "file:///android_asset/Html95001" + pageName;
            webView.loadUrl(url);
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call when the
        // superclass requests a later load.
        AdLoader.loadAd(this, (LinearLayout) Html95001.this.findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so that showLoading and onPageFinished can toggle the indicator on this item.
        refreshItem = menu.findItem(R.id.refresh);

        // If the page is currently loading, show the refresh
        // progress bar.
        if (this.loading) {
            // Covers a page that started loading before the options menu was created.
            showLoading();
        }

        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) Html95001.this.findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key steps back through the WebView history first; only when there is no history
        // does the default back handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return (super.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading triggers onPageStarted, which shows the loading indicator again.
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
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for other request codes, or results that arrive with no pending geolocation
        // prompt, go to the superclass.
        if ((requestCode != LOCATION_REQUEST_CODE) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Permission counts as granted only if every result is granted. An empty result array,
            // which means the request was interrupted, counts as a denial.
            boolean permissionGranted = true;
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            } else {
                permissionGranted = false;
            }
            // The third argument false tells the WebView not to retain the decision, so the origin
            // is asked again next time. Clearing both fields stops a later result from reusing
            // this callback.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView state lets onCreate restore its history instead of reloading the
        // default page.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
                                                  final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Quota is granted as twice the estimated size. For example, a 5 MB estimate gets a 10
            // MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When location is disabled, the else branch denies every prompt without asking the
            // user.
            if (Html95001.this.locationEnabled) {
                // We need to check to see if we have the LOCATION permission. If not, then we need to request it.
                final boolean hasFineLocationPermission = (android.support.v4.content.ContextCompat.checkSelfPermission(Html95001.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                // The origin is allowed immediately only when both fine and coarse location are
                // already held.
                if (hasFineLocationPermission && (android.support.v4.content.ContextCompat.checkSelfPermission(Html95001.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that onRequestPermissionsResult, or the dialog handlers, can
                    // answer this prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says no rationale is needed, permissions are requested at
                    // once; otherwise an explanatory dialog appears first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95001.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95001.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html95001.this, Html95001.locationPermissions, LOCATION_REQUEST_CODE);
                    } else {
                        final String message = Html95001.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK requests the permissions, with the answer arriving in
                                // onRequestPermissionsResult. Cancel denies the origin directly.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html95001.this, Html95001.locationPermissions, LOCATION_REQUEST_CODE);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap is treated as
                                // a denial.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95001.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    private final class NavigationClient extends WebViewClient {
        /**
         * Last URL handled or handed off, updated by each branch of handleUrl; the about:blank
         * branch reads it to replay or reload that URL.
         */
        String currentUrl = "";

        /**
         * Records the URI, builds an intent for it with IntentHelper.createIntent and the scheme,
         * and starts it. Any exception shows a toast and returns false; handleUrl ignores the
         * return value.
         */
        private boolean launchUri(final Uri uri, final String scheme) {
            this.currentUrl = uri.toString();

            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(Html95001.this.getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true tells the WebView not to load the URL because it was handled elsewhere or
         * dropped; returning false lets the WebView load it. Checks run in order: app links, then
         * the fixed schemes, then the custom-scheme catch-all, then the asset and about:blank
         * special cases.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95001.this, uri)) {
                    Toast.makeText(Html95001.this.getApplicationContext(), Html95001.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.currentUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with ACTION_DIAL, which shows the number without
                // placing a call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95001.this.customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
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
            } else if (Html95001.this.customSchemeHandling) {
                Uri externalUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.currentUrl = url;
                        return (false);
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    final String externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95001.this.getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = externalUrl;
                    return (true);
                } catch (Exception ex) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95001.this.getApplicationContext(), Html95001.this.getString(R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html95001.this.getApplicationContext(), Html95001.this.getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        this.currentUrl = externalUri.toString();
                        return (true);
                    } else {
                        Toast.makeText(Html95001.this.getApplicationContext(), Html95001.this.getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.currentUrl = url;
                    return (true);
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return (false);
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri currentUri = Uri.parse(this.currentUrl);
                if (currentUri != null) {
                    final String currentScheme = currentUri.getScheme();
                    if ("andromo".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) ||
                            "geo".equals(currentScheme) || "market".equals(currentScheme) ||
                            "vnd.youtube".equals(currentScheme) || "sms".equals(currentScheme) || "smsto".equals(currentScheme)) {
                        handleUrl(view, currentUri);
                        // Nulling the URI here skips the reload below, because the URL was already
                        // dispatched.
                        currentUri = null;
                    }
                }
                if (currentUri != null) {
                    view.loadUrl(this.currentUrl);
                }
                return (true);
            }
            // Ordinary URLs are remembered and loaded by the WebView.
            this.currentUrl = url;
            return (false);
        }

        /**
         * Records the URI and starts an intent with the given action. On failure it shows the
         * toast only when toastId is non-zero, and returns false.
         */
        private boolean launchIntent(final String action, final Uri uri, final int toastId) {
            this.currentUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                if (toastId != 0) {
                    Toast.makeText(Html95001.this.getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // Clears the flag that onCreateOptionsMenu reads, hides the indicator and flushes
            // cookies to storage.
            Html95001.this.loading = false;

            if (Html95001.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95001.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Sets the flag before showing the indicator, so a menu created mid-load also shows
            // it.
            Html95001.this.loading = true;
            Html95001.this.showLoading();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return (super.shouldInterceptRequest(view, url));
        }

        /**
         * This overload runs on API 24 and later, and the string overload below runs on older
         * versions; both route through handleUrl.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // An empty URL is intercepted and not loaded.
            if ((url == null) || (url.equals(""))) {
                // A null or empty URL is recorded as the current URL and blocked, so the WebView
                // loads nothing.
                this.currentUrl = url;
                return (true);
            } else {
                final Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
        }
    }
}
