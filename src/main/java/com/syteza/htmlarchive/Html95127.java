/*
 * Shows bundled HTML pages or a default content URL in a WebView, and onCreate configures it for
 * JavaScript, storage, cookies, zoom and downloads. Lifecycle callbacks pause and resume the
 * WebView by reflection, start and stop cookie syncing, and save and restore its history in the
 * instance-state bundle. NavigationClient intercepts each navigation and sends tel, sms, mailto,
 * geo, market, vnd.youtube and app links to other apps through intents. It remembers the last
 * handled URL so it can recover when about:blank arrives. ChromeClient answers location prompts
 * and may park the prompt's callback and origin in fields that onRequestPermissionsResult later
 * answers for request code 1. The loading flag is shared between page callbacks and menu creation,
 * so a menu built mid-load still shows the loading state.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html95127 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and ChromeClient
     * allows a prompt without asking only when both are already granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared across instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so the page callbacks and showLoadingState check it
     * before expanding or collapsing it.
     */
    MenuItem refreshItem;
    int pendingRequestCode = -1;
    private int pendingState = -1;
    /**
     * Nothing in this class sets it to true. While it is false, sms and smsto links go to
     * launchUriIntent and ordinary links load in the WebView. When true, handleUrl opens any link
     * that UriUtils does not keep in the WebView outside the app.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because a
     * page can start loading before the menu exists.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
     * prompt without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a location prompt awaiting the user's answer, set together with geoOrigin.
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName) {
        // getMethod finds only public methods. InvocationTargetException is swallowed as well, so
        // an exception thrown inside the WebView method is also lost.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing before the menu is created, which is why onCreateOptionsMenu checks the loading
     * flag again once the item exists.
     */
    protected final void showLoadingState() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95127_activity_title);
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
        // Reachability is delegated to the shared static helper with the fixed key "material".
        return helper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html95127_activity_title);
        // Created before any page loads, so the CookieSyncManager.getInstance calls in onPause,
        // onResume and onPageFinished have an instance to use. getInstance throws
        // IllegalStateException without it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any load, so prompts and navigations from the first
        // page reach them.
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new NavigationClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name. For a package "a.b" the path is
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From API 21, compatibility mode relaxes mixed-content blocking.
        // Third-party cookies, which are off by default there, are also enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is enabled by the line above.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to other apps rather than saved. The handler first tries
        // ACTION_VIEW with the reported MIME type, then IntentHelper.openUrl with the URL alone. A
        // toast appears only if both throw ActivityNotFoundException.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html95127.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95127.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95127.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // getStringExtra returns null when the extra is absent, so both null and the initial empty
        // value mean no page was requested.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A page extra is loaded on a fresh start. A recreated activity restores the WebView
        // history saved in onSaveInstanceState, and a fresh start without an extra loads the
        // default content.
        if (bundle != null || page == null || page.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Html95127_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html95127" + page);
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse it later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showLoadingState();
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

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks the WebView history first and reaches the activity only
        // when there is no page to go back to.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        // Returning true consumes the key, so the activity is not finished while the WebView has
        // history to go back to.
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // A refresh tapped before the WebView exists is consumed without any action.
                if (this.webView == null) {
                    return true;
                }
                this.webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume starts it
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled here, the code both requestPermissions calls in
        // ChromeClient use, and only while a prompt is parked. Other results go to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // An empty result array, as with an interrupted request, counts as denied. Any entry other
        // than PERMISSION_GRANTED also denies.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The third argument false means WebView does not retain the decision, so later prompts
        // come back to onGeolocationPermissionsShowPrompt.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        // Clearing both fields means a later result for code 1 falls through to the superclass
        // instead of reusing a consumed callback.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the back/forward list into the bundle that onCreate later passes to restoreState
        // on recreation.
        this.webView.saveState(bundle);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the page's estimate, for example 10 MB for an estimated 5
            // MB, regardless of the current or total quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!Html95127.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95127.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95127.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Parked so the permission result or the dialog buttons can answer this prompt
                // later.
                Html95127.this.geoCallback = callback;
                Html95127.this.geoOrigin = origin;
                // When neither permission needs a rationale, the system request is made directly.
                // Otherwise a dialog explains the request first and its positive button makes the
                // same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95127.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95127.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html95127.this, Html95127.locationPermissions, 1);
                    return;
                }
                String message = Html95127.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button asks for the permissions. The negative button
                        // denies. Any other value is ignored.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html95127.this.geoCallback.invoke(Html95127.this.geoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html95127.this, Html95127.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // Cancelling the dialog, for example with back, denies the prompt just as the
                // negative button does.
                new android.support.v7.app.AlertDialog.Builder(Html95127.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Html95127.this.geoCallback.invoke(Html95127.this.geoOrigin, false, false);
                    }
                }).create().show();
            }
        }
    }

    private final class NavigationClient extends WebViewClient {
        /**
         * Records the last URL handled or sent out, so an about:blank navigation can replay it. It
         * starts as an empty string.
         */
        String lastUrl;

        private NavigationClient() {
            this.lastUrl = "";
        }

        /**
         * Records the URI before launching, so a following about:blank sees its scheme. Any
         * exception shows a toast and returns false. The caller ignores the result and still
         * reports the URL as handled.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95127.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95127.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it. Checks
         * run in a fixed order: app links, tel, sms and smsto when external schemes are off,
         * mailto, geo, market, vnd.youtube, then the external-scheme branch or the plain-WebView
         * fallbacks.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            boolean opensApp = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are checked before any scheme test. A failure only shows a toast, and the
            // URL still counts as handled.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95127.this, uri)) {
                    Toast.makeText(Html95127.this.getApplicationContext(), Html95127.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing a
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // When external schemes are on, sms and smsto skip this branch and reach the external
            // branch below.
            if (!Html95127.this.externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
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
            } else if (Html95127.this.externalSchemesEnabled) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95127.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95127.this.getApplicationContext(), Html95127.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(Html95127.this.getApplicationContext(), Html95127.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Html95127.this.getApplicationContext(), Html95127.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // On about:blank, a last URL whose scheme is in the list below is sent through
                // handleUrl again. Any other last URL is reloaded in the WebView, and the blank
                // page itself is never loaded.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri parse = Uri.parse(this.lastUrl);
                    if (parse != null) {
                        String lastScheme = parse.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            opensApp = true;
                        }
                    }
                    if (opensApp) {
                        handleUrl(webView, parse);
                        return true;
                    }
                    webView.loadUrl(this.lastUrl);
                    return true;
                }
                // Any other URL is recorded and loaded normally by the WebView.
                this.lastUrl = url;
                return false;
            }
        }

        /**
         * An errorMessageId of 0 suppresses the toast, though every caller in this class passes a
         * message. Like launchUriIntent, it records the URI before trying, so about:blank replays
         * see it.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Html95127.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html95127.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh item if the menu exists, and pushes
         * cookies to storage.
         */
        public final void onPageFinished(WebView webView, String url) {
            Html95127.this.loading = false;
            if (Html95127.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html95127.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Sets the flag before showing the state, so a menu created later in this load still sees
         * it.
         */
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Html95127.this.loading = true;
            Html95127.this.showLoadingState();
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        /**
         * Overload that receives a WebResourceRequest. Both overloads route through handleUrl, so
         * the routing rules apply whichever one WebView calls.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed without loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }
}
