/*
 * Shows bundled HTML archive pages, or a default content URL, in a WebView and passes links it
 * cannot show itself to other apps. onCreate sets up the WebView. It installs GeoChromeClient for
 * storage quota and geolocation prompts, and PageViewClient for link routing and load progress. It
 * then picks the first page from the intent extra, the saved state or a string resource.
 * PageViewClient's start and finish callbacks flip pageLoading, which the options menu reads to
 * expand or collapse the refresh spinner. Geolocation prompts that need a runtime permission park
 * their callback and origin in fields until onRequestPermissionsResult answers request code 1.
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

public class Html95061 extends AndromoActivity {
    /**
     * Both permissions are requested together under request code 1, and the result handler needs
     * every entry granted before it allows the origin.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable asks
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int pendingIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, sms and smsto links skip launchUriIntent, and non-local links are opened outside
     * the WebView by handleUrlOverride's external branch.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves the WebView geolocation setting off and GeoChromeClient denies
     * every prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together, so one flag switches zooming
     * and overview layout as a unit.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a prompt must wait for the system permission dialog;
     * a code 1 result is ignored unless both are non-null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Returns whether the archive page path stays inside the archive asset folder.
    private static boolean isArchivePage(String page) {
        // Uri.getPath returns the decoded path, so an escaped "%2e%2e" is checked as "..".
        // Example: "/index.html" yields segments "", "android_asset", "Html95061", "index.html"
        // and passes. "/../x" contains ".." and is rejected.
        String path = Uri.parse("file:///android_asset/Html95061" + page).getPath();
        if (path == null) {
            return false;
        }

        // Backslashes become slashes first, so a page such as "..\\x" is split into a ".." segment
        // and rejected as well.
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Invokes a no-argument WebView method by reflection; failures are ignored.
    private void callWebViewMethod(String methodName) {
        // webView is null until onCreate assigns it, so a call before then does nothing.
        if (webView == null) {
            return;
        }

        try {
            // getMethod only finds public methods; a name missing on the running platform throws
            // NoSuchMethodException, which is swallowed, so pause and resume degrade to no-ops.
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshItem; that method catches up by
     * calling this when pageLoading is already true.
     */
    protected final void showRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95061_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only delegates; a back key press the WebView can handle is consumed in onKeyDown first and
     * never reaches here.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Html95061_activity_title);
        // Must run before any CookieSyncManager.getInstance call in onPause, onResume or
        // onPageFinished, since getInstance throws IllegalStateException without it.
        CookieSyncManager.createInstance(this);
        // Later methods such as onKeyDown and onSaveInstanceState dereference webView without a
        // null check, so they rely on this lookup succeeding.
        this.webView = (WebView) this.findViewById(R.id.webView1);
        // Geolocation prompts and database quota requests only reach this activity through this
        // client.
        this.webView.setWebChromeClient(new GeoChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Stores WebSQL databases under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and third-party cookies need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works without on-screen buttons, since display
        // controls are off, and pages open zoomed out to fit a wide viewport.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // A download is handed to any app that views this URL and MIME type. If none exists,
            // IntentHelper.openUrl is tried, and if that also finds no app a short toast is shown.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Html95061.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95061.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95061.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        // getStringExtra returns null when the extra is absent, which the check below handles
        // alongside the empty string.
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // On a fresh start a page from the intent is loaded. A recreated activity, or an absent,
        // empty or rejected page, falls back to restoring the bundle, and failing that to the
        // default content string.
        if (savedInstanceState == null && page != null && !page.equals("") && isArchivePage(page)) {
            String pageUrl = "file:///android_asset/Html95061" + page;
            this.webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            // Restores the history written by webView.saveState in onSaveInstanceState instead of
            // loading a fresh page.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html95061_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Cached so showRefreshSpinner and onPageFinished can expand and collapse the refresh
        // action view later.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.showRefreshSpinner();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the same ad request into the same layout that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history before it leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            // Returning true consumes the key, so the activity stays open while WebView history
            // remains.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if (this.webView != null) {
                // Reload re-fires onPageStarted, which expands the spinner again.
                this.webView.reload();
            }
            return true;
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView by reflection; stopSync here pairs with startSync in onResume.
        this.callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or a code 1 result with no parked prompt, go to the
        // superclass untouched.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Granted only if every requested permission was granted
        boolean granted = true;
        // An empty result array, which happens when the request is interrupted, counts as denied.
        // Any entry other than PERMISSION_GRANTED denies; {granted, denied} gives false.
        if (grantResults.length > 0) {
            int count = grantResults.length;
            int index = 0;

            while (true) {
                if (index >= count) {
                    break;
                }

                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }

                ++index;
            }
        } else {
            granted = false;
        }

        // retain is false, so the WebView does not remember the answer. Clearing both fields
        // afterwards makes a later stray code 1 result fall through to the superclass.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        this.callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the WebView history into the bundle that onCreate restores when the activity is
        // recreated.
        this.webView.saveState(bundle);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    private final class GeoChromeClient extends WebChromeClient {
        private GeoChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the origin is refused without any dialog.
            if (!Html95061.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95061.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95061.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Parked here so onRequestPermissionsResult, or the dialog's cancel handlers, can
                // answer the same origin later.
                Html95061.this.pendingGeoCallback = callback;
                Html95061.this.pendingGeoOrigin = origin;
                // The explanation dialog appears only when the system reports that a rationale
                // should be shown for either permission; otherwise the permission request starts
                // at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95061.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95061.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Html95061.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // The negative button denies the origin. The positive button
                            // starts the system permission request. Its result arrives in
                            // onRequestPermissionsResult.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95061.this.pendingGeoCallback.invoke(Html95061.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95061.this, Html95061.locationPermissions, 1);
                                // The positive case falls into this empty default, so nothing else
                                // runs after the request starts.
                                default:
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        // Dismissing the dialog by back or an outside tap denies the origin just
                        // like the negative button.
                        public final void onCancel(DialogInterface dialog) {
                            Html95061.this.pendingGeoCallback.invoke(Html95061.this.pendingGeoOrigin, false, false);
                        }
                    };
                    (new android.support.v7.app.AlertDialog.Builder(Html95061.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html95061.this, Html95061.locationPermissions, 1);
                }

            }
        }
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * Records the last URL routed through this client; the about:blank branch retries it. It
         * starts empty rather than null.
         */
        String lastUrl;

        private PageViewClient() {
            this.lastUrl = "";
        }

        /**
         * lastUrl is recorded before launching, so an about:blank retry sees this URI even when
         * the launch fails. Any exception counts as failure, and a zero message id suppresses the
         * toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html95061.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html95061.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper.createIntent with the link scheme; any failure
         * shows the generic no-app toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95061.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95061.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order: app
         * links, tel, sms or smsto (only when not opening externally), mailto, geo, market,
         * vnd.youtube, external mode, the webkit asset page, about:blank, then everything else.
         * Example: a tel: link dials and returns true, while an https link with openExternally
         * false just sets lastUrl and returns false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are tested before any scheme, so they win over every branch below.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95061.this, uri)) {
                    Toast.makeText(Html95061.this.getApplicationContext(), Html95061.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links use ACTION_DIAL, which opens the dialer without placing the call.
                this.launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95061.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95061.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;

                try {
                    // Local pages stay in the WebView, everything else is opened outside
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95061.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95061.this.getApplicationContext(), Html95061.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else {
                        if (externalUri != null) {
                            Toast.makeText(Html95061.this.getApplicationContext(), Html95061.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        } else {
                            Toast.makeText(Html95061.this.getApplicationContext(), Html95061.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = url;
                            return true;
                        }
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Returning false lets the WebView load this exact asset URL itself.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Retry the previous URL, routing it again if it was a special scheme
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean specialScheme = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    specialScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }

                if (specialScheme) {
                    this.handleUrlOverride(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            } else {
                // Ordinary links fall through to the WebView and are remembered for a later
                // about:blank retry.
                this.lastUrl = url;
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag before collapsing the spinner, so a menu built afterwards
            // does not expand it again.
            Html95061.this.pageLoading = false;
            if (Html95061.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95061.this.refreshItem);
            }

            // Flushes cookies set during this page load to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag first, so a menu not yet created can still show the spinner later from
            // onCreateOptionsMenu.
            Html95061.this.pageLoading = true;
            Html95061.this.showRefreshSpinner();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true and is stored as lastUrl unchanged.
            if (url != null && !url.equals("")) {
                return this.handleUrlOverride(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }
}
