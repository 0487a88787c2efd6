/*
 * Shows pages from a bundled asset folder or a default content URL in a WebView, and routes each
 * link either into that view or out to other apps. onCreate configures the view and chooses the
 * first page: restored history, a page under the Html95161 asset folder named by an intent extra,
 * or the default content. WebClient.handleUrl decides each navigation, sending phone, message,
 * mail, map, store and video links to other apps through intents, and it tracks lastUrl so that a
 * later about:blank can repeat the previous step. ChromeClient answers geolocation prompts,
 * parking the WebView callback in the pendingGeo fields until onRequestPermissionsResult delivers
 * the runtime permission answer. Page start and finish toggle the loading flag and the refresh
 * item's animation, and the lifecycle methods forward pause and resume to the WebView and to
 * cookie syncing.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import com.syteza.htmlarchive.*;

public class Html95161 extends AndromoActivity {
    /**
     * Both permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Being static, one checker is shared by every instance of this activity, and
     * isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int pendingIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrl skips the sms branch and sends any link not claimed earlier out of the
     * app, unless UriUtils says it belongs in the WebView.
     */
    private boolean useExternalBrowser = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a page has already started loading.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether a prompt leads to a
     * permission check or to an outright refusal.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Held between a geolocation prompt and the permission result, because the WebView callback
     * can only be answered after the asynchronous request returns.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private static boolean isWithinAssetFolder(String url) {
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
     * Looks up a public no-argument WebView method by name and calls it, so a missing method
     * simply does nothing; lookup and invocation failures are ignored and a null webView is
     * skipped.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        }
    }

    /**
     * Loading is shown by expanding the refresh item's action view; nothing happens until
     * onCreateOptionsMenu has found the item.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95161_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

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

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
        public void onBackPressed()

    {
        // Back handling for page history happens in onKeyDown, which consumes the key before this
        // method is reached when the WebView can go back.
        super.onBackPressed();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95161_activity_title);

        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished depends on this
        // instance having been created first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // The chrome client answers database quota requests and geolocation prompts for pages in
        // the view.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, a path built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Only on Lollipop and later are compatibility mixed-content mode and third-party cookies
        // switched on; older versions keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures stay available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself. Each one goes first to an app that can view
        // the URL with its MIME type, then to IntentHelper.openUrl, and a short toast appears only
        // when neither finds an activity.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // A recreated activity restores its saved history, even when a navigation extra is present;
        // a fresh start loads the extra's page.
        String nav = "";
        Intent i = getIntent();
        if (i != null) {
            nav = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState != null || nav == null || nav.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html95161_webview_content));
            }
        } else {
            final String title = "file:///android_asset/" + "Html95161" + nav;
            if (isWithinAssetFolder(title)) {
                webView.loadUrl(title);
            } else {
                webView.loadUrl(getString(R.string.Html95161_webview_content));
            }
        }

        // An ad is requested into the content ad container here on creation, and again from
        // onDelayedAdLoad.
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so that page start and finish callbacks can expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
        public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
        protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Refresh reloads the current page, and onPageStarted then restarts the animation; every
        // other item goes to the base class.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
        protected void onPause() {
        super.onPause();

        // The WebView is paused before cookie syncing stops; onResume resumes both in the same
        // order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 1 arriving while a geolocation prompt is pending are
        // handled here; anything else goes to the base class. For grant results {GRANTED, DENIED}
        // the flag ends false and the page is refused location.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // an empty result counts as a denial
            boolean allPermissionsGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            // The third argument, false, tells the WebView not to remember the decision, so the
            // origin is asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
            // Cleared so that a later result cannot answer a callback that has already been used.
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

    @Override
        public void onSaveInstanceState(Bundle outState) {
        // The WebView's back and forward history goes into the same bundle that onCreate later
        // passes to restoreState.
        super.onSaveInstanceState(outState);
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

    private final class ChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url_, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice what the page estimated, whatever is already in use: an estimate of
            // 5,000,000 bytes yields a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Access is granted at once only when fine and coarse location are both already
                // held; otherwise the callback and origin are parked in the activity fields until
                // the user decides.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95161.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95161.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When Android says a rationale is due for either permission, a dialog
                    // explains first. OK starts the request, while the negative button or
                    // cancelling the dialog refuses the page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95161.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95161.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener requestPermissionClickHandler = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95161.this, locationPermissions, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener requestPermissionCancelHandler = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95161.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, requestPermissionClickHandler)
                                .setNegativeButton(android.R.string.cancel, requestPermissionClickHandler)
                                .setOnCancelListener(requestPermissionCancelHandler)
                                .create()
                                .show();
                    } else {
                        // Without a rationale the system permission dialog appears at once, and
                        // its answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95161.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation off, every origin is refused and the answer is not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Returning true from the override methods keeps the WebView from loading a URL, and returning
     * false lets it load.
     */
    private final class WebClient extends WebViewClient {
        /**
         * Holds the last URL handled or loaded; when a page navigates to about:blank, handleUrl
         * uses it to decide what to repeat.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view_, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // force cookies to be written to storage
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view_, String url, Bitmap favicon) {
            // Runs for every page start, including reloads from the refresh item, so the animation
            // also reflects pages opened by links.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI, then starts the intent IntentHelper builds for its scheme. Any failure,
         * not only a missing activity, ends in a toast and false, and callers ignore the result.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Works like launchUriIntent but takes an explicit action, and a fallbackResId of 0
         * suppresses the toast on failure.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (fallbackResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // On Android N and later the request form delegates to the same handleUrl as the
            // string form.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is recorded and blocked rather than parsed.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        /**
         * Checks run in this order: app links, then the tel, sms and smsto, mailto, geo, market
         * and vnd.youtube schemes, each handed to another app and blocked in the WebView; then the
         * external-browser branch; then two special URLs; and finally any other URL loads
         * normally. For "geo:0,0?q=park" the geo branch starts ACTION_VIEW and returns true
         * whether or not an app was found.
         */
        private boolean handleUrl(WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95161.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The action is dial rather than call, so the number is only placed in the dialer.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!useExternalBrowser && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                final Uri newUri = IntentFactory.prepareUri(uri, 5432);
                launchUriIntent(newUri, scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            if (useExternalBrowser) {
                // Declared outside the try so that the failure toasts below can show the converted
                // address if the conversion succeeded.
                Uri tryUri = null;
                try {
                    // URLs that UriUtils keeps in the WebView load there; everything else is
                    // converted to an external form and opened by another app.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    tryUri = IntentFactory.toExternalUri(uri);
                    final String tryUrl = tryUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), tryUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = tryUrl;
                    return true;
                } catch (Exception ignored) {
                }
                // Any exception other than a missing activity lands here, and the toast is chosen
                // by how far the attempt got.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (tryUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(tryUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = tryUri.toString();

                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            }

            // This exact asset URL always loads in the WebView, ahead of the about:blank handling.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // Navigating to about:blank repeats the previous step instead. If lastUrl had one of
            // the app-handled schemes, it goes through handleUrl again; otherwise lastUrl is
            // reloaded in the view. With lastUrl "tel:123", the dialer opens again.
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean hasLastUrlScheme = false;
                final Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    final String lastUrlScheme = lastUri.getScheme();
                    hasLastUrlScheme = ("andromo".equals(lastUrlScheme)
                            || "tel".equals(lastUrlScheme)
                            || "mailto".equals(lastUrlScheme)
                            || "geo".equals(lastUrlScheme)
                            || "market".equals(lastUrlScheme)
                            || "vnd.youtube".equals(lastUrlScheme)
                            || "sms".equals(lastUrlScheme)
                            || "smsto".equals(lastUrlScheme)
                    );
                }
                if (hasLastUrlScheme) {
                    handleUrl(view, lastUri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }

            // Any other URL is recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }
    }
}
