/*
 * Shows HTML pages from the app's Html95074 asset folder, or a default content URL, in a WebView
 * with a toolbar refresh item and an ad slot. onCreate configures the WebView, installs a chrome
 * client for storage quota and location prompts and a URL client that routes special schemes to
 * other apps, then picks what to load from saved state, a navigation-page extra, or the default
 * string. The URL client keeps lastUrl so an about:blank navigation can re-dispatch the previous
 * request, and its page callbacks drive the shared loading flag and the refresh item's expanded
 * state. A page's location prompt waits in geoCallback and geoOrigin until the user's answer
 * arrives.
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
import java.lang.reflect.Method;
import java.util.List;
import com.syteza.htmlarchive.*;

@SuppressWarnings("deprecation")
public class Html95074 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int defaultIndex = -1;
    private int selectedIndex = -1;
    /**
     * When true, handleUrl hands ordinary links to other apps, and sms or smsto links skip
     * launchUriIntent and take that external path too.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load shows the refresh item expanded at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and prompt handling in
     * ChromeWebClient; while false, every page location request is refused.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Hold one pending location prompt while a permission request or rationale dialog is open;
     * onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a no-argument WebView method by name through reflection, so a method missing at
     * runtime or a call that throws is silently skipped; nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * An expanded refresh action view marks a page as loading; onPageFinished collapses it again.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Accepts a URL only if its path starts with android_asset/Html95074 and no segment is "." or
     * ".." or holds a backslash, so the navigation extra cannot reach outside that folder.
     */
    private static boolean isInAssetFolder(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        if (segments.size() < 2 || !"android_asset".equals(segments.get(0))
                || !"Html95074".equals(segments.get(1))) {
            return false;
        }
        for (String segment : segments) {
            if (".".equals(segment) || "..".equals(segment) || segment.indexOf('\\') >= 0) {
                return false;
            }
        }
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95074_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html95074_activity_title);
        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, needs this
        // instance to exist first.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        webView.getSettings().setDatabasePath((new StringBuilder()).append("/data/data/").append(getPackageName()).append("/databases/").toString());
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie switch exist only from Lollipop on, hence
        // the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden
        // so pinch is the only zoom control.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView saves nothing itself; a download URL goes to any app that views its MIME
        // type, then to a browser through IntentHelper, and a toast appears only if both attempts
        // find no app.
        webView.setDownloadListener(new DownloadListener() {

            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent;
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    // no viewer for this type: hand the URL to a browser instead
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(),
                            R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

        });
        Intent intent = getIntent();
        // getStringExtra yields null when the extra is absent, which the null check below treats
        // like an empty string.
        String navPage = "";
        if (intent != null) {
            navPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A recreated activity, or a missing or empty extra, restores the saved WebView history if
        // there is any, otherwise loads the default content.
        if (bundle != null || navPage == null || navPage.equals("")) {
            if (bundle != null) {
                webView.restoreState(bundle);
            } else {
                webView.loadUrl(getString(R.string.Html95074_webview_content));
            }
        } else {
            String indexUrl = (new StringBuilder()).append("file:///android_asset/Html95074").append(navPage).toString();
            if (isInAssetFolder(indexUrl)) {
                webView.loadUrl(indexUrl);
            } else {
                webView.loadUrl(getString(R.string.Html95074_webview_content));
            }
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page start and finish callbacks can expand and collapse it; a load already
        // running when the menu is built expands it right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // Back walks the WebView history first and only leaves the
        // activity when there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, keyevent);
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            // Refresh reloads the current page; any other item goes to the superclass.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(menuitem);
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing while hidden; onResume
        // undoes both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }


    /**
     * Request code 1 is answered here only when a location prompt is pending; otherwise, and for
     * other codes, the superclass handles the result.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (geoCallback == null || geoOrigin == null) {
                    super.onRequestPermissionsResult(
                            requestCode, permissions, grantResults);
                    return;
                }

                // An empty result array counts as denied, and a single denied permission also
                // makes grantedAll false.
                boolean grantedAll = false;
                if (grantResults.length > 0) {
                    grantedAll = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            grantedAll = false;
                            break;
                        }
                    }
                }

                // The false third argument tells the WebView not to remember the answer; clearing
                // the fields keeps a later result from reusing this callback.
                geoCallback.invoke(geoOrigin, grantedAll, false);
                geoCallback = null;
                geoOrigin = null;
                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Saves WebView history so onCreate can restore it when the activity is recreated.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        webView.saveState(bundle);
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

    /**
     * Answers storage quota and location prompts raised by pages in the WebView.
     */
    private final class ChromeWebClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the estimated size, e.g. an estimate of 5,000,000 bytes
            // raises the quota to 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                final String origin, final GeolocationPermissions.Callback callback) {

            // Refused without asking the user and not remembered, so the page may prompt again
            // later.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // With both permissions already granted the page gets access immediately.
            if (ContextCompat.checkSelfPermission(
                    Html95074.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    Html95074.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            } else {
                // Stored before asking because the answer comes later, from
                // onRequestPermissionsResult or the dialog listeners below.
                geoCallback = callback;
                geoOrigin = origin;
                // If neither permission needs a rationale, the system request opens directly;
                // otherwise a dialog explains first, with OK leading to the request and Cancel
                // refusing.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    Html95074.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(
                    Html95074.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html95074.this,
                            locationPermissions, 1);
                } else {
                    String desc =
                            getString(R.string.location_permission_request);
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(Html95074.this);
                    DialogInterface.OnClickListener buttonListener =
                            new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK defers the answer to onRequestPermissionsResult; Cancel refuses
                            // at once; any other button does nothing.
                            switch(which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Html95074.this,
                                        locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without a button, by back or an outside touch, also
                    // refuses the request.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                            return;
                        }
                    };
                    builder = builder.setMessage(desc)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener);
                    builder.create().show();
                    return;
                }
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app opens it, and
     * records the URL in lastUrl.
     */
    private final class UrlWebViewClient extends WebViewClient {

        /**
         * Most recent URL handled or tried, starting empty; the about:blank branch re-dispatches
         * it.
         */
        String lastUrl;

        private UrlWebViewClient() {
            super();
            lastUrl = "";
        }

        /**
         * Records the URI before trying, returns true only if startActivity succeeds, and on any
         * exception shows a toast and returns false; handleUrl ignores the result.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchUriIntent but builds a plain intent for the given action; an errorResourceId
         * of 0 means a failure shows no toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // NOOP
            }

            if (errorResourceId != 0) {
                Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * API 24 and later pass a request object; its URL goes through the same handleUrl path.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri required = request.getUrl();
            return handleUrl(view, required);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading it,
            // and lastUrl still records it.
            if (url != null && !url.equals("")) {
                Uri required = Uri.parse(url);
                return handleUrl(view, required);
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Tests in a fixed order: app links, tel, sms or smsto, mailto, geo, market, one more app
         * scheme, external handling, the webkit asset URL, about:blank, then normal loading.
         * Returning true keeps the WebView from loading the URL; false lets it load.
         */
        private boolean handleUrl(WebView view, Uri required) {
            String scheme = required.getScheme();
            String url = required.toString();
            // Even when the app link fails to open, true is returned so the WebView never tries to
            // load it.
            if (UriUtils.isAppLink(required)) {
                if (!IntentHelper.openAppLink(Html95074.this, required)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(required)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = required.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The URL is turned into a dial URI and opened with ACTION_DIAL; true is returned
                // whether or not a dialer was found.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(required), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(required, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Email and map links share one pattern: open with ACTION_VIEW, toast a specific
                // message on failure, and always return true.
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(required, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(required, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(required, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(required, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                String trueUrl = null;
                Uri trueUri = null;
                try {
                    // URLs UriUtils marks for in-app display load normally; others are converted
                    // and handed to a browser, with a toast if none is found.
                    if (UriUtils.shouldLoadInWebView(required)) {
                        lastUrl = url;
                        return false;
                    }
                    trueUri = IntentFactory.toExternalUri(required);
                    trueUrl = trueUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), trueUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                            R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = trueUrl;
                    return true;
                } catch (Exception e) {
                    // NOOP
                }

                // Reached only when a step above threw; the toast names trueUri if conversion had
                // succeeded, else the original, and every path here returns true.
                if (UriUtils.shouldLoadInWebView(required)) {
                    Toast.makeText(getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(required))),
                        Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else {
                    if (trueUri != null) {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(trueUri)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = trueUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(required)),
                            Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // The bare webkit asset folder URL is always let through to the WebView.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // re-dispatch the last requested URL instead of showing the blank page
                Uri backupUri = Uri.parse(lastUrl);
                if (backupUri != null) {
                    scheme = backupUri.getScheme();
                    // Custom schemes go back through handleUrl so they open in their apps again,
                    // e.g. a lastUrl of mailto:x reruns the mailto branch; any other lastUrl is
                    // loaded straight into the WebView.
                    boolean isCustomScheme = "andromo".equals(scheme)
                        || "tel".equals(scheme)
                        || "mailto".equals(scheme)
                        || "geo".equals(scheme)
                        || "market".equals(scheme)
                        || "vnd.youtube".equals(scheme)
                        || "sms".equals(scheme)
                        || "smsto".equals(scheme);

                    if (isCustomScheme) {
                        handleUrl(view, backupUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Every other URL loads in the WebView and becomes the new lastUrl.
                lastUrl = url;
                return false;
            }
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
            return super.shouldInterceptRequest(webview, url);
        }

        public final void onLoadResource(WebView webview, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh item and flushes cookies to storage
            // once a page is done.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks a load as running so a menu created mid-load also shows the expanded refresh
            // item.
            loading = true;
            updateRefreshIcon();
        }

        /**
         * Load errors get no extra handling here.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

}
