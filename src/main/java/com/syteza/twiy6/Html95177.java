/*
 * Shows bundled HTML pages or a default content URL in a WebView inside a toolbar activity, and
 * sends phone, SMS, email, map, store and similar links to outside apps through intents. onCreate
 * sets up the WebView, its download listener and the two inner client classes, then picks what to
 * load: a page path from the launching intent, a saved WebView state, or a string resource. The
 * shared pageLoading flag, set by the page callbacks, lets the refresh menu item show loading even
 * when the menu is built after a load began. Page location requests go through the chrome client,
 * which may ask for runtime permissions and keeps the WebView callback in two fields until
 * onRequestPermissionsResult answers it under request code 1.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Html95177 extends AndromoActivity
{
    /**
     * Set in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they rely
     * on onCreate having run.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which can be after page callbacks fire, so every
     * user checks it for null.
     */
    MenuItem refreshItem;
    /**
     * Requested together under code 1; onRequestPermissionsResult allows the location request only
     * if every entry here is granted.
     */
    private final static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static and shared by all instances; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    int invalidIndex = -1;
    private int pageIndex = invalidIndex;

    /**
     * When true, handleUrl sends most navigations out of the WebView, and sms/smsto links skip
     * their own branch and take that external path.
     */
    private boolean externalAppMode = false;
    /**
     * Written by onPageStarted and onPageFinished, read by onCreateOptionsMenu to expand the
     * refresh item when the menu is created mid-load.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every origin that asks is denied.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives five zoom and viewport settings at once in onCreate, so they are always all on or all
     * off.
     */
    private boolean zoomEnabled = true;

    /**
     * Set together with pendingGeoOrigin when a location request must wait for a runtime
     * permission; onRequestPermissionsResult acts only while both are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection; a null webView, a
     * missing method, access failure or an exception thrown by the method all make the call a
     * quiet no-op.
     */
    private void invokeWebView(String methodName)
    {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
                return;
            }
            catch (IllegalAccessException e) {
                return;
            }
            catch (InvocationTargetException e) {
                return;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void showRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Html95177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
	
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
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
    
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The WebView and ad layout looked up below must exist by now; the layout comes from the
        // setContentView() override at the end of the class.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95177_activity_title);

        // Must come before any CookieSyncManager.getInstance call in onResume, onPause and
        // onPageFinished, which would throw IllegalStateException if no instance had been created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client answers page location prompts and database quota requests.
        webView.setWebChromeClient(new HtmlChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        // The view client decides per navigation whether the WebView loads a URL or an intent
        // handles it, and tracks load start and finish.
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable web databases and DOM storage for the pages
        webView.getSettings().setDatabaseEnabled(true);
        // Points at the app's private databases directory. For example, package
        // com.syteza.twiy6 gives /data/data/com.syteza.twiy6/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed mode urls in Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources load on secure pages; both this
            // and the third-party cookie call need API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins and configure zoom and overview mode
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugin state is only set on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom while hiding the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to another app, falling back to opening the URL
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength)
            {
                // The server-reported MIME type goes into the view intent; if no app matches, the
                // bare URL is opened instead, and a toast shows only when that also finds no app.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Load the page indicated in the passed in intent
        String navPage = "";
        // getStringExtra returns null when the extra is absent, so navPage may be null; the check
        // below covers both null and empty.
        Intent curIntent = getIntent();
        if (curIntent != null)
        {
            navPage = curIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && navPage != null  && !navPage.equals(""))
        {
            String url = "file:///android_asset/Html95177" + navPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            // Otherwise load the default content
            webView.loadUrl(getString(R.string.Html95177_webview_content));
        }

        // The ad goes into the layout's contentAdLayout container; onDelayedAdLoad fills the same
        // container again.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Place an ad in the content ad layout:
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page started loading before the menu existed, showRefreshing found no item then, so
        // it is expanded here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Repeats onCreate's ad placement into the same container.
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Place first ad in this view:
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The event is consumed even when there is no WebView to reload.
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pauses what the WebView can pause while the activity is hidden; onResume calls the
        // matching method.
        invokeWebView("onPause");

        CookieSyncManager.getInstance().stopSync(); // Stop cookie syncing while paused
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 1 is the one the chrome client requests with. An empty results array counts as
        // denied, and one denied entry denies all, e.g. {GRANTED, DENIED} gives false. The last
        // argument false means the decision is not remembered for the origin.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
            boolean allowed = true;

            if (grantResults.length > 0)
            {
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }
            else
            {
                allowed = false;
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Clearing the pair makes any later code 1 result go to the base class instead of a
            // used callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;

        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        invokeWebView("onResume");

        CookieSyncManager.getInstance().startSync();  // Resume cookie syncing
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the bundle so onCreate's restoreState branch
        // can bring it back.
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
        // The layout must hold both webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes each navigation through handleUrl and keeps pageLoading and the refresh item in step
     * with page loads.
     */
    private final class HtmlWebViewClient extends WebViewClient
    {
        /**
         * Last URL this client handled, loaded or passed to an app; the about:blank branch in
         * handleUrl replays or reloads it.
         */
        String lastUrl = "";

        /**
         * Records the URI before launching, so even a failed launch can be replayed. Any exception
         * is caught, not only a missing activity; the toast shows only when resError is non-zero,
         * and the result tells whether an activity was started.
         */
        private boolean launchIntent(String action, Uri uri, int resError)
        {
            lastUrl = uri.toString();

            try
            {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            }
            catch (Exception e)
            {
                if (resError != 0) {
                    Toast.makeText(getApplicationContext(), resError, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper.createIntent; the SMS branch passes the link
         * scheme as applicationPackage. Any failure shows the generic no-app toast.
         */
        private boolean openIntentUri(Uri uri, String applicationPackage)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(uri, applicationPackage);
                startActivity(intent);
                return true;
            }
            catch (Exception e2)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when this class took the URL so the WebView must not load it, false to let
         * the WebView load it. App links are tested first, then tel, sms/smsto, mailto, geo,
         * market and vnd.youtube, then the external-mode catch-all, so the special schemes act
         * alike in both modes except SMS.
         */
        private boolean handleUrl(WebView view, Uri requestUri)
        {
            String scheme = requestUri.getScheme();
            String url = requestUri.toString();

            // Links that are opened outside this WebView
            if (UriUtils.isAppLink(requestUri)) {
                // A failed app link only shows a toast; the method still returns true so the
                // WebView does not try to load it.
                if (!IntentHelper.openAppLink(Html95177.this, requestUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(requestUri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = requestUri.toString();
                return true;
            }

            // toDialUri converts the link and ACTION_DIAL shows the number in the dialer without
            // placing a call.
            if ("tel".equals(scheme))
            {
                // Handle telephone links
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(requestUri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!externalAppMode && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                openIntentUri(IntentFactory.prepareUri(requestUri, 5432), scheme);

                // Handle SMS links
                return true;
            }

            if ("mailto".equals(scheme))
            {
                // Handle email links
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(requestUri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                // Handle maps/geolocation lookup links
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(requestUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                // Handle Play store links
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(requestUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                // Handle Youtube links
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(requestUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // URLs the WebView should load itself stay inside; the rest are converted by
            // toExternalUri and passed to openUrl, with appPackage holding the converted URI's
            // string.
            if (externalAppMode) {
                // Open the link outside the WebView
                String appPackage = null;
                Uri intentUri = null;
                try {

                    // Let the WebView load this URL itself
                    if (UriUtils.shouldLoadInWebView(requestUri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(requestUri);
                    appPackage = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), appPackage);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = appPackage;
                    return true;

                } catch (Exception ex) {

                    // The message names the formatted request URL when the WebView could load it,
                    // the converted URI if conversion had succeeded, else the raw request; each
                    // path returns true, so a URL that failed here is not loaded.
                    if (UriUtils.shouldLoadInWebView(requestUri)) {
                        String redirectUrl = UriUtils.formatForDisplay(UriUtils.toDisplayString(requestUri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, redirectUrl), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = appPackage;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(requestUri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            }

            // The WebView's own asset path must keep loading in place.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false; // Allow processing if webkit assets are being accessed
            }

            // If the previous URL used a special scheme, it is handled again, e.g. lastUrl
            // "tel:123" opens the dialer again; otherwise lastUrl is loaded in the WebView in
            // place of the blank page.
            if ("about:blank".equalsIgnoreCase(url))
            {
                boolean intercept = false;

                // Check if the last URL used one of the specially handled schemes
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                        intercept = true;
                }

                if (intercept)
                {
                    // Handle the last URL again
                    handleUrl(view, lastUri);
                    return true;
                }
                else
                {
                    view.loadUrl(lastUrl);
                    return true; // We handled this request
                }
            }

            // This URl is perfectly good to continue
            lastUrl = url;
            // lastUrl now names this page, so a later about:blank reloads it.
            return false;
        }

        @Override
        public final void onLoadResource(final WebView view, final String url)
        {
        }

        @Override
        public final void onPageFinished(final WebView view, final String url)
        {
            // Clearing the flag stops a menu built later from showing a load that has ended.
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Trigger cookie manager to write all data set during this session to file
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            // The flag is set first so a menu created during this load expands its refresh item in
            // onCreateOptionsMenu.
            pageLoading = true;
            showRefreshing();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
        {
            // Passes every request through to the default handling.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
        {
            // On API 24 and above the request already carries a parsed Uri.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // A null or empty URL is recorded and blocked by returning true; any other URL is
            // parsed and routed through handleUrl.
            if (url != null  &&  !url.equals(""))
            {
                return handleUrl(view, Uri.parse(url));
            }
            else
            {
                lastUrl = url;
                return true;
            }
        }
    }

    /**
     * Answers page storage quota and geolocation prompts for the WebView.
     */
    private final class HtmlChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize *2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With both location permissions held the origin is allowed at once. Otherwise the
            // callback and origin are stored and permission is asked for, after a rationale dialog
            // if the system says one should be shown; the answer reaches
            // onRequestPermissionsResult.
            if (geolocationEnabled)
            {
                // Check if we have location permissions
                if ((ContextCompat.checkSelfPermission(Html95177.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(Html95177.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    // Remember the request until the permissions are resolved
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Explain the request first if a rationale should be shown, otherwise ask directly
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95177.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95177.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Code 1 must match the check in
                                        // onRequestPermissionsResult, which answers the stored
                                        // callback.
                                        ActivityCompat.requestPermissions(Html95177.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin without remembering it, so its
                                        // next request reaches this handler again.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button press denies the request
                                // just as Cancel does.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95177.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No rationale is needed, so the system permission dialog is shown
                        // directly.
                        ActivityCompat.requestPermissions(Html95177.this, locationPermissions, 1);
                    }
                } else {
                    // Permissions have already been granted
                    callback.invoke(origin, true, false);
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }
}
