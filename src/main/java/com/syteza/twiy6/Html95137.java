/*
 * Shows bundled or remote HTML pages in a WebView and decides, link by link, whether a URL loads
 * in the view or goes to another app through an Intent. onCreate sets up the WebView and picks the
 * first page: an asset page named by an Intent extra, saved history, or a URL from a string
 * resource. HtmlWebViewClient sends tel, mail, map, market, video and app-link URLs to outside
 * apps and keeps lastUrl so a later about:blank navigation can replay it. HtmlChromeClient answers
 * geolocation prompts; when runtime permission is missing it parks the callback and origin in
 * fields that onRequestPermissionsResult answers under request code 1. Page start and finish
 * events drive the refresh menu item's animation, and onPause/onResume pause the WebView and
 * cookie syncing.
 */
package com.syteza.twiy6;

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
import com.syteza.htmlarchive.*;

public class Html95137 extends AndromoActivity
{
    /**
     * Fine and coarse location are always requested together under request code 1, and
     * onRequestPermissionsResult allows location only when every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;
    int unusedCounter = -1;

    private int savedIndex = -1;
    /**
     * When false, sms links open outside apps and any other URL loads in the WebView; when true,
     * only URLs that UriUtils marks for the WebView load there and the rest go to outside apps.
     */
    private boolean externalAppsOnly = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a load that starts before the menu is
     * inflated still gets the refresh animation once onCreateOptionsMenu runs.
     */
    private boolean pageLoading = false;
    /**
     * While false, every geolocation prompt is denied and onCreate leaves WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for all five zoom-related WebView settings set in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback and its origin from the prompt until the permission
     * result arrives; onRequestPermissionsResult answers and clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name with reflection and calls it. When the
     * method is absent on this API level or the call throws, nothing happens, so callers need no
     * version checks.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // API level doesn't have this method.
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view; onPageFinished collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95137_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles storage quota and geolocation prompts coming from page JavaScript.
     */
    private final class HtmlChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimate the page asked for. For example, an estimatedSize of
            // 5,000,000 bytes sets the quota to 10,000,000 bytes.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Three outcomes: the feature off denies at once; both permissions already granted
            // allows at once; otherwise the answer is deferred until the user responds. The last
            // argument false means the WebView does not remember the decision for this origin.
            if (geolocationEnabled) {
                int result1 = android.support.v4.content.ContextCompat.checkSelfPermission(Html95137.this, Manifest.permission.ACCESS_FINE_LOCATION);
                // Missing either permission sends the flow into the runtime request, because both
                // are requested as a pair.
                if (result1 != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html95137.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored before any dialog or request so the dialog handlers and
                    // onRequestPermissionsResult can answer this prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system advises explaining either permission, a dialog comes first:
                    // OK starts the permission request, while Cancel or dismissing the dialog
                    // denies the origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95137.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95137.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html95137.this, locationPermissions, 1);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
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
                        new android.support.v7.app.AlertDialog.Builder(Html95137.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html95137.this, locationPermissions, 1);
                    }
                    // Returns without invoking the callback; the answer comes later from the
                    // dialog or from onRequestPermissionsResult.
                    return;
                }

                // Both permissions are held, so the origin is allowed at once, again without
                // remembering the choice.
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }


    /**
     * Back presses that should move through WebView history never get here, because onKeyDown
     * consumes them first.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95137_activity_title);

        // Create the CookieSyncManager used in onPause/onResume.
        CookieSyncManager.createInstance(this);

        // The view must exist in the layout supplied by setContentView(), or the settings calls
        // below throw.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept in this app's private databases directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and up, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom, zoom support, overview mode and the wide viewport are
        // all on; the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to whatever app can VIEW the URL with its MIME type. When none
        // exists, the URL goes to IntentHelper.openUrl, and when that also finds no app a short
        // toast reports it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(downloadUrl),mimeType);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            IntentHelper.openUrl(webView.getContext(), downloadUrl);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the null check
        // follows.
        String navigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String assetPath = "file:///android_asset/Html95137" + navigationPage;
            webView.loadUrl(assetPath);
        } else if (savedInstanceState != null) {
            // Saved history is restored when the activity is recreated.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95137_webview_content));
        }

        // Loads an ad into contentAdLayout; onDelayedAdLoad makes the same call again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is built, the animation starts now, since
        // onPageStarted found no item to expand.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history; only when no earlier page exists
        // does the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Reloads the current page, which fires onPageStarted and so the animation; the event
            // is consumed even if the view is null.
            case R.id.refresh: {
                if (webView != null) {
                    webView.reload();
                }
            }
            return true;

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The WebView is paused and cookie syncing stops while the activity is in the background;
        // onResume undoes both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requests made in HtmlChromeClient; without a pending prompt the
            // result goes to the base class.
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // Granted needs a non-empty result and every entry granted. An empty array, as
                    // when the request is interrupted, denies; [GRANTED, DENIED] also denies.
                    boolean granted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Cleared so a later code-1 result with no prompt behind it falls through to
                    // the base class.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history in the bundle; onCreate reads it back with
        // restoreState when the activity is recreated.
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes navigation requests and tracks page loads. lastUrl is the most recent URL handled,
     * whether loaded or sent to another app.
     */
    private final class HtmlWebViewClient extends WebViewClient
    {
        String lastUrl = "";

        /**
         * Sets lastUrl first, then starts the Intent built by IntentHelper; any exception becomes
         * a toast and a false result.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, false to
         * let the WebView load it. Checks run in a fixed order: app links, tel, sms (only when
         * externalAppsOnly is false), mailto, geo, market, vnd.youtube, then the mode-specific
         * branch.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Handle andromo:// URIs.
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are consumed whether or not opening them succeeds; a failure shows a toast
            // naming the link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95137.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Handle tel: URL.
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call.
                String phoneNumber = UriUtils.getPhoneNumber(uri);
                Uri callUri = IntentFactory.prepareUri(phoneNumber, 5432);
                launchIntent(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                return true;
            }

            // In externalAppsOnly mode sms links skip this and reach the external branch below
            // instead.
            if (!externalAppsOnly) {
                // Handle sms:// URL.
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                    launchExternalUri(smsUri, scheme);
                    return true;
                }
            }

            // Handle mailto: URL.
            if ("mailto".equals(scheme)) {
                Uri emailUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }

            // Handle geo: URL.
            if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle market: URL.
            if ("market".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle vnd.youtube: URL.
            if ("vnd.youtube".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // URLs that UriUtils marks for the WebView load there; any other is converted with
            // IntentFactory.toExternalUri and opened in another app. When no app exists the toast
            // still counts as handled.
            if (externalAppsOnly) {
                String androidUrl = null;
                Uri androidUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    androidUri = IntentFactory.toExternalUri(uri);
                    androidUrl = androidUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), androidUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = androidUrl;
                    return true;
                } catch (Exception e) {
                    // The error toast names the original URL if it belongs in the WebView, else
                    // the converted URL if conversion got that far, else the original; the link is
                    // consumed in every case.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (androidUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(androidUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = androidUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                }
            } else {
                // The bundled webkit asset directory always loads in place.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean lastUrlExternal = false;
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        lastUrlExternal = ("andromo".equals(lastUriScheme) ||
                                "tel".equals(lastUriScheme) ||
                                "mailto".equals(lastUriScheme) ||
                                "geo".equals(lastUriScheme) ||
                                "market".equals(lastUriScheme) ||
                                "vnd.youtube".equals(lastUriScheme) ||
                                "sms".equals(lastUriScheme) ||
                                "smsto".equals(lastUriScheme));
                    }
                    if (lastUrlExternal) {
                        handleUrlOverride(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Every other URL is recorded and loaded normally by the WebView.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records the URI before trying the Intent, so an about:blank replay sees it even when
         * launching fails. A resource id of 0 suppresses the toast, and the return value reports
         * whether an activity was started.
         */
        private boolean launchIntent(String intentAction, Uri uri, int noAppResourceId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppResourceId != 0) {
                    Toast.makeText(getApplicationContext(), noAppResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
            // Empty
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Clears the loading flag, stops the refresh animation and flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap icon)
        {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Empty
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the base class result, so no request is replaced with a local response.
            WebResourceResponse retval = super.shouldInterceptRequest(view, url);

            return retval;
        }

        /**
         * API 24+ variant; it and the String variant both go through handleUrlOverride, so URL
         * routing lives in one place.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is not parsed; it is recorded and consumed so the WebView does
            // not try to load it.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(view, uri);
            }

            lastUrl = url;
            return true;
        }
    }

}
