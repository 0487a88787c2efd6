/*
 * Shows bundled asset pages or a configured start URL in a WebView inside a toolbar activity with
 * an ad slot. onCreate sets up the WebView's settings, clients and download listener, then chooses
 * the first page from the launch intent, the saved state or a string resource. Lifecycle callbacks
 * pause and resume the WebView and cookie syncing. The inner WebViewClient sends each navigation
 * through handleUrl, which passes special schemes to other apps and records lastUrl so that a
 * later about:blank load can be replaced. The inner WebChromeClient answers geolocation prompts,
 * possibly deferring the answer through geoCallback and geoOrigin until
 * onRequestPermissionsResult.
 */
package com.syteza.htmlarchive;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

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

public class HtmlArchiveActivity31 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult matches on that same code.
     */
    private static String[] locationPermissions = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    int unusedCounter = -1;
    private int unusedIndex = -1;
    /**
     * Selects between the two final branches of handleUrl. When false, sms and smsto go to
     * openIntentUri and other URLs load in the WebView while lastUrl is tracked. When true, URIs
     * that UriUtils does not keep in the WebView are converted and opened externally.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so a page
     * that started loading before the menu existed still gets the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Controls two things: whether onCreate enables geolocation in the WebView settings, and
     * whether onGeolocationPermissionsShowPrompt can grant a prompt. While it is false, every
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the pending geolocation prompt from the moment permissions are requested until
     * onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing method or a failed call is swallowed, and a null webView does nothing. Used for
     * onPause and onResume.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            }
        }
    }

    /**
     * refreshItem is null until onCreateOptionsMenu runs, so an earlier call does nothing. The
     * pageLoading flag makes up for that once the menu is inflated.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95069_activity_title);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95069_activity_title);

        // The instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        final String LOCAL_FILE_ROOT_URL = "file:///android_asset/Html95069";

        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        WebSettings webSettings = webView.getSettings();
        // All link navigation from now on is routed through ArchiveWebViewClient.handleUrl.
        webView.setWebViewClient(new ArchiveWebViewClient());

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Built from the app's package name: a package name p gives /data/data/p/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webSettings.setDatabasePath(databasePath);
        webSettings.setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance only exist from Lollipop on, hence
        // the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        webSettings.setBuiltInZoomControls(zoomEnabled);
        webSettings.setDisplayZoomControls(false);

        webSettings.setSupportZoom(zoomEnabled);
        webSettings.setLoadWithOverviewMode(zoomEnabled);
        webSettings.setUseWideViewPort(zoomEnabled);

        // The WebView saves no downloads itself. The URL and MIME type are offered to any app that
        // can view them. If none exists, IntentHelper.openUrl is tried, and if that also finds no
        // activity, a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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

        // getStringExtra returns null when the extra is absent, which the null check below covers.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A fresh start with a non-empty page loads that asset page. Any saved state is restored
        // whatever the extra holds, so recreation keeps the current page and history instead of
        // reloading the start page. Otherwise the URL comes from the string resource.
        if (savedInstanceState == null && page != null && !page.equals("")) {
            // Initial load of the WebView has been requested, using the "page" parameter
            String url = LOCAL_FILE_ROOT_URL + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // The state of the WebView is restored from the savedInstanceState parameter
            webView.restoreState(savedInstanceState);
        } else {
            // The WebView is loaded using webview_content string value in strings.xml
            webView.loadUrl(getString(R.string.Html95069_webview_content));
        }

        // The same ad load runs again in onDelayedAdLoad into this same layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Captured here so page callbacks can expand or collapse its action view later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the refresh item is handled here. reload() leads to onPageStarted, which starts the
        // refresh animation.
        switch (item.getItemId()) {
            case R.id.refresh:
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

        // Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
        // in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only answers a pending geolocation prompt: the request code must be 1 and a callback and
        // origin must be stored. Any other result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // All permissions are included inside the same request, so it is Ok to use a single grantResults array.
            boolean allPermissionGranted = false;
            // An empty grantResults array, as with a cancelled request, leaves the flag false. The
            // loop stops at the first denial, so [GRANTED, DENIED] gives false and [GRANTED,
            // GRANTED] gives true.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    allPermissionGranted = grantResult == PackageManager.PERMISSION_GRANTED;
                    if (!allPermissionGranted) {
                        break;
                    }
                }
            }

            // The final false asks the WebView not to retain the decision, so the next prompt asks
            // again. The fields are cleared so a later result cannot answer the same prompt twice.
            geoCallback.invoke(geoOrigin, allPermissionGranted, false);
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
        // This saved WebView state is what onCreate restores when the activity is recreated.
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
     * Handles storage quota and geolocation prompts for the WebView set up in onCreate.
     */
    private final class ArchiveChromeClient extends WebChromeClient {

        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size: a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the else branch denies the prompt immediately.
            if (geolocationEnabled) {
                // Check both location permissions together before continuing.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(HtmlArchiveActivity31.this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(HtmlArchiveActivity31.this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Ok, permission granted.
                    callback.invoke(origin, true, false);
                    return;
                } else {
                    // Stored before either the rationale dialog or the permission request, because
                    // the dialog listeners and onRequestPermissionsResult both read these fields.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If either permission needs a rationale, a dialog is shown first. OK goes on
                    // to the request with code 1, while Cancel or dismissing the dialog denies the
                    // prompt straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity31.this, ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(HtmlArchiveActivity31.this, ACCESS_COARSE_LOCATION)) {
                        String permissionRequest = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        ActivityCompat.requestPermissions(HtmlArchiveActivity31.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(HtmlArchiveActivity31.this).setMessage(permissionRequest).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // With no rationale needed, the request goes out directly, and the answer
                        // arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(HtmlArchiveActivity31.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
                return;
            }
        }
    }

    /**
     * lastUrl starts empty and is updated by most of handleUrl's branches and helpers. The
     * about:blank branch reads it to decide what to show instead.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        private ArchiveWebViewClient() {
        }

        /**
         * Records the URI in lastUrl before trying, so lastUrl changes even if starting the
         * activity fails. On failure it shows a toast and returns false.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is dealt with here and the WebView must not load it, or
         * false to let the WebView load it. Checks run in a fixed order: app links, tel, sms/smsto
         * when externalSchemeHandling is off, then mailto, geo, market and vnd.youtube, and
         * finally the externalSchemeHandling branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String uriScheme = uri.getScheme();
            String uriToString = uri.toString();

            // A failed app link shows a toast, yet still returns true, so the WebView never loads
            // the link itself.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(HtmlArchiveActivity31.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(uriScheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When externalSchemeHandling is on, sms and smsto skip this check and reach the
            // external branch below.
            if (!externalSchemeHandling) {
                if ("sms".equals(uriScheme) || "smsto".equals(uriScheme)) {
                    openIntentUri(IntentFactory.prepareUri(uri, 5432), uriScheme);
                    return true;
                }
            }

            // Each of these schemes is started with ACTION_VIEW through startIntentWithFallback,
            // and its own toast string is shown if no app is found. The branch returns true
            // whatever startIntentWithFallback returns.
            if ("mailto".equals(uriScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(uriScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(uriScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(uriScheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (externalSchemeHandling) {
                Uri androidIntentUri = null;
                String androidIntentUriToString = null;

                try {
                    // URIs that UriUtils keeps in the WebView are recorded and returned as false,
                    // so the WebView loads them.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriToString;
                        return false;
                    }
                    // Other URIs are converted and opened. A missing app only produces a toast,
                    // and the method still returns true with lastUrl set to the converted string.
                    androidIntentUri = IntentFactory.toExternalUri(uri);
                    androidIntentUriToString = androidIntentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), androidIntentUriToString);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = androidIntentUriToString;
                    return true;
                } catch (Exception ex) {
                    // Every failure shows a toast. lastUrl becomes the converted string only when
                    // the conversion had already produced a URI; otherwise it becomes the original
                    // URI. All three paths return true.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (androidIntentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(androidIntentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = androidIntentUriToString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriToString;
                    return true;
                }
            } else {
                // This exact asset URL is left for the WebView to load, without changing lastUrl.
                if ("file:///android_asset/webkit/".equals(uriToString)) {
                    return false;
                }

                // An about:blank load is replaced. If lastUrl had one of the listed custom
                // schemes, it is sent through handleUrl again; for example, a lastUrl of
                // "mailto:x" reopens the mail intent. Otherwise lastUrl is loaded back into the
                // WebView.
                if ("about:blank".equalsIgnoreCase(uriToString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean shouldHandleLastUri = false;
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();

                        // Custom schemes that are handled outside the WebView.
                        shouldHandleLastUri = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme)
                                || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
                    }
                    if (shouldHandleLastUri) {
                        handleUrl(view, lastUri);
                    } else {
                        // Otherwise reload the previous URL instead of about:blank.
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }
                // Every other URL is recorded before returning false, so a later about:blank can
                // fall back to it.
                lastUrl = uriToString;
            }

            return false;
        }

        /**
         * Records the target URI in lastUrl before starting the activity. It returns false after
         * any failure, and shows the toast only when the string id is non-zero.
         */
        private boolean startIntentWithFallback(String intentAction, Uri intentUri, int fallbackStringId) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(intentAction, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (fallbackStringId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh action view if the menu exists, and
            // flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag first lets onCreateOptionsMenu start the animation later if the
            // menu does not exist yet.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from API 24 on. Both overloads funnel into handleUrl, so the routing rules are kept
         * in one place.
         */
        @Override // For API >= 24
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl is set to that same
            // value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrl(view, uri);
        }
    }
}
