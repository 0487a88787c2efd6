/*
 * Shows a WebView that loads either a bundled asset page named by an intent extra or a start URL
 * from resources, and sends link clicks to other apps according to their scheme. Every navigation
 * goes through ArchiveWebViewClient.handleUrlOverride. It returns false to let the WebView load a
 * URL, or true after launching an intent, and it records the URL it handled in lastUrl.
 * ArchiveChromeClient answers a page's geolocation prompt at once when it can. Otherwise it parks
 * the callback and origin in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult delivers the answer under request code 1. Page start and finish
 * toggle pageLoading and the refresh item's action view, while the lifecycle overrides pause and
 * resume the WebView and cookie syncing and save its state.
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

public class Html95153 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and the result counts
     * as granted only if every entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Assigned in onCreateOptionsMenu and null until then, so every use first checks it.
     */
    MenuItem refreshMenuItem;
    WebView webView;
    /**
     * Static, so all instances of this activity share one checker.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    int pendingRequestCode = -1;
    private int lastPageIndex = -1;
    /**
     * When true, links that should not load in the WebView go to another app. Sms and smsto links
     * then also fall through to that branch instead of getting their own intent.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can still start the
     * refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation and again in the prompt handler; while it is
     * false every origin is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch feeds all five zoom and viewport settings in onCreate, so they always change
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the page's callback only while a permission request or rationale dialog is
     * outstanding; the result handler clears it and the origin after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Has three outcomes: deny at once when geolocation is off, grant when both permissions
         * are already held, or otherwise ask the user and answer later. The final false passed to
         * invoke tells the WebView not to retain the decision.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html95153.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95153.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95153.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored first because the answer arrives later, from the dialog buttons or from
                // onRequestPermissionsResult, which read these fields.
                Html95153.this.pendingGeoCallback = callback;
                Html95153.this.pendingGeoOrigin = origin;
                // The rationale dialog appears if the system asks for an explanation for either
                // permission; otherwise the request goes straight to the system.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95153.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95153.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String reason = Html95153.this.getString(com.syteza.htmlarchive.R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // The positive button starts the real request; the negative one denies without
                                // asking.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95153.this, Html95153.locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95153.this.pendingGeoCallback.invoke(Html95153.this.pendingGeoOrigin, false, false);
                                    return;
                            }
                        }
                    };
                    // Cancelling the dialog denies just as the negative button does, so the page's
                    // callback is answered on every path.
                    new android.support.v7.app.AlertDialog.Builder(Html95153.this).setMessage(reason).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Html95153.this.pendingGeoCallback.invoke(Html95153.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    // Returns here because the positive button makes the request; falling through
                    // would ask twice.
                    return;
                }
                ActivityCompat.requestPermissions(Html95153.this, locationPermissions, 1);
            }
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * The most recent URL loaded or handed off. It starts empty and is used to reload or
         * re-dispatch when an about:blank navigation arrives.
         */
        String lastUrl = "";

        private ArchiveWebViewClient() {
        }

        /**
         * Records the URI before trying, so lastUrl is updated even when no app can handle it; on
         * any exception it shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html95153.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95153.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when it consumes the navigation and false when the WebView should load it.
         * The checks run in this order: app links, tel, sms, mailto, geo, market and vnd.youtube,
         * then external handling, then the asset webkit root, then about:blank recovery. For
         * example, "tel:123" becomes a dial intent and returns true, while a plain http link with
         * openExternally false is stored in lastUrl and returns false.
         */
        private boolean handleUrlOverride(WebView view, Uri uriVar) {
            String scheme = uriVar.getScheme();
            String urlString = uriVar.toString();
            Uri webUri;
            String webScheme;
            if (UriUtils.isAppLink(uriVar)) {
                if (!IntentHelper.openAppLink(Html95153.this, uriVar)) {
                    Toast.makeText(Html95153.this.getApplicationContext(), Html95153.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(uriVar)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uriVar.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but places no call by
                // itself.
                launchActionForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uriVar), 5432), com.syteza.htmlarchive.R.string.dialer_not_available);
                return true;
            } else if (!Html95153.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uriVar, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uriVar, 5418), com.syteza.htmlarchive.R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uriVar, 5418), com.syteza.htmlarchive.R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uriVar, 5432), com.syteza.htmlarchive.R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uriVar, 5383), com.syteza.htmlarchive.R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95153.this.openExternally) {
                // Links the WebView should not load itself are handed to another app
                String urlToOpen = null;
                Uri generalizedUri = null;
                Toast toast;
                try {
                    // URLs the helper says belong in the WebView return false, so it loads them
                    // itself.
                    if (UriUtils.shouldLoadInWebView(uriVar)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    generalizedUri = IntentFactory.toExternalUri(uriVar);
                    urlToOpen = generalizedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), urlToOpen);
                    } catch (ActivityNotFoundException e) {
                        toast = Toast.makeText(Html95153.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    this.lastUrl = urlToOpen;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.shouldLoadInWebView(uriVar)) {
                        toast = Toast.makeText(Html95153.this.getApplicationContext(), Html95153.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uriVar))}), Toast.LENGTH_SHORT);
                    } else {
                        // If conversion succeeded before the failure, the message shows the
                        // converted URI and lastUrl records it.
                        if (generalizedUri != null) {
                            toast = Toast.makeText(Html95153.this.getApplicationContext(), Html95153.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(generalizedUri)}), Toast.LENGTH_SHORT);
                            toast.show();
                            this.lastUrl = urlToOpen;
                            return true;
                        }
                        toast = Toast.makeText(Html95153.this.getApplicationContext(), Html95153.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uriVar)}), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    this.lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // The asset webkit root loads in the WebView, and lastUrl is left unchanged.
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Retry the last requested URL instead of showing a blank page
                    webUri = Uri.parse(this.lastUrl);
                    boolean webUriSupported;
                    if (webUri != null) {

                        webScheme = webUri.getScheme();
                        // Only the listed schemes, which the branches above handle, count as
                        // supported; any other scheme is reloaded into the WebView instead.
                        if (!"andromo".equals(webScheme) && !"tel".equals(webScheme) && !"mailto".equals(webScheme) && !"geo".equals(webScheme) && !"market".equals(webScheme) && !"vnd.youtube".equals(webScheme) && !"sms".equals(webScheme) && !"smsto".equals(webScheme)) {
                            webUriSupported = false;
                        } else {
                            webUriSupported = true;
                        }
                    } else {

                        webUriSupported = false;
                    }
                    if (webUriSupported) {
                        // The recursive call cannot reach this about:blank branch again, because
                        // the URI carries one of the listed schemes rather than about:blank.
                        handleUrlOverride(view, webUri);
                        return true;
                    }
                    // Returning true cancels the blank navigation while the WebView loads the
                    // remembered URL.
                    view.loadUrl(this.lastUrl);
                    return true;
                }

                // Ordinary links are remembered and left for the WebView to load.
                this.lastUrl = urlString;
                return false;
            }
        }

        /**
         * Passing 0 as the message id suppresses the toast. lastUrl is recorded before the launch,
         * as in launchUriIntent.
         */
        private boolean launchActionForUri(String action, Uri uriVar, int failureMessageResId) {
            this.lastUrl = uriVar.toString();
            try {
                Intent intent = new Intent(action, uriVar);
                Html95153.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failureMessageResId != 0) {
                    Toast.makeText(Html95153.this.getApplicationContext(), failureMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Cleared before collapsing, so a menu created afterwards does not restart the
            // animation.
            Html95153.this.pageLoading = false;
            if (Html95153.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95153.this.refreshMenuItem);
            }
            // Pushes the cookies gathered during this load to persistent storage after every
            // finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Expands the refresh item's action view if the menu already exists; otherwise
            // onCreateOptionsMenu starts it from pageLoading.
            Html95153.this.pageLoading = true;
            Html95153.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Non-empty URLs go through the shared handler; null or empty ones are consumed by
            // returning true so the WebView loads nothing.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(view, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        /**
         * The overload for newer API levels receives a request object, and both overloads share
         * handleUrlOverride.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, ignoring a missing or
     * failing method. A null webView makes it a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.syteza.htmlarchive.R.string.Html95153_activity_title);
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
        return getResources().getStringArray(com.syteza.htmlarchive.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both clients and the settings are set up before any load, so the first navigation is already
     * intercepted and configured. Content is chosen last: saved state, then the asset page from
     * the extra, then the start URL.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.syteza.htmlarchive.R.string.Html95153_activity_title);
        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(com.syteza.htmlarchive.R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Keeps web database files inside the app's private data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources load on secure pages, and
            // third-party cookies are accepted for this WebView.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95153.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95153.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95153.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Saved WebView state is restored when the activity is recreated. A fresh start loads the
        // configured start URL.
        if (savedInstanceState != null || page == null || page.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(com.syteza.htmlarchive.R.string.Html95153_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html95153" + page);
        }
        // Runs on every creation, and onDelayedAdLoad repeats the same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.syteza.htmlarchive.R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(com.syteza.htmlarchive.R.id.refresh);
        // If a load began before the menu existed, onPageStarted found no item to animate, so the
        // animation starts here.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when no history is left does the default
        // key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; it reloads the current page and consumes the
        // event.
        if (item.getItemId() != com.syteza.htmlarchive.R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work while the activity is hidden and stops cookie syncing until
        // onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another code, or arriving when no geolocation prompt is pending, go to the
        // superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allPermissionsGranted = false;
        // An empty result array, as when the request is interrupted, counts as denied. So does any
        // single entry that is not granted.
        if (grantResults.length > 0) {
            allPermissionsGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }
        // Both fields are cleared after the answer, so a later result without a new prompt goes to
        // the superclass instead of reusing a stale callback.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allPermissionsGranted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the same bundle that onCreate passes to restoreState.
        this.webView.saveState(outState);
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
        // This layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(com.syteza.htmlarchive.R.layout.webview_main);
    }
}
