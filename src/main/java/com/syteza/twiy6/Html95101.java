/*
 * Hosts a WebView that shows either a page from the app's bundled asset folder or a start URL from
 * resources, and sends links it cannot show to other apps. onCreate configures the WebView,
 * attaches the two inner clients and picks the first page. ArchiveWebViewClient.handleUrlLoading
 * routes every navigation: app links and the tel, sms, mailto, geo, market and vnd.youtube schemes
 * go out as intents, and other URLs stay in the WebView. lastUrl remembers the last target so that
 * an about:blank navigation can replay it. pageLoading and refreshItem tie page callbacks to the
 * menu's loading indicator, and pendingGeoCallback/pendingGeoOrigin carry a geolocation prompt
 * across the runtime permission request with code 1.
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

/**
 * Main webview class
 */
public class Html95101 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows the prompt only when every entry comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances and created once in the static initializer; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker;
    WebView webView;
    MenuItem refreshItem;
    int menuState = -1;
    private int pendingRequest = -1;
    /**
     * When true, URLs that match no special scheme pass through UriUtils.shouldLoadInWebView and
     * may be opened outside the app; when false, sms/smsto go through launchIntentForUri and other
     * URLs load in place.
     */
    private boolean externalHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so that
     * a menu inflated mid-load still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while it is
     * false every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's pending geolocation answer between the prompt and the permission result;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    static {
        parentChecker = new ParentChecker();
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it, so
     * onPause/onResume run only where the WebView exposes them; a missing method or a failed call
     * is silently ignored, and a null webView does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) { }
        }
    }

    /**
     * Initializes the loading indicator.
     */
    protected final void startLoadingIndicator() {
        // refreshItem stays null until the options menu is inflated, so a load that starts earlier
        // is picked up later through pageLoading.
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the loading indicator; onPageFinished
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95101_activity_title);
        // The sync manager must exist before the getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) this.findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for example, package com.syteza.twiy6 gives
        // /data/data/com.syteza.twiy6/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable DOM storage for websites that need it
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
        // devices keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }
        
        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The one zoomEnabled flag drives pinch zoom, overview mode and the wide viewport
        // together; the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView. It first tries ACTION_VIEW with the URL and MIME
        // type, then falls back to IntentHelper.openUrl, and shows a toast only when neither finds
        // an activity.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // getStringExtra returns null when the extra is absent, so the null check below is needed.
        String intentUrl = "";
        Intent origIntent = getIntent();
        if (origIntent != null) {
            intentUrl = origIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && intentUrl != null && !intentUrl.equals("")) {
            String fullUrl = "file:///android_asset/Html95101" + intentUrl;
            webView.loadUrl(fullUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95101_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Captures refreshItem for the loading indicator and expands it at once if a page is already
     * loading.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView history; only when none is left does
        // the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the WebView and cookie syncing together; onResume restarts both in the same order.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending prompt is handled here; any other result goes to the
        // superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty grantResults array counts as denied, since the flag then starts out false.
            boolean allGrantedPermissions = grantResults.length > 0;

            for (int granted : grantResults) {
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    allGrantedPermissions = false;
                    break;
                }
            }

            // The last argument false tells the WebView not to retain the decision, so the next
            // prompt asks again.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGrantedPermissions, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate later hands to restoreState.
        webView.saveState(outState);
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
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95101_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * Handles database quota requests and geolocation prompts for this activity.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {}

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its database quota, the new quota is twice the estimated
            // size; for example, a 5 MB estimate grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // An immediate allow needs both fine and coarse location to be granted; if either
                // is missing, the permission flow below starts.
                boolean hasFineLocationPermission = ContextCompat.checkSelfPermission(Html95101.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(Html95101.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (hasFineLocationPermission && hasCoarseLocationPermission) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before either branch so that the permission result or the dialog
                    // buttons can answer the same prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    boolean allowRequest = true;

                    // If the system asks for a rationale for either permission, an explanatory
                    // dialog comes first: OK requests the permissions, while Cancel or dismissing
                    // the dialog denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95101.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95101.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        allowRequest = false;
                    }

                    if (allowRequest) {
                        ActivityCompat.requestPermissions(Html95101.this, LOCATION_PERMISSIONS, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95101.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95101.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, yesListener)
                                .setNegativeButton(android.R.string.cancel, yesListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation disabled the prompt is denied without asking, and the denial is
                // not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loading and routes URLs for this activity.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * The last URL this client routed, loaded or handed to another app; it starts empty and is
         * replayed when about:blank appears.
         */
        private String lastUrl = "";
        private ArchiveWebViewClient() {}

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The API 24 overload forwards the request URL to the same routing as the String overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading it,
            // and lastUrl records it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * lastUrl is set before the launch, so a failed launch is still remembered. Any exception
         * while building or starting the intent shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String dummyScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, dummyScheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is handled here and false to let the WebView load it.
         * Checks run in order: app links, then the special schemes, then the externalHandling
         * rules, and last the WebKit asset folder, about:blank and the plain fallback.
         */
        private boolean handleUrlLoading(WebView view, Uri targetUri) {
            String scheme = targetUri.getScheme();
            String url = targetUri.toString();

            // An app link is always consumed; a failed open shows a toast that names the link.
            if (UriUtils.isAppLink(targetUri)) {
                if (!IntentHelper.openAppLink(Html95101.this, targetUri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = targetUri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number without placing a call. True is
            // returned whether or not the launch worked, so the WebView never tries to load the
            // scheme; the branches below do the same.
            if ("tel".equals(scheme)) {
                Uri linkUri = IntentFactory.prepareUri(UriUtils.toDialUri(targetUri), 5432);
                launchIntent(Intent.ACTION_DIAL, linkUri, R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri linkUri = IntentFactory.prepareUri(targetUri, 5432);
                launchIntentForUri(linkUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri linkUri = IntentFactory.prepareUri(targetUri, 5418);
                launchIntent(Intent.ACTION_VIEW, linkUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri linkUri = IntentFactory.prepareUri(targetUri, 5418);
                launchIntent(Intent.ACTION_VIEW, linkUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri linkUri = IntentFactory.prepareUri(targetUri, 5432);
                launchIntent(Intent.ACTION_VIEW, linkUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri linkUri = IntentFactory.prepareUri(targetUri, 5383);
                launchIntent(Intent.ACTION_VIEW, linkUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                Uri intUri = null;
                String intUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(targetUri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        intUri = IntentFactory.toExternalUri(targetUri);
                        intUrl = intUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), intUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intUrl;
                        return true;
                    }
                } catch (Exception ex) {
                    if (UriUtils.shouldLoadInWebView(targetUri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(targetUri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (intUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = intUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri completedUri = Uri.parse(lastUrl);
                boolean looksLikeSpecialLink = false;

                if (completedUri != null) {
                    String completedScheme = completedUri.getScheme();

                    if ("andromo".equals(completedScheme)
                            || "tel".equals(completedScheme)
                            || "mailto".equals(completedScheme)
                            || "geo".equals(completedScheme)
                            || "market".equals(completedScheme)
                            || "vnd.youtube".equals(completedScheme)
                            || "sms".equals(completedScheme)
                            || "smsto".equals(completedScheme)) {
                        looksLikeSpecialLink = true;
                    }
                }

                if (looksLikeSpecialLink) {
                    handleUrlLoading(view, completedUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        /**
         * Starts a plain intent with the given action. An errorMessage of 0 suppresses the failure
         * toast, and the callers in this class return true whatever this returns.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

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
    }
}
