/*
 * Hosts a WebView that shows bundled, restored or navigated HTML content, sends links to other
 * apps by scheme, hands downloads to a viewing intent and asks for location permission for pages.
 * onCreate configures the WebView and attaches two inner clients. ArchiveWebViewClient decides for
 * each URL whether the WebView loads it, and keeps the latest URL in lastUrl for recovery.
 * ArchiveChromeClient grows storage quotas and answers geolocation prompts. A geolocation prompt
 * that needs runtime permission parks its callback and origin in fields, and
 * onRequestPermissionsResult completes them under request code 1.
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

public class Html95107 extends AndromoActivity {

    /**
     * Assigned in onCreate; most later methods use it without a null check.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so the page callbacks check it before touching the
     * loading indicator.
     */
    MenuItem refreshMenuItem;
    int savedIndex = -1;

    /**
     * Requested together under request code 1; onRequestPermissionsResult allows the page only if
     * every returned result is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one helper instance serves every instance of this activity.
     */
    private static ParentChecker reachabilityHelper = new ParentChecker();
    private int pendingRequestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch and, like every other link without a
     * fixed scheme, are opened outside the WebView unless UriUtils.shouldLoadInWebView accepts
     * them.
     */
    private boolean externalHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu created mid-load can still
     * show the indicator.
     */
    private boolean loadingPage = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; when false, each page
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, which onCreate
     * applies together.
     */
    private boolean zoomEnabled = true;
    /**
     * Hold a geolocation prompt while a permission request or rationale dialog is pending;
     * onRequestPermissionsResult invokes and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, so a name the running
     * platform lacks is skipped. Reflection errors and exceptions thrown inside the method are
     * swallowed, and nothing happens before webView is set.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // do nothing
            } catch (IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }

    /**
     * Expands the refresh item's action view to show a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void updateLoadingIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95107_activity_title);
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
        return reachabilityHelper.isReachable(this, "material");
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

        setToolbarTitle(R.string.Html95107_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        // findViewById returns null if the layout holding webView1 is not set yet, and every
        // settings call below would then fail.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());
        
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        // Routes every navigation through handleUrlOverride; JavaScript may also open windows
        // without a user gesture.
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Puts WebView databases under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, secure pages may load some insecure content, and third-party
        // cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Enable zoom as needed
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // With both set, a page is laid out at its declared viewport width and first shown zoomed
        // out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Set up download listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Offers the download to an app that can view the URL with its MIME type; if none
                // exists it falls back to IntentHelper.openUrl, and only if that also throws does
                // a toast appear.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    // Open the URL instead.
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Load the webpage, either from navigation or from the Intent
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the test below treats
            // like an empty string.
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A recreated activity restores its saved state; on a fresh start a navigation page in the
        // Intent is loaded, and with neither, the default content loads.
        if (savedInstanceState != null || navigationPage == null || navigationPage.equals("")) {
            // No navigation page defined
            if (savedInstanceState != null) {
                // Restores the page history saved by onSaveInstanceState, so a saved state wins
                // over any navigation extra.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html95107_webview_content));
            }
        } else {
            // Force page as suggested in navigation
            String index = "file:///android_asset/Html95107" + navigationPage;
            webView.loadUrl(index);
        }

        // onDelayedAdLoad makes the same call again into the same layout.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // If a page began loading before the menu existed, onPageStarted found no item, so the
        // indicator is shown here instead.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loadingPage)
            updateLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the activity's default back handling runs only
        // when there is no page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && Html95107.this.webView.canGoBack()) {
            Html95107.this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh is consumed even when webView is null, so the event never reaches the base
        // class.
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);
        if (webView != null) {
            webView.reload();
        }
        return true;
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a location request with a parked prompt is handled here. allowed stays false for an
        // empty result array and becomes false on any denial, so {GRANTED, DENIED} denies the
        // page; the final false asks the WebView not to remember the answer.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = false;
            if (grantResults.length > 0) {
                allowed = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Cleared so a later result cannot reuse a prompt that was already answered.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with restoreState in onCreate.
        super.onSaveInstanceState(outState);
        // Save the state of the WebView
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

    /**
     * Decides for each navigation whether the WebView loads the URL (false) or the code handles it
     * elsewhere (true). lastUrl holds the URL most recently loaded or handed off, and an
     * about:blank navigation uses it to recover.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Records lastUrl before launching, so even a failed launch updates it. Any exception from
         * building or starting the intent becomes a toast and a false result.
         */
        private boolean launchIntentForUri(Uri uri, final String scheme) {

            lastUrl = uri.toString();

            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Branch order decides the outcome: app links first, then the fixed schemes, then external
         * mode, then the two special URLs, and finally plain loading. For example, a tel: link
         * becomes an ACTION_DIAL intent, lastUrl becomes the prepared dial URI, and the method
         * returns true so the WebView stays on its page.
         */
        private boolean handleUrlOverride(WebView view, final Uri uri) {

            // Handle special links
            final String scheme = uri.getScheme();
            final String externalUrl = uri.toString();
            // A failed app-link open only shows a toast, and the link is still recorded in
            // lastUrl.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95107.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                startIntentActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only in normal mode; the result of the launch is not checked, and the
                // method still returns true.
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (externalHandling) {
                Uri externalUri = null;
                String externalUriString = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Do not try to handle internal uris in external mode
                        lastUrl = externalUrl;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUriString = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUriString);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUriString;
                } catch (Exception ex) {
                    // The toast shows the original URI if it would load in the WebView, else the
                    // converted URI if conversion succeeded, else the original URI; lastUrl gets
                    // the same choice.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUriString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(externalUrl)) {
                // Let the WebView load this URL itself
                return false;
            } else if ("about:blank".equalsIgnoreCase(externalUrl)) {
                // Something must have gone wrong, reload the last URL
                boolean externalLink = false;
                // If the previous URL used one of the listed schemes, it is sent through this
                // method again; otherwise the WebView reloads it directly.
                final Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        externalLink = true;
                    }
                }

                if (externalLink) {
                    // Try to open the link again
                    handleUrlOverride(view, lastUri);
                } else {
                    // Open the last URL
                    view.loadUrl(lastUrl);
                }
            } else {
                // Ordinary links load in the WebView and become the recovery target.
                lastUrl = externalUrl;
                return false;
            }

            // Every branch that handed the link elsewhere or reloaded lastUrl ends here, so the
            // WebView does not load the URL itself.
            return true;
        }

        /**
         * Records lastUrl before trying, and shows a toast on failure unless errorMessageId is 0.
         * It returns whether the activity started, but the shown callers ignore the result.
         */
        private boolean startIntentActivity(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ex) {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the indicator and flushes cookies to storage after
            // each finished page.
            loadingPage = false;
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // updateLoadingIndicator does nothing until the menu exists; onCreateOptionsMenu
            // catches that case by reading loadingPage.
            loadingPage = true;
            updateLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and later; earlier platforms call the String overload below, and both
         * reach handleUrlOverride.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl is set to that value.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }
    }

    /**
     * Supplies the storage-quota and geolocation behavior of the WebView.
     */
    private final class ArchiveChromeClient extends WebChromeClient {

        private ArchiveChromeClient() {
        }

        // Grow the storage quota to twice the estimated size
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // currentQuota and totalUsedQuota are ignored; an estimated 5 MB database gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: geolocation off denies the page, both location permissions already
            // held allows it, and otherwise the prompt is parked and permission is requested.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html95107.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html95107.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the platform asks for a rationale, a dialog explains first. OK requests
                    // the permissions under code 1, while Cancel or dismissing the dialog denies
                    // the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95107.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95107.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95107.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95107.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale needed, so the system permission dialog opens directly and
                        // its answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95107.this, locationPermissions, 1);
                    }
                } else {
                    // The final false means the WebView does not keep this answer for the origin,
                    // so later prompts come here again.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }
}
