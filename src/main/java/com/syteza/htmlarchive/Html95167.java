/*
 * Shows bundled HTML content in a WebView inside an activity with a toolbar, a refresh menu item
 * and an ad slot. onCreate configures the WebView and picks the first page from an intent extra,
 * the saved instance state or a string resource. InternalWebViewClient decides for each clicked
 * link whether the WebView loads it or an external app gets it, and keeps the last handled URL so
 * an about:blank load can replay it. CustomChromeClient answers geolocation prompts through the
 * runtime-permission flow, parking the WebView callback in fields that onRequestPermissionsResult
 * later answers. The page-load callbacks and onCreateOptionsMenu share isPageLoading and
 * refreshMenuItem, so the refresh animation starts whichever of the two happens first.
 */
package com.syteza.htmlarchive;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The WebView is the only content view, and most behaviour is delegated to the two inner client
 * classes below.
 */
public class Html95167 extends AndromoActivity {

    int spareIndex = -1;
    private int savedIndex = -1;
    WebView webView;
    /**
     * Only the initializer assigns this flag. When true, sms links skip their early branch, and
     * every URL not matched by an earlier scheme branch goes through the keep-or-open-externally
     * decision in handleUrlOverride.
     */
    private boolean customUrlHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu inflated after a load has begun still shows the animation.
     */
    private boolean isPageLoading = false;
    MenuItem refreshMenuItem;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether geolocation prompts
     * are denied straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to four WebView settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to its own
     * location request.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * Holds the WebView's geolocation callback while the asynchronous permission request runs.
     * onRequestPermissionsResult answers it and then clears both pending fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * Fine and coarse location are requested together, and the result counts as granted only if
     * every entry is granted.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    // Calls a no-argument WebView method by name via reflection
    private void invokeWebViewMethod(String name) {
        // Skips the call while webView is still unassigned.
        if (webView == null) { return; }

        try {
            // getMethod finds only public methods, including inherited ones. An exception thrown
            // by the WebView method itself arrives wrapped in InvocationTargetException and is
            // dropped as well, so the lifecycle call simply does nothing.
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Ignore exception
        } catch (IllegalAccessException e) {
            // Ignore exception
        } catch (InvocationTargetException e) {
            // Ignore exception
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading animation. If the menu is not
     * inflated yet this does nothing, and onCreateOptionsMenu catches up later through
     * isPageLoading.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95167_activity_title);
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95167_activity_title);
        // The sync manager has to exist before getInstance is called in onResume, onPause and
        // onPageFinished, because getInstance throws IllegalStateException without it.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new CustomChromeClient());

        // When the flag is off, the WebView setting stays unset, but the chrome client still
        // answers any prompt with a denial.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new InternalWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name: for package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie call exist only from API 21, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above ECLAIR_MR1, that is from API 8 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, so zooming works by pinch gestures alone when
        // zoomEnabled is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView. The URL goes to an app that can view its MIME
        // type; if none exists, it is opened as a plain URL, and if that also fails a toast is
        // shown.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as empty.
        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String pageUrl = "file:///android_asset/Html95167" + navigationPage;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95167_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can start and stop the animation. If a load began before the
        // menu existed, the animation starts now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (isPageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, pass the key event to the parent
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.refresh:
                if (webView != null) {
                    // A reload fires onPageStarted and onPageFinished, which drive the refresh
                    // animation; nothing here touches it.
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
        // Pauses the WebView through reflection. Stopping cookie sync here pairs with startSync in
        // onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This branch runs only for this activity's request while a geolocation prompt is pending;
        // anything else goes to the base class. An empty grantResults array, as when the request
        // is interrupted, counts as denied. For example, {GRANTED, DENIED} gives false.
        if (requestCode == REQUEST_LOCATION && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean isLocationGranted = false;
            if (grantResults.length > 0) {
                isLocationGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isLocationGranted = false;
                        break;
                    }
                }
            }
            // The last argument false means the WebView does not retain this decision for later
            // prompts from the same origin.
            pendingLocationCallback.invoke(pendingLocationOrigin, isLocationGranted, false);
            // Clearing the fields stops the same callback being answered twice, and the next
            // prompt starts fresh.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the WebView back/forward list into the same bundle that onCreate passes to
        // restoreState.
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
        setContentView(R.layout.webview_main);
    }

    private final class CustomChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geolocation off, the page is denied without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // If both permissions are already held, the page is allowed without any dialog.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95167.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED  &&
                android.support.v4.content.ContextCompat.checkSelfPermission(Html95167.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Request location permission
            pendingLocationCallback = callback;
            // Origin and callback are stored before any request, because the answer arrives later
            // in onRequestPermissionsResult.
            pendingLocationOrigin = origin;
            // When the system suggests explaining the request, a dialog appears first. OK launches
            // the permission request, while Cancel or dismissing the dialog denies the page
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95167.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html95167.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String rationale = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html95167.this, locationPermissions, REQUEST_LOCATION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95167.this);
                builder.setMessage(rationale)
                       .setPositiveButton(android.R.string.ok, buttonHandler)
                       .setNegativeButton(android.R.string.cancel, buttonHandler)
                       .setOnCancelListener(cancelListener)
                       .create()
                       .show();
            } else {
                    // No explanation is needed, so the system permission dialog is requested at
                    // once.
                    ActivityCompat.requestPermissions(Html95167.this, locationPermissions, REQUEST_LOCATION);
            }
        }
    }

    /**
     * Intercepts every navigation. lastUrl records the last URL that was handled, so that an
     * about:blank load can replay it.
     */
    private final class InternalWebViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * lastUrl is recorded before the launch, so even a failed launch is remembered. Any
         * exception from building or starting the intent becomes a toast and a false result.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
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
         * Returns true when the navigation is consumed and false to let the WebView load it.
         * Branch order matters: app links, then tel, sms/smsto (only when customUrlHandling is
         * off), mailto, geo, market, vnd.youtube, then custom handling, and finally the special
         * cases. For example, "mailto:x@y" goes to an ACTION_VIEW intent, and true is returned.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are opened inside the app; a failure only shows a toast, and the link is
            // still consumed.
            if (UriUtils.isAppLink(uri)) {
                // Open internal deep link
                if (!IntentHelper.openAppLink(Html95167.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!customUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (customUrlHandling) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isLastUrlOverridden = (lastUri == null)
                        ? false
                        : ("andromo".equals(lastUri.getScheme()) ||
                           "tel".equals(lastUri.getScheme()) ||
                           "mailto".equals(lastUri.getScheme()) ||
                           "geo".equals(lastUri.getScheme()) ||
                           "market".equals(lastUri.getScheme()) ||
                           "vnd.youtube".equals(lastUri.getScheme()) ||
                           "sms".equals(lastUri.getScheme()) ||
                           "smsto".equals(lastUri.getScheme()));

                if (isLastUrlOverridden) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary URLs are remembered and loaded by the WebView.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the URI, then starts the intent. Any exception shows the given message unless
         * the id is 0. Callers in handleUrlOverride return true regardless, so the WebView never
         * tries to load these schemes itself.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the animation that onPageStarted began. Cookies are synced after each finished
            // page.
            isPageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the animation call so that a menu inflated later still picks
            // it up.
            isPageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and consumed without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }
}
