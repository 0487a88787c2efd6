/*
 * Hosts a WebView screen that loads a bundled HTML asset page or a default URL from a string
 * resource, and hands links with special schemes to other apps through intents. PageViewClient
 * decides for each navigation whether the WebView loads the URL itself or passes it on, and keeps
 * the last handled URL in lastUrl so that an about:blank navigation can replay or reload it.
 * ChromeClient grants storage quota and handles page geolocation prompts, parking the WebView
 * callback and origin in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers them. Lifecycle methods pause and resume the WebView and cookie sync, save and restore
 * its history, and let the back key step through WebView history before the activity handles it.
 * The refresh menu item doubles as a loading indicator, expanded when a page starts and collapsed
 * when it finishes.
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

public class Html95097 extends AndromoActivity {
    /**
     * Static, so every instance shares it; it is used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why showLoadingIndicator and onPageFinished
     * check it first.
     */
    MenuItem refreshMenuItem;
    int requestIndex = -1;
    private int lastNavigationIndex = -1;
    /**
     * When true, sms links skip their own branch in handleUrl, and any URL not matched earlier is
     * either loaded in the WebView or converted and opened outside it.
     */
    private boolean customSchemeMode = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can still show the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient; while false, every page request for location is refused.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together, so one flag switches pinch
     * zoom and wide-viewport fitting on or off as a group.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds at most one outstanding geolocation request; a newer prompt overwrites the older one
     * before it is answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Requested together under request code 1, the same code onRequestPermissionsResult checks
     * before answering the pending callback.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Looks up a public no-argument method with the given name and calls it on webView; any lookup
     * or call failure is swallowed, so an unavailable method is a silent no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        // Calls the WebView method by name through reflection
        if (webView != null) {
            try {
                WebView.class
                        .getMethod(methodName)
                        .invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Method not available or not callable.
            }
        }
    }

    /**
     * Each override returns true when the URL is handled here and the WebView should stay put, or
     * false when the WebView should load it itself.
     */
    private final class PageViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Stores the target as lastUrl before trying, so an about:blank navigation can replay it
         * even after a failed launch; a failure_resource of 0 suppresses the toast. Callers ignore
         * the result and report the URL as handled either way.
         */
        private boolean launchIntent(String action, Uri uri, int failure_resource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                if(failure_resource != 0)
                    Toast.makeText(getApplicationContext(), failure_resource, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Unlike launchIntent, it builds the intent with IntentHelper from the URI and its scheme,
         * and it always shows the same toast on failure.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent uriIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(uriIntent);
                return true;
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Newer request-based overload; it only extracts the URI and shares the decision logic of
         * the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * A null or empty URL is consumed, so the WebView loads nothing, and that value becomes
         * lastUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // App links are opened outside the WebView; a failure only shows a toast, and the URL
            // is still consumed.
            if(UriUtils.isAppLink(uri)) {
                if(!IntentHelper.openAppLink(Html95097.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // lastUrl ends up as the prepared dial URI set inside launchIntent, not as the
                // original tel link.
                Uri pageUrl = UriUtils.toDialUri(uri);
                Uri dialUri = IntentFactory.prepareUri(pageUrl, 5432);
                launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }
            // In custom scheme mode, sms links skip this branch and go through the deep-link
            // handling below.
            if(!customSchemeMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                openIntentForUri(smsUri, scheme);
                return true;
            }
            if("mailto".equals(scheme)) {
                Uri emailUrl = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, emailUrl, R.string.no_email_clients_configured);
                return true;
            }
            if("geo".equals(scheme)) {
                Uri mapUrl = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mapUrl, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if("market".equals(scheme)) {
                Uri marketUrl = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUrl, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if("vnd.youtube".equals(scheme)) {
                Uri videoUrl = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, videoUrl, R.string.no_app_found_to_open_url);
                return true;
            }
            // URLs that UriUtils says belong in the WebView are returned as false; the rest are
            // converted and opened externally. A missing target app only toasts and still counts
            // as handled, while any other exception drops to the fallback below with deeplinkUri
            // possibly already set.
            if(customSchemeMode) {
                String deeplinkUrl = null;
                Uri deeplinkUri = null;

                try {
                    if(UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    deeplinkUri = IntentFactory.toExternalUri(uri);
                    deeplinkUrl = deeplinkUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), deeplinkUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = deeplinkUrl;
                    return true;
                } catch(Exception ex) {

                }

                // Fallback after an exception: one of three toasts, chosen by whether the URL
                // belonged in the WebView or whether the conversion had already produced
                // deeplinkUri. When it had, the converted URL becomes lastUrl instead of the
                // original.
                if(UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                } else if(deeplinkUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(deeplinkUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = deeplinkUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }

            // This asset URL loads in the WebView without touching lastUrl, so a later about:blank
            // still replays the link that came before it.
            if("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean handleLastUrl = false;
                if(lastUri != null) {
                    final String lastUrlScheme = lastUri.getScheme();
                    if("andromo".equals(lastUrlScheme) ||
                            "tel".equals(lastUrlScheme) ||
                            "mailto".equals(lastUrlScheme) ||
                            "geo".equals(lastUrlScheme) ||
                            "market".equals(lastUrlScheme) ||
                            "vnd.youtube".equals(lastUrlScheme) ||
                            "sms".equals(lastUrlScheme) ||
                            "smsto".equals(lastUrlScheme)) {
                        handleLastUrl = true;
                    }
                }
                if(handleLastUrl) {
                    Uri reloadUrl = lastUri;
                    handleUrl(view, reloadUrl);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = url;
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onLoadResource(WebView view, String webUrl) {
        }

        /**
         * The flag is set before the indicator is shown, so a menu created later in the load also
         * sees it.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Collapses the indicator and flushes cookies to persistent storage once the page has
         * loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if(refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; an estimate of 5 MB, for example, raises
            // the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (     ContextCompat.checkSelfPermission(Html95097.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(Html95097.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives later in onRequestPermissionsResult or in a dialog listener,
                // so the callback and its origin are kept until then.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When Android advises a rationale, a dialog explains the request first; otherwise
                // the system prompt appears directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95097.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html95097.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {

                    final String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK leads on to the system permission request, while Cancel refuses
                            // the page at once without asking.
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    //Yes button clicked
                                    ActivityCompat.requestPermissions(Html95097.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    //No button clicked
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog without pressing a button is treated the same as
                    // Cancel.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95097.this);
                    builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(onCancelListener).create().show();
                }
                else
                {
                    ActivityCompat.requestPermissions(Html95097.this, locationPermissions, 1);
                }
                return;
            }

            // The false retain argument means the grant is not remembered, so the page goes
            // through this check again the next time it asks.
            callback.invoke(origin, true, false);
        }
    }

    /**
     * CookieSyncManager.createInstance runs here because onPageFinished, onResume and onPause
     * later call getInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95097_activity_title);

        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, pages may mix secure and insecure content in compatibility mode and
        // may set third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Tries to view the download with its MIME type, then falls back to opening the plain URL,
        // and shows a toast only when both attempts find no app.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
        });

        String navigationPage = "";
        Intent incomingIntent = getIntent();
        if(incomingIntent != null)
            navigationPage = incomingIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        if(savedInstanceState == null && navigationPage != null && !navigationPage.equals(""))
        {
            String url = "file:///android_asset/Html95097" + navigationPage;
            webView.loadUrl(url);
        }
        else {
            // Saved WebView state is restored when the activity is recreated. Otherwise the default
            // content from the string resource is loaded.
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else {
                webView.loadUrl(getString(R.string.Html95097_webview_content));
            }
        }

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call later.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.DEFAULT);
        }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Keeps the refresh item for the loading indicator, and expands it at once if a page load
        // began before the menu existed.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

        @Override
        protected boolean getHandleCustomWindowColor()
        {
            return false;
        }

        @Override
        protected void setContentView()
        {
            setContentView(R.layout.webview_main);
        }

        /**
         * Delegates to the shared static helper with the "material" argument.
         */
        @Override
        protected boolean isParentReachable()
        {
            return sharedHelper.isReachable(this, "material");
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Refresh reloads the current page, and the item counts as handled even when webView
            // is null.
            switch(item.getItemId()) {
                case R.id.refresh:
                    if (webView != null) {
                        webView.reload();
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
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
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "HTML Archive";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Html95097_activity_title);
        }

        /**
         * Expanding the refresh item's action view is what shows loading; onPageFinished collapses
         * it again.
         */
        protected final void showLoadingIndicator() {
            if(refreshMenuItem != null)
                MenuItemCompat.expandActionView(refreshMenuItem);
        }

        /**
         * Resumes WebView processing and cookie syncing; onPause undoes both in the same order
         * after super.
         */
        @Override
        protected void onResume()
        {
            super.onResume();
            invokeWebViewMethod("onResume");
            CookieSyncManager.getInstance().startSync();
        }

        @Override
        protected void onPause()
        {
            super.onPause();
            invokeWebViewMethod("onPause");
            CookieSyncManager.getInstance().stopSync();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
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
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // The back key walks WebView history first; only when there is nothing to go back to
            // does the activity handle it.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (webView.canGoBack())
                {
                    webView.goBack();
                    return true;
                }
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Stores the WebView history in the same bundle, so onCreate can restore it instead of
            // loading fresh content.
            super.onSaveInstanceState(outState);
            // This state is read back by restoreState in onCreate when the activity is recreated.
            webView.saveState(outState);
        }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers request code 1 while a request is pending. Empty results, as from an
        // interrupted request, count as denied, and any single denial refuses the page; [GRANTED,
        // DENIED], for example, yields false. The pending fields are then cleared so the used
        // callback is not answered twice.
        if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = true;
            if (grantResults.length > 0)
            {
                for(int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                        allGranted = false;
                }
            }
            else
            {
                allGranted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
