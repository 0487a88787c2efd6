/*
 * Shows HTML content in a WebView inside a toolbar activity with a refresh menu item and an ad
 * slot. onCreate configures the WebView and picks the first page from a navigation extra, the
 * saved state or a string resource. ChromeClient answers storage-quota and geolocation prompts,
 * while WebClient decides per URL whether to open it in another app or load it in place. The
 * loading flag and refreshItem let page callbacks and menu creation agree on the refresh spinner.
 * pendingGeoCallback and pendingGeoOrigin carry a geolocation prompt across the runtime permission
 * request until onRequestPermissionsResult answers it.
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

public class Html95050 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * One checker is shared by every instance and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so each use checks for null first.
     */
    MenuItem refreshItem;
    int pendingIndex = -1;
    private int savedIndex = -1;
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can show the spinner at once.
     */
    private boolean loading = false;
    /**
     * While false, the WebView setting stays off and every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * open; onRequestPermissionsResult invokes it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name; silently ignored when it is unavailable.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // arguments.
                WebView.class.getMethod(name).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html95050.this.geolocationEnabled) {
                // A prompt is stored only when one of the two location permissions is still
                // missing; when both are held, the page is answered at once below.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95050.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html95050.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // A second prompt arriving before the first is answered overwrites these
                    // fields.
                    Html95050.this.pendingGeoCallback = callback;
                    Html95050.this.pendingGeoOrigin = origin;
                    // The rationale is shown when the user has denied before, and the request then
                    // waits for the user's choice in the dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95050.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95050.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = Html95050.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel denies the page right away without asking the
                                        // system.
                                        Html95050.this.pendingGeoCallback.invoke(Html95050.this.pendingGeoOrigin, false, false);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // OK issues the same system request as the path without a
                                        // rationale.
                                        ActivityCompat.requestPermissions(Html95050.this, Html95050.locationPermissions, 1);
                                        break;
                                    }
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with Back or a touch outside counts as a
                                // denial.
                                Html95050.this.pendingGeoCallback.invoke(Html95050.this.pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95050.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                        // Returning here keeps the system request from starting while the dialog
                        // is still open.
                        return;
                    }
                    ActivityCompat.requestPermissions(Html95050.this, Html95050.locationPermissions, 1);
                } else {
                    // The third argument false means the grant is not retained, so the page is
                    // asked about again next time.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        private ChromeClient() {
        }

    }

    /**
     * lastUrl holds the last URL this client opened, handed off or loaded, and lets an about:blank
     * navigation be replayed.
     */
    private final class WebClient extends WebViewClient {

        String lastUrl;

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and the navigation is cancelled.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * From API 24 the WebView calls this overload; both overloads end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when the navigation is consumed here and false to let the WebView load it.
         * Branches are tried in order: app links, tel, sms and smsto, mailto, geo, market,
         * vnd.youtube, the external-handler mode, the asset root, then everything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlAsString = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95050.this, uri)) {
                    // The launch result is checked only for app links; the other branches report
                    // the link as consumed even when no app could take it.
                    Toast.makeText(Html95050.this.getApplicationContext(), Html95050.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95050.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95050.this.useExternalHandler) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = urlAsString;
                        return false;
                    } else {
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html95050.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    }
                } catch (Exception e2) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95050.this.getApplicationContext(), Html95050.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlAsString;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(Html95050.this.getApplicationContext(), Html95050.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html95050.this.getApplicationContext(), Html95050.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlAsString;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlAsString)) {
                return false;
            } else {
                // Any URL other than about:blank, compared without regard to case, loads in place
                // and becomes lastUrl.
                if (!"about:blank".equalsIgnoreCase(urlAsString)) {
                    this.lastUrl = urlAsString;
                    return false;
                } else if (Html95050.hasHandledScheme(this.lastUrl)) {
                    handleUrl(view, Uri.parse(this.lastUrl));
                    return true;
                } else {
                    // lastUrl starts as an empty string from the constructor.
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            }
        }

        private boolean launchIntent(String action, Uri uri, int toastMessage) {
            // lastUrl is updated before the launch, so it changes even when no activity is found.
            this.lastUrl = uri.toString();
            boolean result = false;
            try {
                Html95050.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // A toastMessage of 0 suppresses the toast.
                if (toastMessage != 0) {
                    Toast.makeText(Html95050.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
                return result;
            }
        }

        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                // IntentHelper.createIntent builds the intent from the URI and its scheme, unlike
                // launchIntent, which takes a plain action.
                Html95050.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95050.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html95050.this.loading = true;
            Html95050.this.showRefreshLoading();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html95050.this.loading = false;
            if (Html95050.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95050.this.refreshItem);
            }
            // Flushes the cookies gathered during the load to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        private WebClient() {
            this.lastUrl = "";
        }

    }

    /**
     * Expanding the refresh item shows its action view while a page loads, and onPageFinished
     * collapses it again.
     */
    protected final void showRefreshLoading() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95050_activity_title);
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker with the key "material".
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

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95050_activity_title);

        // CookieSyncManager.getInstance throws unless createInstance has run, and onResume,
        // onPause and onPageFinished all call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored in the app's private databases folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager instance = CookieManager.getInstance();
            instance.setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // On-screen zoom buttons stay hidden even when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download goes first to an app that can view the URL with its MIME type, then to
        // IntentHelper.openUrl with the URL alone, and a toast appears only when both fail.
        this.webView.setDownloadListener(new DownloadListener() {

            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                              long contentLength) {
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95050.this.startActivity(in);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95050.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95050.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, which is why the check below
            // tests for null.
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && page != null && !page.equals("") && staysInAssetFolder("file:///android_asset/Html95050" + page)) {
            this.webView.loadUrl("file:///android_asset/Html95050" + page);
        } else if (savedInstanceState != null) {
            // When the activity is recreated, the history saved by onSaveInstanceState takes
            // precedence over the extra.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html95050_webview_content));
        }
        // The ad goes into contentAdLayout, the same slot onDelayedAdLoad fills again.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page is already loading when the menu is built, the spinner starts at once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showRefreshLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and leaves the screen only when there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here, and every other item goes to the base class.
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
        // Stopping cookie sync here pairs with startSync in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a stored prompt is consumed here; every other result goes to
        // the base class.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result, which happens when the request is interrupted, counts as a denial,
            // and every permission must be granted: fine granted and coarse denied gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both fields stops a later result from answering a callback that was already
            // used.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView's history into the bundle lets onCreate restore it with restoreState.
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

    // Whether the path of the URL has no parent-folder segment, so it cannot leave the asset folder.
    private static boolean staysInAssetFolder(String url) {
        // getPathSegments returns decoded segments, so an encoded ".." is caught as well.
        for (String segment : Uri.parse(url).getPathSegments()) {
            // Splitting on backslashes also catches "x\..\y", and trimming catches " .. " with
            // spaces around it.
            for (String part : segment.split("\\\\")) {
                if (part.trim().equals("..")) {
                    return false;
                }
            }
        }
        return true;
    }

    // Whether the URL uses one of the schemes that handleUrl opens outside the WebView.
    private static boolean hasHandledScheme(String lastUrl) {
        Uri uri = Uri.parse(lastUrl);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // Schemes are compared case-sensitively: seven of them mirror handleUrl's branches, and
        // "andromo" is also accepted.
        return "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
    }

}
