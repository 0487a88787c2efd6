/*
 * Hosts a WebView that shows bundled HTML pages in a toolbar activity. On start it loads one of
 * three things: an asset path passed in the launching intent, the saved WebView state, or a
 * default URL from resources. ArchiveWebViewClient decides for each navigation whether the WebView
 * loads it or another app handles it. It records the last URL in currentUrl and flips pageLoading,
 * which the options menu reads to show a refresh indicator. ArchiveWebChromeClient answers
 * geolocation prompts; when runtime location permission is missing, it keeps the WebView callback
 * in two fields until onRequestPermissionsResult or the rationale dialog settles it.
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

public class Html95057 extends AndromoActivity {
    /**
     * onRequestPermissionsResult matches this code to know the result belongs to the pending
     * geolocation prompt.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Fine and coarse location are requested together, and the result counts as granted only when
     * every returned entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static ParentChecker parentChecker = new ParentChecker();
    int storedIndex = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    private int defaultIndex = -1;
    /**
     * When true, the sms branch is skipped, and every URL not caught by an earlier scheme check
     * goes through the external-launch branch of handleUrlLoad. It starts false and nothing in
     * this class assigns it.
     */
    private boolean externalHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished, so onCreateOptionsMenu can show
     * progress if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Starts false and is never assigned here, so as it stands geolocation prompts go straight to
     * the denial branch and the WebView setting is left off.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with pendingGeoOrigin, holds a geolocation prompt that is waiting for the runtime
     * permission answer; both are set before any permission request is made.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Invokes a WebView reflection method (e.g. onPause, onResume) by name, silently
     * swallowing any reflection failure since these lifecycle hooks are best-effort.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters, so the name passed in
                // must match such a WebView method exactly.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
                // Intentionally ignored; safe to drop WebView lifecycle hooks if unsupported.
            }
        }
    }

    private final class ArchiveWebChromeClient extends WebChromeClient {
        private ArchiveWebChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String token, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates and ignores the current quota; for an
            // estimate of 5 MB the new quota is 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted to allow at once; holding only coarse
                // location still goes down the request path.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95057.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95057.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the decision is not retained, so the WebView
                    // asks again on the next geolocation request from this origin.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before the dialog or request so that whichever path answers later can
                    // reach the callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says a rationale should be shown for either permission, the
                    // user sees an explanation dialog before the actual request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95057.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95057.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission now.
                                        ActivityCompat.requestPermissions(Html95057.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                        break;

                                    // Choosing cancel denies the origin directly without making a
                                    // runtime permission request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Deny permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside touch counts as a denial
                        // too.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Deny permission.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95057.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonHandler)
                                .setNegativeButton(android.R.string.cancel, buttonHandler)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so the request goes out directly and the answer
                        // arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95057.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL the client loaded or handed to another app. The about:blank branch of
         * handleUrlLoad uses it to reload or re-dispatch that URL.
         */
        String currentUrl;

        private ArchiveWebViewClient() {
            currentUrl = "";
        }

        /**
         * Records the URI, then starts an activity for the given action. If that throws, it shows
         * the toast unless the resource id is 0 and returns false. The callers in handleUrlLoad
         * ignore the result and report the URL as handled either way.
         */
        private boolean launchAction(String action, Uri uri, int toastResId) {
            currentUrl = uri.toString();
            try {
                Intent it = new Intent(action, uri);
                startActivity(it);
                return true;
            } catch (Exception e) {
                if (toastResId != 0) {
                    Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchAction, but the intent is built by IntentHelper from the URI and its scheme,
         * and the failure toast is fixed to the generic no-app message.
         */
        private boolean startUriIntent(Uri uri, String scheme) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // The code above throws if there's nothing that can handle the uri.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, and
         * false when the WebView should load it. Checks run in order: app links, tel, sms (only
         * when externalHandling is off), mailto, geo, market, vnd.youtube, the external-handling
         * mode, the webkit asset folder, about:blank, and finally the default.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // currentUrl is updated even when opening the app link failed and only a toast was
            // shown.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95057.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With externalHandling on, sms and smsto skip this branch and reach the
            // external-launch block below.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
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
            // In external mode, URLs that UriUtils says belong in the WebView return false; others
            // are converted and opened outside. The catch reports the URL according to how far the
            // try got. If the URI is a WebView one, the original is shown formatted for display.
            // If conversion succeeded, the converted URL is shown. Otherwise the original is
            // shown.
            if (externalHandling) {
                Uri urlToLaunch = null;
                String launchUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        currentUrl = urlString;
                        return false;
                    }
                    urlToLaunch = IntentFactory.toExternalUri(uri);
                    launchUrl = urlToLaunch.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), launchUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = launchUrl;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        currentUrl = urlString;
                    } else if (urlToLaunch != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlToLaunch)), Toast.LENGTH_SHORT).show();
                        currentUrl = launchUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        currentUrl = urlString;
                    }
                }
                return true;
            }
            // The exact asset folder URL is let through to the WebView without touching
            // currentUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }
            // Instead of showing a blank page, the client goes back to currentUrl. For example,
            // after a mailto link currentUrl holds that mailto URI, so this branch calls
            // handleUrlLoad with it and the mailto branch launches the mail app again.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // Reload the last URL, or hand a special-scheme URL to its handler again.
                boolean loadSpecial = false;
                Uri currentUri = Uri.parse(currentUrl);
                if (currentUri != null) {
                    String currentScheme = currentUri.getScheme();
                    loadSpecial |= "andromo".equals(currentScheme)
                            || "tel".equals(currentScheme)
                            || "mailto".equals(currentScheme)
                            || "geo".equals(currentScheme)
                            || "market".equals(currentScheme)
                            || "vnd.youtube".equals(currentScheme)
                            || "sms".equals(currentScheme)
                            || "smsto".equals(currentScheme);
                }
                if (loadSpecial) {
                    // Both branches return true so the WebView itself never loads about:blank
                    // through this path.
                    handleUrlLoad(view, currentUri);
                    return true;
                } else {
                    // Not an Andromo or special URL.
                    view.loadUrl(currentUrl);
                    return true;
                }
            }
            // Default behavior... tell system to load URL in the web view.
            currentUrl = urlString;
            return false;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh action view to end the indicator.
            // The cookie sync then persists cookies the finished page set.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks the page as loading so a menu created later also shows progress.
            pageLoading = true;
            showRefreshProgress();
        }

        @SuppressWarnings("deprecation") // Suppress overridden override deprecation message
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the WebView loads nothing, and
            // currentUrl takes that value.
            if ((url == null) || url.equals("")) {
                currentUrl = url;
                return true;
            }
            return handleUrlLoad(view, Uri.parse(url));
        }

        /**
         * Overload used on API 24 and later; both overloads route through handleUrlLoad, so the
         * two behave the same.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlLoad(view, uri);
        }
    }

    /**
     * Expands the refresh item's action view to show progress; does nothing until
     * onCreateOptionsMenu has captured the item.
     */
    protected final void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95057_activity_title);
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
        // Reachability of the parent screen is delegated to the shared static checker.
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

    @SuppressWarnings({"deprecation"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95057_activity_title);

        // CookieSyncManager.getInstance throws unless createInstance ran first, and onPause,
        // onResume and onPageFinished all call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveWebChromeClient());
        // Keeps the WebView geolocation setting in step with the flag the chrome client checks.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        WebViewClient webViewClient = new ArchiveWebViewClient();
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true); // WEBKITDATABASE
        // Points WebSQL storage at the app's private databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/"); // WEBKITDATABASE
        webView.getSettings().setDomStorageEnabled(true); // WEBSTORAGE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, mixed content runs in compatibility mode and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // ECLAIR_MR1 is API 7, so plugin state is set on API 8 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag switches pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are first offered to any app that views the URL with its MIME type. If none
        // exists, the URL is opened through IntentHelper, and only if that also fails does a toast
        // appear.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the null check below
        // is needed despite the empty default.
        String extraData = "";
        Intent intent = getIntent();
        if (intent != null) {
            extraData = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && extraData != null && !extraData.equals("")) {
            String url = "file:///android_asset/" + "Html95057" + extraData;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95057_webview_content));
        }

        // The ad goes into the contentAdLayout container of the layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be built after onPageStarted has already fired, so the captured refresh
        // item is expanded at once if a load is under way.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the onCreate ad load in the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key moves back in WebView history while there is any, and only then falls to
        // default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The refresh item is reported as handled even if there is no WebView to reload.
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                // With nothing pending, the result is passed to the base class instead of being
                // treated as a geolocation answer.
                if (pendingGeoCallback == null || pendingGeoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
                permissionGranted = false;
                // An empty result array, as from an interrupted request, counts as denial; for
                // [GRANTED, DENIED] the loop stops at the second entry and the origin is denied.
                if (grantResults.length > 0) {
                    permissionGranted = true;
                    for (int codeGranted : grantResults) {
                        if (codeGranted != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                }
                pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                // Clearing both fields keeps a later result from invoking the same callback twice.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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
        super.onSaveInstanceState(outState);
        // Saves WebView history into the same bundle that onCreate restores from.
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
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }
}
