/*
 * Shows bundled HTML archive pages or a default URL in a WebView, and onCreate configures
 * JavaScript, storage, zoom, cookies and downloads before the first load. UrlWebViewClient decides
 * for each navigation whether the WebView loads the link itself or hands it to another app through
 * an intent, and it records the last URL it dispatched. ChromeWebViewClient answers geolocation
 * prompts and database quota requests. A geolocation request that needs runtime permission is
 * parked in pendingGeoCallback and pendingGeoOrigin until the rationale dialog or
 * onRequestPermissionsResult answers it; request code 1 ties the two together. Page start and
 * finish events drive pageLoading and the refresh item's action view, and the lifecycle methods
 * pause and resume both the WebView and cookie syncing.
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
import com.syteza.htmlarchive.*;

public class Html95179 extends AndromoActivity {
    /**
     * One instance is shared by every instance of this activity; isParentReachable is its only use
     * here.
     */
    private static ParentChecker helper = new ParentChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    int unusedCounter = -1;
    private int pendingFlag = -1;
    private boolean externalHandling = false;
    private boolean pageLoading = false;
    /**
     * Stays false unless something assigns it, and while false every geolocation prompt is denied
     * at once and onCreate leaves geolocation off in the WebView settings.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all the zoom and viewport settings in onCreate, so turning it off disables
     * pinch zoom and overview scaling together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a WebView geolocation request while the permission dialog or system request is
     * pending; it is read by the dialog listeners and by onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permission requests pass this array with request code 1, and onRequestPermissionsResult
     * needs every entry granted before it allows geolocation.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95179_activity_title);
        // CookieSyncManager.getInstance throws IllegalStateException until createInstance has run,
        // so this must come before onPause, onResume or onPageFinished use it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeWebViewClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new UrlWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Points the WebView database storage at the app's own databases directory under the
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
        // Downloads first try an ACTION_VIEW intent typed with the server's MIME type, then fall
        // back to opening the plain URL, and show a toast only when both fail.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent download = new Intent(Intent.ACTION_VIEW);
                download.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95179.this.startActivity(download);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95179.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95179.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String urlPart = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is missing, which the check below treats
            // the same as an empty string.
            urlPart = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A recreated activity restores its saved WebView state. If the extra is absent or empty, a
        // first launch loads the default content.
        if (savedInstanceState != null || urlPart == null || urlPart.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html95179_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html95179" + urlPart);
        }
        // The ad is requested again from onDelayedAdLoad into the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95179_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the fixed key "material".
        return helper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; every other item goes to the base class.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            // Returns true even when the WebView is null, so the refresh selection is still
            // consumed.
            this.webView.reload();
        }
        return true;
    }

    protected void setContentView() {
        // onCreate looks up webView1 and contentAdLayout by id, so this layout must contain both
        // views.
        setContentView(R.layout.webview_main);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // A page can start loading before the menu exists, when refreshMenuItem is still null;
        // this flag lets the animation start once the item is available.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; onPageFinished
     * collapses it again.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // A null argument array is accepted for a method that takes no parameters; each
                // exception is swallowed, so a missing method makes the call a no-op.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, null);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the state that onCreate restores when the activity is recreated.
        this.webView.saveState(outState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back walks the WebView history first and leaves the activity
        // only when that history is empty.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        // Pausing the WebView here and resuming it in onResume keeps its timers and media paused
        // while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        // Results for other request codes, or those arriving when no geolocation request is
        // pending, go to the base class untouched.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grants);
            return;
        }
        // An empty grants array counts as denial, and so does any entry that is not
        // PERMISSION_GRANTED.
        boolean allGranted = true;
        if (grants.length > 0) {
            int length = grants.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (grants[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            allGranted = false;
        }
        // The final false tells the WebView not to remember the decision, so the origin is
        // prompted again next time.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
        // Clearing both fields means a repeated result for code 1 finds nothing pending and falls
        // through to the base class.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Paired with stopSync in onPause, so cookie syncing runs only while the activity is in
        // the foreground.
        CookieSyncManager.getInstance().startSync();
    }

    private final class UrlWebViewClient extends WebViewClient {
        /**
         * The URL most recently routed by this client; the about:blank branch of handleUrl uses it
         * to replay or reload the previous target.
         */
        String lastUrl = "";

        private UrlWebViewClient() {
        }

        private boolean startSmsIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html95179.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95179.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMessage of 0 means a failed launch returns false without a toast; otherwise the
         * given string resource is shown. Every call in handleUrl ignores the result and returns
         * true, so the WebView never loads these schemes.
         */
        private boolean startIntent(String action, Uri uri, int errorMessage) {
            this.lastUrl = uri.toString();
            try {
                Html95179.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessage == 0) {
                    return false;
                }
                Toast.makeText(Html95179.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html95179.this.pageLoading = true;
            Html95179.this.startRefreshAnimation();
        }

        public final void onPageFinished(WebView view, String url) {
            Html95179.this.pageLoading = false;
            if (Html95179.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Html95179.this.refreshMenuItem);
            }
            // Flushes cookies set by the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * WebView calls this overload from API 24 and the String overload below on older versions,
         * so both route into handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true stops the WebView from loading it.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Checks run in a fixed order: app links, tel, sms and smsto unless externalHandling is
         * set, mailto, geo, market, vnd.youtube, and only then the general web case. Returning
         * true means the navigation was consumed here, and false lets the WebView load the URL
         * itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handledExternally;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95179.this, uri)) {
                    Toast.makeText(Html95179.this.getApplicationContext(), Html95179.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is first converted by UriUtils.toDialUri, so ACTION_DIAL opens the
                // dialer with the number filled in rather than placing the call.
                startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // With externalHandling set, sms and smsto links skip this branch and take the
                // general external path below instead.
                if (!Html95179.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    startSmsIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                if ("geo".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                if ("market".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                if ("vnd.youtube".equals(scheme)) {
                    startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                if (Html95179.this.externalHandling) {
                    Uri externalUri = null;
                    String urlWithHeaders = null;
                    try {
                        // Even in external mode, URIs that UriUtils.shouldLoadInWebView accepts
                        // stay in the WebView.
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        urlWithHeaders = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), urlWithHeaders);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html95179.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = urlWithHeaders;
                        return true;
                    } catch (Exception e2) {
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            Toast.makeText(Html95179.this.getApplicationContext(), Html95179.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        } else if (externalUri != null) {
                            Toast.makeText(Html95179.this.getApplicationContext(), Html95179.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlWithHeaders;
                            return true;
                        } else {
                            Toast.makeText(Html95179.this.getApplicationContext(), Html95179.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = url;
                        return true;
                    }
                } else {
                    // This one exact asset URL is left to the WebView; the flag set here reaches
                    // the return at the end of the method, so the result is false.
                    if ("file:///android_asset/webkit/".equals(url)) {
                        handledExternally = false;
                    } else if ("about:blank".equalsIgnoreCase(url)) {
                        // A blank page replaces the last URL: re-dispatch it, or reload it in the WebView
                        Uri parsed = Uri.parse(this.lastUrl);
                        if (parsed != null) {
                            String parsedScheme = parsed.getScheme();
                            // For example, if lastUrl was "mailto:a@b" the blank page is replaced
                            // by re-dispatching that mailto link, while an http lastUrl is
                            // reloaded in the WebView.
                            if (!"andromo".equals(parsedScheme) && !"tel".equals(parsedScheme) && !"mailto".equals(parsedScheme) && !"geo".equals(parsedScheme) && !"market".equals(parsedScheme) && !"vnd.youtube".equals(parsedScheme) && !"sms".equals(parsedScheme) && !"smsto".equals(parsedScheme)) {
                                handledExternally = false;
                            } else {
                                handledExternally = true;
                            }
                        } else {
                            handledExternally = false;
                        }
                        if (handledExternally) {
                            handleUrl(view, parsed);
                        } else {
                            // Reloading lastUrl returns the WebView to the page it was on instead
                            // of the blank page.
                            view.loadUrl(this.lastUrl);
                        }
                        return true;
                    } else {
                        // Ordinary links are recorded and loaded in the WebView.
                        this.lastUrl = url;
                        return false;
                    }
                }
            }
            return handledExternally;
        }
    }

    private final class ChromeWebViewClient extends WebChromeClient {

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html95179.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html95179.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95179.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Html95179.this.pendingGeoCallback = callback;
                Html95179.this.pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95179.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95179.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String message = Html95179.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The negative button denies. The positive button asks the system
                            // for the permissions.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95179.this.pendingGeoCallback.invoke(Html95179.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 matches the check in
                                    // onRequestPermissionsResult, which answers the parked
                                    // callback.
                                    ActivityCompat.requestPermissions(Html95179.this, Html95179.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog without choosing a button denies the request, the same
                    // as the negative button.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            Html95179.this.pendingGeoCallback.invoke(Html95179.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html95179.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html95179.this, Html95179.locationPermissions, 1);
                }
            }
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The WebView is given twice the size it asked for, so an estimated 5 MB database gets
            // a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
    }
}
