/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a URL loads in place or
 * is handed to another app. onCreate configures the WebView and attaches a ChromeClient for
 * geolocation prompts and storage quotas and a UrlLoadingClient that routes URLs by scheme. It
 * then loads a page named by an intent extra, restores saved state, or loads a default URL from
 * resources. The clients share activity fields: pageLoading and refreshMenuItem tie page-load
 * events to the refresh action view. pendingGeoCallback and pendingGeoOrigin carry a geolocation
 * prompt across the runtime permission request until onRequestPermissionsResult answers it.
 * Lifecycle callbacks pause and resume the WebView and cookie syncing and save its history.
 */
package com.syteza.htmlarchive;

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
import java.lang.reflect.Method;

public class Html95149 extends AndromoActivity {

    /**
     * Answers the WebView's storage-quota and geolocation callbacks, using the activity's flags
     * and its runtime location permissions.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota ignores the current quota and totalQuota and is twice the estimated
            // size, so an estimate of 5 MB yields a 10 MB quota.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            // With geolocationEnabled false, every origin is denied at once without asking the
            // user or the system.
            if(geolocationEnabled) {
                // Both fine and coarse location must be granted to answer immediately; if either
                // is missing, the answer is deferred until the user responds.
                if (ContextCompat.checkSelfPermission(Html95149.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Html95149.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Stored so the dialog or onRequestPermissionsResult can answer later; a
                    // second prompt before the first is answered overwrites these, so only the
                    // latest origin gets a reply.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The system reports a rationale is due when the user has denied before, so an
                    // explanation dialog comes first; otherwise permissions are requested
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95149.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95149.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String rationaleText = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests both permissions with request code 1, which
                                // onRequestPermissionsResult matches; Cancel denies at once. The
                                // final false means the decision is not retained for the origin.
                                switch (which) {
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95149.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back press or an outside tap counts as a
                        // denial, so the page still receives an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html95149.this)
                                .setMessage(rationaleText)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html95149.this, locationPermissions, 1);
                    }
                } else {
                    // Permissions are already held, so the origin is allowed for this request
                    // only, not remembered.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation by scheme and tracks page loading; lastUrl remembers the most recent
     * URL handled so an about:blank navigation can return to it.
     */
    private final class UrlLoadingClient extends WebViewClient {
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag keeps a menu created later from showing progress, and the refresh
            // item's action view is collapsed if the menu already exists.
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Flushes cookies gathered during the load to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before showRefreshProgress so that, if the menu does not exist yet,
            // onCreateOptionsMenu can still expand the refresh item when it is built.
            pageLoading = true;
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and later; both overloads end up in handleUrlLoading.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * Records the URI and builds the intent through IntentHelper, using the scheme as the log
         * prefix. Any exception shows a toast and returns false, though callers return true either
         * way.
         */
        private boolean launchIntentForUri(Uri uri, String logPrefix) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, logPrefix);
                startActivity(intent);
                return true;
            } catch (Exception e) {

                Toast.makeText(Html95149.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Starts an intent with an explicit action; any exception returns false, and an error
         * resource id of 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorStringResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringResId != 0) {
                    Toast.makeText(Html95149.this.getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, and false
         * to let the WebView load it. Checks run in order: app links, then fixed schemes, then
         * external handling, then the asset and about:blank cases.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95149.this, uri)) {
                    Toast.makeText(Html95149.this.getApplicationContext(), Html95149.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is converted to a dial URI and sent with ACTION_DIAL, which opens the
                // dialer with the number filled in but places no call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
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
            } else if (externalHandling) {
                // Declared outside the try so the catch can tell how far it got; a null intentUri
                // means the conversion itself failed.
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    // This inner catch only covers a missing handler; other exceptions from
                    // openUrl go to the outer catch, which reports the converted URL.
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;

                } catch (Exception e) {
                    // Each failure path still returns true, so the WebView never loads a URL whose
                    // external hand-off failed; the toast shows the most specific URL available.
                    if (UriUtils.shouldLoadInWebView(uri)) {

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                        return true;

                    } else if (intentUri != null) {

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();

                        lastUrl = intentUrl;
                        return true;
                    } else {

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    boolean isSpecialScheme = "andromo".equals(scheme)
                            || "tel".equals(scheme)
                            || "mailto".equals(scheme)
                            || "geo".equals(scheme)
                            || "market".equals(scheme)
                            || "vnd.youtube".equals(scheme)
                            || "sms".equals(scheme)
                            || "smsto".equals(scheme);
                    if (isSpecialScheme) {
                        handleUrlLoading(view, uri);
                        return true;
                    }

                }

                view.loadUrl(lastUrl);
                return true;
            }

            // Default case: the URL is remembered and the WebView loads it.
            lastUrl = url;
            return false;
        }

    }

    /**
     * Requested together under request code 1, which both requestPermissions calls use and
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ParentChecker navigationHelper =
            new AndromoActivity.ParentChecker();

    WebView webView;
    int unusedCounter = -1;
    MenuItem refreshMenuItem;
    private int unusedIndex = -1;
    /**
     * When false, only the listed special schemes leave the WebView; when true, any URL that
     * UriUtils does not keep in the WebView is sent to other apps.
     */
    private boolean externalHandling = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
     */
    private boolean zoomEnabled = true;

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a no-argument WebView method by name through reflection. A missing method or a failed
     * call is silently skipped, and a null webView makes this a no-op.
     */
    @SuppressLint("NewApi")
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }

        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95149_activity_title);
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
        // Parent reachability is decided by the shared ParentChecker for this activity under the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95149_activity_title);

        // The sync manager must exist before getInstance is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // The WebView geolocation setting follows the same flag that ChromeClient checks.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlLoadingClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies are set only from Lollipop on, the API level
        // these calls need.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are first offered to an app that views the URL with its MIME type; if none
        // exists, the bare URL goes to IntentHelper.openUrl, and a toast shows if that also finds
        // no app.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String htmlPageToLoad = "";
        Intent intent = getIntent();
        if (intent != null) {
            htmlPageToLoad = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // The extra is used only on first creation; on recreation the saved WebView history wins,
        // and with neither the default URL from resources loads.
        if (savedInstanceState == null && htmlPageToLoad != null && !htmlPageToLoad.equals("")) {
            String url = "file:///android_asset/Html95149" + htmlPageToLoad;
            webView.loadUrl(url);
        } else {
            // Saved state is restored when the activity is recreated.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html95149_webview_content));
            }
        }

        // Loads the ad into the content ad layout at the default placement.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // If a page started loading before the menu existed, its progress is shown now.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshProgress();
        }

        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again into the same layout once the delayed load fires.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back steps through WebView history first; only at the start of history does it fall
        // through and leave the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.refresh:
                // Reloading restarts the page, which triggers onPageStarted and the refresh
                // progress again.
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, then stops cookie syncing; onResume undoes both
        // in mirror order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is answered here; other results go to the
        // superclass.
        if (requestCode == 1
                && pendingGeoCallback != null
                && pendingGeoOrigin != null) {

            // Approval needs a non-empty result with every entry granted. An empty array from an
            // interrupted request denies, and a result of fine granted and coarse denied, [0, -1],
            // also denies.
            boolean approved = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {

                    approved = false;
                    break;
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, approved, false);
            // Cleared so a repeated or late result cannot invoke the same callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView through reflection and restarts cookie syncing stopped in onPause.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state is read back in onCreate when the activity is recreated.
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
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

}
