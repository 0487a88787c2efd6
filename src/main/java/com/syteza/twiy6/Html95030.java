/*
 * Shows HTML content in a WebView and decides, link by link, whether a URL loads in the view or
 * opens in another app. onCreate configures the view and picks the start page from one of three
 * sources: an asset page named by an intent extra, the saved WebView state, or a default URL
 * resource. ArchiveWebViewClient routes each navigation by scheme and keeps lastUrl between calls
 * so that an about:blank load can replay the previous target. ArchiveWebChromeClient answers
 * geolocation prompts by parking the callback and origin in activity fields until
 * onRequestPermissionsResult or a dialog button resolves them. Page start and finish callbacks set
 * pageLoading and expand or collapse the refresh item, so a menu built mid-load shows the right
 * state.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html95030 extends  AndromoActivity {
    /**
     * Static, so every instance of this activity shares one helper; it is read only by
     * isParentReachable.
     */
    private static ParentChecker helper = new ParentChecker();
    WebView webView;
    int pendingIndex = -1;
    MenuItem refreshMenuItem;
    private int unusedIndex = -1;
    /**
     * Changes how handleUrl treats links. When false, sms and smsto links go through
     * handleIntentUri and ordinary links load in the WebView. When true, sms links fall through to
     * the external branch, and links that UriUtils.shouldLoadInWebView rejects are opened outside
     * the app.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * loading indicator when the menu is created after a load has begun.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while it is
     * false, every page request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch that drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Fine and coarse location are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The callback and origin below hold one WebView location request while a permission dialog is
     * open; they are non-null only between the prompt and its answer.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method, an access failure or an exception thrown inside the call are all
     * ignored, so the lifecycle hooks keep working where the method does not exist. Does nothing
     * before webView is assigned.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException notJellyBean) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) { }
        }
    }

    /**
     * Expanding the refresh item's action view puts it into its loading state, and onPageFinished
     * collapses it again; the call does nothing until the options menu has been created.
     */
    protected final void refreshMenuState() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95030_activity_title);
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

    /**
     * Delegates to the shared static helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * WebView history navigation is not done here: onKeyDown consumes the back key first while the
     * WebView can go back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95030_activity_title);

        // Configure cookie syncing
        CookieSyncManager.createInstance(this);

        // Configure webview
        this.webView = (WebView)findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveWebChromeClient());
        // Location access is enabled in the settings only when the flag is set; the chrome client
        // also checks the same flag on each prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // For this package this gives "/data/data/com.syteza.twiy6/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
        // older devices skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugins are switched on only above API level 7, where WebSettings.PluginState is
        // available.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom settings follow zoomEnabled, but the on-screen zoom buttons are always hidden,
        // which leaves pinch gestures as the only zoom control.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // The WebView does not save downloads itself. The URL is handed to another app with
        // ACTION_VIEW and the server's MIME type. If no app accepts that type,
        // IntentHelper.openUrl is tried with the bare URL, and a toast appears only when that also
        // finds no activity.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                    Html95030.this.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95030.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String page = "";
        Intent toActivityIntent = getIntent();
        if (toActivityIntent != null) {
            page = toActivityIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && page != null && !page.equals("")) {
            page = "file:///android_asset/Html95030" + page;
            webView.loadUrl(page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            String resolved = getString(R.string.Html95030_webview_content);
            this.webView.loadUrl(resolved);
        }

        // The same ad call is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can toggle it; if a load is already running, the
        // indicator is expanded at once.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            refreshMenuState();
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
        // Each back press steps back one page through the WebView history; only when no history
        // remains does the key reach the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only refresh is handled here. Reloading fires onPageStarted again, which shows the
        // loading indicator.
        if (itemId != R.id.refresh) {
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
        // Pausing the WebView and stopping cookie sync while the app is hidden; onResume restarts
        // both after calling super.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1, and only while a location prompt is pending; any other
        // result goes to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location counts as granted only if every result is PERMISSION_GRANTED. An empty
        // result array counts as denied.
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        // The third argument false tells the WebView not to remember the decision. Clearing the
        // pending pair afterwards stops a later result from calling the same callback again.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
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
        // Stores the WebView history and state, which onCreate restores when the activity is
        // recreated.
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

    /**
     * Routes each navigation the WebView offers. lastUrl records the most recent URL handled or
     * launched, and handleUrl reads it back when an about:blank load arrives.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI, builds an intent with IntentHelper.createIntent for the given scheme
         * and starts it. Any exception shows a toast and returns false, but handleUrl ignores that
         * result and still reports the link as handled.
         */
        private boolean handleIntentUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95030.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95030.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Follows the WebView override contract: true keeps the URL out of the WebView, false lets
         * it load. Checks run in a fixed order, so an app link wins over every scheme test: app
         * links, tel, sms or smsto (only with externalHandling off), mailto, geo, market,
         * vnd.youtube, the externalHandling branch, then in-view loading.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // A failed app-link launch only shows a toast naming the URI; the link still counts as
            // handled.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95030.this, uri)) {
                    Toast.makeText(Html95030.this.getApplicationContext(), Html95030.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but places no call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95030.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                handleIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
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
            } else if (Html95030.this.externalHandling) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95030.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95030.this.getApplicationContext(), Html95030.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null) {
                        Toast.makeText(Html95030.this.getApplicationContext(), Html95030.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html95030.this.getApplicationContext(), Html95030.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // Any URL other than about:blank loads normally and becomes lastUrl. about:blank
                // replays lastUrl instead: for example, with lastUrl "tel:123" the number goes
                // back through handleUrl to the dialer. A lastUrl with any scheme outside the
                // listed ones is loaded into the WebView.
                if (!"about:blank".equalsIgnoreCase(url)) {
                    this.lastUrl = url;
                    return false;
                }
                uri = Uri.parse(this.lastUrl);
                boolean andromoScheme = false;
                if (uri != null) {
                    String lastScheme = uri.getScheme();
                    andromoScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (andromoScheme) {
                    handleUrl(webView, uri);
                    return true;
                }
                webView.loadUrl(this.lastUrl);
                return true;
            }
        }

        /**
         * Stores the URI as lastUrl before launching, so an about:blank replay can reach it. On
         * any exception a toast with errorId is shown unless errorId is 0, and false is returned;
         * the callers ignore that result.
         */
        private boolean launchIntent(String action, Uri uri, int errorId) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html95030.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorId != 0) {
                    Toast.makeText(Html95030.this.getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the indicator and flushes cookies through
            // CookieSyncManager once the page is done.
            Html95030.this.pageLoading = false;
            if (Html95030.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Html95030.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading and expands the indicator if the menu already exists; otherwise
            // onCreateOptionsMenu does it later.
            Html95030.this.pageLoading = true;
            Html95030.this.refreshMenuState();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * On API 24 and later the WebView calls this request-based overload; both overloads end in
         * handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }

    private final class ArchiveWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is twice the estimated size, so an
            // estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the feature off, the prompt is denied without asking the user.
            if (!Html95030.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Location is granted at once only when both fine and coarse permissions are already
            // held.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95030.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95030.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The request is parked before any dialog appears, because the answer arrives later in
            // onRequestPermissionsResult or in a listener below.
            Html95030.this.pendingGeoCallback = callback;
            Html95030.this.pendingGeoOrigin = origin;
            // When neither permission needs an explanation, the system request is made straight
            // away without the app's own dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95030.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95030.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html95030.this, locationPermissions, 1);
                return;
            }
            String message = Html95030.this.getString(R.string.location_permission_request);
            // In the explanation dialog, OK starts the system request, whose result reaches
            // onRequestPermissionsResult. Cancel, like dismissing the dialog, denies the pending
            // origin at once.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Html95030.this.pendingGeoCallback.invoke(Html95030.this.pendingGeoOrigin, false, false);
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95030.this, locationPermissions, 1);
                            return;
                        default:
                            return;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Html95030.this.pendingGeoCallback.invoke(Html95030.this.pendingGeoOrigin, false, false);
                }
            };
            new android.support.v7.app.AlertDialog.Builder(Html95030.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
        }
    }
}
