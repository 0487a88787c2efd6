/*
 * Hosts a WebView screen that shows bundled or configured HTML pages and hands special links,
 * downloads and location requests to the platform. onCreate sets up the WebView and its settings.
 * It installs a chrome client for database quota and geolocation prompts, and a view client that
 * decides for each URL whether the WebView loads it or an Intent opens it elsewhere. It then shows
 * a page named by the launch Intent, the saved state or the configured start URL. The pageLoading
 * flag and refreshItem are shared by the view client's page callbacks and the options menu, so the
 * refresh indicator follows loading even when the menu is built mid-load. A geolocation prompt
 * that needs runtime permission parks its callback in the pending fields until
 * onRequestPermissionsResult answers it under request code 1.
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
import com.syteza.htmlarchive.*;

public class Html95113 extends AndromoActivity
{
    WebView webView;

    MenuItem refreshItem;
    int lastErrorCode = -1;

    /**
     * Both permissions are requested together under request code 1, and a location prompt is
     * allowed only when every entry is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing or throwing method is swallowed, so callers get no signal either way, and
     * nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String name)
    {
        if(webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    protected final void startRefreshIndicator()
    {
        // refreshItem is null until onCreateOptionsMenu runs. A load that starts earlier is caught
        // up there through pageLoading.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static parentChecker, shared by every instance, whether the parent screen can
        // be reached under the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95113_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it, so it is created first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        ArchiveChromeClient client = new ArchiveChromeClient();
        webView.setWebChromeClient(client);

        // geolocationEnabled is a field initialised to false, so this branch runs only if that
        // initial value is changed.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveViewClient());

        // Enable javascript per default !
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name. For the package com.syteza.twiy6 it is
        // "/data/data/com.syteza.twiy6/databases/".
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // On SDK level 21+, use the compatibility mode for mixed http/https contents
        // Also, allow third-party cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins on API level 8+
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable or disable zoom options
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom and wide viewport follow zoomEnabled, while the on-screen zoom buttons stay
        // hidden in every case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads never stay in the WebView. The URL and MIME type go to an ACTION_VIEW Intent,
        // then to IntentHelper.openUrl if no activity matches, and a toast appears only when both
        // throw ActivityNotFoundException.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anf)
                {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException t) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String page = "";
        Intent startIntent = this.getIntent();

        if (startIntent != null) {
            // getStringExtra returns null when the extra is absent, which the null check below
            // covers.
            page = startIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // The navigation extra wins only on a fresh start. When the activity is recreated, the
        // saved WebView state is used even if the extra is present.
        if (savedInstanceState == null && (page != null) && (! page.equals(""))) {
            String url = "file:///android_asset/Html95113" + page;
            webView.loadUrl(url);
        }
        else {
            // Saved state is restored when the activity is recreated. Without saved state, the
            // configured start URL is loaded.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                String url = getString(R.string.Html95113_webview_content);
                webView.loadUrl(url);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have run while refreshItem was still null, so the indicator is started
        // here if a load is already underway.
        if (pageLoading) startRefreshIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // Loads the ad into the same layout as onCreate once the delayed load fires.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key first walks the WebView's history. Only when there is no page to go back to
        // does it fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.refresh:
                // reload triggers onPageStarted, which shows the refresh indicator again.
                if (webView != null) webView.reload();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pausing the WebView and stopping cookie sync mirror the two calls in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    private int pendingRequestCode = -1;
    /**
     * The callback and origin from a location prompt waiting for a runtime permission answer.
     * onRequestPermissionsResult reads them and clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // granted starts true only if there are results, so an empty array, as from an interrupted
        // request, counts as denied. The loop then turns it false on the first result that is not
        // granted. For example, [GRANTED, DENIED] yields false.
        boolean granted = grantResults.length > 0;

        // Only code 1 with a parked callback and origin is answered here. Every other result goes
        // to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // The third argument false tells the WebView not to retain the decision, so the origin
            // is asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");
        android.webkit.CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The saved WebView state is what onCreate restores when the activity is recreated.
        webView.saveState(outState);
    }

    @Override
    protected void onStart()
    {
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

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * When true, sms links skip their dedicated handling, and every URL not matched by an earlier
     * scheme check goes through the external-handler branch instead of loading in the WebView.
     */
    private boolean useExternalHandler = false;

    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    private final class ArchiveChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size. An estimate of 5 MB yields a 10 MB quota, whatever
            // the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled, every prompt is denied at once and nothing is parked.
            if (geolocationEnabled) {
                // When both permissions are already held, the origin is allowed immediately and
                // the pending fields stay untouched.
                if (ContextCompat.checkSelfPermission(Html95113.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html95113.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If the system suggests a rationale for either permission, a dialog explains
                    // it. OK starts the permission request, while Cancel or dismissing the dialog
                    // denies the parked callback.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95113.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html95113.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String RequestPermissionString = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener RequestPermissionListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95113.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener CancelPermissionListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder mb = new android.support.v7.app.AlertDialog.Builder(Html95113.this);

                        mb.setMessage(RequestPermissionString).setPositiveButton(android.R.string.ok, RequestPermissionListener).setNegativeButton(android.R.string.cancel, RequestPermissionListener).setOnCancelListener(CancelPermissionListener);

                        mb.create().show();
                    }
                    else {
                        // Without a rationale the permissions are requested directly, and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95113.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class ArchiveViewClient extends WebViewClient
    {
        /**
         * The last URL this client handled or let through. An about:blank navigation replays it.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying, so an about:blank replay sees it even when no app opens
         * it. Any exception from building or starting the Intent shows a toast and returns false.
         */
        private boolean openIntentUri(Uri uri, String scheme)
        {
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
         * Like openIntentUri, but with a plain Intent of the given action. An errorMessageId of 0
         * suppresses the toast on failure.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId)
        {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in a fixed order: app links, tel, sms and smsto,
         * mailto, geo, market, vnd.youtube, then either the external handler or in-WebView
         * loading. An earlier match therefore wins.
         */
        private boolean handleUrlLoading(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Handle internal uris first
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95113.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Handle telephones
            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri),5432), R.string.dialer_not_available);
                return true;
            }

            // Handle SMS links unless links are opened externally
            if ((!useExternalHandler) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            // Hand map locations, market links & YouTube links to other apps
            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // All others processed as normal URL
            if (useExternalHandler) {
                // Declared outside the try so the fallback code after the catch can tell whether
                // conversion got as far as a native URI.
                Uri nativeUri = null;
                String nativeUrl = null;

                try {
                    // These URLs are left to the WebView
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // Convert the URI and open it outside the WebView
                    nativeUri = IntentFactory.toExternalUri(uri);
                    nativeUrl = nativeUri.toString();

                    try {
                        // A missing app only shows a toast, and the link still counts as handled.
                        // Any other exception skips to the fallback code after the outer catch.
                        IntentHelper.openUrl(view.getContext(), nativeUrl);
                    } catch (ActivityNotFoundException t) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Update last URL anyway
                    lastUrl = nativeUrl;
                    return true;
                }
                catch (Exception e)
                {
                }

                // Fallback after an exception, with a toast chosen by how far handling got. A URI
                // meant for the WebView is reported in its formatted form, a converted URI by its
                // native form, and otherwise the original. Every path returns true, so the WebView
                // loads none of them.
                if (UriUtils.shouldLoadInWebView(uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if (nativeUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(nativeUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = nativeUrl;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }

            // Open in built-in viewer
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Restore last URL

                Uri lastUri = Uri.parse(lastUrl);
                // about:blank stands in for the previous target. URLs with the listed schemes are
                // handled by this method rather than loaded, so they are sent back through
                // handleUrlLoading, while any other URL is reloaded directly.
                Boolean complexUri = false;

                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) ||
                        "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) ||
                        "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) ||
                        "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) ||
                        "smsto".equals(lastScheme)) {
                        complexUri = true;
                    }
                }

                if (complexUri) {
                    // lastUri has one of the listed schemes here, so this call cannot reach the
                    // about:blank branch again and recurses at most once.
                    handleUrlLoading(view, lastUri);
                    return true;
                }
                else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // An ordinary URL is recorded and left to the WebView to load.
            lastUrl = url;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clears the flag before collapsing the indicator so that a menu built afterwards does
            // not restart it. It then flushes cookies to storage.
            pageLoading = false;

            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            android.webkit.CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag is set before the indicator starts, so onCreateOptionsMenu can catch up if
            // the menu does not exist yet.
            pageLoading = true;
            startRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        // Overridden for API level 24+
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // On API 24 and later the WebView calls this variant. It shares the same handling as
            // the string variant below.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Ignore empty / null urls
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            return handleUrlLoading(view, Uri.parse(url));
        }
    }
}
