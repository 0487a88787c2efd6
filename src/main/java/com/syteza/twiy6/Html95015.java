/*
 * Shows pages from a bundled HTML archive in a WebView and decides, link by link, whether the
 * WebView loads a URL or another app opens it. The start page comes from saved WebView state, a
 * navigation-page intent extra, or a default string resource, in that order. ArchiveWebViewClient
 * routes each link by its scheme and records lastUrl, so a later about:blank can re-dispatch that
 * URL. ArchiveChromeClient answers geolocation prompts, keeping the callback and origin in
 * activity fields until the rationale dialog or onRequestPermissionsResult replies. The loading
 * flag and refreshItem are shared, so the refresh action view expands while a page loads whether
 * the menu is created before or after the load starts.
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

public class Html95015 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances; isParentReachable passes it this activity and "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int selectedIndex = -1;
    private int pendingIndex = -1;
    /**
     * When false, sms and smsto links go to startUriIntent and ordinary links end in the default
     * branch of handleUri. When true, sms and smsto links skip their branch and reach the
     * external-link branch instead.
     */
    private boolean externalLinks = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to
     * restart the refresh animation if the menu appears mid-load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings applied together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation request while a rationale dialog or system permission prompt
     * is open; onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded or handed to another app; starts empty and is what the
         * about:blank branch re-dispatches or reloads.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag, collapses the refresh action view, and flushes cookies to
            // storage through CookieSyncManager.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Expands the refresh action view; onPageFinished collapses it again.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Overload used from API 24; both overloads end in handleUri, so routing is the same
            // on every version.
            return handleUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed, so the WebView navigates nowhere; lastUrl still
            // takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUri(webView, Uri.parse(url));
        }

        /**
         * Records the URI as lastUrl before launching, so even a failed launch is remembered. A
         * messageId of 0 suppresses the toast. handleUri ignores the boolean result and consumes
         * the URL either way.
         */
        private boolean startAction(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper.createIntent with the scheme. Any failure shows
         * the generic no-app toast.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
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
         * Returns false to let the WebView load the URL and true when the URL has been handled
         * here. Checks run in order: app links, tel, sms and smsto (only while externalLinks is
         * false), mailto, geo, market and vnd.youtube, then the external-link branch, the asset
         * webkit folder, and the default. For example, "tel:123" opens the dialer and returns
         * true, so the page does not navigate.
         */
        private boolean handleUri(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are consumed even when opening fails; the toast then names the link in
            // display form.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95015.this, uri)) {
                    Toast.makeText(getApplicationContext(), Html95015.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinks) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        // A missing app is caught here rather than by the outer catch, so the
                        // method still returns true with lastUrl set to the external form.
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Falls through to the error message below
                }
                // Reached only after an exception. If the URI would load in the WebView, the toast
                // names the formatted original. If the conversion had already succeeded, it names
                // the external URI. Otherwise it names the original. Every path returns true.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), Html95015.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), Html95015.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), Html95015.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the last URL: hand special schemes to their handlers, reload anything else
                    boolean specialScheme = false;
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // Same scheme list that handleUri routes, plus andromo. For example, if
                        // lastUrl was "mailto:a@b", an about:blank load reopens the mail app and
                        // the WebView stays on its page.
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            specialScheme = true;
                        }
                    }
                    if (specialScheme) {
                        handleUri(webView, lastUri);
                        return true;
                    }
                    // Any other last URL is loaded again in place of the blank page; returning
                    // true stops about:blank itself from loading.
                    webView.loadUrl(this.lastUrl);
                    return true;
                }
                // Ordinary URLs are remembered, and the WebView loads them itself.
                lastUrl = url;
                return false;
            }
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time the quota is exceeded; for example, an
            // estimated 5,000,000 bytes gets a 10,000,000-byte quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (Html95015.this.geolocationEnabled) {
                // If both permissions are already granted, the origin is allowed at once; the
                // final false means the answer is not retained, so the page will prompt again
                // later.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95015.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95015.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                Html95015.this.pendingCallback = callback;
                // The dialog and permission-result handlers answer for this stored origin.
                Html95015.this.pendingOrigin = origin;
                // If the system asks for a rationale for either permission, a dialog explains
                // first; otherwise the system prompt is shown directly. Either way, the answer
                // arrives later through pendingCallback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95015.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95015.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Html95015.this.getString(R.string.location_permission_request);
                    final android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                // The negative button denies the page. The positive button asks
                                // the system for both location permissions.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95015.this.pendingCallback.invoke(Html95015.this.pendingOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95015.this, Html95015.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog by back or an outside touch denies the origin,
                            // the same as the negative button.
                            Html95015.this.pendingCallback.invoke(Html95015.this.pendingOrigin, false, false);
                        }
                    };
                    // OK and Cancel share one listener, which tells them apart by the button id.
                    new android.support.v7.app.AlertDialog.Builder(Html95015.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    return;
                } else {
                    ActivityCompat.requestPermissions(Html95015.this, Html95015.locationPermissions, 1);
                    return;
                }
            }
            // With geolocation off, every origin is denied without asking.
            callback.invoke(origin, false, false);
        }
    }

    // Calls a WebView lifecycle method by name through reflection
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // A null WebView is skipped, and a lookup or call failure is swallowed, so a
                // WebView without the method is simply left alone.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    // Checks that a page URL does not climb out of the archive folder
    private static boolean isArchivePage(String url) {
        // Splits each decoded path segment again on slashes, with backslashes treated as slashes,
        // and trims each part. For example, "a%2F..%2Fb" decodes to "a/../b" and yields a ".."
        // part, and so does " .. ". A URL with no path segments passes.
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.replace('\\', '/').split("/")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing until the menu has created refreshItem, which is why onCreateOptionsMenu calls
     * it again.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95015_activity_title);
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
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only the default behavior; WebView history is handled by onKeyDown.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95015_activity_title);
        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any load below, so the first page's start and finish
        // update loading and the refresh item.
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name: for package p the path is /data/data/p/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content compatibility and third-party cookies for this WebView are set only on API
        // 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden, so
        // zooming is by gesture only.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download first tries to view the URL with its MIME type. If no app handles that, it
        // opens the plain URL. If that also fails, it shows a toast.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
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
        // A recreated activity, or a missing intent or navigation extra, falls back to saved
        // WebView state. With no saved state, the default content page is loaded.
        String stringExtra = getIntent() != null ? getIntent().getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE") : "";
        if (savedInstanceState != null || stringExtra == null || stringExtra.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html95015_webview_content));
            }
        } else {
            String pageUrl = "file:///android_asset/Html95015" + stringExtra;
            if (isArchivePage(pageUrl)) {
                this.webView.loadUrl(pageUrl);
            } else {
                this.webView.loadUrl(getString(R.string.Html95015_webview_content));
            }
        }
        // Loads an ad into contentAdLayout at creation; onDelayedAdLoad repeats the same call
        // later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // refreshItem is kept so the page callbacks can expand and collapse it. If a load is
        // already running, the animation starts now.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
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
        // activity only when there is no history left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            // Any other key, or Back with no history left, goes to the default handling.
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Reloads the current page; onPageStarted then expands the refresh item again.
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView, then stops cookie syncing; onResume restarts both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // Other request codes, or a result with no stored request, go to the default handling.
        if (requestCode != 1 || this.pendingCallback == null || this.pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if every entry is PackageManager.PERMISSION_GRANTED. An empty
        // result, as from an interrupted request, counts as denied.
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int i = 0;
            while (i < length) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
                i++;
            }
        } else {
            granted = false;
        }
        // Answers without retaining, then clears the stored request so a repeated result goes to
        // the default handling instead of answering twice. For example, results {GRANTED, DENIED}
        // deny the origin.
        this.pendingCallback.invoke(this.pendingOrigin, granted, false);
        this.pendingCallback = null;
        this.pendingOrigin = null;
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
        // Saves the WebView's history into the bundle; onCreate restores it whenever
        // savedInstanceState is non-null, ahead of any navigation extra.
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
        // The layout must supply webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
