/*
 * Shows pages from a bundled HTML asset folder in a WebView, optionally starting at a page named
 * in the launching intent. onCreate configures the WebView and attaches a chrome client for
 * storage quota and geolocation prompts, a view client that routes links, and a download listener
 * that hands files to other apps. Geolocation permission handling is split between ChromeWebClient
 * and onRequestPermissionsResult, which share pendingLocationCallback and pendingLocationOrigin
 * under request code 1. Page start and finish events flip the loading flag, which drives the
 * refresh action view; the options menu restarts that animation if it is created while a page is
 * still loading.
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

public class Html95031 extends AndromoActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult grants location only
     * when every entry comes back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared across instances; isParentReachable asks it whether the parent is reachable with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    WebView webView;
    int sentinelFlag = -1;
    MenuItem refreshItem;
    private int sentinelCounter = -1;
    /**
     * When false, sms and smsto links go to launchIntent and ordinary links load inside the
     * WebView. When true, sms links skip that branch and, like other unmatched links, reach the
     * external-open branch of handleUrl.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a page has already started loading.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeWebClient; while false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's answer callback while a runtime permission request or rationale dialog
     * is pending; onRequestPermissionsResult answers through it and then clears both pending
     * fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // Returns true if the page path does not step out of the archive's asset folder
    private static boolean isPageInsideArchive(String page) {
        // The page is appended to the asset prefix, and getPathSegments returns decoded segments,
        // so an encoded "%2e%2e" is also seen as "..". For example, "/sub/../x.html" yields the
        // segment ".." and is rejected.
        Uri uri = Uri.parse("file:///android_asset/Html95031" + page);
        for (String segment : uri.getPathSegments()) {
            // Splitting on slash and backslash catches separators that only appear after decoding.
            // For example, the segment "a%2F..%2Fb" decodes to "a/../b", which contains a ".."
            // part.
            for (String part : segment.split("[/\\\\]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by name, ignoring it if unavailable
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item, which is why that method
     * checks loading and calls this again.
     */
    final protected void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95031_activity_title);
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
        return themeHelper.isReachable(this, "material");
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
        setToolbarTitle(R.string.Html95031_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which rely on the instance existing.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        // Read only once here, so changing the flag after creation does not change this WebView
        // setting.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView's web database files in the app's own databases directory under its
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Only Lollipop and later have these APIs: mixed content is loaded in compatibility mode,
        // and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin state setting is applied only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons, so zooming stays available by pinch gesture only when
        // zoomEnabled is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                // First tries a viewer for the URL and its MIME type. If no such viewer exists, it
                // falls back to IntentHelper.openUrl, and if that also finds no app, it shows a
                // toast.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // getStringExtra returns null when the extra is absent, so the empty default here can be
        // replaced by null; the check below handles both cases.
        String stringExtra = "";
        Intent intent = getIntent();
        if (intent != null) {
            stringExtra = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A recreated activity restores its saved state. On a fresh start a navigation page passed
        // in the intent is loaded, and the default content only when no page was given.
        if (savedInstanceState != null || stringExtra == null || stringExtra.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html95031_webview_content));
            }
        } else if (isPageInsideArchive(stringExtra)) {
            webView.loadUrl("file:///android_asset/Html95031" + stringExtra);
        } else {
            // A requested page that climbs out of the archive folder is ignored, and the default
            // content is shown instead.
            webView.loadUrl(getString(R.string.Html95031_webview_content));
        }
        // Loads the ad into the content ad layout at the default placement; onDelayedAdLoad
        // repeats the same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // onPageStarted may have fired before the menu existed, when startRefreshAnimation had no
        // item to expand; this restores the animation for a load still in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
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
        // Back steps through the WebView history first and leaves the
        // activity only when there is no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; a tap on it reloads the current page when the
        // WebView exists.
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
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume undoes both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or results arriving with no pending prompt, go to the
        // superclass untouched.
        if (requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Granted only if at least one result came back and every result is
        // PERMISSION_GRANTED. An empty array, as from an interrupted request, counts as denied.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // Passing false for retain means the WebView does not remember the decision, so the page's
        // next location request prompts again. The pending fields are then cleared so a later
        // result cannot answer a stale callback.
        pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle that onCreate later passes to restoreState.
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

    private final class ChromeWebClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, a 5 MB estimate raises the quota to 10
            // MB.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // When both fine and coarse location are already granted, the page is allowed at
                // once without retaining the decision, and nothing is stored as pending.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95031.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95031.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before any dialog or request, because onRequestPermissionsResult and the
                // dialog listeners answer through these fields rather than the local callback.
                pendingLocationCallback = callback;
                pendingLocationOrigin = origin;
                // If the system says either permission needs a rationale, a dialog explains the
                // request first. Otherwise the permission request goes straight out with code 1.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95031.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95031.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String title = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener accept = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Cancel denies the pending origin directly. OK starts the runtime
                            // request, whose result reaches onRequestPermissionsResult. Other
                            // button values do nothing.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95031.this, locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html95031.this).setMessage(title).setPositiveButton(android.R.string.ok, accept).setNegativeButton(android.R.string.cancel, accept).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    }).create().show();
                    return;
                } else {
                    ActivityCompat.requestPermissions(Html95031.this, locationPermissions, 1);
                    return;
                }
            }
            // Reached only when geolocation is disabled; the page is denied without retaining the
            // decision.
            callback.invoke(origin, false, false);
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * The URL most recently handled or launched. handleUrl reads it when the WebView navigates
         * to about:blank, to replay an external launch or reload the last page.
         */
        String lastUrl = "";

        /**
         * Records the URI before launching, so a later about:blank navigation can replay it. Any
         * launch failure shows the given message, unless the message id is 0, and returns false;
         * callers in handleUrl ignore the result and consume the link anyway.
         */
        private boolean launchActionUri(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchActionUri, but the intent is built by IntentHelper from the URI and scheme,
         * and a failure always shows the no-app message.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it. Checks run in order: app links, tel, sms or smsto (only when not opening
         * externally), mailto, geo, market, vnd.youtube, external-open mode, the webkit asset URL,
         * and finally ordinary pages.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                // A failed app-link launch only shows a toast; the link is still consumed and
                // recorded in lastUrl.
                if (!IntentHelper.openAppLink(Html95031.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Uses ACTION_DIAL, so the dialer opens with the number filled in rather than
                // placing the call.
                launchActionUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri cUri = null;
                try {
                    // Even in external mode, URIs that UriUtils says belong in the WebView are
                    // recorded and left for the WebView to load.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // The link is converted before being opened outside, and lastUrl records the
                    // converted form rather than the original link.
                    cUri = IntentFactory.toExternalUri(uri);
                    url = cUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                        lastUrl = url;
                        return true;
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception e2) {
                    // Any exception in the external path still consumes the link. The toast names
                    // the original URI when it belongs in the WebView, otherwise the converted URI
                    // if conversion had succeeded, and otherwise the original.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (cUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(cUri)}), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // An about:blank navigation is treated as a return from an external launch. If
                // lastUrl has one of the listed special schemes, handleUrl runs on it again to
                // relaunch the app; otherwise lastUrl is reloaded in the WebView. For example,
                // after a "tel:" link, lastUrl holds the prepared tel URI and the dialer opens
                // again.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri waitingUri = Uri.parse(lastUrl);
                    boolean restoreContent = false;
                    if (waitingUri != null) {
                        String lastScheme = waitingUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            restoreContent = true;
                        } else {
                            restoreContent = false;
                        }
                    }
                    if (restoreContent) {
                        handleUrl(view, waitingUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Ordinary pages are recorded and left for the WebView to load.
                    lastUrl = url;
                    return false;
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state begun in onPageStarted, collapses the refresh action view,
            // and flushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            // Starts the refresh animation if the menu item already exists; otherwise
            // onCreateOptionsMenu starts it once the menu is built.
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload, used from API 24 on, passes its URL to the same
            // handleUrl routing as the string overload.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything; lastUrl still takes that
            // value, so a later about:blank would reload it.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }
}
