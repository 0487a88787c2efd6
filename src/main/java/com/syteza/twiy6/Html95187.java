/*
 * Shows bundled HTML pages from the app's asset folder in a WebView, with JavaScript, storage,
 * zoom, cookies and a refresh menu item. onCreate picks the first page in this order: saved
 * WebView state, a page path from the launching intent appended to the asset base, or the default
 * content string. HtmlWebViewClient sends every navigation through handleUri. That method hands
 * app links and tel, sms, mailto, geo, market and vnd.youtube URIs to other apps through intents,
 * and lets ordinary URLs load in place, remembering the last one in lastUrl. HtmlChromeClient
 * answers geolocation prompts and parks the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult, request code 1, resolves it.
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Html95187 extends AndromoActivity {

    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();

    int lastLoadedIndex = -1;

    /** The webview. */
    WebView webView;

    /** Refresh item. Used for animation. */
    MenuItem refreshItem;

    private int pendingIndex = -1;

    /**
     * Decides routing in handleUri. While false, sms and smsto go to launchUriIntent, and other
     * ordinary URIs reach the asset, about:blank and default branches. While true, sms is no
     * longer caught early, and each remaining URI is either loaded in the WebView or converted and
     * opened outside.
     */
    private boolean externalSchemesAllowed = false;

    /**
     * Set true in onPageStarted and false in onPageFinished, so a menu created mid-load can still
     * start the refresh animation.
     */
    private boolean pageLoading = false;

    /**
     * Starts false. While false, onCreate leaves WebView geolocation off and every geolocation
     * prompt is denied without asking the user.
     */
    private boolean geolocationEnabled = false;

    /**
     * One switch drives pinch zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's answer callback while a location permission request or rationale dialog
     * is outstanding. It is cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    /**
     * Origin that must be passed back with pendingGeoCallback when the pending prompt is finally
     * answered.
     */
    private String pendingGeoOrigin = null;

    /** Calls the named no-argument WebView method via reflection if it exists */
    private void invokeWebViewMethod(String methodName) {
        // Nothing to forward before onCreate has assigned the WebView.
        if( webView == null ) {
            return;
        }
        Class<?> webViewClass = WebView.class;
        // The method is looked up by name at run time, so a name the WebView lacks is skipped
        // instead of failing. For example, "onPause" resolves to webView.onPause(). Any lookup or
        // invocation failure is swallowed, so the lifecycle forwarding is best-effort.
        try {
            Method method = webViewClass.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // not supported
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator. Before the menu
     * exists this does nothing, which is why onCreateOptionsMenu checks pageLoading again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95187_activity_title);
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
        // Parent activity class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return <code>false</code>: this is not a Detail Activity.
     */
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

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95187_activity_title);

        // The sync manager must exist before CookieSyncManager.getInstance() is called in onPause,
        // onResume and onPageFinished, or those calls throw.
        CookieSyncManager.createInstance(this);

        // Set up the HTML WebView
        webView = (WebView)findViewById(R.id.webView1);

        // The chrome client handles database quota growth and geolocation prompts. The web client
        // below handles navigation.
        webView.setWebChromeClient(new HtmlChromeClient());
        // Geolocation is switched on in the settings only when the feature flag allows it.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient( new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        int sdkVersion = Build.VERSION.SDK_INT;
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name. For example, "com.syteza.twiy6"
        // gives "/data/data/com.syteza.twiy6/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control exist only from Lollipop, so both
        // calls are guarded by the SDK check.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above ECLAIR_MR1, since older platforms lack the setting.
        if (sdkVersion > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden.
        // Overview mode plus wide viewport let pages that set a wide layout fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(
                    String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download is offered to any app registered for its MIME type, with a
                // plain URL open as the fallback.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);

                try {
                    // If no activity accepts this URI with its MIME type,
                    // ActivityNotFoundException falls back to opening the bare URL. If that fails
                    // as well, only a toast is shown.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95187.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so startUrl can be null despite
        // this initial value, hence the null check below.
        String startUrl = "";
        // Build the URL for the page that we're going to load
        Intent intent = getIntent();
        if (intent != null) {
            startUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // Just go to the first page, unless we have a pending url.
        String url;
        if (savedInstanceState == null && startUrl != null && !startUrl.equals("")) {
            url = "file:///android_asset/Html95187" + startUrl;
            webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            // On recreation the back/forward history saved by onSaveInstanceState is restored
            // instead of reloading. Any navigation extra is then ignored.
            webView.restoreState(savedInstanceState);

        } else {
            // With no saved state and no usable extra, the start URL comes from a string resource.
            webView.loadUrl(getString(R.string.Html95187_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu (this adds items to the action bar if it is present).
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after onPageStarted has already fired, so the animation is
        // started here when a load is still in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first. Only when there is no earlier page does
        // it fall through to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The event is reported as consumed even if the WebView is missing.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stops while in the background. onResume
        // reverses both, in the same order after super.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Code 1 matches the requestPermissions calls made from HtmlChromeClient.
        switch (requestCode) {
            case 1:
                // A result with code 1 is treated as a geolocation answer only when a prompt is
                // pending. Otherwise it goes to the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean permissionGranted = false;
                    // Access counts as granted only if the array is non-empty and every entry is
                    // granted. Fine granted with coarse denied gives false, and a cancelled
                    // request with an empty array also gives false.
                    if (grantResults.length > 0) {
                        permissionGranted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                    }

                    // The last argument, false, means the decision is not retained, so the WebView
                    // asks again next time. Clearing the fields afterwards stops a later code-1
                    // result from reusing a stale callback.
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * The saved WebView state is restored in onCreate when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // saveState stores the page plus its back and forward lists for restoreState in onCreate.
        super.onSaveInstanceState(outState);
        // Save the webView, forward list, and back list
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
     * Both location permissions are requested together under code 1, from the rationale dialog and
     * from the direct path alike.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    //*** HtmlWebViewClient ****//
    private final class HtmlWebViewClient extends WebViewClient {

        /**
         * The last URL handled or let through. The about:blank branch replays it.
         */
        String lastUrl = "";

        /**
         * Builds the intent through IntentHelper with the scheme name. Any exception leads to a
         * generic toast and a false return, which handleUri ignores because it consumes the URI
         * either way.
         */
        private boolean launchUriIntent(Uri uri, String schemeName) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, schemeName);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * A zero errorMessageId suppresses the failure toast. Otherwise the given string resource
         * is shown when startActivity throws.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorMessageId) {

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId,
                            Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Returns true when the URI has been consumed (opened elsewhere, replayed or dropped) and
         * false to let the WebView load it. Checks run in order, so app links win over every
         * scheme test below.
         */
        private boolean handleUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String schemeString = uri.toString();

            // App links are always consumed. A failed open only shows a toast naming the URI.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95187.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                // Always return true because we don't want the webview to do anything
                return true;

            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;

            } else if (!externalSchemesAllowed && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto reach this branch only while externalSchemesAllowed is false.
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube are each opened with ACTION_VIEW and their
                // own failure message, whatever externalSchemesAllowed is.
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs that UriUtils deems loadable stay in the WebView. All others are converted with
            // toExternalUri and opened outside.
            if (externalSchemesAllowed) {
                Uri webUri = null;
                String webUri_str = null;
                // The outer try covers conversion failures. The inner catch covers a missing app
                // to open the converted URL.
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = schemeString;
                        return false;

                    } else {
                        webUri = IntentFactory.toExternalUri(uri);
                        webUri_str = webUri.toString();
                    }

                    try {
                        IntentHelper.openUrl(view.getContext(), webUri_str);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = webUri_str;
                    return true;
                } catch (Exception e) {
                    // After a failure, lastUrl becomes the converted URI if conversion succeeded,
                    // or the original otherwise. Every path returns true, so the WebView never
                    // loads a URI that failed here.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (webUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = webUri_str;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = schemeString;
                    return true;
                }

                // return false on "file:///android_asset/webkit/"
            } else if ("file:///android_asset/webkit/".equals(schemeString)) {
                // The WebView's internal asset page is loaded normally.
                return false;
            } else if ("about:blank".equalsIgnoreCase(schemeString)) {
                // about:blank replays lastUrl. A handled scheme such as "tel:123" goes through
                // handleUri again and reopens the dialer. Anything else, such as the last asset
                // page, is reloaded in the view.
                uri = Uri.parse(lastUrl);
                boolean foundHandledUri = false;
                if (uri != null) {
                    String lastScheme = uri.getScheme();
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme) ) {
                        foundHandledUri = true;
                    }
                }
                if (foundHandledUri) {
                    handleUri(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;

            } else {
                // The default case records the URL and lets the WebView load it.
                lastUrl = schemeString;
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * The loading flag is cleared and the refresh indicator collapsed. Cookies are flushed so
         * they outlast the session.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description,
                                          String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The API 24+ overload and the string overload both end in handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Deprecated in API Level 24; see shouldOverrideUrlLoading(WebView, WebResourceRequest).
            if (url == null || url.equals("")) {
                // A null or empty URL is swallowed: it is recorded in lastUrl and true stops any
                // load.
                lastUrl = url;
                return true;
            }

            return handleUri(view, Uri.parse(url));
        }
    }

    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota grows to double the estimate, so an estimated 5 MB database gets 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {
            // When the feature is off, the prompt is denied without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Handle user specified permissions
            if (ContextCompat.checkSelfPermission(Html95187.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html95187.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Already allowed
                callback.invoke(origin, true, false);
                // If both location permissions are already held, access is granted at once and
                // nothing is parked.
                return;
            }

            // Request GPS permissions and let user allow or deny
            pendingGeoCallback = callback;
            // The callback is parked here and answered later by the dialog's cancel paths or by
            // onRequestPermissionsResult.
            pendingGeoOrigin = origin;
            // The rationale dialog is shown when either permission was denied before. OK starts
            // the real request, while Cancel or dismissing the dialog denies at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Html95187.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            Html95187.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button defers the answer to onRequestPermissionsResult. The
                        // negative button answers immediately.
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission.
                                ActivityCompat.requestPermissions(Html95187.this,
                                        locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Deny permissions.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Cancelling
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog, for example with the back key, counts as a
                        // denial.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                (new AlertDialog.Builder(Html95187.this))
                        .setMessage(getString(R.string.location_permission_request))
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // Request permission directly
                ActivityCompat.requestPermissions(Html95187.this,
                        locationPermissions, 1);
            }

        }

    } 
}
