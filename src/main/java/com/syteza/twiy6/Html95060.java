/*
 * Shows archived HTML pages in a WebView and decides, link by link, whether the WebView loads a
 * URL itself or hands it to another app through an intent, with a toast when no app can take it.
 * ArchiveWebViewClient does the routing and keeps the last handled URL in currentUrl, which it
 * uses again when a page turns to about:blank. ArchiveChromeClient answers page location requests.
 * When a runtime permission request is needed, it parks the WebView callback and origin in fields,
 * and onRequestPermissionsResult answers and clears them. onCreate configures the WebView and
 * picks the first page: saved state first, then a launch extra that resolves inside the archive
 * folder, then a default URL resource.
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

public class Html95060 extends AndromoActivity {

    /**
     * Routes each navigation for the WebView. currentUrl holds the last URL it let load or sent
     * elsewhere, kept across calls and starting empty.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        String currentUrl = "";

        /**
         * Returns true when the WebView must not load the URL and false when it should. The checks
         * run in a fixed order: app links, then tel, sms and smsto (only while
         * externalHandlersEnabled is false), mailto, geo, market and vnd.youtube, and last the
         * mode chosen by externalHandlersEnabled. Moving a scheme check below that mode branch
         * would let the WebView try to load it.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // The WebView never loads an app link, even when no app opens it, and currentUrl
            // records it either way.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95060.this, uri)) {
                    Toast.makeText(Html95060.this.getApplicationContext(),
                            Html95060.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // When externalHandlersEnabled is true, sms links skip this branch and go through the
            // external path below.
            if (!externalHandlersEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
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
            // In this mode the WebView loads ordinary URLs itself, and each one becomes currentUrl
            // before loading.
            if (!externalHandlersEnabled) {
                // This exact asset URL loads without updating currentUrl, so an about:blank that
                // follows it reloads the page before it.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the last link when the page navigates to about:blank
                    Uri lastWorkingUri = Uri.parse(currentUrl);
                    boolean unsupportedLinkFound = false;
                    // Example: after a tap on a mailto link, launchIntentWithFallback has set
                    // currentUrl to that URI. A later about:blank finds mailto in the list, and
                    // the nested call opens the mail intent again. For an http currentUrl the
                    // WebView reloads that page over the blank one instead.
                    if (lastWorkingUri != null) {
                        scheme = lastWorkingUri.getScheme();
                        String[] unsupportedSchemes = new String[]{"andromo", "tel", "mailto", "geo", "market", "vnd.youtube", "sms", "smsto"};
                        int length = unsupportedSchemes.length;
                        for (int i = 0; i < length; i++) {
                            if (unsupportedSchemes[i].equals(scheme)) {
                                unsupportedLinkFound = true;
                                break;
                            }
                        }
                    }
                    if (unsupportedLinkFound) {
                        // Because the scheme matched the list, this URI is not about:blank, so the
                        // nested call cannot come back into this branch.
                        handleUrlOverride(view, lastWorkingUri);
                        return true;
                    }
                    // The page is loaded from here and true is returned, so the blank navigation
                    // itself is cancelled.
                    view.loadUrl(currentUrl);
                    return true;
                }
                currentUrl = url;
                return false;
            }
            // External mode keeps URLs that shouldLoadInWebView accepts and sends the rest to
            // another app. A missing app gets a toast inside the try. Any other exception jumps to
            // the reporting below, with externalUri set only if the conversion had finished.
            String externalUrl = null;
            Uri externalUri = null;
            try {
                if (UriUtils.shouldLoadInWebView(uri)) {
                    currentUrl = url;
                    return false;
                }
                externalUri = IntentFactory.toExternalUri(uri);
                externalUrl = externalUri.toString();
                try {
                    IntentHelper.openUrl(view.getContext(), externalUrl);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(Html95060.this.getApplicationContext(),
                            R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                currentUrl = externalUrl;
                return true;
            } catch (Exception e2) {
                // reported below
            }
            // Each failure case shows a toast and returns true, so the WebView never loads a URL
            // whose hand-off failed. The message names the converted URI when one exists, and
            // otherwise the original.
            if (UriUtils.shouldLoadInWebView(uri)) {
                Toast.makeText(Html95060.this.getApplicationContext(),
                        Html95060.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                        Toast.LENGTH_SHORT).show();
            } else if (externalUri != null) {
                Toast.makeText(Html95060.this.getApplicationContext(),
                        Html95060.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                        Toast.LENGTH_SHORT).show();
                currentUrl = externalUrl;
                return true;
            } else {
                Toast.makeText(Html95060.this.getApplicationContext(),
                        Html95060.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT).show();
            }
            currentUrl = url;
            return true;
        }

        /**
         * currentUrl is set before the attempt, so a later about:blank re-dispatches this URI even
         * if this launch failed. Every exception from startActivity is caught. A resource id of 0
         * suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri fallbackUri, int fallbackToastText) {
            currentUrl = fallbackUri.toString();
            try {
                startActivity(new Intent(action, fallbackUri));
                return true;
            } catch (Exception e) {
                if (fallbackToastText != 0) {
                    Toast.makeText(Html95060.this.getApplicationContext(),
                            fallbackToastText, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntentWithFallback, but IntentHelper builds the intent from the
         * URI and scheme, and failure always shows the generic toast.
         */
        private boolean launchUriIntent(Uri fallbackUri, String scheme) {
            currentUrl = fallbackUri.toString();
            try {
                startActivity(IntentHelper.createIntent(fallbackUri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95060.this.getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Stops the refresh animation by collapsing its action view, and flushes cookies to
         * storage so they outlive the process.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading is set so that a menu created after this point can still start the
            // animation in onCreateOptionsMenu.
            pageLoading = true;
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
         * Overload used on API 24 and newer. It receives a Uri directly, while the String overload
         * below parses one.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is cancelled and still recorded as currentUrl.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }

    /**
     * Handles web database quota and page geolocation prompts for the WebView.
     */
    private final class ArchiveChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so a page estimating 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocationEnabled false, every request is refused at the end without any
            // system prompt.
            if (geolocationEnabled) {
                // The prompt is answered at once only when both fine and coarse location are
                // already granted.
                if (ContextCompat.checkSelfPermission(Html95060.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html95060.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false stops the WebView from remembering the answer, so
                    // the page asks again next time.
                    callback.invoke(origin, true, false);
                    return;
                }
                // The pair is stored before any request so that the dialog buttons and
                // onRequestPermissionsResult can answer the page later.
                geolocationCallback = callback;
                geolocationOrigin = origin;
                // The explanation dialog appears only when the system asks for a rationale. OK
                // goes on to the request, and Cancel or dismissing the dialog refuses the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95060.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html95060.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String message = Html95060.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the code onRequestPermissionsResult checks
                                    // for.
                                    ActivityCompat.requestPermissions(Html95060.this, Html95060.locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95060.this.geolocationCallback.invoke(Html95060.this.geolocationOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html95060.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Html95060.this.geolocationCallback.invoke(Html95060.this.geolocationOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // With no rationale needed, the system prompt is shown at once, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html95060.this, locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Fine and coarse location, requested together. A grant counts only if both are granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances. isParentReachable uses it with the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshMenuItem;

    WebView webView;
    private int unusedCode = -1;
    /**
     * Selects which of the two routing modes handleUrlOverride uses for ordinary URLs.
     */
    private boolean externalHandlersEnabled = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings that onCreate sets from it.
     */
    private boolean zoomEnabled = true;
    /**
     * The pending page request: set when a permission request starts and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    int state = -1;

    /**
     * Accepts a launch extra only if, appended to the archive folder, its decoded path stays under
     * /android_asset/ and has no ".." segment. Example: "/index.html" gives
     * /android_asset/Html95060/index.html and passes, while "/../x.html" has a ".." segment and
     * fails. Splitting on both slash and backslash also catches "..\\x".
     */
    private static boolean isWithinArchive(String relativeUrl) {
        String path = Uri.parse("file:///android_asset/Html95060" + relativeUrl).getPath();
        if (path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public WebView method with no arguments, looked up by name through reflection. A
     * missing method or a failing call is ignored, and nothing happens before the WebView exists.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e2) {
            } catch (IllegalAccessException e3) {
            } catch (InvocationTargetException e4) {
            }
        }
    }

    /**
     * Expands the refresh item's action view. It is called from onPageStarted and
     * onCreateOptionsMenu.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95060_activity_title);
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
        // Parent activity class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95060_activity_title);
        // Must run before any CookieSyncManager.getInstance call in onPause, onResume or
        // onPageFinished, because getInstance throws if no instance was created.
        CookieSyncManager.createInstance(this);
        // webView1 belongs to the webview_main layout installed by setContentView() below.
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        // Without this setting the chrome client still gets no location prompts to answer.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookies are set only on API 21 and newer, where these
        // calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Built-in zoom stays on while its buttons are hidden, so zooming is by pinch only.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads try first an app for the URL's MIME type, then IntentHelper.openUrl, and show
        // a toast only when both fail.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95060.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95060.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95060.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // getStringExtra returns null when the extra is absent. That case, an empty value, a path
        // outside the archive or a recreated activity all fall back to the saved state or the
        // default content.
        String initialUrl = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            initialUrl = launchIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState != null || initialUrl == null || initialUrl.equals("") || !isWithinArchive(initialUrl)) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html95060_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html95060" + initialUrl);
        }
        // The ad goes into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may already be loading when the menu is built, so the animation starts here
        // too.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history while there is any, and only then reaches the default
        // behavior.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here. It reloads the current page and reports the item
        // as consumed.
        if (item.getItemId() != R.id.refresh) {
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
        // Pauses WebView activity and stops background cookie syncing while the activity is
        // hidden. onResume mirrors both steps.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with no pending page request, go to the base class.
        if (requestCode != 1 || this.geolocationCallback == null || this.geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array, as when the request is interrupted, counts as refused.
        // Example: [GRANTED, DENIED] also gives false.
        boolean allPermissionsGranted = false;
        if (grantResults.length > 0) {
            allPermissionsGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }
        this.geolocationCallback.invoke(this.geolocationOrigin, allPermissionsGranted, false);
        // Clearing the pair keeps a later result from answering a request that is already
        // answered.
        this.geolocationCallback = null;
        this.geolocationOrigin = null;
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
        // Writes the WebView history into the bundle that onCreate restores with restoreState.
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
        setContentView(R.layout.webview_main);
    }
}
