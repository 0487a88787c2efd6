/*
 * Shows HTML pages bundled in the app's assets in a WebView inside a toolbar activity, and hands
 * links with special schemes to other apps. onCreate configures the WebView and picks the first
 * page from an intent extra, saved state or a string resource. It also installs two inner clients:
 * UrlWebViewClient decides for each link whether the WebView loads it or an Intent is launched,
 * and WebChromeHandler answers storage-quota and geolocation prompts. Page-load callbacks set the
 * shared pageLoading flag and expand or collapse the refresh menu item. A geolocation prompt that
 * needs a runtime permission stores its callback and origin in fields until
 * onRequestPermissionsResult answers it.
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
import java.lang.reflect.Method;

/**
 * The permission list and parent checker are static and shared by every instance; the WebView, the
 * menu item and the flags below belong to each activity.
 */
public class Html95152 extends AndromoActivity {


    /**
     * Requested together with request code 1. A page's location prompt is allowed without asking
     * only when both permissions are already granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static ParentChecker parentChecker = new ParentChecker();
    int noValue = -1;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so each use checks it first.
     */
    MenuItem refreshItem;
    WebView webView;
    private int savedIndex = -1;
    /**
     * When true, links that match none of the fixed schemes go through the external-routing branch
     * of handleUrl, and sms links skip their own branch. It is false as declared, and the code
     * shown never sets it.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built after a load has begun
     * still shows the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and WebChromeHandler refuses every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single flag drives zoom support, built-in zoom, overview mode and wide viewport in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both pending fields must be non-null for onRequestPermissionsResult to treat request code 1
     * as a geolocation answer, and that method clears them after replying.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (this.webView == null) {
            return;
        }
        try {
            // Called with "onPause" and "onResume" from the matching lifecycle methods. The lookup
            // goes by name through reflection, so a missing or failing method leaves the WebView
            // running instead of throwing.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(this.webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e2) {
        } catch (InvocationTargetException e3) {
        }
    }

    // Returns false if the decoded path of the URL contains a parent-directory segment
    private static boolean isWithinAssetFolder(String url) {
        // getPathSegments returns decoded segments, so an encoded slash becomes a literal
        // character inside one segment. Splitting on both slash and backslash catches a ".."
        // hidden that way. Example: a path of a%2F..%2Fb gives the segment a/../b, which splits
        // into a, .., b and returns false. A URL with no path returns true.
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.split("[\\\\/]")) {
                if ("..".equals(part)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The expanded action view of the refresh item is the loading indicator, and onPageFinished
     * collapses it. Before the menu exists this does nothing, and onCreateOptionsMenu repeats the
     * call if a load is already under way.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95152_activity_title);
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
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html95152_activity_title);
        // The sync manager must exist before getInstance() is used in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new WebChromeHandler());
        // Geolocation is switched on in the settings only when the flag is set; the chrome client
        // refuses prompts on its own check of the same flag.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Legacy database storage goes to the app's private databases directory, built from the
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop, so they are
        // applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are switched on only from API 8, above Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The on-screen zoom buttons stay hidden even when pinch zoom is enabled.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Each download is handed to another app. First an ACTION_VIEW Intent carries the URL and
        // MIME type, then IntentHelper.openUrl gets the URL alone, and a toast shows only when
        // both attempts find no activity.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95152.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95152.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95152.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so page can be null after this.
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // The navigation extra is appended directly to the asset prefix, so it is loaded only on a
        // fresh start and only if it adds no ".." step. A recreated activity restores its saved
        // state, and otherwise the default page loads.
        if (bundle == null && page != null && !page.equals("") && isWithinAssetFolder("file:///android_asset/Html95152" + page)) {
            this.webView.loadUrl("file:///android_asset/Html95152" + page);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(getString(R.string.Html95152_webview_content));
        }
        // onDelayedAdLoad requests an ad into the same layout again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is captured here because page callbacks may already have run, and pageLoading
        // tells whether to show the indicator at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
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
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks back through the WebView history first and leaves the
        // activity only when there is no history.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here. The reload fires onPageStarted, which shows the
        // indicator again. The event counts as consumed even when webView is null.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stops while the activity is in the background;
        // onResume reverses both steps in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 belongs to the geolocation request only while a callback is pending. Any other
        // result, or one that arrives after the pending fields were cleared, goes to the
        // superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is granted only when the result array is non-empty and every entry is
        // PERMISSION_GRANTED. For example, {granted, granted} grants, {granted, denied} denies, and
        // an empty array (an interrupted request) denies.
        boolean granted = false;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    granted = true;
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    i++;
                }
            }
        }
        // The last argument false tells the WebView not to remember the decision, so the origin is
        // asked again next time. Clearing the fields makes a later result with code 1 fall through
        // to the superclass.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving the WebView history here is what lets onCreate call restoreState when the bundle
        // is non-null.
        this.webView.saveState(bundle);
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
     * Decides for each navigation whether the WebView loads the URL (false) or the link is handed
     * off (true). It keeps the most recent URL in lastUrl so that a following about:blank can
     * replay it.
     */
    private final class UrlWebViewClient extends WebViewClient {
        String lastUrl;

        private UrlWebViewClient() {
            this.lastUrl = "";
        }

        private boolean launchUriIntent(Uri uri, String scheme) {
            // lastUrl is recorded before the launch, so it holds this URI even when no app can
            // open it. Any exception shows a toast and yields false.
            this.lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95152.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Checks run in a fixed order: app links, tel, sms and smsto (only while external handling
         * is off), mailto, geo, market, vnd.youtube, then either external routing or the WebView
         * rules. Because app links are tested first, a URI that isAppLink accepts never reaches
         * the scheme checks. A result of true means the WebView must not load the URL itself.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95152.this, uri)) {
                    Toast.makeText(Html95152.this.getApplicationContext(), Html95152.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                if (!Html95152.this.externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                // Each remaining URL is either left to the WebView when shouldLoadInWebView says
                // so, or converted by toExternalUri and opened in another app. Either way lastUrl
                // ends up on the URL actually used.
                if (Html95152.this.externalSchemeHandling) {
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
                            Toast.makeText(Html95152.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception e2) {
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            Toast.makeText(Html95152.this.getApplicationContext(), Html95152.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        } else if (externalUri != null) {
                            Toast.makeText(Html95152.this.getApplicationContext(), Html95152.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        } else {
                            Toast.makeText(Html95152.this.getApplicationContext(), Html95152.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = url;
                        return true;
                    }
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    if ("about:blank".equalsIgnoreCase(url)) {
                        // Re-handle the last URL when a blank page replaces it
                        boolean isAppScheme = false;
                        Uri lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            String lastScheme = lastUri.getScheme();
                            // If the recorded URL has one of the app-handled schemes, it goes
                            // through handleUrl again so the same external app opens, instead of
                            // the WebView loading that scheme. Any other recorded URL is loaded
                            // directly. Example: if lastUrl has scheme geo, an about:blank sends
                            // that geo URI back through handleUrl.
                            if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                                isAppScheme = true;
                            }
                        }
                        if (isAppScheme) {
                            handleUrl(webView, lastUri);
                            return true;
                        }
                        // Returning true after loadUrl replaces the blank page with the last URL
                        // instead of showing it.
                        webView.loadUrl(this.lastUrl);
                        return true;
                    }
                    // Ordinary URLs are recorded and left for the WebView to load.
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * As in launchUriIntent, lastUrl is set before the attempt, and a messageId of 0
         * suppresses the toast. Every caller in handleUrl ignores the result and returns true, so
         * a failed launch still keeps the WebView from loading the link.
         */
        private boolean launchIntent(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Html95152.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // With pageLoading cleared, a menu built later does not start the indicator. sync
            // writes the finished page's cookies to storage.
            Html95152.this.pageLoading = false;
            if (Html95152.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95152.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Html95152.this.pageLoading = true;
            // Each page start, including the reloads from the refresh item, expands the loading
            // indicator.
            Html95152.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // This overload runs on API 24 and later and passes the request's Uri straight to
            // handleUrl; older platforms call the String overload below.
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is blocked without being parsed, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }

    /**
     * Supplies the WebView's browser-level callbacks: it enlarges the database quota and allows
     * geolocation only behind the flag and the runtime permissions.
     */
    private final class WebChromeHandler extends WebChromeClient {
        private WebChromeHandler() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is twice the estimated size; an
            // estimate of 5 MB gives 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html95152.this.geolocationEnabled) {
                // With the flag off, every origin is refused without a prompt, and the decision is
                // not retained.
                callback.invoke(origin, false, false);
                return;
            }
            // Both fine and coarse location must be granted. Otherwise the callback and origin
            // are stored so onRequestPermissionsResult can answer them later.
            if (ContextCompat.checkSelfPermission(Html95152.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html95152.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Html95152.this.pendingGeoCallback = callback;
                Html95152.this.pendingGeoOrigin = origin;
                // When Android advises a rationale for either permission, a dialog explains the
                // request first; otherwise the system request is made right away.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95152.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95152.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The negative button denies. The positive button
                            // requests with code 1, the code matched in
                            // onRequestPermissionsResult.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95152.this.pendingGeoCallback.invoke(Html95152.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95152.this, Html95152.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without a button denies the pending origin, the same
                    // as the negative button.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html95152.this.pendingGeoCallback.invoke(Html95152.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html95152.this).setMessage(Html95152.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                // Request code 1 is the code onRequestPermissionsResult matches in order to answer
                // the stored callback.
                ActivityCompat.requestPermissions(Html95152.this, Html95152.locationPermissions, 1);
                return;
            }
            // Both permissions are already held, so the prompt is allowed at once, nothing is
            // stored, and the decision is not retained.
            callback.invoke(origin, true, false);
        }
    }
}
