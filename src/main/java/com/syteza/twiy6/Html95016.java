/*
 * Shows bundled HTML pages in a WebView inside an activity that also has a toolbar, a refresh menu
 * item and an ad area. onCreate configures the WebView and attaches a chrome client for database
 * quota and geolocation prompts and a view client that routes link clicks. It then loads an asset
 * page named by an intent extra, the saved WebView state, or a default URL from resources. Page
 * start and finish callbacks toggle pageLoading and the refresh item's expanded state. A
 * geolocation prompt that needs a runtime permission parks its callback and origin in two fields
 * until onRequestPermissionsResult answers it for request code 1.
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95016 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows the page only if every entry comes back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Starts false in the constructor and gates both the WebView geolocation setting in onCreate
     * and the prompt handler, which denies every origin while it is false.
     */
    private boolean geolocationEnabled;
    MenuItem refreshMenuItem;
    /**
     * When true, handleUrl sends web links out of the app unless UriUtils.shouldLoadInWebView
     * accepts them, and sms or smsto links skip launchUriIntent and take that external branch
     * instead.
     */
    private boolean openExternally;
    private int savedIndex;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so that onCreateOptionsMenu can restart
     * the refresh animation when the menu is built after a load has already begun.
     */
    private boolean pageLoading;
    private boolean zoomEnabled;
    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * open. onRequestPermissionsResult acts only when both this and pendingGeoOrigin are non-null,
     * and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    int pendingIndex;
    WebView webView;

    public Html95016() {
        openExternally = false;
        savedIndex = -1;
        pageLoading = false;
        geolocationEnabled = false;
        zoomEnabled = true;
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
        pendingIndex = -1;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it by reflection. Lookup,
     * access and invocation failures are swallowed, so a missing method is skipped without error.
     * A null webView does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName, new Class[0]);
                method.invoke(webView, new Object[0]);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator, and
     * onPageFinished collapses it. Before the menu exists, refreshMenuItem is null and this does
     * nothing.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95016_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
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
        return reachabilityChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95016_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // The constructor sets the flag false, so WebView geolocation is switched on here only if
        // the field is true by the time onCreate runs.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package com.syteza.twiy6 gives
        // /data/data/com.syteza.twiy6/databases/.
        webView.getSettings().setDatabasePath((new StringBuilder()).append("/data/data/").append(getPackageName()).append("/databases/").toString());
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie calls exist only from Lollipop (API 21)
        // on, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
        // The on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {

            // Hands the download to an app that can VIEW the URL with its MIME type. If none
            // exists, IntentHelper.openUrl is tried. If that also throws
            // ActivityNotFoundException, a toast reports it.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = (new Intent(Intent.ACTION_VIEW));
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
        // getStringExtra returns null when the extra is absent, so url may end up null as well as
        // empty.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && url != null && !url.equals("")) {
            url = (new StringBuilder()).append("file:///android_asset/Html95016").append(url).toString();
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95016_webview_content));
        }
        // Requests an ad into contentAdLayout, and onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is cached so the page callbacks can expand and collapse it. If a load is
        // already running, the animation starts at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first. Only when there is no earlier page does
        // the activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true even when webView is null, so the refresh item is always treated as
        // consumed.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing. onResume undoes both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked geolocation callback is handled here. Any other result
        // goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Access is granted only when every result is granted. An empty result array,
            // which the platform delivers when the request is interrupted, counts as denied.
            boolean granted = true;
            if (grantResults.length > 0) {
                int len = grantResults.length;
                for (int i = 0; i < len; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

            } else {
                granted = false;
            }
            // The false third argument tells the WebView not to remember the decision, so the page
            // asks again next time. The fields are then cleared so a later result cannot reach a
            // stale callback.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back-forward list into the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * The layout must contain webView1 and contentAdLayout, because onCreate and onDelayedAdLoad
     * look both up by id.
     */
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class PageChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, ignoring the current and total quotas. A page
            // estimating 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        /**
         * Checks run in order. While disabled, the origin is denied. If both permissions are
         * already granted, it is allowed. Otherwise the callback is parked and permission is
         * requested directly, unless the system says a rationale should be shown for either
         * permission; then a dialog explains first.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (ContextCompat.checkSelfPermission(Html95016.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html95016.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any request is made, so that onRequestPermissionsResult and the dialog
            // listeners can answer the page later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95016.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html95016.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html95016.this, locationPermissions, 1);
                return;
            }
            String rationaleMessage = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {

                public final void onClick(DialogInterface dialog, int which) {
                    // Any other button value returns without answering. After the positive button,
                    // onRequestPermissionsResult answers the parked callback.
                    switch (which) {
                        default:
                            return;

                        // The negative button denies the page. The positive button starts the
                        // system permission request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95016.this, locationPermissions, 1);
                            break;
                    }
                }

            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                public final void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or an outside touch denies the page, just as
                    // the negative button does.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            (new android.support.v7.app.AlertDialog.Builder(Html95016.this)).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, rationaleClickListener).setNegativeButton(android.R.string.cancel, rationaleClickListener).setOnCancelListener(cancelListener).create().show();
        }

        private PageChromeClient() {
            super();
        }
    }

    /**
     * Routes each navigation and tracks lastUrl, the last URL handed to the WebView or to another
     * app, which is replayed when a load of about:blank arrives.
     */
    private final class PageWebViewClient extends WebViewClient {

        String lastUrl;

        /**
         * Returns true when the URL was dealt with here, by opening it elsewhere, reloading or
         * blocking it, and false to let the WebView load it. Schemes are checked in a fixed order,
         * so tel, mailto, geo, market and vnd.youtube links go to other apps even when
         * openExternally is true.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app link is passed to IntentHelper.openAppLink. A failure toasts its display
            // form, and the link counts as consumed either way.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95016.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The tel URI is converted by UriUtils.toDialUri and IntentFactory.prepareUri
                // before ACTION_DIAL, which opens the dialer without placing the call.
                launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (openExternally) {
                String uriToOpen = null;
                Uri externalUri = null;
                try {
                    // URLs that UriUtils.shouldLoadInWebView accepts stay in the WebView.
                    // Everything else is converted and opened outside, and any exception falls to
                    // the messages below.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    uriToOpen = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), uriToOpen);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriToOpen;
                    return true;
                } catch (Exception e) {
                    // fall through to the failure message below
                }
                // The message depends on how far the attempt got. A non-null externalUri means the
                // conversion succeeded, so the converted form is shown and recorded.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                } else
                if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                    lastUrl = uriToOpen;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                            UriUtils.toDisplayString(uri)
                    }), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else {
                // This asset URL loads in the WebView without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // Instead of showing a blank page, the last URL is re-routed. A special scheme
                // such as tel:123 goes back through handleUrl, and anything else is loaded again.
                if ("about:blank".equalsIgnoreCase(url)) {
                    uri = Uri.parse(lastUrl);
                    boolean isSpecialScheme = false;
                    if (uri != null) {
                        String lastScheme = uri.getScheme();
                        isSpecialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (isSpecialScheme) {
                        handleUrl(view, uri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // An ordinary link is recorded and loaded by the WebView itself.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records the URI as lastUrl before trying, so the about:blank path can replay it. Any
         * exception, not only a missing activity, shows errorMessageId unless it is 0. The boolean
         * result is ignored by the shown callers.
         */
        private boolean launchActivityForUri(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception ex) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html95016.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

            }
            return false;
        }

        /**
         * The intent comes from IntentHelper.createIntent with the short scheme. Any failure shows
         * the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String shortScheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, shortScheme));
                return true;
            } catch (Exception ex) {
                Toast.makeText(Html95016.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public final void onLoadResource(WebView webview, String url) {
        }

        /**
         * Clears the loading flag, collapses the indicator and flushes cookies to storage with
         * sync.
         */
        public final void onPageFinished(WebView webview, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * The flag is set before the animation starts, so a menu created later still sees the load
         * in progress.
         */
        public final void onPageStarted(WebView webview, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
            return super.shouldInterceptRequest(webview, url);
        }

        /**
         * This overload, for API 24 and later, receives a parsed Uri. Older devices call the
         * String overload below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest webResourceRequest) {
            return handleUrl(webview, webResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true, and is still recorded as lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        private PageWebViewClient() {
            super();
            // Starts empty until the first routed URL replaces it.
            lastUrl = "";
        }

    }

}
