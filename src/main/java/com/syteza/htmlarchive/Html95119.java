/*
 * Shows HTML content in a WebView inside a toolbar activity and decides for each link whether the
 * WebView loads it or another app receives it through an intent. PageChromeClient answers storage
 * quota and geolocation requests. When the runtime location permission is missing, it stores the
 * WebView callback and origin in fields, and onRequestPermissionsResult answers them later under
 * request code 1. PageLinkClient records the last routed URL so that a later about:blank can
 * replay it. It also sets the loading flag that onCreateOptionsMenu reads to expand the refresh
 * action view. onCreate configures the WebView and cookie sync before any page loads; the pause,
 * resume and save hooks keep the WebView and cookie sync in step with the activity.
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

public class Html95119 extends AndromoActivity {

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which can come after a page has started loading; every
     * use checks for null.
     */
    MenuItem refreshItem;

    int navigationIndex = -1;
    private int spareIndex = -1;
    /**
     * When true, ordinary links leave the WebView, and sms/smsto links skip their own branch and
     * reach the external branch of handleUrl instead.
     */
    private boolean openExternally = false;
    /**
     * Set true by onPageStarted and false by onPageFinished, so a menu created mid-load can still
     * show the refresh animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; when false,
     * every origin is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds one geolocation request while a permission dialog is open; a second prompt before the
     * answer overwrites the first.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Fine and coarse are requested together, and the result check requires every returned grant,
     * so both must be allowed.
     */
    private static String[] locationPermissions =
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Grants storage quota on demand and turns WebView geolocation prompts into runtime permission
     * requests.
     */
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimate, ignoring the current and total values; for
            // example, an estimate of 2 MB grants 4 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html95119.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html95119.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the decision is not retained, so the page is
                    // asked again on its next request.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, because the answer arrives asynchronously through the
                    // dialog listeners or onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // A rationale is due when the user has denied before; the dialog then explains
                    // first, and only OK goes on to the system request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95119.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95119.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the stored callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Html95119.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside touch denies the request,
                        // just as Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95119.this).setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No explanation is needed, so the system dialog is shown directly and its
                        // answer comes through onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95119.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off for this screen, so the request is denied without asking.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Routes each navigation. Returning true stops the WebView from loading the URL; returning
     * false lets it load.
     */
    private final class PageLinkClient extends WebViewClient {

        /**
         * Last URL routed or loaded. handleUrl reads it when about:blank arrives, to relaunch or
         * reload it.
         */
        String lastUrl = "";

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Records the URI, then starts an intent built for its scheme. Any exception, including no
         * matching app, shows a toast and returns false; handleUrl ignores the result.
         */
        private boolean launchIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent launchIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(launchIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same as launchIntent with a given action; a failResId of 0 suppresses the toast on
         * failure.
         */
        private boolean launchAction(String action, Uri uri, int failResId) {
            lastUrl = uri.toString();
            try {
                Intent launchIntent = new Intent(action, uri);
                startActivity(launchIntent);
            } catch (Exception e) {
                if (failResId != 0) {
                    Toast.makeText(getApplicationContext(), failResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Checks run in order: app links, then fixed intent schemes, then external mode, then the
         * asset root, then about:blank, and finally ordinary loading. The first match decides the
         * result.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95119.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. The URI is first converted by toDialUri.
                launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            // Only in in-app mode; with openExternally set, SMS links fall through to the external
            // branch below.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, URIs that shouldLoadInWebView accepts still load here; the rest
            // are converted and handed to an outside viewer.
            if (openExternally) {
                Uri versionedUrl = null;
                String externalUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    versionedUrl = IntentFactory.toExternalUri(uri);
                    externalUrl = versionedUrl.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    // Records the converted URL, not the original, so a following about:blank
                    // replays the external one.
                    lastUrl = externalUrl;

                    return true;

                } catch (Exception e) {
                    // Every failure path returns true, so the WebView never loads a URL that was
                    // meant to open externally. lastUrl becomes the converted URL only when
                    // conversion succeeded.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (versionedUrl != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(versionedUrl)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            // The asset root loads in place and does not update lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A blank page after a handled link: handle the previous link again or reload it
            if ("about:blank".equalsIgnoreCase(url)) {
                // Links to outside apps can leave a blank page behind. If the last URL used one of
                // the listed intent schemes, it is dispatched again; otherwise it is reloaded in
                // the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean uriHandled = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    uriHandled = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (uriHandled) {
                    // The recursion ends after one step, because lastUri has a listed scheme and
                    // so cannot be about:blank.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            // Ordinary page: remember it and let the WebView load it.
            lastUrl = url;
            return false;
        }

        /**
         * Used from API 24, where the request already carries a parsed Uri.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is blocked by returning true, and is still recorded in lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Defers to the default, so no request is answered locally.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            // Expands the refresh action view as a progress indicator; onPageFinished collapses
            // it.
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Writes the cookies from the finished page to storage; onCreate must already have
            // created the sync manager.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup or invocation
     * failures are swallowed, so the call does nothing where the method is missing, and nothing
     * when webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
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
     * Shared by onPageStarted and onCreateOptionsMenu, so the indicator appears whichever of them
     * happens second.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95119_activity_title);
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
        // CookieSyncManager.createInstance must come before any getInstance call in onPause,
        // onResume or onPageFinished.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95119_activity_title);

        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl, so the first navigation is already routed.
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageLinkClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed content uses compatibility mode and third-party cookies are
        // accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Tries an app that views the MIME type, then IntentHelper.openUrl, and shows a toast only
        // if both find no app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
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

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // Null when the extra is absent; the checks below treat null and empty alike.
            page = intent.getStringExtra("com.syteza.twiy6" + ".NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && page != null && !page.equals("")) {
            String url = "file:///android_asset/" + "Html95119" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95119_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is placed in contentAdLayout, which the layout from setContentView provides.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A load started before the menu existed could not expand the indicator, so it is expanded
        // here.
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad again into the same layout when the base class triggers a delayed load.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and falls to the activity only when no earlier page
        // exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                if (webView != null) {
                    // Reload re-fires onPageStarted, which expands the indicator again.
                    webView.reload();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers that match the geolocation request and have a stored callback are handled
        // here; all others go to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = false;
            // An empty result, as from an interrupted request, counts as denied. Every entry must
            // be granted, so [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                allowed = true;
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Cleared so that a later prompt starts with no stale callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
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

    /**
     * The WebView history saved here is restored in onCreate when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history goes into the same bundle that onCreate passes to restoreState.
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
        // Supplies the layout holding webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }
}
