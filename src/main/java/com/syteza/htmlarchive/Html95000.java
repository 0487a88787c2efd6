/*
 * Hosts a WebView that shows bundled HTML pages or a configured URL, and decides for each
 * navigation whether the link loads in the view or goes to another app. onCreate configures the
 * WebView, attaches LinkHandlingClient for navigation and PermissionChromeClient for storage quota
 * and geolocation prompts, then picks the first page from an intent extra, saved state or a string
 * resource. LinkHandlingClient records the most recent URL in lastUrl and toggles the shared
 * loading flag, which the options menu reads to show refresh progress. A geolocation prompt that
 * needs a runtime permission parks its callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1.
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

public class Html95000 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants the origin only when every returned entry is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material" as the second argument.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Found in onCreate in the layout set by setContentView; the menu, key, pause/resume and save
     * handlers all act on this one view.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why showRefreshProgress and onPageFinished
     * check it before expanding or collapsing its action view.
     */
    MenuItem refreshMenuItem;
    int fallbackIndex = -1;

    private int defaultIndex = -1;
    // When openExternally is true, links are opened outside of the WebView
    private boolean openExternally = false;
    /**
     * Set true by onPageStarted and false by onPageFinished; onCreateOptionsMenu reads it so a
     * menu built mid-load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * outstanding; set together with pendingGeoOrigin, and both are cleared once
     * onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a no-argument WebView method by name and calls it through reflection, so a method
     * missing on the running platform is skipped silently; exceptions thrown inside the method are
     * swallowed too. Does nothing while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (null != webView) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator; this is a
     * no-op until the menu exists.
     */
    protected final void showRefreshProgress() {
        if (null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens are configured in a string-array resource rather than in code.
     */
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * All WebView settings and clients are applied before the first load, so the initial page
     * already runs with them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95000_activity_title);

        // Creates the CookieSyncManager singleton that onPause, onResume and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());

        // Geolocation is switched on in the WebView only when the flag allows it;
        // PermissionChromeClient checks the same flag when a page asks.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkHandlingClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name: for a package p it becomes
        // /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName()
                + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and above, mixed content runs in compatibility mode and third-party cookies
        // are accepted for this view; older releases lack both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // Hand downloads to an external app, falling back to the browser
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The intent carries both the URL and the server's MIME type, so a viewer for that
                // type is chosen. If none exists, the URL goes to IntentHelper.openUrl, and a
                // toast appears only when that also finds no activity.
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException noBrowserEx) {
                        Toast.makeText(
                                getApplicationContext(),
                                /*messageId:*/ R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }
        });

        // A non-empty navigation page is loaded on a fresh start; a recreated activity restores its
        // saved state instead. The string resource is loaded only when neither applies.
        String pageName = "";
        // pageName stays "" without an intent and becomes null when the extra is absent; either
        // way the asset branch below is skipped.
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && pageName != null && !pageName.equals("")) {
            String pageUrl = "file:///android_asset/" + "Html95000" + pageName;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null) {
            // Restores the back/forward history that onSaveInstanceState wrote into this bundle,
            // instead of loading a page.
            webView.restoreState(savedInstanceState);
        }
        else {
            // The string resource holds the URL of the default page.
            webView.loadUrl(getString(R.string.Html95000_webview_content));
        }

        // Set up ads using default ad placement
        AdLoader.loadAd(
                /*context:*/ this,
                /*layout:*/ (LinearLayout) findViewById(R.id.contentAdLayout),
                /*adPlacement:*/ AdConfig.AdPlacement.DEFAULT
        );
    }

    /**
     * Keeps a reference to the refresh item; if a page is already loading when the menu is built,
     * the progress indicator is shown at once.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading)
            showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the same ad setup as onCreate, into contentAdLayout with the default placement,
        // when the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        // Set up ads using default ad placement
        AdLoader.loadAd(
                /*context:*/ this,
                /*layout:*/ (LinearLayout) findViewById(R.id.contentAdLayout),
                /*adPlacement:*/ AdConfig.AdPlacement.DEFAULT
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first; only when there is no earlier page does
        // the activity's default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted, which sets loading and shows the progress
                // indicator.
                if (null != webView)
                    webView.reload();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection; cookie syncing stops while paused and restarts in
        // onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the location request issued by PermissionChromeClient.
            case 1: {
                // Only answered here while a geolocation prompt is waiting; otherwise the base
                // class handles the result.
                if (null != pendingGeoCallback && null != pendingGeoOrigin) {
                    // If request is cancelled, the result arrays are empty.
                    boolean permissionGranted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = false;
                            break;
                        }
                    }
                    // The third argument false tells the WebView not to retain the decision; both
                    // pending fields are then cleared so a later result cannot reuse this
                    // callback.
                    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView history into the same bundle that onCreate hands to restoreState.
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
     * Routes each navigation: returning true means the URL was handled here, mostly by starting
     * another activity, and the WebView must not load it; false lets the WebView load it. lastUrl
     * keeps the most recent URL so an about:blank navigation can replay it.
     */
    private final class LinkHandlingClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Builds the intent through IntentHelper.createIntent for the given scheme. lastUrl is
         * updated before the attempt, so it holds the URL even when no app accepts it and the
         * toast is shown. Returns whether an activity started.
         */
        private boolean launchIntentFromUri(Uri uri, String scheme) {

            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(
                        /*uri:*/ uri,
                        /*scheme:*/ scheme
                );
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT
                ).show();

                return false;
            }
        }

        /**
         * Checks in a fixed order: app links, tel, sms/smsto (only when not opening externally),
         * mailto, geo, market, vnd.youtube, then the external or in-view branch. Each special
         * scheme is consumed with true whether or not its intent starts; failures are reported by
         * toasts inside the helpers.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed; on failure the toast shows the link in its display
            // form.
            if (UriUtils.isAppLink(uri)) {
                boolean success = IntentHelper.openAppLink(Html95000.this, uri);
                if (!success) {
                    Toast.makeText(
                        getApplicationContext(),
                        getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                        Toast.LENGTH_SHORT
                    ).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // tel links are checked before openExternally, so they always go to the dialer;
            // ACTION_DIAL fills in the number without placing the call.
            if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL,
                        /*uri:*/ IntentFactory.prepareUri( UriUtils.toDialUri(uri), 5432 ),
                        /*errorStringId:*/ R.string.dialer_not_available
                );
                return true;
            }

            // With openExternally set, sms and smsto links skip this branch and reach the external
            // branch below.
            if (!openExternally) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchIntentFromUri(
                            /*uri:*/ IntentFactory.prepareUri(uri, 5432),
                            /*scheme:*/ scheme
                    );
                    return true;
                }
            }

            if ("mailto".equals(scheme)) {
                launchIntent(
                        /*action:*/ Intent.ACTION_VIEW,
                        /*uri:*/ IntentFactory.prepareUri(uri, 5418),
                        /*errorStringId:*/ R.string.no_email_clients_configured
                );
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntent(
                        /*action:*/ Intent.ACTION_VIEW,
                        /*uri:*/ IntentFactory.prepareUri(uri, 5418),
                        /*errorStringId:*/ R.string.no_app_found_to_open_map_location
                );
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntent(
                        /*action:*/ Intent.ACTION_VIEW,
                        /*uri:*/ IntentFactory.prepareUri(uri, 5432),
                        /*errorStringId:*/ R.string.no_app_found_to_open_market_link
                );
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntent(
                        /*action:*/ Intent.ACTION_VIEW,
                        /*uri:*/ IntentFactory.prepareUri(uri, 5383),
                        /*errorStringId:*/ R.string.no_app_found_to_open_url
                );
                return true;
            }

            // External mode: URLs that UriUtils.shouldLoadInWebView accepts stay in the WebView;
            // any other URL is converted with IntentFactory.toExternalUri and opened in another
            // app.
            if (openExternally) {
                Uri activityUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    activityUri = IntentFactory.toExternalUri(uri);
                    url = activityUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    }
                    catch (ActivityNotFoundException noBrowserEx) {
                        Toast.makeText(
                                getApplicationContext(),
                                /*messageId:*/ R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    lastUrl = url;
                    return true;
                }
                catch (Exception ex) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                /*messageId:*/ getString(
                                R.string.failed_to_open_url,
                                UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))
                        ),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    else if (null != activityUri) {
                        Toast.makeText(
                                getApplicationContext(),
                                /*messageId:*/ getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(activityUri)
                        ),
                                Toast.LENGTH_SHORT
                        ).show();

                        lastUrl = url;
                        return true;
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                /*messageId:*/ getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)
                        ),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    lastUrl = url;
                    return true;
                }
            }
            else {
                // This exact asset URL always loads in the view and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // On about:blank, re-dispatch the last intercepted URL or reload the last page
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Example: after a mailto link, lastUrl holds that mailto URL, so an
                    // about:blank navigation sends it through handleUrlOverride again instead of
                    // loading it. The scheme list matches the schemes handled above, plus one
                    // more.
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme = null != lastUri ? lastUri.getScheme() : "";
                    boolean isExternalScheme = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)
                            ;
                    if (isExternalScheme) {
                        handleUrlOverride(view, lastUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Any other URL is recorded and left to the WebView to load.
                lastUrl = url;

                return false;
            }
        }

        /**
         * Starts an activity for the given action and uri; lastUrl is set before the attempt. The
         * error toast appears only for a non-zero errorStringId. Returns false on failure, though
         * the callers here do not read the result.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(
                        /*action*/ action,
                        /*uri*/ uri
                );
                startActivity(intent);
                return true;
            }
            catch (Exception e) {
                if (0 != errorStringId) {
                    Toast.makeText(
                            getApplicationContext(),
                            /*messageId:*/ errorStringId,
                            Toast.LENGTH_SHORT
                    ).show();
                }

                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) { }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh indicator and syncs cookies to
            // storage once the page is done.
            loading = false;
            if (null != refreshMenuItem) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // loading is set before the indicator is shown, so a menu created later during this
            // load shows it too.
            loading = true;
            showRefreshProgress();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and above use this overload; it reaches handleUrlOverride directly, without the
         * empty-URL check of the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(
                    /*view*/ view,
                    /*uri*/ request.getUrl()
            );
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (null == url || url.equals("")) {
                lastUrl = url;
                return true;
            }
            else {
                return handleUrlOverride(
                        /*view*/ view,
                        /*uri*/ Uri.parse(url)
                );
            }
        }
    }

    /**
     * Answers two WebView requests from pages: database quota growth and geolocation permission
     * prompts.
     */
    private final class PermissionChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater
        ) {
            // Grants twice the estimated size, whatever currentQuota is: an estimate of 5,000,000
            // bytes gives a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                String origin, GeolocationPermissions.Callback callback) {

            // Both fine and coarse permissions must already be granted for the origin to be
            // allowed at once; otherwise a request, possibly preceded by a rationale dialog, is
            // made.
            if (geolocationEnabled) {
                // Check if the location permissions are already available
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95000.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95000.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Location permissions are available
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored before any dialog or request, since the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Location permissions are not available
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Html95000.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(
                            Html95000.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an explanation to the user; the positive button requests
                        // the permissions.
                        String message = getString(R.string.location_permission_request);

                        // The positive button sends the same request as the branch without a
                        // rationale; the negative button denies the waiting origin straight away.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95000.this,
                                                locationPermissions, 1);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User said no. Responding with fail.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or by touching outside counts as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // User cancelled the dialog. Responding with fail.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        // Both buttons share one listener, which tells them apart by the which
                        // argument.
                        new android.support.v7.app.AlertDialog.Builder(Html95000.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else {
                        // No explanation needed, request the permissions. The result is
                        // delivered to onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95000.this,
                                locationPermissions,
                                /*requestCode:*/ 1);
                    }
                }
            }
            else {
                // With geolocation disabled, the origin is denied at once and nothing is stored
                // for later.
                callback.invoke(origin, false, false);
            }
        }

    }
}
