/*
 * Shows HTML pages bundled in the app's assets, or a default URL from resources, in a WebView
 * inside a toolbar activity with an ad slot. onCreate configures the WebView and picks the start
 * page. It installs two inner clients: ArchiveChromeClient sizes storage quotas and answers
 * geolocation prompts, and PageWebViewClient decides for each navigation whether the WebView loads
 * it or another app opens it, based on the URI scheme. A geolocation answer can span several
 * calls: the prompt stores its callback and origin in fields, and onRequestPermissionsResult or
 * the rationale dialog answers later. Page start and finish events toggle pageLoading and expand
 * or collapse the refresh item's action view, while the pause and resume hooks pause the WebView
 * and cookie syncing.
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
import android.view.MenuInflater;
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

public class Html95048 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    int savedIndex = -1;

    private int selectedIndex = -1;
    /**
     * Starts false and this class only reads it. While false, sms and smsto links go through
     * openExternalUri; while true, handleUrl's generic branch decides WebView versus external app
     * for every scheme not matched earlier.
     */
    private boolean externalLaunchEnabled = false;
    /**
     * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it so a
     * menu built mid-load still shows the busy state.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page request for location is refused without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate, so they switch on or off
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Fine and coarse location are always requested together under the single request code below.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
            .ACCESS_COARSE_LOCATION };
    /**
     * Matched in onRequestPermissionsResult to tell this activity's location request from any
     * other request.
     */
    private static final int GEOLOCATION_REQUEST_ID = 1;

    /**
     * Static, so one checker is shared by every instance; used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Together with geoOrigin, this holds one pending geolocation answer between the prompt and
     * the permission result. A second prompt before the result arrives overwrites the first pair.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95048_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Calls a no-argument WebView method by reflection, ignoring it if unavailable
    private void invokeWebViewMethod(String name) {
        if (webView == null) {
            return;
        }

        try {
            // getMethod finds only public methods, inherited ones included; an exception thrown
            // inside the invoked method arrives as InvocationTargetException and is swallowed too,
            // so the call never propagates a failure.
            Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {}
    }

    protected void setContentView() {
        // The layout must contain the views with ids webView1 and contentAdLayout, which onCreate
        // and the ad loads look up.
        setContentView(R.layout.webview_main);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95048_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
        // getInstance, so this must run before those callbacks.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go to the app's private data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance are only available from Lollipop,
        // hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app. It first tries ACTION_VIEW with the URL and MIME
        // type. If no activity matches, it falls back to IntentHelper.openUrl, and only if that
        // also throws ActivityNotFoundException does it show a toast.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(Html95048.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95048.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the checks below test both null
        // and empty.
        String pageUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && pageUrl != null && (!pageUrl.equals(""))) {
            String file_path = "file:///android_asset/Html95048";
            pageUrl = file_path + pageUrl;
            this.webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null) {
            // Saved WebView state is used when the activity is recreated.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html95048_webview_content));
        }

        // The same load is repeated in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so page callbacks can expand or collapse its action view later. If the menu is
        // built while a page is still loading, the item starts expanded.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            disableRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, then stops cookie syncing; onResume reverses both
        // in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * An expanded action view on the refresh item is how loading is shown, and onPageFinished
     * collapses it. The null check covers page events that arrive before the menu exists.
     */
    protected final void disableRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; the activity's default back handling runs only
        // when there is no page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Returns true even when webView is null, so the refresh event is always consumed here.
        if (itemId == R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate passes to restoreState on
        // recreation.
        this.webView.saveState(outState);
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size regardless of the current or total quota. For
            // example, an estimate of 5 MB becomes a 10 MB quota.
            final long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * Decision order: with the flag off, deny at once; if both permissions are already
         * granted, allow; otherwise store the callback and ask. The third invoke argument is
         * false, so the WebView does not retain the answer.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!Html95048.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions must be granted; one alone falls through to a new request.
            if (ContextCompat.checkSelfPermission(Html95048.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Html95048.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored so onRequestPermissionsResult, or the dialog's deny paths, can answer this
            // origin later.
            Html95048.this.geoCallback = callback;
            Html95048.this.geoOrigin = origin;

            // A rationale is shown if either permission calls for one; otherwise the system
            // request is made directly.
            final boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(Html95048.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html95048.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (!showRational) {
                ActivityCompat.requestPermissions(Html95048.this, LOCATION_PERMISSIONS, GEOLOCATION_REQUEST_ID);
                return;
            }

            String message = Html95048.this.getString(R.string.location_permission_request);

            // OK starts the system request, whose result arrives in onRequestPermissionsResult.
            // Cancel denies the origin at once.
            DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95048.this, LOCATION_PERMISSIONS, GEOLOCATION_REQUEST_ID);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Html95048.this.geoCallback.invoke(Html95048.this.geoOrigin, false, false);
                            break;
                    }
                }
            };

            // Dismissing the dialog with back or an outside tap counts as a denial.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog)
                {
                    Html95048.this.geoCallback.invoke(Html95048.this.geoOrigin, false, false);
                }
            };

            new android.support.v7.app.AlertDialog.Builder(Html95048.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, optionListener)
                .setNegativeButton(android.R.string.cancel, optionListener)
                .setOnCancelListener(cancelListener).create()
                .show();
        }
    }

    /**
     * Access counts as given only if at least one result exists and every entry is granted. An
     * empty array counts as denied, and [GRANTED, DENIED] gives false. A pending callback is
     * answered and both fields are cleared; without one, the result goes to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case GEOLOCATION_REQUEST_ID:
                boolean locationGiven = false;

                if (grantResults.length > 0) {
                    locationGiven = true;

                    for (int grant : grantResults) {
                        if (grant != PackageManager.PERMISSION_GRANTED) {
                            locationGiven = false;
                            break;
                        }
                    }
                }

                if ((this.geoCallback != null) && (this.geoOrigin != null)) {
                    this.geoCallback.invoke(this.geoOrigin, locationGiven, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    return;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * lastUrl tracks the most recent URL this client let load or sent elsewhere; handleUrl uses it
     * to recover when about:blank is requested.
     */
    private final class PageWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, so it is set even when the launch fails. Any
         * exception shows the given message unless the id is 0, and returns false. Callers ignore
         * the result and still report the URL as handled.
         */
        private boolean openWithAction(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(Html95048.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Unlike openWithAction, a failure always shows the generic no-app message.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95048.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Order matters: app links and the fixed schemes are checked before the external-launch
         * branch, so those schemes never reach it. Then come the asset webkit URL, then
         * about:blank, and finally a plain load.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links count as handled even when opening fails, so the WebView never loads them
            // itself.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95048.this, uri)) {
                    Toast.makeText(Html95048.this.getApplicationContext(), Html95048.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                Uri dialerUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                openWithAction(Intent.ACTION_DIAL, dialerUri, R.string.dialer_not_available);
                return true;
            }

            // With external launching on, sms links skip this and reach the generic branch below.
            if (!Html95048.this.externalLaunchEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                openExternalUri(smsUri, scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                openWithAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                openWithAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                openWithAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                openWithAction(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs that should stay in the WebView return false. Others are converted and opened
            // outside. Any exception other than ActivityNotFoundException from openUrl lands in
            // the catch, whose message depends on how far the conversion got. Every path except
            // the first returns true, so a failed URI is never loaded in the WebView.
            if (Html95048.this.externalLaunchEnabled) {
                String url = null;
                Uri launchUri = null;

                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    launchUri = IntentFactory.toExternalUri(uri);
                    url = launchUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95048.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95048.this.getApplicationContext(), Html95048.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();

                    } else if (launchUri != null) {
                        Toast.makeText(Html95048.this.getApplicationContext(), Html95048.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;

                    } else {
                        Toast.makeText(Html95048.this.getApplicationContext(), Html95048.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriString;
                    return true;
                }
            }

            // An exact string match only; this asset URL is let through to the WebView.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // If the previous URL used an external-app scheme, that URI is dispatched again
            // through handleUrl. For example, a mailto link followed by about:blank reopens the
            // mail app. Otherwise the WebView reloads lastUrl in place of the blank page.
            if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri lastUri = Uri.parse(lastUrl);
                String lastUrlScheme = lastUri != null ? lastUri.getScheme() : null;
                boolean externalLastUrl = "andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) ||
                    "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) ||
                    "smsto".equals(lastUrlScheme);
                if (externalLastUrl) {
                    handleUrl(view, lastUri);
                    return true;
                }

                view.loadUrl(PageWebViewClient.this.lastUrl);
                return true;
            }

            // Any URL not matched above is recorded and loaded by the WebView.
            lastUrl = uriString;
            return false;
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh action view and flushes cookies to
         * storage.
         */
        public void onPageFinished(WebView view, String url) {
            Html95048.this.pageLoading = false;

            if (Html95048.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95048.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            Html95048.this.pageLoading = true;
            disableRefreshItem();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later deliver a Uri directly; the String overload below parses one, and both
         * end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
            // value.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the fixed "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from an array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
