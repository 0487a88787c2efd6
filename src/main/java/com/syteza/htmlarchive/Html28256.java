/*
 * Shows HTML content in a WebView inside a toolbar activity. It loads one of three things: a page
 * from the bundled asset folder named by an intent extra, a default URL from resources, or the
 * state saved before recreation. PageViewClient decides, for each navigation, whether the WebView
 * loads it or an outside app receives it, and keeps the last handled URL in lastUrl so an
 * about:blank navigation can replay it. ChromeClient grants, refuses or defers geolocation
 * prompts; a deferred prompt parks its callback and origin in activity fields until
 * onRequestPermissionsResult or the rationale dialog answers it. Page start and finish toggle
 * pageLoading and the refresh item's action view, and lifecycle callbacks pause and resume the
 * WebView and cookie syncing.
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

public class Html28256 extends AndromoActivity {
    /**
     * Both permissions are requested together with request code 1, and onRequestPermissionsResult
     * treats only that code as a geolocation answer.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means "not set"; onCreate fills in the app's default color only when the value is still
     * -1.
     */
    int customWindowColor = -1;
    private int pendingIndex = -1;
    /**
     * Decides whether sms and smsto links go through openExternalUri and whether ordinary links
     * are handed to outside apps or kept in the WebView.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set when a page starts and cleared when it finishes, so a menu created in the middle of a
     * load can still start the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Read when the WebView settings are built in onCreate and again on each geolocation prompt;
     * while it is false, every prompt is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * These two fields hold a single deferred geolocation prompt. A later prompt overwrites them,
     * and onRequestPermissionsResult clears both after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html28256_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.customWindowColor == -1) {
            this.customWindowColor = AppColors.getDefaultColor(this);
        }
        setToolbarTitle(R.string.Html28256_activity_title);
        // Must run before any CookieSyncManager.getInstance call, and onPause, onResume and
        // onPageFinished all make one.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // The setting is only switched on here, so a false flag leaves the WebView default in
        // place; it is set before any page loads.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving /data/data/<package>/databases/ for the
        // app's WebView databases.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance both need API 21, hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pages open zoomed out to fit the screen and pinch zoom works,
        // while setDisplayZoomControls(false) keeps the on-screen zoom buttons hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is first offered to any app that can view the URL with its MIME type. If none
        // can, it goes through IntentHelper.openUrl, and if that also finds no app, a toast is
        // shown.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html28256.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html28256.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html28256.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Starts empty so a missing intent falls through to the default URL; getStringExtra can
        // still return null, and the next test handles that.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Saved state takes priority over the extra, so recreation restores the history instead of
        // reloading. Without saved state, a null or empty page name loads the default URL from
        // resources.
        if (savedInstanceState != null || pageName == null || pageName.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html28256_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html28256" + pageName);
        }
        // Fills the content ad slot; onDelayedAdLoad loads into the same slot again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // onPageStarted can fire before the menu exists, when startRefreshAnimation finds
        // refreshItem null; checking pageLoading here starts the animation late.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // The refresh item is consumed even when there is no WebView to reload.
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history written here is read back by restoreState in onCreate.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause is called by name through reflection, and cookie syncing stops while the
        // activity is hidden; onResume reverses both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView. A
     * missing method, an access failure or an exception thrown inside the method is swallowed, so
     * the call then does nothing visible. A null WebView is skipped.
     */
    private void invokeWebViewMethod(String thisMethod) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(thisMethod, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is no
        // history.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code, or an answer that arrives with no deferred prompt parked, goes
        // to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Granted only if there are results and every one of them was granted
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // The last argument (retain) is false, so the WebView does not remember this answer and
        // asks again on the next prompt.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    /**
     * Expands the refresh item's action view; onPageFinished collapses it. The null check covers
     * page loads that start before the menu is inflated.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * Last URL this client handled or let load. shouldOverrideUri replays it when the WebView
         * navigates to about:blank.
         */
        String lastUrl;

        private PageViewClient() {
            this.lastUrl = "";
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html28256.this.pageLoading = true;
            Html28256.this.startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html28256.this.pageLoading = false;
            if (Html28256.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html28256.this.refreshItem);
            }
            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        /**
         * The request-based callback used from API 24 takes the same path as the string version
         * below.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed (true) without loading anything.
            if (url != null && !url.equals("")) {
                return shouldOverrideUri(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through to the default behaviour unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Returns true when the URL is handled here and the WebView must not load it, and false to
         * let the WebView load it. The order of checks matters: app links, tel, and sms or smsto
         * (only while externalOpenEnabled is false) come first. Then mailto, geo, market and
         * vnd.youtube, which do not depend on the flag. After those, the flag picks the external
         * browser path; otherwise the URL loads in place. For example, a geo: link starts
         * ACTION_VIEW and returns true.
         */
        private boolean shouldOverrideUri(WebView view, Uri urlUri) {
            String scheme = urlUri.getScheme();
            String urlString = urlUri.toString();
            // An app link is consumed even when it fails to open; the toast shows its display
            // form.
            if (UriUtils.isAppLink(urlUri)) {
                if (!IntentHelper.openAppLink(Html28256.this, urlUri)) {
                    Toast.makeText(Html28256.this.getApplicationContext(), Html28256.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = urlUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with a number converted by UriUtils.toDialUri, not
                // with a call started directly.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(urlUri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html28256.this.externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalUri(IntentFactory.prepareUri(urlUri, 5432), scheme);
                return true;
            } else {
                // These schemes are checked before externalOpenEnabled, so they leave the WebView
                // whatever the flag's value.
                if ("mailto".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Html28256.this.externalOpenEnabled) {
                    Uri externalUri = null;
                    String browserCompatibleUrl = null;
                    try {
                        if (UriUtils.shouldLoadInWebView(urlUri)) {
                            this.lastUrl = urlString;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(urlUri);
                        browserCompatibleUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), browserCompatibleUrl);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(Html28256.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = browserCompatibleUrl;
                        return true;
                    } catch (Exception e4) {
                        if (UriUtils.shouldLoadInWebView(urlUri)) {
                            Toast.makeText(Html28256.this.getApplicationContext(), Html28256.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(urlUri))), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlString;
                            return true;
                        } else if (externalUri != null) {
                            Toast.makeText(Html28256.this.getApplicationContext(), Html28256.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = browserCompatibleUrl;
                            return true;
                        } else {
                            Toast.makeText(Html28256.this.getApplicationContext(), Html28256.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlString;
                            return true;
                        }
                    }
                } else if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else {
                    // about:blank triggers a replay of lastUrl. If the last URL had one of the
                    // listed non-web schemes, it goes through this method again; otherwise the
                    // WebView loads it. So after a tel link, the dialer is opened again, and after
                    // an http page, that page is reloaded.
                    if ("about:blank".equalsIgnoreCase(urlString)) {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        boolean containsExample = false;
                        if (lastUri != null) {
                            String lastUriScheme = lastUri.getScheme();
                            if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                                containsExample = true;
                            }
                        }
                        if (containsExample) {
                            shouldOverrideUri(view, lastUri);
                        } else {
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    }
                    // Any remaining URL loads in the WebView and becomes the new lastUrl.
                    this.lastUrl = urlString;
                    return false;
                }
            }
        }

        /**
         * Records the URL as lastUrl before trying, then starts the intent built by
         * IntentHelper.createIntent. Any exception shows a toast and returns false.
         */
        private boolean openExternalUri(Uri urlUri, String scheme) {
            this.lastUrl = urlUri.toString();
            try {
                Html28256.this.startActivity(IntentHelper.createIntent(urlUri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html28256.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Records lastUrl before starting the intent, so it is set even if no app answers. A
         * fallbackResourceId of 0 suppresses the toast on failure.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackResourceId) {
            this.lastUrl = uri.toString();
            try {
                Html28256.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (fallbackResourceId != 0) {
                    Toast.makeText(Html28256.this.getApplicationContext(), fallbackResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 1,000,000 bytes gets a
            // quota of 2,000,000.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html28256.this.geolocationEnabled) {
                // When both location permissions are already held, the origin is allowed at once
                // and no state is parked.
                if (ContextCompat.checkSelfPermission(Html28256.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html28256.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The prompt is parked so the permission result or the dialog can answer it later.
                Html28256.this.pendingGeoCallback = callback;
                Html28256.this.pendingGeoOrigin = origin;
                // If the system says a rationale is due for either permission, a dialog explains
                // why before anything is requested; otherwise permissions are requested directly
                // below.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html28256.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html28256.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String rationale = Html28256.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The negative button refuses the origin. The positive button requests
                            // both permissions with code 1 and is answered in
                            // onRequestPermissionsResult. One listener serves both buttons.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html28256.this.pendingGeoCallback.invoke(Html28256.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html28256.this, Html28256.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without pressing a button refuses the origin, just
                    // like the negative button.
                    new AlertDialog.Builder(Html28256.this).setMessage(rationale).setPositiveButton(android.R.string.ok, ocl).setNegativeButton(android.R.string.cancel, ocl).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Html28256.this.pendingGeoCallback.invoke(Html28256.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // The answer arrives in onRequestPermissionsResult under request code 1.
                ActivityCompat.requestPermissions(Html28256.this, Html28256.locationPermissions, 1);
                return;
            }
            // Reached only while geolocationEnabled is false; the origin is refused without
            // asking.
            callback.invoke(origin, false, false);
        }
    }
}
