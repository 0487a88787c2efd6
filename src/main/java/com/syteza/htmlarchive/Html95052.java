/*
 * Shows HTML pages from the app's asset folder, or a default URL from a string resource, in a
 * WebView, and sends links the page should not load itself to other apps. WebViewUrlClient decides
 * each navigation in handleUrl and keeps the last handled URL so that a later about:blank can
 * reload or re-dispatch it. WebChromeClientHandler answers geolocation prompts: it stores the
 * pending callback and origin in the activity, and onRequestPermissionsResult later completes
 * them. onCreate must run CookieSyncManager.createInstance before onResume, onPause and
 * onPageFinished call getInstance. The refresh menu item is expanded while a page loads and
 * collapsed when it finishes.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html95052 extends AndromoActivity
{
    /**
     * Requested together under request code 1; onRequestPermissionsResult only treats results with
     * that code as answers to a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    int unusedCounter = -1;
    private int unusedRequestCode = -1;
    /**
     * Nothing in this class assigns this flag, so handleUrl takes the sms/smsto branch and skips
     * the external-scheme block.
     */
    private boolean externalSchemeHandling = false;
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending prompt state, kept between a permission request and its result;
     * onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName)
    {
        if (webView == null) {
            return;
        }
        try {
            // getMethod only finds public methods. On API levels where WebView lacks the method,
            // NoSuchMethodException is swallowed and the call does nothing.
            WebView.class.getMethod(methodName).invoke(webView);
        }
        catch (NoSuchMethodException e) { }
        catch (IllegalAccessException e) { }
        catch (InvocationTargetException e) { }
    }

    private final class WebChromeClientHandler extends WebChromeClient
    {
        private WebChromeClientHandler() { }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so a database estimated at 5 MB is given a 10 MB
            // quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Denies at once and does not retain, so the page gets an answer without any dialog.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            boolean hasFine = ContextCompat.checkSelfPermission(Html95052.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarse = ContextCompat.checkSelfPermission(Html95052.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Both permissions must already be granted; the grant is passed with retain false, so
            // WebView does not remember it.
            if (hasFine && hasCoarse) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so that the dialog listeners and onRequestPermissionsResult can answer this
            // prompt after this method has returned.
            geoCallback = callback;
            geoOrigin = origin;

            // shouldShowRequestPermissionRationale is true when the user denied a permission
            // earlier without choosing not to be asked again; in that case the reason is shown
            // before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95052.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html95052.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Positive starts the system request, whose result arrives in
                        // onRequestPermissionsResult. Negative denies at once.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html95052.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(Html95052.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap also denies, so
                            // the page is not left waiting for an answer.
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(Html95052.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it.
     */
    private final class WebViewUrlClient extends WebViewClient
    {
        /**
         * The last URL handled. The about:blank branch uses it to repeat the previous navigation.
         * It starts empty.
         */
        String lastUrl = "";

        private boolean launchIntent(Uri targetUri, String scheme)
        {
            // Recorded before launching, so it is set even when no app can take the intent.
            lastUrl = targetUri.toString();
            try {
                Intent intent = IntentHelper.createIntent(targetUri, scheme);

                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A zero errorMessage means a failed launch shows no toast. handleUrl consumes the
         * navigation whatever this returns.
         */
        private boolean launchActivityWithError(String action, Uri targetUri, int errorMessage)
        {
            lastUrl = targetUri.toString();
            try {
                Intent intent = new Intent(action, targetUri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, false to
         * let the WebView load it. The checks run in order: app links, fixed schemes, the
         * external-scheme block, and then the special asset and about:blank URLs.
         */
        private boolean handleUrl(WebView view, Uri u)
        {
            String scheme = u.getScheme();
            String url = u.toString();

            // App links are consumed even when opening fails; the toast then names the link.
            if (UriUtils.isAppLink(u)) {
                if (!IntentHelper.openAppLink(Html95052.this, u)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(u)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = u.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
                launchActivityWithError(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(u), 5432), R.string.dialer_not_available);
                return true;
            }
            if ((!externalSchemeHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchIntent(IntentFactory.prepareUri(u, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchActivityWithError(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActivityWithError(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActivityWithError(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActivityWithError(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // URLs that UriUtils says belong in the WebView are loaded there. Any other URL is
            // converted and handed to an external app, and the navigation is consumed.
            if (externalSchemeHandling) {
                Uri intentUri = null;
                String intentUrl = null;

                try {
                    if (UriUtils.shouldLoadInWebView(u)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(u);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception ex) {
                    // On any exception the toast names the most specific URL known: the original
                    // if UriUtils says it belongs in the WebView, the converted URI once it
                    // exists, and otherwise the original. The navigation is consumed in each case.
                    if (UriUtils.shouldLoadInWebView(u)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(u))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }

                    if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(u)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            // The asset webkit folder URL is passed through without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // If the last URL was one of the externally handled schemes listed below, it is sent
            // through handleUrl again. For example, when lastUrl is tel:123, the dialer opens
            // rather than a blank page loading. Any other last URL is reloaded into the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri uri = Uri.parse(lastUrl);
                boolean load = false;
                if (uri != null) {
                    scheme = uri.getScheme();
                    load = ("andromo".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) || ("geo".equals(scheme)) || ("market".equals(scheme)) || ("vnd.youtube".equals(scheme)) || ("sms".equals(scheme)) || ("smsto".equals(scheme));
                }
                if (load) {
                    handleUrl(view, uri);
                    return true;
                }
                view.loadUrl(this.lastUrl);
                return true;
            }
            // Every other URL loads in the WebView and becomes the new lastUrl.
            lastUrl = url;
            return false;
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Clears the loading flag, collapses the refresh item, and syncs cookies to storage once
         * the page is done.
         */
        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag lets onCreateOptionsMenu start the animation if the menu is built after
            // loading has begun.
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from API 24; older platforms call the String overload below. Both feed handleUrl.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri u = request.getUrl();
            return handleUrl(view, u);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed, so nothing loads.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }

            Uri u = Uri.parse(url);
            return handleUrl(view, u);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; onPageFinished collapses the
     * same item.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        // Reports the same title resource that onCreate puts on the toolbar.
        return getString(R.string.Html95052_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * super.onCreate runs first, before findViewById. CookieSyncManager is created here because
     * the lifecycle and client methods later use getInstance.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95052_activity_title);
        CookieSyncManager.createInstance(this);
        // Assumes the layout from setContentView contains webView1; a missing view would fail at
        // the next line.
        webView = ((WebView)findViewById(R.id.webView1));
        webView.setWebChromeClient(new WebChromeClientHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebViewUrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so for package com.example.app the path is
        // /data/data/com.example.app/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop, pages may mix secure and insecure content in compatibility mode, and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom is built in, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Offers the download to an app registered for its MIME type. If there is none, it opens
        // the URL through IntentHelper, and only if that also fails does it show a toast.
        webView.setDownloadListener(new DownloadListener()
        {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent; the check below treats null
            // like empty.
            url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // On a fresh start a page passed in the intent extra is loaded; a recreated activity
        // restores its saved state instead. The page is taken as a path under the Html95052 asset
        // folder, so it is expected to start with a slash.
        if (savedInstanceState == null && (url != null) && (!url.equals(""))) {
            String fullUrl = "file:///android_asset/Html95052" + url;
            webView.loadUrl(fullUrl);
        }
        else if (savedInstanceState != null) {
            // Restores the history and page that onSaveInstanceState saved, so no URL is loaded
            // again.
            webView.restoreState(savedInstanceState);
        }
        else {
            // The default page when no extra was passed and there is no saved state.
            webView.loadUrl(getString(R.string.Html95052_webview_content));
        }
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout; onDelayedAdLoad loads into the same layout again.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured here so the page callbacks can animate it; until this runs, refreshItem is null
        // and those calls skip it.
        refreshItem = menu.findItem(R.id.refresh);

        // Covers a page that started loading before the menu existed.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps back through the WebView history first and only
        // leaves the activity when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Returns true even without a WebView, so the base class never sees the refresh
                // item.
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView after the base pause, then stops cookie syncing; onResume reverses
        // both in the mirrored order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with no pending prompt, go to the base class
        // unchanged.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean permissionGranted = false;
        // Granted only if the results array is non-empty and every entry is granted. An empty
        // array, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0) {
            boolean hasDenied = false;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    hasDenied = true;
                    break;
                }
            }
            permissionGranted = !hasDenied;
        }

        geoCallback.invoke(geoOrigin, permissionGranted, false);
        // Cleared so a later result cannot answer a prompt that has already been answered.
        geoCallback = null;
        geoOrigin = null;
    }

    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState);
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void setContentView()
    {
        // The layout must provide webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
        // look up.
        setContentView(R.layout.webview_main);
    }
}
