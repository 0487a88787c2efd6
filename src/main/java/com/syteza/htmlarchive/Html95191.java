/*
 * Shows HTML content in a WebView inside a toolbar activity. The page is an asset page named by an
 * intent extra, the restored history, or a default URL from resources. onCreate configures the
 * WebView and attaches two clients: a chrome client that answers geolocation prompts and database
 * quota requests, and a view client that sends clicked links to the dialer, mail, map, market or
 * other apps by scheme. pageLoading and refreshItem together drive the refresh animation whether
 * the menu is built before or after a page starts loading. Pause and resume are forwarded to the
 * WebView and switch cookie syncing off and on.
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

/**
 * Most screen behaviour (toolbar, ads, analytics, parent navigation) is supplied through the base
 * activity's overridable hooks, which this class answers with fixed values or resources.
 */
public class Html95191 extends AndromoActivity {

    /**
     * Assigned in onCreate. invokeWebViewMethod and the refresh handler still null-check it before
     * use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every caller checks it before expanding or
     * collapsing the action view.
     */
    MenuItem refreshItem;

    /**
     * Requested together under request code 1, the same code onRequestPermissionsResult looks for.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    int lastRequestCode = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int defaultMode = -1;

    private boolean externalHandling = false; // Always prevent in-app browser from loading external links
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it to catch up
     * on a load that began before the menu existed.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * GeoChromeClient. While false, every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Holds a pending WebView geolocation prompt while a runtime permission request or rationale
     * dialog is outstanding. It is paired with geoOrigin and both are cleared once
     * onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95191_activity_title);

        // Creates the cookie sync singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the package name, so each installed package gets its
        // own path.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from API 21, so older
        // devices keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives pinch zoom, overview loading and wide viewport together. The on-screen
        // zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Download Listener
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whatever app views this URL and MIME type. If none
                // exists, IntentHelper.openUrl is tried, and only if that also finds no app is a
                // toast shown.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html95191" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Neither saved state nor a navigation extra is present, so the default URL from the
            // string resource is loaded.
            webView.loadUrl(getString(R.string.Html95191_webview_content));
        }

        // Fills the content ad slot. onDelayedAdLoad repeats the same call for ads loaded later.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95191_activity_title);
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
        // Reachability of the parent screen is delegated to the shared checker with the "material"
        // key.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before this menu existed, startRefreshAnimation had no item to
        // expand then, so the animation is started now.
        if (pageLoading) {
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

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history. Only when there is no history
        // left does it fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh reloads the current page and reports the item as handled. Every other item goes
        // to the base class.
        if (id == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause is looked up by name through reflection. If the method is absent or
        // fails, the call is skipped silently.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only answers the location request (code 1) that has a pending prompt. The prompt is
        // allowed only if every result is granted; an empty result array, as for a cancelled
        // request, counts as a denial. For example, [GRANTED, DENIED] gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permissionGranted = false;
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            geoCallback.invoke(geoOrigin, permissionGranted, false);
            // The pending prompt is cleared so a later permission result cannot answer it a second
            // time.
            geoCallback = null;
            geoOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // Writes the WebView history into the bundle that onCreate passes to restoreState.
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
     * Grows storage quotas on request and settles geolocation prompts against runtime location
     * permissions.
     */
    private final class GeoChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 1,000,000 bytes yields
            // a quota of 2,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The last argument, false, asks the WebView not to retain the decision, so each
            // prompt from an origin is asked again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if ((ContextCompat.checkSelfPermission(Html95191.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(Html95191.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // Both location permissions are already held, so the origin is allowed at once
                // without any request.
                callback.invoke(origin, true, false);
            } else {
                // Stored so the asynchronous permission result, or the dialog below, can answer
                // this prompt later.
                geoCallback = callback;
                geoOrigin = origin;
                // When the system says a rationale should be shown, a dialog explains the request
                // first. OK then requests the permissions, while Cancel or dismissing the dialog
                // denies the prompt directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95191.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html95191.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Html95191.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95191.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialogInterface) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(Html95191.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(dialogCancelListener).create().show();
                } else {
                    // No rationale is needed, so the permissions are requested straight away and
                    // the answer arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html95191.this, LOCATION_PERMISSIONS, 1);
                }
            }
        }

    }

    /**
     * Tracks page-load state for the refresh item and decides, link by link, whether the WebView
     * loads a URL or another app handles it.
     */
    private final class LinkWebViewClient extends WebViewClient {

        /**
         * The last URL routed or loaded. The about:blank case in routeUrl replays it.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the refresh animation and flushes cookies to storage once the page is done.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default response, so every request is loaded normally.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-empty URLs go through routeUrl. A null or empty URL is recorded and the load is
            // cancelled by returning true.
            if (url != null && !url.equals("")) {
                return routeUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * The API 24+ overload. Both overloads end in routeUrl, so link handling matches on every
         * version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return routeUrl(view, uri);
        }

        /**
         * Records the URL before trying to launch, so lastUrl changes even when no app is found.
         * It returns false after showing the toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. The
         * checks run in order: app links, tel, sms/smsto, mailto, geo, market, vnd.youtube,
         * external handling, the webkit asset page, about:blank, and finally a plain load.
         */
        private boolean routeUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            // App links are always consumed, whether or not opening them succeeds. A failure only
            // adds a toast naming the URI.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95191.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            Html95191.this.getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Opened with ACTION_DIAL, which shows the number in the dialer rather than placing
            // the call.
            if ("tel".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri),
                        5432),
                        R.string.dialer_not_available);
                return true;
            }

            // SMS links are launched through launchIntentForUri, which builds the intent for the
            // given scheme, only while externalHandling is false.
            if ((!externalHandling)
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory
                        .prepareUri(uri,
                            5432), scheme);
                return true;
            }

            // Mail, map, market and video links all open with ACTION_VIEW, each with its own toast
            // text if no app can handle them. They are consumed even when the launch fails.
            if ("mailto".equals(scheme)) {
                startActivityForUrl(
                        Intent.ACTION_VIEW, IntentFactory
                                .prepareUri(uri,
                                        5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startActivityForUrl(
                        Intent.ACTION_VIEW, IntentFactory
                                .prepareUri(uri,
                                        5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startActivityForUrl(
                        Intent.ACTION_VIEW, IntentFactory
                                .prepareUri(uri,
                                        5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startActivityForUrl(
                        Intent.ACTION_VIEW, IntentFactory
                                .prepareUri(uri,
                                        5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs that UriUtils says belong in the WebView are loaded there. Any other URI is
            // converted and opened outside the app. Every other path through this block, including
            // failures, consumes the URL.
            if (externalHandling) {
                String appUrlString = null;
                Uri appUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriStr;
                        return false;
                    }

                    appUri = IntentFactory.toExternalUri(uri);
                    appUrlString = appUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), appUrlString);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = appUrlString;
                    return true;
                } catch (Exception ex) {
                    // The error message picks the most useful form to show: the formatted original
                    // if it belonged in the WebView, the converted URI if conversion got that far,
                    // or the raw original otherwise.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                Html95191.this
                                        .getString(
                                                R.string.failed_to_open_url,
                                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (appUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                Html95191.this
                                        .getString(
                                                R.string.failed_to_open_url,
                                                UriUtils.toDisplayString(appUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = appUrlString;
                        return true;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                Html95191.this
                                        .getString(
                                                R.string.failed_to_open_url,
                                                UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriStr;
                }
                return true;
            }

            // This exact asset URL is allowed to load without being recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(uriStr)) {
                return false;
            }

            // A blank page replays the previous URL. For example, if lastUrl was a mailto link, it
            // is routed to the mail app again; if it was an https page, the WebView reloads it.
            if ("about:blank".equalsIgnoreCase(uriStr)) {
                Uri lastUri = Uri.parse(lastUrl);
                String lastScme = null;
                boolean loadLast = false;
                if (lastUri != null) {
                    lastScme = lastUri.getScheme();
                    if ("andromo".equals(lastScme)
                            || "tel".equals(lastScme)
                            || "mailto".equals(lastScme)
                            || "geo".equals(lastScme)
                            || "market".equals(lastScme)
                            || "vnd.youtube".equals(lastScme)
                            || "sms".equals(lastScme)
                            || "smsto".equals(lastScme)) {
                        loadLast = true;
                    }
                }
                if (loadLast) {
                    routeUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Anything not matched above is recorded and loaded by the WebView.
            lastUrl = uriStr;
            return false;
        }

        /**
         * Records the URL, then starts an activity for the action. On any failure it shows the
         * toast only if toastId is nonzero, and returns false.
         */
        private boolean startActivityForUrl(String action, Uri uri, int toastId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (toastId != 0) {
                    Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name. It does nothing when the view is null,
     * and it ignores a missing method, denied access or an exception thrown by the method.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator. onPageFinished collapses it
     * again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
}
