/*
 * Hosts a WebView that shows HTML pages bundled in the app's assets and hands links the page
 * cannot show itself to other apps. onCreate sets up the WebView and attaches two clients:
 * ArchiveWebChromeClient handles database quota and geolocation prompts, and ArchiveWebViewClient
 * routes links and tracks page loads. It then loads an asset page named in the intent, the saved
 * history, or a default URL from resources. The clients share activity state: pageLoading and
 * refreshMenuItem drive the refresh spinner, and pendingGeoCallback and pendingGeoOrigin carry a
 * geolocation prompt across the runtime permission request until onRequestPermissionsResult
 * answers it.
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

public class Html95054 extends AndromoActivity {
    /**
     * Passed to requestPermissions with request code 1, which is the code
     * onRequestPermissionsResult matches to finish a pending geolocation prompt.
     */
    private static String[] locationPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, which is why every use
     * checks for null first.
     */
    MenuItem refreshMenuItem;
    WebView webView;

    int defaultIndex = -1;
    private int savedIndex = -1;

    /**
     * When true, ordinary links go through the external branch of handleUrl, and sms/smsto links
     * skip their own branch and take that external path.
     */
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can show the
     * spinner again if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * When false, every geolocation prompt is denied at once and onCreate leaves WebView
     * geolocation switched off.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives four zoom and viewport settings in onCreate, so they are turned on or off
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while a rationale dialog or permission request is
     * open; onRequestPermissionsResult answers it and then clears both pending fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Answers the WebView's storage quota and geolocation requests, using the activity's flags and
     * runtime permissions.
     */
    private final class ArchiveWebChromeClient extends WebChromeClient {
        /**
         * For an estimated size of 1,000,000 bytes the new quota is 2,000,000; the current quota
         * and total usage are not consulted.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Resolves a prompt in one of three ways: deny at once, grant at once when both location
         * permissions are held, or defer the answer until the user responds to a dialog or the
         * system permission request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                GeolocationPermissions.Callback callback) {
            // The third argument false tells the WebView not to remember the decision, so the page
            // can prompt again later.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // We have to check for dangerous permissions manually.
            if (ContextCompat.checkSelfPermission(Html95054.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html95054.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission already granted, simply call back and return.
                callback.invoke(origin, true, false);
                // Returning here leaves the pending fields untouched, because no later answer is
                // needed.
                return;
            }
            // Save the callback, since we need the user to grant an access first.
            pendingGeoCallback = callback;
            // The dialog handlers and onRequestPermissionsResult read these two fields to answer
            // the WebView after the user responds.
            pendingGeoOrigin = origin;
            // Otherwise, check if we should display rationale first for permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95054.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html95054.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Request again on click.
                String permissionRationale = getString(
                        R.string.location_permission_request);
                // A single listener serves both buttons, and the which argument tells them apart.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This will trigger onRequestPermissionResult() with a result.
                                ActivityCompat.requestPermissions(Html95054.this,
                                        locationPermissions, 1);
                                break;
                            // Declining in the rationale dialog answers the saved callback with a
                            // denial and sends no system permission request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Simply cancel the request.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                // Pressing back or tapping outside the dialog triggers the cancel listener, which
                // also denies, so every way of closing the dialog answers the WebView.
                new android.support.v7.app.AlertDialog.Builder(Html95054.this)
                        .setMessage(permissionRationale)
                        .setPositiveButton(android.R.string.ok, handler)
                        .setNegativeButton(android.R.string.cancel, handler)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin,
                                        false, false);
                            }
                        })
                        .create()
                        .show();
            } else {
                // Permission not granted, asking it.
                ActivityCompat.requestPermissions(Html95054.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads the URL itself or another app takes
     * it, and keeps the spinner and cookies in step with page loads.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Records the last URL routed, so that when an about:blank load follows, handleUrl can
         * replay or reload it.
         */
        String lastUrl = "";

        /**
         * Returns true when an activity starts and false, after a toast, on any exception;
         * handleUrl reports the link as handled either way.
         */
        private boolean launchUriIntent(Uri uri, String urlScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, urlScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A messageId of 0 suppresses the toast, so the caller can fail silently.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returning true means the activity dealt with the URL and the WebView must not load it;
         * false lets the WebView load it. The scheme checks come before the openExternally branch,
         * so tel, mailto, geo, market and vnd.youtube links always go to other apps.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String uriScheme = uri.getScheme();
            String lunchUrlString = uri.toString();

            // App links are checked first; the link counts as handled even when opening fails, so
            // the WebView never tries to load it.
            if (UriUtils.isAppLink(uri)) {
                boolean result = IntentHelper.openAppLink(Html95054.this, uri);
                if (!result) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(uriScheme)) {
                // The tel URI is converted to a dial URI before it is prepared, and the dialer
                // opens with the number filled in instead of placing a call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(
                        UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // When openExternally is true, sms and smsto links fall through to the external branch
            // below instead.
            if (!openExternally && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), uriScheme);
                return true;
            }
            if ("mailto".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode every remaining URL is opened outside the app unless UriUtils marks
            // it for the WebView, and every path through this block except that one returns true.
            if (openExternally) {
                Uri originalUri = uri;
                try {
                    // URLs meant for the WebView return false here, so the WebView loads them
                    // itself.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = lunchUrlString;
                        return false;
                    }
                    uri = IntentFactory.toExternalUri(uri);
                    lunchUrlString = uri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), lunchUrlString);
                    } catch (ActivityNotFoundException ane) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = lunchUrlString;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(originalUri)) {
                        Toast.makeText(getApplicationContext(), getString(
                                R.string.failed_to_open_url, UriUtils.formatForDisplay(
                                UriUtils.toDisplayString(originalUri))), Toast.LENGTH_SHORT).show();
                    } else if (uri != null) {
                        Toast.makeText(getApplicationContext(), getString(
                                R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = lunchUrlString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(
                                R.string.failed_to_open_url, UriUtils.toDisplayString(originalUri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = lunchUrlString;
                    return true;
                }
            }
            // The bare asset directory URL is loaded by the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(lunchUrlString)) {
                return false;
            }
            // about:blank replays the previous URL. For example, after a mailto link lastUrl holds
            // that mailto URI, so a following about:blank re-sends it to the mail app instead of
            // showing an empty page.
            if ("about:blank".equalsIgnoreCase(lunchUrlString)) {
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        // The recursion is one level deep. lastUri has one of the schemes above, so
                        // it cannot reach this about:blank branch again.
                        handleUrl(view, lastUri);
                        return true;
                    }
                }
                // For any other previous URL, reloading it takes the place of the blank page.
                view.loadUrl(lastUrl);
                return true;
            }
            // An ordinary URL is recorded and left for the WebView to load.
            lastUrl = lunchUrlString;
            return false;
        }

        /**
         * Older String overload: a null or empty URL is recorded and consumed, so the WebView
         * loads nothing.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }
            return handleUrl(view, Uri.parse(urlString));
        }

        /**
         * The request-based overload used on API 24 and above sends its URL through the same
         * handleUrl routing.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        /**
         * Clears the loading flag, collapses the spinner and flushes cookies to storage after
         * every page.
         */
        @Override
        public final void onPageFinished(final WebView view, final String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Sync cookies on each page load.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Marks the page as loading before the spinner is shown, so a menu built later still
            // sees the current load.
            pageLoading = true;
            showRefreshSpinner();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description,
                final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * The spinner is the refresh item's action view: expanding it here shows the spinner, and
     * onPageFinished collapses it.
     */
    protected final void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void invokeWebViewMethod(String name) {
        // Calls the named no-argument WebView method by reflection, ignoring failures.
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters; a name that does not
                // match is skipped without error.
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95054_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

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
        return;
    }

    /**
     * The order matters: the cookie manager and clients are set up before any URL is loaded, and
     * the ad is requested last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95054_activity_title);

        // Creates the shared CookieSyncManager that onPause, onResume and onPageFinished later get
        // through getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Set up web view's basics.
        webView.setWebChromeClient(new ArchiveWebChromeClient());
        // WebView geolocation is enabled only when the activity flag allows it, which matches the
        // early denial in the chrome client.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for a package p it is
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Apply the zoom settings.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom can stay on while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Configure downloads.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // Downloads first go to an app that can view the MIME type, then to a generic URL
                // open, and finally to a toast when neither exists.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ane) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Two things can tell us what to load here:
        // 1) Intent data
        // 2) Saved instance state
        // Saved instance state takes precedence when the activity is recreated.

        String navigationPage = "";
        // Reads the page extra; a missing extra gives null, which the checks below treat the same
        // as an empty string.
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            navigationPage = "file:///android_asset/Html95054" + navigationPage;
            webView.loadUrl(navigationPage);
        } else if (savedInstanceState != null) {
            // Saved WebView history is used whenever the activity is recreated.
            webView.restoreState(savedInstanceState);
        } else {
            // With no extra and no saved state, the start page is the URL held in a string
            // resource.
            webView.loadUrl(getString(R.string.Html95054_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Requests an ad into the content ad layout from the webview_main layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Keeps the item for later spinner updates; if a load began before the menu existed, the
        // spinner appears right away.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshSpinner();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Runs the same ad request as onCreate when the parent signals a delayed load.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // The back key first walks back through the WebView history, and only on the first page
        // does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items other than refresh go to the parent; refresh reloads the current page, which
        // starts the spinner through onPageStarted.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie syncing mirror the order of the calls in
        // onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Only request code 1 with a pending prompt is handled here; every other case goes to the
     * parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty or includes nothing but PERMISSION_DENIED.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result counts as denied, and any entry that is not granted denies;
                    // for example, granted plus denied gives false.
                    boolean allowed = grantResults.length > 0;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Clearing both fields stops a later result from answering the same callback
                    // twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending request: falls through to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // The WebView resumes before cookie syncing restarts, the reverse of onPause.
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * The bundle holds the WebView state that onCreate restores when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // WebView history goes into the same bundle that onCreate passes to restoreState.
        super.onSaveInstanceState(bundle);
    	// Save the state of the WebView.
    	webView.saveState(bundle);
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
        // This layout must contain webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
