/*
 * Shows a screen whose WebView displays bundled HTML pages from the app's assets or a URL from a
 * string resource, with JavaScript, DOM storage, databases and zoom turned on. onCreate configures
 * the view and picks the first page. UrlHandlerClient sends each navigation through handleUrl,
 * which passes phone, mail, map, store, video and sms links to outside apps and remembers the last
 * URL so a later about:blank can be swapped for it. ChromeClient answers geolocation prompts,
 * parking the callback and origin in two fields until onRequestPermissionsResult gets request code
 * 1. pageLoading and refreshMenuItem keep the refresh action view in step with page loads,
 * whichever of menu creation and page start happens first.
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
import com.syteza.htmlarchive.*;

public class Html28254 extends AndromoActivity {
    /**
     * -1 marks "no theme chosen yet"; onCreate replaces it with the default color only while it
     * still holds -1.
     */
    int themeResId = -1;

    /**
     * Static, so one checker is shared by every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();
    /**
     * Fine and coarse location are always requested together with request code 1, the same code
     * onRequestPermissionsResult checks before acting.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    /**
     * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it so a
     * menu built in the middle of a load still shows the animation.
     */
    private boolean pageLoading = false;
    /**
     * This field and pendingGeoOrigin are set together when a runtime location request is needed,
     * and are cleared once onRequestPermissionsResult has answered the callback.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    MenuItem refreshMenuItem;

    private int lastState = -1;
    /**
     * While false, sms and smsto links go through openExternalUri and the custom-handling block in
     * handleUrl is skipped.
     */
    private boolean useCustomUrlHandling = false;

    /**
     * While false, the WebView's geolocation setting stays off and ChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeResId == -1) {
            // AppColors.getDefaultColor(this) supplies the value here.
            themeResId = AppColors.getDefaultColor(this);
        }

        setToolbarTitle( R.string.Html28254_activity_title );

        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, which throw IllegalStateException if no instance was created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // The chrome client handles database quota and geolocation prompts; see ChromeClient.
        webView.setWebChromeClient(new ChromeClient());

        // Geolocation is switched on in the WebView only when the class flag allows it, matching
        // the check in onGeolocationPermissionsShowPrompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Every link the page follows now passes through UrlHandlerClient.shouldOverrideUrlLoading
        // and so through handleUrl.
        webView.setWebViewClient(new UrlHandlerClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, e.g. "/data/data/com.syteza.twiy6/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and setAcceptThirdPartyCookies exist only from Lollipop (API 21), so
        // older devices skip both.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on versions above Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in controls give pinch zoom; the next line hides the on-screen zoom buttons, so
        // only gestures remain.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to another app as ACTION_VIEW with the URL and MIME type. If no app
        // matches, IntentHelper.openUrl is tried with the bare URL, and only when that also throws
        // ActivityNotFoundException does a toast appear.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri u = Uri.parse(url);
                i.setDataAndType(u, mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Stays "" when there is no intent; getStringExtra returns null when the extra is missing,
        // so the test below checks both null and "".
        String navigationPage = "";

        Intent intent = getIntent();

        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String htmlArchive = "file:///android_asset/" + "Html28254" + navigationPage;
            webView.loadUrl(htmlArchive);
        }
        else if (savedInstanceState != null) {
            // State saved in onSaveInstanceState is used when the activity is recreated; otherwise
            // the content string resource is loaded.
            webView.restoreState(savedInstanceState);
        }
        else {
            // Used when there is neither a navigation page nor saved state.
            webView.loadUrl(getString(R.string.Html28254_webview_content));
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html28254_activity_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page events can expand or collapse its action view; it stays null until this
        // menu is built.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // If a page began loading before the menu existed, onPageStarted found refreshMenuItem
        // null, so the animation is started here.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reload goes through the normal page callbacks, so onPageStarted starts the
                    // refresh animation again.
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called by reflection so WebView.onResume runs where it exists; onPause makes the
        // matching onPause call.
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is in the foreground; stopSync in onPause
        // pauses it.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate passes to restoreState when
        // the activity is recreated.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a pending prompt is handled here; any other result, or a
        // duplicate after the fields were cleared, goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is allowed only if every requested permission was granted
        boolean granted = grantResults.length > 0;
        // For example, {GRANTED, DENIED} gives false, and an empty array, as when the request is
        // interrupted, also gives false because of the length test above.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        // The final false asks WebView not to remember the answer for this origin, so the next
        // prompt asks again. The fields are then cleared so a later code-1 result is not sent to a
        // spent callback.
        pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    /**
     * Looks up a public no-argument WebView method by name with getMethod and calls it on webView;
     * a missing method, an access failure or an exception thrown by the method is ignored, and
     * nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            }
            catch (NoSuchMethodException e) {
                // Do not invoke the method if it's not there
            }
            catch (IllegalAccessException e) {
                // Do not invoke the method if it's not there (or not available)
            }
            catch (InvocationTargetException e) {
                // The method threw an exception.  Nothing we can do with this knowledge
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; only when there is no earlier page does the
        // key get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isParentReachable() {
      // Reachability of the parent screen is decided by the shared ParentChecker with the
      // "material" argument.
      return sharedHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Same placement and container as the ad request in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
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
     * Does nothing until onCreateOptionsMenu has stored the refresh item; it is called from
     * onPageStarted and from menu creation.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Holds lastUrl for this client, starting as "", which most paths in handleUrl update so that
     * an about:blank load can return to it.
     */
    private final class UrlHandlerClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying, returns true if an activity started, and on
         * any exception shows the given message and returns false. Passing 0 suppresses the toast;
         * handleUrl ignores the returned value.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringResId) {
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);

                return true;
            }
            catch (Exception e) {
                // Launching the activity failed, so report it and return false.
                if (errorStringResId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * IntentHelper.createIntent builds the intent from the URI and scheme; any failure to
         * build or start it shows the generic no-app toast and returns false.
         */
        private boolean openExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
            }
            catch (Exception ex) {
                // Something else went wrong.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Returns true when the app dealt with the link itself and the WebView should stay put, or
         * false to let the WebView load it. The checks run in order: app links, tel, sms, the
         * fixed external schemes, the custom block, then the special URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are consumed even when they fail to open, so the WebView never loads them;
            // the failure is only reported in a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html28254.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and needs no call
                // permission; tel is handled whatever useCustomUrlHandling holds.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With custom handling on, sms and smsto are not caught here and fall through to the
            // custom block below.
            if (!useCustomUrlHandling) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Either lets the WebView load the URI, returning false, or converts it to an external
            // URI and opens that in another app. A missing app only gives a toast, while any other
            // exception lands in the catch and the chain below.
            if (useCustomUrlHandling) {
                Uri customPageUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    customPageUri = IntentFactory.toExternalUri(uri);
                    String intentUrl = customPageUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;
                }
                catch (Exception ex) {
                    // The next block takes care of the fallout
                }

                // Picks the failure message by how far the try got: a WebView-bound URI gets the
                // formatted display string; a completed conversion means opening failed, so the
                // converted URI is reported and kept as lastUrl; otherwise the conversion itself
                // failed and the original URI is reported.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (customPageUri != null) {
                    // Something else went wrong, so use the following message
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(customPageUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = customPageUri.toString();

                    return true;
                }
                else {
                    // Something else went wrong with the original URL, so use this message
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Put the page we're on back
                lastUrl = url;

                return true;
            }

            // This asset URL is always left for the WebView to load and is not recorded in
            // lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // about:blank is never shown; it is replaced by the last URL. If that URL used one of
            // the listed external schemes, handleUrl runs on it again. For example, a lastUrl of
            // "geo:0,0" has scheme "geo", so the map intent is launched again, while an http URL
            // is simply reloaded in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Go back to the last URL, handling it again if it used one of the custom schemes
                boolean performRedirect = false;
                Uri originalUri = Uri.parse(lastUrl);
                if (originalUri != null) {
                    String originalScheme = originalUri.getScheme();
                    if ("andromo".equals(originalScheme) ||
                            "tel".equals(originalScheme) ||
                            "mailto".equals(originalScheme) ||
                            "geo".equals(originalScheme) ||
                            "market".equals(originalScheme) ||
                            "vnd.youtube".equals(originalScheme) ||
                            "sms".equals(originalScheme) ||
                            "smsto".equals(originalScheme)) {
                        performRedirect = true;
                    }
                }

                if (performRedirect) {
                    handleUrl(view, originalUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Every other URL is recorded so a later about:blank can return to it.
            lastUrl = url;

            // Do NOT override the URL loading here - just returning false
            // lets WebView go its happy way and load the page.
            return false;
        }

        /**
         * Used from API 24, where WebView passes a request object; older versions call the String
         * overload below, and both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so nothing loads, and lastUrl
            // takes that value.
            if (url != null && ! url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            else {
                lastUrl = url;
                return true;
            }
        }

        // This is called for every resource (CSS, images, etc.) that the page is loading; return null to use WebView's functionality,
        // or return a custom WebResourceResponse to communicate your own
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag also serves onCreateOptionsMenu if the menu is built mid-load.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                // Collapsing the action view ends the animation started in onPageStarted or
                // onCreateOptionsMenu.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Flushes cookies set by the finished page to storage instead of waiting for the next
            // periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size the page needs; for example, an estimate of 5 MB
            // raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // Denied without retaining the answer, so nothing is stored for this origin.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Does the app already have permission?
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html28254.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html28254.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Both location permissions are already held, so the page gets access at once
                // without retaining it and no dialog appears.
                callback.invoke(origin, true, false);
                return;
            }

            // Keep the callback until the permission request is answered.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // If we should show rationale behind requesting this permission, then try to present it
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html28254.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html28254.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Display the rational for granting this permission
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener locationClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // OK sends the real permission request, whose answer arrives in
                        // onRequestPermissionsResult; Cancel denies straight away. Other button
                        // values do nothing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked on the button to request permissions
                                android.support.v4.app.ActivityCompat.requestPermissions(Html28254.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked on the button to cancel permission
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                // If the user taps away from the dialog, then we should just fail.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User clicked on the button to cancel permission
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                // The rationale dialog offers OK and Cancel; dismissing it by tapping outside goes
                // to cancelListener.
                android.support.v7.app.AlertDialog.Builder adBuilder = new android.support.v7.app.AlertDialog.Builder(Html28254.this);
                adBuilder
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, locationClickListener)
                        .setNegativeButton(android.R.string.cancel, locationClickListener)
                        .setOnCancelListener(cancelListener);
                adBuilder.create().show();
            }
            else {
                // No rationale is needed, so both permissions are requested at once and the
                // pending callback waits for onRequestPermissionsResult.
                android.support.v4.app.ActivityCompat.requestPermissions(Html28254.this, locationPermissions, 1);
            }
        }
    }
}
