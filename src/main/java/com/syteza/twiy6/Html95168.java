/*
 * Hosts a WebView that shows bundled HTML pages from the asset folder, or a configured default
 * page, with a toolbar and an ad slot. onCreate configures the WebView and picks the first page,
 * and the nested web client decides for each link whether the WebView loads it or an external app
 * is launched, remembering the last handled URL in lastUrl. The chrome client grows database quota
 * and answers geolocation prompts. A prompt that needs a runtime permission parks its callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or the rationale dialog
 * answers it. Page start and finish toggle pageLoading, which drives the refresh menu item's
 * action view.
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

public class Html95168 extends AndromoActivity  {

    /**
     * Both requestPermissions calls use this code, and onRequestPermissionsResult matches on it to
     * find the parked geolocation callback.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Fine and coarse are requested together, and the result handler grants only when every
     * returned result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one instance serves every activity of this class; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, which is why startRefreshing
     * and onPageFinished check it first.
     */
    MenuItem refreshItem;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95168_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    // Calls a WebView lifecycle method by reflection, ignoring any failure
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds a public no-argument method by name; if the running platform
                // lacks it, the NoSuchMethodException is swallowed and the call does nothing.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Pairs with startSync in onResume so cookie syncing runs only while the activity is in
        // the foreground; getInstance needs the createInstance call made in onCreate.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back walks the WebView history first; only when no history remains does the base class
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    WebView webView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes WebView history into the same bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    /**
     * When true, handleUrlOverride sends ordinary links to external apps, and sms and smsto links
     * skip their own branch and go through that external path instead.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still expands the refresh item.
     */
    private boolean pageLoading = false;
    /**
     * Gates both setGeolocationEnabled in onCreate and the permission flow in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds five zoom and viewport settings in onCreate.
     */
    private boolean zoomControlsEnabled = true;

        /**
         * Holds the callback of a prompt waiting for a permission answer;
         * onRequestPermissionsResult invokes it once and then clears it.
         */
        private GeolocationPermissions.Callback pendingGeoCallback = null;
        private String pendingGeoOrigin = null;


        @Override
        public boolean onCreateOptionsMenu(Menu menu) {

            getMenuInflater().inflate(R.menu.webview_options_menu, menu);

            // The menu can be built after a load has already started, so pageLoading is checked
            // here to catch up.
            refreshItem = menu.findItem( R.id.refresh);

            if (pageLoading) {
                startRefreshing();
            }

            return super.onCreateOptionsMenu(menu);
        }


        protected final void startRefreshing() {
            if (refreshItem != null) {
                // Expands the refresh item's action view; onPageFinished collapses it again.
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.refresh:
                    if (webView != null) {
                        // Reloading fires onPageStarted again, which re-expands the refresh item.
                        webView.reload();
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        int initialValue = -1;
        private int savedIndex = -1;

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();

            // Loads into the same contentAdLayout that onCreate fills at its end.
            LinearLayout adLayout2 = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdLoader.loadAd(this, adLayout2, AdConfig.AdPlacement.DEFAULT);
        }

        @Override
        protected boolean isDetailActivity() {


            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Read from resources on every call rather than cached.
            String[] navmethod = super.getResources().getStringArray(R.array.activity_000_classes);

            return navmethod;
        }

        @Override
        protected boolean isParentReachable() {

            return navigationHelper.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected void setContentView() {
            // This layout must contain webView1 and contentAdLayout, since onCreate and
            // onDelayedAdLoad look both up by id.
            setContentView(R.layout.webview_main);
        }
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95168_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPause, onResume or
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        // Looked up right after super.onCreate, so the layout has to be in place by then.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, giving a path of the form /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources load on secure pages, and
            // third-party cookies are accepted; both APIs exist only from Lollipop on, hence the
            // version guard.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // A download is first offered to apps as ACTION_VIEW with the server's mimetype; if none
        // matches, IntentHelper.openUrl retries with the bare URL, and only if that also fails is
        // a toast shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri u = Uri.parse(url);
                i.setDataAndType(u, mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ae) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Saved state wins on recreation, then the navigation extra, then the default content. The
        // extra remains in the intent, but recreating the activity restores history rather than
        // reloading that page.
        String targetPage = "";
        Intent i = getIntent();
        if (i != null) {
            // getStringExtra returns null when the extra is absent, which the check below allows
            // for.
            targetPage = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && targetPage != null && !targetPage.equals("")) {
            String url = "file:///android_asset/Html95168" + targetPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // The string resource itself is the URL to load.
            webView.loadUrl(getString(R.string.Html95168_webview_content));
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * lastUrl records the URL most recently loaded or handed to another app, so an about:blank
     * navigation can be turned back into that URL.
     */
    private final class ArchiveWebViewClient extends  WebViewClient {
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView webView, String url)
        {
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap)
        {
            // Shows the refresh action view when the menu already exists; otherwise
            // onCreateOptionsMenu catches up through pageLoading.
            pageLoading = true;
            Html95168.this.startRefreshing();
        }

        @Override
        public final void onPageFinished(WebView webView, String url)
        {
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Flushes cookies after every finished page, not only when the activity pauses.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
        {
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
        {
            // From API 24 the request form is called; it shares the same decision logic as the
            // string form below.
            return handleUrlOverride(webView, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            // A null or empty URL is consumed by returning true, so the WebView does not navigate
            // at all.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(webView, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url){
            return super.shouldInterceptRequest(webView, url);
        }

        private boolean handleUrlOverride(WebView view, Uri url) {
            boolean override = false;
            String scheme = url.getScheme();
            String urlStr = url.toString();

            // App links are checked before any scheme and are consumed whether or not the launch
            // succeeds.
            if (UriUtils.isAppLink(url)) {
                //Try to start the intent directly
                if (!IntentHelper.openAppLink(Html95168.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Tel links are turned into a dial URI and opened with ACTION_DIAL, which shows
                // the number in the dialer without placing a call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                override = true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Unlike the other schemes, sms and smsto build their intent through
                // IntentHelper.createIntent, passing the scheme along.
                launchIntentFromUri(IntentFactory.prepareUri(url, 5432), scheme);
                override = true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
                override = true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
                override = true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
                override = true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
                override = true;
            } else if (openExternally) {
                Uri m_uri = null;
                String m_uriStr = null;
                try {
                    // In external mode, URLs that UriUtils marks for the WebView still load in
                    // place, and everything else is translated and sent out.
                    if (UriUtils.shouldLoadInWebView(url)) { //Do not attempt to translate this link
                        lastUrl = urlStr;
                        return false; //Let the WebView load this link
                    }

                    //Try to start the intent directly
                    m_uri = IntentFactory.toExternalUri(url);
                    m_uriStr = m_uri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(),m_uriStr);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url,Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = m_uriStr;
                    return true;
                }catch (Exception e){
                    if (UriUtils.shouldLoadInWebView(url)) {
                        Toast.makeText(getApplicationContext(),getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))),Toast.LENGTH_SHORT).show();
                    } else if (m_uri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(m_uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = m_uriStr;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlStr;
                    return true;
                }
            } else {
                // This exact asset URL loads in the WebView without changing lastUrl.
                if ("file:///android_asset/webkit/".equals(urlStr)) {
                    override = false;
                } else {
                    // The blank page is always suppressed: if the previous URL's scheme is one
                    // handled outside the WebView, that URL is handled again, otherwise lastUrl is
                    // reloaded. With lastUrl "tel:123", for example, the dialer opens again.
                    if ("about:blank".equalsIgnoreCase(urlStr)) {
                        boolean overriden = false;
                        Uri prevUri = Uri.parse(lastUrl);
                        if (prevUri != null) {
                            scheme = prevUri.getScheme();
                            overriden = "andromo".equals(scheme) ||
                                    "tel".equals(scheme) ||
                                    "mailto".equals(scheme) ||
                                    "geo".equals(scheme) ||
                                    "market".equals(scheme) ||
                                    "vnd.youtube".equals(scheme) ||
                                    "sms".equals(scheme) ||
                                    "smsto".equals(scheme);
                        }
                        if (overriden) {
                            handleUrlOverride(view, prevUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        override = true;
                    } else {
                        // An ordinary link is recorded and left to the WebView.
                        lastUrl = urlStr;
                        override = false;
                    }
                }
            }
            return override;
        }

        private boolean launchIntentFromUri(Uri pUri, String paramScheme)
        {
            // lastUrl is updated before the launch, so even a failed launch counts for about:blank
            // recovery.
            lastUrl = pUri.toString();
            try
            {
                startActivity(IntentHelper.createIntent(pUri, paramScheme));
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        /**
         * A zero message id suppresses the toast; handleUrlOverride ignores the boolean this
         * returns.
         */
        private boolean launchIntent(String pIntentStr, Uri pUri, int pErrorMsgId) {
            lastUrl = pUri.toString();
            try {
                startActivity(new Intent(pIntentStr, pUri));
                return true;
            } catch (Exception localException) {
                if (pErrorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), pErrorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, ignoring the current and total quotas: an estimate
            // of 1 MB yields a 2 MB quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final android.webkit.GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Denied without retaining, so the origin is asked again the next time it requests
                // location.
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted to answer at once.
            boolean permissionGranted =
                    android.support.v4.content.ContextCompat.checkSelfPermission( Html95168.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            android.support.v4.content.ContextCompat.checkSelfPermission( Html95168.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (permissionGranted) {
                // Allowed but not retained, so the WebView will prompt again for this origin
                // later.
                callback.invoke(origin, true, false);
            } else {
                // The answer arrives later, in onRequestPermissionsResult or a dialog listener, so
                // the callback and origin are parked first.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95168.this, Manifest.permission.ACCESS_FINE_LOCATION)  &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html95168.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {                    //No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(
                            Html95168.this,
                            locationPermissions,
                            PERMISSION_REQUEST_CODE);

                } else {
                    // Shown when the system advises a rationale for either permission; OK goes on
                    // to request them, while Cancel or dismissing the dialog denies the origin.
                    String message = getString( R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Html95168.this,
                                            locationPermissions,
                                            PERMISSION_REQUEST_CODE);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Html95168.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener);

                    // The dialog returns at once; the listeners above answer the parked callback.
                    builder.create().show();
                }
            }
        }

    }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[], int[] grantResults) {
            // Only this activity's request code with a parked callback is handled here; anything
            // else goes to the base class.
            if (requestCode == PERMISSION_REQUEST_CODE &&
                    pendingGeoCallback != null && pendingGeoOrigin != null) {
                boolean permissionGranted = false;
                // An empty result array, which arrives when a request is interrupted, counts as
                // denial; {GRANTED, DENIED} also yields false.
                if (grantResults.length > 0) {
                    permissionGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                }
                pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                // Cleared so that a later result cannot invoke a callback that was already
                // answered.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
}
