/*
 * Shows HTML pages bundled in the app's assets inside a WebView. PageClient decides for each
 * navigation whether the WebView loads it or an external app handles it, and ChromeClient answers
 * storage-quota and geolocation requests. onCreate configures the WebView and then loads a page:
 * one named by an intent extra, the saved back/forward state, or a default from resources. A
 * geolocation prompt is parked in pendingGeoCallback and pendingGeoOrigin until the rationale
 * dialog or onRequestPermissionsResult answers it. Pause and resume are forwarded to the WebView
 * by reflection, and cookie syncing is started and stopped with them.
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

/** This activity shows the HTML archive content in a webview */
public class Html95147 extends AndromoActivity {
    WebView m_webView;
    MenuItem m_refreshItem;
    int initialViewportHeight = -1;
    private int m_lastPosition = -1;
    /**
     * Always false here. If it were true, handleUrl would send ordinary links out through
     * IntentHelper unless UriUtils.shouldLoadInWebView keeps them, and sms links would take that
     * external path instead of launchIntentFor.
     */
    private boolean m_externalLinkMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load still shows the spinner.
     */
    private boolean m_isLoading = false;
    /**
     * Read both in onCreate, to turn on WebView geolocation, and in the prompt handler, which
     * denies every request while this is false.
     */
    private boolean m_geolocationEnabled = false;
    /**
     * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate;
     * on-screen zoom buttons are hidden whatever its value.
     */
    private boolean m_zoomEnabled = true;
    /**
     * Together with pendingGeoOrigin, holds one WebView geolocation request while the system
     * permission request or rationale dialog is open. A newer prompt replaces an unanswered one.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Lets onRequestPermissionsResult pick out the location result; every other code goes to the
     * superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Fine and coarse location are requested together, and the result handler grants the page
     * access only when every entry comes back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, so the store can grow past its estimate
            // before the limit is hit again. Example: an estimate of 5 MB yields a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Produces one of three outcomes: an immediate denial, an immediate grant, or a deferred
         * answer after the system asks the user. Each grant passes false as the retain flag, so
         * the WebView asks again on the next prompt.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (!m_geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both permissions must already be held to allow access without asking.
            if (ContextCompat.checkSelfPermission(Html95147.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html95147.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before asking, because the answer arrives later through the dialog listener
            // or onRequestPermissionsResult, and both of these read these fields.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // Here, we either ask them for permission, or we give an explanation and then ask
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95147.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Html95147.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // OK starts the system permission request, whose answer lands in
                // onRequestPermissionsResult; Cancel denies the page at once.
                final DialogInterface.OnClickListener diListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html95147.this, locationPermissions,
                                        LOCATION_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                String message = getString(R.string.location_permission_request);
                // Cancelling the dialog with back or an outside touch also denies access, so the
                // page is not left waiting for an answer.
                new android.support.v7.app.AlertDialog.Builder(Html95147.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, diListener)
                    .setNegativeButton(android.R.string.cancel, diListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    })
                    .create()
                    .show();
            } else {
                // No rationale is needed, so the system dialog is shown straight away.
                ActivityCompat.requestPermissions(Html95147.this, locationPermissions,
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        }

    }

    private final class PageClient extends WebViewClient {
        /**
         * Last address this client handled or let through. The about:blank branch of handleUrl
         * parses it to replay or reload that address.
         */
        String currentUrl = "";

        /**
         * Newer WebView callback; it hands the request's URI to the same handleUrl path as the
         * string overload.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is recorded and its navigation blocked by returning true.
            if (url == null || url.equals("")) {
                currentUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Records the URI as current before trying, starts an activity for the given action, and
         * reports whether it started. An errorMessage of 0 suppresses the toast. The callers in
         * handleUrl ignore the result and return true either way.
         */
        private boolean launchAction(String action, Uri uri, int errorMessage) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper.createIntent, with the URI scheme passed as the
         * type. Any failure shows the generic no-app toast and returns false.
         */
        private boolean launchIntentFor(Uri uri, String intentType) {
            currentUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, intentType);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it, and
         * false to let the WebView load it. The checks run in order: app links, the special
         * schemes, external-link mode, then asset, about:blank and the default case.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // A failed app link still returns true, so the WebView never tries to load it itself.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95147.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Uri dialerUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchAction(Intent.ACTION_DIAL, dialerUri, R.string.dialer_not_available);
                return true;
            }
            else if (!m_externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentFor(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                Uri mailtoUri = IntentFactory.prepareUri(uri, 5418);
                launchAction(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (m_externalLinkMode) {
                Uri redirectedUri = null;
                String redirectUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        currentUrl = url;
                        return false;
                    }
                    redirectedUri = IntentFactory.toExternalUri(uri);
                    redirectUrl = redirectedUri.toString();
                    // Only a missing handler is caught here; any other exception goes to the outer
                    // catch.
                    try {
                        IntentHelper.openUrl(view.getContext(), redirectUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = redirectUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (redirectedUri != null) {
                        Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.toDisplayString(redirectedUri)), Toast.LENGTH_SHORT).show();
                        currentUrl = redirectUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    currentUrl = url;
                    return true;
                }
            }
            // This exact asset directory URL is left to the WebView without updating currentUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                // Ignore this URL
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                Uri prevUri = Uri.parse(currentUrl);
                boolean isUriSupported = false;
                if (prevUri != null) {
                    String oldScheme = prevUri.getScheme();
                    isUriSupported = "andromo".equals(oldScheme)
                            || "tel".equals(oldScheme)
                            || "mailto".equals(oldScheme)
                            || "geo".equals(oldScheme)
                            || "market".equals(oldScheme)
                            || "vnd.youtube".equals(oldScheme)
                            || "sms".equals(oldScheme)
                            || "smsto".equals(oldScheme);
                }
                if (isUriSupported) {
                    handleUrl(view, prevUri);
                    return true;
                }
                view.loadUrl(currentUrl);
                return true;
            }
            else {
                // Any other URL is remembered and loaded by the WebView.
                currentUrl = url;
                return false;
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading and expands the refresh spinner if the menu already exists.
            m_isLoading = true;
            showRefreshing();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the spinner that showRefreshing expanded. It
            // then syncs cookies to storage.
            m_isLoading = false;
            if (m_refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Load errors get no toast or fallback page.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // just ignore
        }
    };

    /**
     * Looks up a public method with no arguments by name and calls it on the WebView. A missing
     * method or a failed call is ignored, so the call does nothing in that case or when m_webView
     * is null.
     */
    private void callWebViewMethod(String name) {
        if (m_webView != null) {
            // Invoke the WebView method by name, ignoring any failure
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(m_webView);
            }
            catch (NoSuchMethodException e) {
                // ignore
            }
            catch (IllegalAccessException e) {
                // ignore
            }
            catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    /**
     * m_refreshItem is null until onCreateOptionsMenu runs, which then calls this itself if a load
     * is already in progress.
     */
    protected final void showRefreshing() {
        // Show the "refresh" spinner
        if (m_refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(m_refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95147_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * Always false, so custom window colors are not applied to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Statement to ensure we're always ignoring custom color scheme
        return false;
    }


    /**
     * One shared, stateless checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    @Override
        public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

        /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95147_activity_title);
        // CookieSyncManager.getInstance in onPageFinished, onPause and onResume needs this
        // instance to exist first.
        CookieSyncManager.createInstance(this);

        // findViewById needs the webview_main layout to be in place by this point.
        m_webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any URL is loaded, so the first page already goes
        // through them.
        m_webView.setWebChromeClient(new ChromeClient());

        if (m_geolocationEnabled) {
            m_webView.getSettings().setGeolocationEnabled(true);
        }
        m_webView.setWebViewClient(new PageClient());

        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        m_webView.getSettings().setLightTouchEnabled(true);
        m_webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own data directory, built from the package
        // name.
        m_webView.getSettings().setDatabasePath("/data/data/" +
            getPackageName() + "/databases/");
        m_webView.getSettings().setDomStorageEnabled(true);

        // On API 21 and later, HTTP subresources are allowed on HTTPS pages in compatibility mode,
        // and third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(m_webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            m_webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom controls
        m_webView.getSettings().setBuiltInZoomControls(m_zoomEnabled);
        // Pinch zoom follows m_zoomEnabled, but the on-screen zoom buttons are always hidden.
        m_webView.getSettings().setDisplayZoomControls(false);
        m_webView.getSettings().setSupportZoom(m_zoomEnabled);
        m_webView.getSettings().setLoadWithOverviewMode(m_zoomEnabled);
        m_webView.getSettings().setUseWideViewPort(m_zoomEnabled);

        // Offers each download first to an app that views the URL with its MIME type. If no such
        // app exists, it falls back to IntentHelper.openUrl, and if that also finds no handler, it
        // shows a toast.
        m_webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(m_webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        String activityURL = "";
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            // getStringExtra returns null when the extra is absent; the check below handles that.
            activityURL = currentIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && activityURL != null && !activityURL.equals("")) {
            String url = "file:///android_asset/Html95147" + activityURL;
            m_webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            m_webView.restoreState(savedInstanceState);
        } else {
            m_webView.loadUrl(getString(R.string.Html95147_webview_content));
        }

        // Fills the layout's ad container with the default placement; onDelayedAdLoad repeats
        // this.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the refresh item for the spinner calls made by the page client.
        m_refreshItem = menu.findItem(R.id.refresh);
        if (m_isLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container as onCreate.
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the activity only when no earlier page
        // remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_webView.canGoBack()) {
            m_webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh button clicked
        if (item.getItemId() == R.id.refresh) {
            if (m_webView != null) {
                // The reload fires onPageStarted, which shows the spinner again.
                m_webView.reload();
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume does the reverse.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allGranted = true;
                    // An empty result array counts as a denial, and so does any single denied
                    // entry; for example, [GRANTED, DENIED] gives false.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    } else {
                        allGranted = false;
                    }
                    // The pending request is answered once and then cleared, so a later result
                    // cannot invoke the same callback again.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    // With no pending geolocation request, the result goes to the superclass.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and restarts cookie syncing.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back/forward state goes into the bundle so that onCreate can restore it
        // when the activity is recreated.
        m_webView.saveState(outState);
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
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
