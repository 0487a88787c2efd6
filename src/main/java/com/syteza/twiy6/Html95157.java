/*
 * Shows HTML pages bundled with the app in a WebView and decides, link by link, whether the
 * WebView loads a URL itself or hands it to another app. onCreate configures the WebView and
 * chooses the first page from the intent extra, the saved state or a string resource.
 * ArchiveWebViewClient routes every navigation through handleUrl, records the last handled URL and
 * drives the refresh indicator through the shared pageLoading and refreshMenuItem fields.
 * ArchiveChromeClient answers geolocation prompts, parking the WebView callback in fields until
 * onRequestPermissionsResult or a rationale dialog settles it.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class Html95157 extends AndromoActivity {

    /**
     * Both location permissions are always requested together under request code 1, the only code
     * onRequestPermissionsResult matches to a pending geolocation prompt.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays false in the shown code, so onCreate leaves WebView geolocation off and the chrome
     * client denies each origin without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds all four zoom and viewport settings in onCreate; when true, pages can be pinch-zoomed
     * and open zoomed out to their full width.
     */
    private boolean zoomEnabled = true;
    WebView webView;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs, which is why the indicator code checks it before each
     * use.
     */
    MenuItem refreshMenuItem;
    int position = -1;
    private int selectedIndex = -1;
    /**
     * Stays false in the shown code; when true, handleUrl lets sms and smsto links fall through to
     * its native branch, which sends non-web URIs to other apps.
     */
    private boolean nativeIntentMode = false;
    /**
     * Holds the WebView geolocation callback, together with pendingGeoOrigin, while a permission
     * request or rationale dialog is open; both are cleared once a matching permission result
     * arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    
    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView; if
     * the WebView is null, the method is missing or the call throws, nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; before the menu exists
     * this does nothing, and onCreateOptionsMenu catches up later.
     */
    protected final void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95157_activity_title);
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
        // Delegates to the shared checker, passing this activity and the "material" key.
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

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Set the toolbar title to the activity title.
        setToolbarTitle(R.string.Html95157_activity_title);

        // Creates the cookie sync singleton before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are inner classes, so they read and write this activity's fields directly.
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Web database methods
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases in the app's own databases folder; for package a.b the path is
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, compatibility mode lets secure pages load some insecure content, and
        // this WebView accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin-state setting only exists above ECLAIR_MR1, so older devices skip it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // enable plugin state
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Enable zoom
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView: the URL and its MIME type go to any app that can
        // view them, then to IntentHelper.openUrl, and a toast appears if both fail.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {

                    // No app installed to handle the intent.
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        // Starts empty and becomes null when the extra is absent; the check below treats both as
        // no page given.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html95157" + navigationPage;

            webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            // This restores the history saved by onSaveInstanceState. It runs whenever the activity
            // is recreated.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95157_webview_content));
        }

        // Load ad.
        AdLoader.loadAd(Html95157.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        // Keeps the item so the page callbacks can expand and collapse its action view.
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Get the MenuItem for the options menu items.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // If the page is loading, show the refresh indicator.
        if (pageLoading) {
            // The menu can be built after a page has already started, when onPageStarted found no
            // item to expand.
            startRefreshIndicator();
        }

        // Show the menu items.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries the ad in the same layout and placement used by onCreate.
        super.onDelayedAdLoad();

        // Load ad.
        AdLoader.loadAd(Html95157.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first; only when there is no earlier page does
        // the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        switch (id) {
            // Reloading fires onPageStarted again, which shows the indicator.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView's pausable work and, below, stops cookie syncing while the activity
        // is in the background; onResume reverses both.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        boolean handled = false;

        // Only code 1 with a parked callback and origin is handled here; any other result goes to
        // the parent class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = false;

            // Granted only when there is at least one result and every result is granted; an empty
            // array counts as denied. For example {GRANTED, DENIED} gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (final int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The last argument false means the answer is not retained, so the WebView asks again
            // on a later request.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            handled = true;
            // Clearing both fields means a later code 1 result with nothing pending falls through
            // to the parent class.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @SuppressLint("NewApi")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back/forward history in the bundle that onCreate hands to restoreState.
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
    
    /**
     * Handles quota and geolocation requests from page scripts.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        /**
         * Grants twice the estimated size; an estimate of 1 MB yields a 2 MB quota.
         */
        @SuppressWarnings("unused")
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Increase Web Database quota to twice the reported amount.
            updater.updateQuota(estimatedSize * 2);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation on, existing grants answer at once, otherwise the user is asked,
            // with a rationale dialog first when Android advises one.
            if (geolocationEnabled) {
                // Check for the required runtime permissions.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95157.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Html95157.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // Already have permission granted - just return the original request.
                    callback.invoke(origin, true, false);
                } else {
                    // Parked before any dialog or request so the dialog listeners and
                    // onRequestPermissionsResult can answer the WebView later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Need to ask the user permission to use location.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95157.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95157.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // The rationale dialog either starts the permission request or denies the
                        // origin, and dismissing it also denies.
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request, whose result arrives in
                                // onRequestPermissionsResult; Cancel denies the parked origin at
                                // once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95157.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder prompt;
                        // Back or an outside tap dismisses the dialog without a button, so the
                        // origin is denied here.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        prompt = new android.support.v7.app.AlertDialog.Builder(Html95157.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener);
                        prompt.create().show();

                    } else {
                        // Don't need to show rationale - request permission directly.
                        ActivityCompat.requestPermissions(Html95157.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off, so the origin is denied without prompting and without
                // remembering the answer.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Every navigation passes through handleUrl, and page start and finish events drive the
     * refresh indicator.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Records the URI in lastUrl before trying, so a later about:blank can replay it; returns
         * true if an activity started and false, after a toast, on any exception.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);

                return true;
            } catch (Exception e) {
                // Failed to open external uri.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returning true stops the WebView from loading the URI; false lets it load normally.
         * Checks run in order: app links, fixed schemes, native mode, then special URLs and the
         * default.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed, even when no app opens them, in which case a toast
            // shows the readable URL.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95157.this, uri)) {
                    String externalUrl = UriUtils.toDisplayString(uri);
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, externalUrl),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // Phone links become a dial URI opened with ACTION_DIAL, which shows the dialer
                // without placing a call.
                openIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!nativeIntentMode && ("sms".equals(scheme) || "smsto".equals(scheme))) { // Don't handle sms if nativeIntentMode == true
                // The boolean result is ignored: the link is consumed whether or not an app opened
                // it.
                openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (nativeIntentMode) {
                // Declared outside the try so the failure path below can tell how far the
                // conversion got.
                String intentUrl = null;
                Uri nativeUri = null;
                try {
                    // URIs that belong in the WebView still load there even in native mode.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;

                        return false; // Use default behavior to handle intent.
                    }
                    // Any exception from here on skips to the failure path below.
                    nativeUri = IntentFactory.toExternalUri(uri);
                    intentUrl = nativeUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        // Native app cannot open the url.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;

                    return true;

                } catch (Exception ignore) {
                    // Do nothing. fall through to failure.
                }

                // Failed to process url so just show error message.
                String error;
                // If toExternalUri had produced a URI before the failure, its readable form is
                // shown and intentUrl is recorded; otherwise the original URI is shown and
                // recorded.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    error = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                } else {
                    if (nativeUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(nativeUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    }
                    error = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                }
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true; // Native out failures will always return true. This will keep the user at the current web page.

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Don't change lastUrl when this path is encountered.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Check the page before this.
                Uri lastUri = Uri.parse(lastUrl);
                // A blank page that follows an external scheme replays the last recorded URL
                // through handleUrl; any other last URL is reloaded in the WebView.
                boolean useLastUrl = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        useLastUrl = true;
                    }
                }

                if (useLastUrl) {
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    // Try to reload the page.
                    view.loadUrl(lastUrl);

                    return true;
                }
            } else {
                // Ordinary URLs are recorded and left for the WebView to load.
                lastUrl = url;
                return false; // Use default behavior to handle intent.
            }

        }

        /**
         * Same pattern as openExternalUri but with a caller-chosen action and message; an error
         * resource of 0 suppresses the toast.
         */
        private boolean openIntent(String uriAction, Uri uri, int errorToShowIfFails) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(uriAction, uri);

                startActivity(intent);

                return true;
            } catch (Exception ignore) {
            }

            // Failed to open intent.
            if (errorToShowIfFails != 0) {
                Toast.makeText(getApplicationContext(), errorToShowIfFails, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Collapsing the action view hides the indicator that onPageStarted showed.
            pageLoading = false;

            // Stop the refresh indicator.
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Flushes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag first lets a menu built during the load show the indicator too.
            pageLoading = true;

            startRefreshIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and later the WebView calls this variant with a Uri; older versions call
            // the String variant below.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null and empty URLs are never loaded: they are consumed and recorded as the last
            // URL.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        /**
         * The URL most recently handled or dispatched, starting empty; the about:blank branch
         * reads it to replay or reload the previous target.
         */
        String lastUrl = "";
    }

}
