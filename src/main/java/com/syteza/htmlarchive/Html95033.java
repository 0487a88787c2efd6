/*
 * Shows HTML pages in a WebView inside a toolbar activity, loading a bundled asset page named by
 * an intent extra, a restored saved state, or a default URL from string resources. A WebViewClient
 * subclass decides for each link whether the WebView loads it or an external app (dialer, SMS,
 * email, maps, store, video, browser) takes it, and keeps the last handled URL in lastUrl so an
 * about:blank navigation can replay it. A WebChromeClient subclass answers page geolocation
 * requests, asking for runtime location permission when needed and parking the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it. Page start
 * and finish events set the loading flag, which drives the refresh menu item's loading indicator,
 * and the lifecycle methods pause, resume and sync the WebView and its cookies.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

/**
 * Activity supporting HTML display from Android assets.
 */
public class Html95033 extends AndromoActivity {

    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar refresh item used to show/hide loading indicator
     */
    MenuItem refreshItem;
    int spareCounter = -1;
    private int spareIndex = -1;
    /**
     * Select between embedding HTML and opening it in external browser by default
     */
    private boolean openExternally = false;
    /**
     * Indicates whether page loading is in progress
     */
    private boolean loading = false;
    /**
     * Indicates whether geolocation support is enabled
     */
    private boolean geolocationEnabled = false;
    /**
     * Indicates whether zoom support is enabled
     */
    private boolean zoomEnabled = true;
    /**
     * Hold a geolocation request between asking for permission and getting the answer; both are
     * set together in onGeolocationPermissionsShowPrompt and cleared together once
     * onRequestPermissionsResult invokes the callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Web view object of this activity that is used to display HTML content
     */
    WebView webView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95033_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Geolocation is switched on in the WebView only when the flag is set; ChromeClient checks
        // the same flag and denies every request otherwise.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());

        // Setup JavaScript support
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Setup additional setting to make JavaScript work
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's private data directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie APIs exist only from API 21, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Activate zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays available whenever zoomEnabled
        // is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; the URL is handed to an app that can view its
        // MIME type, then to a general URL opener, and a toast is shown if neither finds an app.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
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

        // Load either the page that was specified in the intent, the saved state, or the default page from the string table.
        // Page name that is specified in the intent's NAVIGATION_PAGE extra takes precedence over the one from string table.
        String page = "";
        final Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which the condition below
            // treats like an empty name.
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A recreated activity restores its saved state. On a fresh start a page named in the
        // intent wins over the default page.
        if (savedInstanceState != null || page == null || page.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html95033_webview_content));
            }
        } else {
            page = "file:///android_asset/Html95033" + page;
            webView.loadUrl(page);
        }

        // The ad is loaded once here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page client can expand or collapse the indicator; it stays null until the
        // menu is created.
        refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, in which case onPageStarted
        // found no item to expand, so the indicator is shown here instead.
        if (loading) {
            showLoadingIndicator();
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

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is no earlier page does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh reloads the current page and consumes the event; every other item goes to the
        // superclass.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Invokes a no-argument WebView method by name via reflection, ignoring any failure
     *
     * @param methodName Method name
     */
    private void invokeWebView(String methodName) {
        // The method is looked up by name at run time, so a missing or failing method is silently
        // skipped rather than crashing the lifecycle call.
        if (webView != null) {
            try {
                Method pause = WebView.class.getMethod(methodName);
                pause.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Shows the loading indicator on the refresh menu item
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work such as timers and media while the activity is hidden, and stops
        // cookie syncing until onResume.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 with a parked geolocation callback is answered here; anything else,
        // including a late result after the callback was cleared, falls to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            // Not a pending location request - let the superclass handle it
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean result = false;
        // Access is allowed only if every entry is granted; an empty array leaves it false. For
        // {GRANTED, DENIED} the first pass sets true, the second resets to false and breaks, so
        // the page is denied.
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
                result = true;
            }
        }
        // The third argument false tells the WebView not to remember the decision, so the page can
        // prompt again later; the pending pair is cleared so the callback is used only once.
        pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counterpart of onPause: resumes the WebView and restarts cookie syncing.
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved WebView state is what onCreate restores when the activity is recreated.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95033_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A custom web page client to work with additional URLs within the page
     */
    private final class PageClient extends WebViewClient {

        /**
         * Remembers the URL of the most recent navigation or launch, so an about:blank load can
         * repeat it; it starts empty.
         */
        String lastUrl = "";

        /**
         * Builds the intent through IntentHelper for the given scheme; any exception becomes a
         * toast, and the result reports whether an activity was started.
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link was handled outside the WebView (or swallowed) and false when
         * the WebView should load it itself. Checks run in order: app links, tel, sms/smsto (only
         * when not opening externally), mailto, geo, market, vnd.youtube, then the general branch.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // App links are opened by IntentHelper; a failure only shows a toast, and the WebView
            // never loads the link.
            if (UriUtils.isAppLink(uri)) {
                // Special handling for Andromo URLs - launch an appropriate app or activity
                if (!IntentHelper.openAppLink(Html95033.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(
                                    R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)
                            ),
                            Toast.LENGTH_SHORT
                    ).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Special handling for telephone calls - use Dialer app
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && (("sms".equals(scheme) || "smsto".equals(scheme)))) {
                // Special handling for SMS - use SMS app
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Special handling for emails - use email app
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Special handling for map locations - use map app
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Special handling for Play store links - use Play store app
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Special handling for YouTube links - use YouTube app
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else {
                // Decides between loading in the WebView and opening an external browser; the
                // outer catch turns any exception other than a missing browser into a toast
                // instead of a crash.
                if (openExternally) {
                    // Configuration requires that all links are opened in external browser.
                    // Try to determine if this URL points to a web page and launch browser for it.
                    String toastMessage = null;
                    Uri browserUri = null;
                    String browserUrl = null;
                    try {
                        // URLs that UriUtils says belong in the WebView are left for the WebView
                        // to load, even in external mode.
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            lastUrl = url;
                            return false;
                        } else {
                            browserUri = IntentFactory.toExternalUri(uri);
                            browserUrl = browserUri.toString();
                            try {
                                // A missing browser is reported here and still counts as handled;
                                // other exceptions reach the outer catch.
                                IntentHelper.openUrl(view.getContext(), browserUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = browserUrl;
                            return true;
                        }
                    } catch (Exception e) {
                        // Ignore any exception thrown by the code above - we will handle them all here
                    }
                    // An exception was thrown - the URL cannot be opened. Notify the user.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        toastMessage = getString(
                                R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))
                        );
                        lastUrl = url;
                    } else if (browserUri != null) {
                        toastMessage = getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(browserUri)
                        );
                        lastUrl = browserUrl;
                    } else {
                        toastMessage = getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)
                        );
                        lastUrl = url;
                    }
                    Toast.makeText(
                            getApplicationContext(),
                            toastMessage,
                            Toast.LENGTH_SHORT
                    ).show();
                    return true;
                }
                // This asset directory URL is always left to the WebView and does not update
                // lastUrl.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // about:blank repeats the previous navigation. For example, after lastUrl
                    // "tel:123" a blank load re-dispatches that URI through handleUrl and opens
                    // the dialer again, while after an http page the WebView reloads that page.
                    final Uri lastUri = Uri.parse(lastUrl);
                    boolean loadLastUrl = true;
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        // These schemes are sent back through handleUrl so they open in their
                        // external apps; loading them straight into the WebView would not work.
                        if (
                                "andromo".equals(lastScheme)
                                        || "tel".equals(lastScheme)
                                        || "mailto".equals(lastScheme)
                                        || "geo".equals(lastScheme)
                                        || "market".equals(lastScheme)
                                        || "vnd.youtube".equals(lastScheme)
                                        || "sms".equals(lastScheme)
                                        || "smsto".equals(lastScheme)
                                ) {
                            loadLastUrl = false;
                        }
                    }
                    if (loadLastUrl) {
                        view.loadUrl(lastUrl);
                    } else {
                        handleUrl(view, lastUri);
                    }
                    return true;
                } else {
                    // Any other URL is recorded and loaded by the WebView itself.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Starts an activity for the action and URI; on failure shows the given string, and a
         * resourceId of 0 suppresses the toast. lastUrl is updated before the attempt, so it
         * changes even when the launch fails.
         */
        private boolean launchIntent(final String action, final Uri uri, final int resourceId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (resourceId != 0) {
                    Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag that onCreateOptionsMenu checks, so a menu created later does not
            // show the indicator.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies set by the finished page to persistent storage without waiting for
            // the periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before showing the indicator so that, if the menu does not exist yet,
            // onCreateOptionsMenu can show it later.
            loading = true;
            Html95033.this.showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Called on API 24 and newer with a request object; older devices call the String overload
         * below, and both pass through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed, so nothing is loaded and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the page's estimated storage need as the new quota: an estimate of 5 MB
            // grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled every request is denied at once; otherwise existing
            // permission grants access directly, and missing permission parks the callback and
            // asks the user.
            if (geolocationEnabled) {
                // Check permissions
                // Location permission is granted
                final boolean locationPermissionsAvailable =
                        ContextCompat.checkSelfPermission(Html95033.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(Html95033.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both fine and coarse permissions must already be granted to allow the origin
                // without asking.
                if (locationPermissionsAvailable) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // If the system suggests a rationale for either permission, a dialog explains
                    // the request first; otherwise the system permission prompt is shown directly.
                    final boolean showLocationPermissionRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95033.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Html95033.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (!showLocationPermissionRationale) {
                        ActivityCompat.requestPermissions(Html95033.this, locationPermissions, 1);
                    } else {
                        // Show rationale and request permission.
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for permissions and leaves the pending callback for
                                // onRequestPermissionsResult; Cancel denies the origin
                                // immediately.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95033.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button denies the origin, the
                                // same as Cancel.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html95033.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
