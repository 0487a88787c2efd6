/*
 * Hosts a WebView screen that loads a bundled HTML asset page or a configured start URL, and keeps
 * its browsing history when the activity is recreated. onCreate configures the WebView and
 * installs two inner clients: WebClient routes links with schemes such as tel, sms, mailto, geo,
 * market and vnd.youtube to other apps through intents, and ChromeClient answers database quota
 * and geolocation prompts. The geolocation flow spans two callbacks: the prompt stores a pending
 * callback and origin in fields, and onRequestPermissionsResult later answers and clears them.
 * Page load start and finish toggle the refresh menu item through the shared pageLoading flag.
 */
package com.syteza.htmlarchive;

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

public class Html95062 extends AndromoActivity {

    /**
     * Assigned only when the options menu is inflated and null before that, so every use checks
     * for null first.
     */
    MenuItem refreshItem;

    int selectedIndex = -1;

    private int initialIndex = -1;

    /**
     * When true, links that UriUtils.shouldLoadInWebView rejects are sent to an outside app, and
     * sms links skip their own branch and reach that outside-app branch instead.
     */
    private boolean externalHandling = false;

    WebView webView;

    /**
     * True between onPageStarted and onPageFinished, so a menu created during a load can start the
     * refresh animation at once.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and every geolocation prompt; while
     * false, ChromeClient denies each prompt at once.
     */
    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * outstanding; onRequestPermissionsResult answers it and sets it back to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    /**
     * Origin that goes with pendingGeoCallback; both are set together and are needed together to
     * answer the prompt.
     */
    private String pendingGeoOrigin = null;

    /**
     * Requested together under request code 1; the result counts as granted only if every entry is
     * granted.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95062_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }


    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {

        // getMethod finds only public methods, including inherited ones; a missing method, an
        // access failure or an exception thrown inside the call is caught and ignored, so the
        // lifecycle callback carries on.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException nse) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95062_activity_title);

        // CookieSyncManager.getInstance() in onPause, onResume and onPageFinished needs this
        // instance, so it has to be created before any of those run.
        CookieSyncManager.createInstance(this);

        // webView is used without a null check in onSaveInstanceState and onKeyDown, so those rely
        // on this assignment having happened.
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Enable geolocation
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new WebClient());

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open new windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory built from the package name;
        // for example, package a.b gives /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie control exist only from Lollipop on; older
        // releases keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure content load inside secure pages instead of
            // blocking all of it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Enable zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and the wide viewport follow the same flag, so with zoom on, wide pages
        // first show zoomed out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed off rather than saved: first an ACTION_VIEW intent with the URL and
        // reported MIME type, then IntentHelper.openUrl if no app matches, and a toast if that
        // also throws ActivityNotFoundException.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95062.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Check if we're navigating directly to a specific page...
        String initPage = "";
        // A missing extra gives null and a null intent leaves the empty string; the check below
        // treats both cases the same way.
        Intent intent = getIntent();

        if (intent != null)
            initPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");

        // Saved state wins over the extra, so a recreated activity restores its history instead of
        // reloading the requested page. Only a fresh start with a non-empty extra loads an asset
        // page; every other fresh start loads the default URL from resources.
        if (savedInstanceState == null && initPage != null && !initPage.equals("")) {
            webView.loadUrl("file:///android_asset/Html95062" + initPage);
        }
        else if (savedInstanceState != null) {
            // Restore state (the activity is being recreated)
            webView.restoreState(savedInstanceState);
        }
        else
            webView.loadUrl(getString(R.string.Html95062_webview_content));

        // Load ads into the content ad layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

    }


    @Override
    protected void onStop() {

        super.onStop();
    }


    @Override
    protected void onStart() {

        super.onStart();
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    @Override
    protected void onPause() {

        super.onPause();

        // Pause and resume are mirrored: the WebView is paused and cookie syncing is stopped here,
        // and onResume restarts both in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

    }


    @Override
    protected void onResume() {

        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves WebView history so onCreate can restore it when the activity is recreated.
        webView.saveState(outState);
    }


    /**
     * An expanded refresh action view acts as the loading indicator, and onPageFinished collapses
     * it. It is called from both onPageStarted and onCreateOptionsMenu, because either one may
     * happen first.
     */
    protected final void animateRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is captured here so WebClient callbacks can expand and collapse it later.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            animateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the refresh item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null)
                    webView.reload();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key walks the WebView history first; only when there is no page to go back to
        // does it reach the superclass and the default back behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean handled = false;

        // Check if we're handling a geolocation prompt
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            handled = true;

            // If response received, reply to web view
            boolean granted = false;

            // An empty result array, as Android reports for an interrupted request, leaves granted
            // false. For example, [GRANTED, DENIED] stops at the second entry and also gives
            // false.
            if (grantResults.length > 0) {
                // If all permissions are granted, we're good...
                granted = true;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The third argument, false, means the WebView does not remember the decision, so the
            // page is asked again next time. Both fields are cleared afterwards so a later result
            // cannot answer the same prompt twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }

        if (!handled)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * lastUrl records the last link handled, so the about:blank branch can replay an intent link
     * or reload the previous page.
     */
    private final class WebClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI before trying, so a later about:blank can replay it. Any exception shows
         * a toast and returns false; the callers ignore the result.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Works like openExternalIntent but builds a plain intent for the given action; a resource
         * id of 0 turns off the failure toast.
         */
        private boolean startIntentWithFallback(String intentAction, Uri uri, int fallbackMsgResId) {
            lastUrl = uri.toString();

            try {
                final Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (fallbackMsgResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMsgResId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Returns true when the link has been dealt with here and the WebView must not load it,
         * and false to let the WebView load it. Branches are checked in order, so a tel, mailto,
         * geo, market or youtube link is dispatched even when externalHandling is set.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            if (UriUtils.isAppLink(uri)) {

                // A failed app-link open only shows a toast; the method still returns true, so the
                // WebView does not try to load the link.
                if (!IntentHelper.openAppLink(Html95062.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Handle tel: links
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in instead of placing the
                // call; the URI first passes through UriUtils.toDialUri and then
                // IntentFactory.prepareUri.
                startIntentWithFallback(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // Handle sms: links
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            // Handle mailto: links
            if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            // Handle geo: links
            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle market: links
            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle youtube links
            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Open in system browser?
            if (externalHandling) {
                // browserUri stays null unless the conversion succeeds, and the catch block uses
                // that to pick which URI to name in its toast.
                Uri browserUri = null;
                try {
                    if (!UriUtils.shouldLoadInWebView(uri)) {
                        browserUri = IntentFactory.toExternalUri(uri);
                        final String gotoUrl = browserUri.toString();

                        try {
                            IntentHelper.openUrl(view.getContext(), gotoUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = gotoUrl;
                        return true;
                    }

                    // Internal link: let the web view load it.
                    lastUrl = uriString;
                    return false;

                } catch (Exception e) {
                    // Internal link that could not be processed: report it.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                        return true;
                    }

                    // Report the converted uri if we got that far
                    if (browserUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)),
                                Toast.LENGTH_SHORT).show();

                        lastUrl = browserUri.toString();
                        return true;
                    }

                    // Otherwise report the original link
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();

                    lastUrl = uriString;
                    return true;
                }
            }

            // This exact asset URL goes to the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // Special case for about:blank
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // If the last url used one of the schemes handled above, handle it again;
                // otherwise go back to the last url.
                Uri lastUrlUri = Uri.parse(lastUrl);
                boolean lastWasIntentClose = false;

                if (lastUrlUri != null) {
                    String protocol = lastUrlUri.getScheme();

                    if ("andromo".equals(protocol) ||
                            "tel".equals(protocol) || "mailto".equals(protocol) ||
                            "geo".equals(protocol) || "market".equals(protocol) ||
                            "vnd.youtube".equals(protocol) || "sms".equals(protocol) ||
                            "smsto".equals(protocol)) {
                        lastWasIntentClose = true;
                    }
                }

                if (lastWasIntentClose) {
                    handleUrlOverride(view, lastUrlUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Default case: remember the link and let the WebView load it.
            lastUrl = uriString;
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed, so the WebView loads nothing.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // The API 24 request form and the older string form both go through handleUrlOverride,
            // so link rules live in one place.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {

            pageLoading = true;
            animateRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            pageLoading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Flushes cookies gathered during the load to storage once the page is done.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {

        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the page's estimate, for example 5 MB gives 10 MB; the
            // current and total quotas are not used.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback) {

            // If both location permissions are already held, the prompt is allowed at once.
            // Otherwise the callback is parked in fields and the permissions are requested, after
            // an explanatory dialog if Android asks for a rationale.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html95062.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95062.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Without a rationale for either permission, the request goes straight to the
                    // system dialog, and its answer arrives in onRequestPermissionsResult.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95062.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html95062.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        ActivityCompat.requestPermissions(Html95062.this,
                                locationPermissions,
                                1);
                    } else {

                        String help = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener alertClickListener =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whatButton) {
                                        switch (whatButton) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // OK leads to the same request as the direct path,
                                                // so the answer still arrives in
                                                // onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(Html95062.this,
                                                        locationPermissions,
                                                        1);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // Cancel, or dismissing the dialog through the
                                                // cancel listener, denies the page without asking
                                                // the system.
                                                pendingGeoCallback.invoke(pendingGeoOrigin, false,
                                                        false);
                                                break;
                                        }
                                    }
                                };

                        DialogInterface.OnCancelListener cancelListener =
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                };

                        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Html95062.this)
                                .setMessage(help)
                                .setPositiveButton(android.R.string.ok, alertClickListener)
                                .setNegativeButton(android.R.string.cancel, alertClickListener)
                                .setOnCancelListener(cancelListener);
                        alertDialog.create().show();
                    }
                }
            } else {
                // With geolocation turned off, every prompt is denied and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

}
