/*
 * Shows a WebView that loads a bundled HTML asset, restored state or a default page. It hands
 * links with special schemes to other apps and asks for location permission on behalf of pages.
 * onCreate sets up the WebView, installs LinkWebViewClient and PermissionWebChromeClient, and
 * picks what to load. LinkWebViewClient keeps the last URL it handled in lastUrl so an about:blank
 * navigation can replay it, and it sets pageLoading and the refresh indicator around each page
 * load. PermissionWebChromeClient stores a pending geolocation callback and origin;
 * onRequestPermissionsResult later answers and clears them, so a permission request must come
 * before that result.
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

public class Html95169 extends AndromoActivity {
    WebView webView;
    int unusedCounter = -1;
    private int lastIndex = -1;
    /**
     * Starts false, so SMS links go to launchUriIntent and the external-handler branch of
     * handleUrlLoading is skipped; when true, that branch decides between the WebView and another
     * app for every remaining URI.
     */
    private boolean useExternalHandler = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so that
     * a menu created during a load still shows the refresh indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves geolocation off in the settings and
     * onGeolocationPermissionsShowPrompt refuses every origin at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings together in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;
    MenuItem refreshItem;
    /**
     * Set with pendingGeoOrigin when a page asks for location and runtime permission is still
     * missing; onRequestPermissionsResult answers it and sets both back to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Lets onRequestPermissionsResult tell its own location request apart and pass any other code
     * to super.
     */
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * Both are requested together, and the result counts as granted only if every entry in
     * grantResults is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView; a missing method, an access failure or an exception thrown inside is swallowed, so
     * the call simply does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * refreshItem is null until onCreateOptionsMenu runs, so an early call does nothing;
     * onCreateOptionsMenu then checks pageLoading to start the indicator late.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material".
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95169_activity_title);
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
        // The WebView lookup below depends on R.layout.webview_main, which this class supplies
        // through setContentView().
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95169_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which fail if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // The clients are attached before any loadUrl, so the first page already gets link
        // routing, loading callbacks and permission handling.
        webView.setWebChromeClient(new PermissionWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name: for a package "a.b" the path is
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and setAcceptThirdPartyCookies exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom still works when zoomEnabled is true, but the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView downloads nothing itself. The URL and MIME type go to an ACTION_VIEW intent;
        // if no activity matches, IntentHelper.openUrl gets the bare URL, and if that also finds
        // none a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String origUrl, String userAgent, String contentDisposition, String mimetype,long contentLength) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(origUrl), mimetype);
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        try {
                            IntentHelper.openUrl(webView.getContext(), origUrl);
                        } catch (ActivityNotFoundException e2) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        });

        // getStringExtra returns null when the extra is absent, which the check below also covers.
        String localUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            localUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A navigation extra is loaded on a fresh start, a recreated activity restores its saved
        // state, and the default content loads only on a fresh start without an extra.
        if (savedInstanceState == null && localUrl != null && !localUrl.equals("")) {
            String url = "file:///android_asset/Html95169" + localUrl;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Uses the history that onSaveInstanceState wrote through webView.saveState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95169_webview_content));
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the loading callbacks can expand and collapse this item's action view.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the same placement into the same layout as onCreate, for the base class's delayed
        // ad callback.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back first steps through the WebView's history; only when there is nothing to go back to
        // does the key reach super and the normal back handling.
        switch(keyCode){ 
        case KeyEvent.KEYCODE_BACK:
            if(webView.canGoBack()){
                webView.goBack();
                return true;
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if(webView != null) {
                // reload also fires onPageStarted and onPageFinished, which drive the refresh
                // indicator.
                webView.reload();
            }

            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume undoes both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Passes the result of the location permission request to the pending geolocation callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any other request code, or a result with no pending callback or origin, is left to the
        // default handling.
        if (requestCode != LOCATION_REQUEST_CODE || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean granted = false;
            // An empty grantResults counts as denied; otherwise each entry must be granted, so
            // [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The last argument false means the answer is not kept, so the page is asked again the
            // next time it wants location.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared so that a later, unrelated result falls through to super.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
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
        // Called after super so the WebView's history goes into the same bundle that onCreate
        // later hands to restoreState.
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

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * The last URL this client handled, intercepted or sent out; the about:blank branch of
         * handleUrlLoading replays it.
         */
        String lastUrl = "";

        /**
         * Records the URI before launching, so lastUrl changes even when the launch fails; any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * A fallbackStringId of 0 makes a failed launch silent; as in launchUriIntent, lastUrl is
         * set first.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (fallbackStringId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            return true;
        }

        /**
         * Returns true when the URI was dealt with here, so the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: app links, tel, sms/smsto,
         * mailto, geo, market, vnd.youtube, the external handler, then the asset and about:blank
         * cases. Each scheme branch returns true even when its launch failed.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            // Check for internal Andromo URI
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                // A failed openAppLink only shows a toast; the URI is still recorded and the
                // WebView never loads it.
                if (!IntentHelper.openAppLink(Html95169.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Check for telephone #
            if ("tel".equals(scheme)) {
                // Converted to a dial URI first; ACTION_DIAL opens the dialer with the number and
                // does not place the call.
                Uri telUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            }

            // Check for SMS
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            // Check for mailto
            if ("mailto".equals(scheme)) {
                Uri mailToUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailToUri, R.string.no_email_clients_configured);
                return true;
            }

            // Check for geo
            if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Check for market
            if ("market".equals(scheme)) {
              Uri marketUri = IntentFactory.prepareUri(uri, 5432);
              launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
              return true;
            }

            // Check for YouTube
            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs go back to the WebView; others are turned into an external URI and opened
            // by another app. A missing app only shows a toast inside the try. Any other exception
            // lands in the empty catch, and the messages after it are chosen by how far the try
            // got.
            if (useExternalHandler) {
                String normalizedUrl = null;
                Uri normalizedUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Web URIs should be returned to WebView control
                        lastUrl = url;
                        return false;
                    } else {
                        normalizedUri = IntentFactory.toExternalUri(uri);
                        normalizedUrl = normalizedUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), normalizedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = normalizedUrl;
                        return true;
                    }
                } catch (Exception e1) {
                }

                // A non-null normalizedUri means the conversion worked and the failure came later,
                // so the message shows that converted form; otherwise the original URI is shown.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else if (normalizedUri != null) {
                    // Report the failure with the normalized URI
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(normalizedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = normalizedUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }

            // This asset URL is handed to the WebView without touching lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastUrlMobile = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        lastUrlMobile = true;
                    }
                }
                if (lastUrlMobile) {
                    // Handle the last intercepted URI again
                    handleUrlLoading(view, lastUri);
                } else {
                    // Otherwise reload the last URL in the WebView
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // If none of those matched, then continue the way WebView usually would
                lastUrl = url;
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Nothing to load for an empty URL
            if (url == null || url.equals("")) {
                // The navigation is consumed, so nothing loads, and lastUrl takes the empty or
                // null value.
                lastUrl = url;
                return true;
            }

            return handleUrlLoading(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 form passes the request's URI straight to handleUrlLoading, so both
            // overloads route links the same way.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Cleared before collapsing so that a menu created afterwards does not restart the
            // indicator; sync then writes the page's cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag first lets onCreateOptionsMenu start the indicator if refreshItem
            // does not exist yet.
            pageLoading = true;
            startRefreshIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private final class PermissionWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the estimated size: an estimate of 5 MB becomes a 10 MB quota.
                quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // Refused and not kept, so the page can ask again.
                callback.invoke(origin, false, false);
            } else {
                boolean permissionsAccepted = false;
                final Html95169 activity = Html95169.this;
                // Both fine and coarse location must already be granted to skip the request.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    permissionsAccepted = true;
                }

                if (permissionsAccepted) {
                    // Permissions are already in place.
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before any prompt so that onRequestPermissionsResult or the dialog
                // listeners below can answer the page later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String reason = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(activity,
                                            locationPermissions,
                                            LOCATION_REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Runs when the dialog is dismissed without a button, for example with
                            // back, and refuses the page like Cancel does.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(activity)
                            .setMessage(reason)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            locationPermissions,
                            LOCATION_REQUEST_CODE);
                }
            }
        }
    }
}
