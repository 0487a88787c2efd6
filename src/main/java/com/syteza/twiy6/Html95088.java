/*
 * Shows HTML pages bundled in the app's assets in a WebView, and sets up JavaScript, storage,
 * zoom, cookies and downloads for it. onCreate picks the start page from an intent extra, from
 * saved state, or from a default string resource. Two inner clients do the WebView work: the
 * chrome client grants database quota and handles geolocation prompts, keeping the WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 * The URL client tracks page loading to drive the refresh menu item, and routes each link by
 * scheme either to an external app or back into the WebView, recording lastUrl so an about:blank
 * load can resume it. The pause and resume lifecycle methods pass through to the WebView and to
 * cookie syncing.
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

public class Html95088 extends AndromoActivity {
    /**
     * Both location permissions are requested together with request code 1, and the prompt handler
     * grants access only when both are already held.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    int lastState = -1;

    /**
     * Stays null until onCreateOptionsMenu runs, and a page can start loading before then, so each
     * use checks for null.
     */
    MenuItem refreshItem;
    private int requestCode = -1;
    /**
     * When true, handleUrlOverride skips its own sms branch and sends links that UriUtils does not
     * keep in the WebView to IntentHelper; when false, unmatched links load in the WebView.
     */
    private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can start its animation at once.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Filled only while a permission request or rationale dialog is outstanding, and cleared once
     * onRequestPermissionsResult has answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    //calls a WebView method by name, ignoring devices that lack it
    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by reflection; if the lookup or the call
        // throws one of the caught exceptions, nothing happens, so callers need no version checks.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    //true if the page path has no ".." segment leading out of the archive folder
    private static boolean isArchivePath(String navPath) {
        // Parses the path joined to the asset base and tests every decoded segment, split again on
        // both slash kinds, for a trimmed "..". For example "/a/..%2Fb.html" decodes to the
        // segment "../b.html", which splits into ".." and "b.html", so the method returns false.
        for (String segment : Uri.parse("file:///android_asset/Html95088" + navPath).getPathSegments()) {
            for (String part : segment.split("[\\\\/]")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding shows the item's action view for the length of a load; onPageFinished
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html95088_activity_title);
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
    public String[] getParentClassNamesArray() {	return getResources().getStringArray(R.array.activity_000_classes);	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }



    WebView webView;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Html95088_activity_title);

        // The CookieSyncManager instance has to exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        // The view comes from the webview_main layout set in setContentView().
        webView = (WebView) findViewById(R.id.webView1);
        //Set up chrome client
        webView.setWebChromeClient(new ArchiveChromeClient());
        //Handle geolocation permissions
        if (geolocationEnabled) {
            // geolocationEnabled starts false, so this only runs if that default is changed.
            webView.getSettings().setGeolocationEnabled(true); //on supported devices, prompt not shown without this
        }
        //Set up handling for all links within page
        webView.setWebViewClient(new ArchiveUrlClient());
        // JavaScript, window opening and DOM and database storage are switched on so scripted
        // archive pages can run as they would in a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //allow insecure content, like plain HTTP within a secure page
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            //and also allow 3rd-party cookies, particularly as part of mixed-content handling
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // ECLAIR_MR1 is API 7, so plugins are switched on only from API 8 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All three zoom-related settings below follow the one zoomEnabled flag, so turning it off
        // disables pinch, double tap and overview scaling together.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled); //if false, zoom isn't possible
        webView.getSettings().setDisplayZoomControls(false); //hide the on-screen zoom buttons

        webView.getSettings().setSupportZoom(zoomEnabled); //if false, double-tapping does not zoom
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view its URL and MIME type; if none exists it
        // falls back to IntentHelper.openUrl, and only when that also fails is a toast shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                viewIntent.setDataAndType(uri, mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });


        // getStringExtra returns null when the extra is absent, which the check below treats as no
        // navigation page.
        String newNavPath = "";
        Intent i = getIntent();
        if(i != null) {
            newNavPath = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A valid navigation page from the intent is loaded on a fresh start. A recreated activity,
        // or a null, empty or ".."-containing path, falls through to restored state, and with no
        // saved bundle to the default content.
        if(bundle == null && newNavPath != null && !newNavPath.equals("") && isArchivePath(newNavPath)) {
            String httpUrl = "file:///android_asset/Html95088" + newNavPath;
            webView.loadUrl(httpUrl);
        }
        else if (bundle != null) {
            webView.restoreState(bundle);
        }
        else {
            webView.loadUrl(this.getString(R.string.Html95088_webview_content));
        }

        // The ad goes into contentAdLayout, and onDelayedAdLoad loads it again into the same
        // container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A load may already be running when the menu is built, so pageLoading decides whether to
        // start the animation straight away.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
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
        // Back first steps through the WebView's history; only when there is none does the
        // activity handle the key itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // webView is checked for null before reloading, and the refresh item is consumed
                // either way.
                if (webView != null) {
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
        // The WebView is paused after super.onPause and cookie syncing stops; onResume does the
        // same steps in reverse order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending geolocation prompt is handled here; any other result
        // goes to the superclass unchanged.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty grantResults array, which happens when the request is cancelled, counts as
        // denied; for example [GRANTED, DENIED] also gives false.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        // The third argument false means the WebView does not remember the decision, so the origin
        // is asked again next time.
        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        // Clearing both fields stops a later permission result from answering the same callback
        // twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The saved back and forward history is what onCreate restores whenever it gets a non-null
        // bundle.
        webView.saveState(bundle);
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

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {}

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // For example, an estimated size of 5 MB is granted a 10 MB quota, whatever the
            // current or total usage.
            long newQuota = estimatedSize * 2; //grant twice the estimated size
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // With geolocation off, every origin is refused at once and the refusal is not
                // remembered.
                callback.invoke(origin, false, false);
                return;
            }
            boolean hasFineLocation = ContextCompat.checkSelfPermission(
                    Html95088.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation = ContextCompat.checkSelfPermission(
                    Html95088.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            // Access is granted without asking only when both permissions are held; if either is
            // missing, both are requested.
            if (hasFineLocation && hasCoarseLocation) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback and origin are stored before asking, because the answer arrives later
            // in onRequestPermissionsResult.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // If the system wants a rationale for either permission, a dialog explains it first;
            // OK goes on to the request, while Cancel or dismissing the dialog refuses the origin
            // without asking.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    Html95088.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            Html95088.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!showRationale) {
                ActivityCompat.requestPermissions(Html95088.this, locationPermissions, 1);
            } else {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html95088.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The negative button answers the WebView directly, so no
                                // permission request is made in this case.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                            default:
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
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95088.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
                builder.create().show();
            }
        }
    }

    private final class ArchiveUrlClient extends WebViewClient {
        /**
         * The last URL this client routed or let load; the about:blank branch uses it to replay or
         * reload the page.
         */
        String lastUrl = "";

        private ArchiveUrlClient() {}

        @Override
        public void onLoadResource (WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Marks the load as finished, hides the refresh action view, and writes cookies to
            // storage so they survive a restart.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }


        /**
         * Records the URI as lastUrl before trying; any exception from building or starting the
         * intent shows a toast and returns false.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. The
         * checks run in order: app links, tel, sms and smsto (only when useExternalHandler is
         * false), mailto, geo, market and vnd.youtube, and then the external-handler or in-WebView
         * cases.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String rawUri = uri.toString();
            // An app link is consumed even when opening it fails, so the WebView never tries to
            // load it.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95088.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and given to ACTION_DIAL, which opens the
                // dialer without placing the call.
                startIntentWithFallback(
                        Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // In external mode, links that UriUtils keeps in the WebView still load there; the
            // rest are converted and opened outside, and any exception drops to the toast branches
            // below, each of which consumes the load.
            if (useExternalHandler) {
                Uri handledUri = null;
                String contents = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = rawUri;
                        return false;
                    }
                    handledUri = IntentFactory.toExternalUri(uri);
                    contents = handledUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), contents);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastUrl = contents;
                    return true;
                } catch (Exception e) { //on any failure, fall back to an error message below
                }
                // After a failure, the toast shows the most specific URI that is available: the
                // original if it belongs in the WebView, the converted one if conversion worked,
                // and otherwise the original.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = rawUri;
                    return true;
                } else if (handledUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(handledUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = contents;
                    return true;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = rawUri;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(rawUri)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(rawUri)) {
                Uri lastUriObj = Uri.parse(lastUrl);
                boolean openExternal = false;
                if (lastUriObj != null) {
                    String lastScheme = lastUriObj.getScheme();
                    openExternal = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }
                if (openExternal) {
                    handleUrlOverride(view, lastUriObj);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = rawUri;
                return false;
            }
        }

        /**
         * Records the URI as lastUrl, then starts a plain intent with the given action; any
         * failure shows the message, unless errorMessageId is 0, and returns false.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Html95088.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html95088.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and up, while the String overload serves older devices; both go through
         * handleUrlOverride, so link routing is the same on every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return handleUrlOverride(webView, request.getUrl());
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked from loading and stored as lastUrl unchanged.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }
    }
}
