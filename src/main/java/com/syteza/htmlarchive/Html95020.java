/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether the WebView loads a URL
 * or an intent hands it to another app. onCreate sets up the WebView's JavaScript, storage, zoom
 * and download handling, then picks the first page from an intent extra, a saved state bundle or a
 * string resource. LinkWebViewClient keeps the last handled URL in lastUrl, so that a later
 * about:blank load can re-run a special link or reload a page. ChromeWebViewClient keeps a pending
 * geolocation prompt in geoCallback and geoOrigin until a dialog or onRequestPermissionsResult
 * answers it. pageLoading and refreshMenuItem are shared by the page callbacks and the options
 * menu, so the refresh indicator follows loading whichever of the two is created first.
 */
package com.syteza.htmlarchive;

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

public class Html95020 extends AndromoActivity {
    WebView webView;
    MenuItem refreshMenuItem;
    int pendingRequestCode = -1;

    /**
     * Static, so all instances of this activity share one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int savedPosition = -1;
    /**
     * Private and never assigned in this class, so it stays false. handleUrl therefore takes the
     * SMS branch and skips the external-handling block. Setting it true swaps those two paths.
     */
    private boolean externalHandlingEnabled = false;
    private boolean pageLoading = false;
    /**
     * Left false, onCreate does not turn on WebView geolocation, and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate. Built-in zoom follows this flag, while
     * the on-screen zoom buttons are always hidden.
     */
    private boolean zoomControlsEnabled = true;
    /**
     * geoCallback and geoOrigin hold a geolocation prompt that is waiting for the user. They are
     * set together and cleared together once onRequestPermissionsResult answers the prompt.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failing call is swallowed, so the call just does nothing. It also does nothing while webView
     * is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                //noinspection JavaReflectionMemberAccess
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {}
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshMenuItem. That is why
     * onCreateOptionsMenu checks pageLoading again.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95020_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95020_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
        // onPageFinished, because getInstance throws IllegalStateException when no instance has
        // been created.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebViewClient());

        // Only when the flag is set is the WebView setting changed; otherwise the WebView keeps
        // its default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        // Storage related
        webView.getSettings().setDatabaseEnabled(true);
        // noinspection deprecation
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // KITKAT_WATCH is API 20, so this block runs on API 21 and later, where the mixed-content
        // mode and setAcceptThirdPartyCookies exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so the plugin state is set on API 8 and later, where setPluginState
        // was added.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With the flag true, pinch zoom works without on-screen buttons, and pages are laid out
        // on a wide viewport that starts zoomed out to fit.
        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Downloads are never saved by the WebView. The URL is first offered to any app
                // that views this MIME type, then passed as a bare URL to IntentHelper.openUrl,
                // and a toast appears only if both attempts throw ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimeType);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is missing, so the test below checks for null
        // as well as for the empty default.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html95020" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // History is restored when the activity is recreated.
            webView.restoreState(savedInstanceState);
        } else {
            // Reached only on a fresh start whose extra is missing or empty.
            webView.loadUrl(getString(R.string.Html95020_webview_content));
        }

        // The same ad call is repeated in onDelayedAdLoad with the same layout and placement.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    private final class LinkWebViewClient extends WebViewClient {
        /**
         * Starts empty, so an about:blank before any other link reloads an empty URL.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This overload gets a plain string, so null and empty URLs are consumed here before
            // Uri.parse. lastUrl takes that null or empty value.
            if ((url == null) || (url.equals(""))) {
                // Empty URLs are consumed without loading anything
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * On API 24 and later the request already carries a parsed Uri, so the empty check of the
         * string overload is skipped.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri url = request.getUrl();
            return handleUrl(view, url);
        }

        /**
         * Returns true when the URL is consumed and the WebView must not load it, and false to let
         * the WebView load it. The checks run in a fixed order: app links, then tel, SMS, mailto,
         * geo, market and vnd.youtube, then the external block, then the webkit and about:blank
         * cases. An earlier match hides a later one.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

            // ****************************************
            // COMMON LINK TYPES
            // ****************************************
            // Links handled by the app itself
            if (UriUtils.isAppLink(url)) {
                // A failed app link still returns true, so the WebView never tries to load it. The
                // user sees a toast with the link's display form.
                if (!IntentHelper.openAppLink(Html95020.this, url)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            // Phone
            if ("tel".equals(scheme)) {
                // Dial links use ACTION_DIAL, which opens the dialer with the number filled in but
                // does not place a call.
                Uri data = IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432);
                launchIntent(Intent.ACTION_DIAL, data, R.string.dialer_not_available);
                return true;
            }

            // SMS
            if (!externalHandlingEnabled) {
                // SMS links go through loadIntentUri, which lets IntentHelper build the intent
                // from the scheme rather than using a fixed action.
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    Uri data = IntentFactory.prepareUri(url, 5432);
                    loadIntentUri(data, scheme);
                    return true;
                }
            }

            // Email
            if ("mailto".equals(scheme)) {
                // As with the other scheme branches, the result of launchIntent is ignored: the
                // link counts as consumed even when no app opens it, and the toast is the only
                // sign of failure.
                Uri data = IntentFactory.prepareUri(url, 5418);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_email_clients_configured);
                return true;
            }

            // Map locations
            if ("geo".equals(scheme)) {
                Uri data = IntentFactory.prepareUri(url, 5418);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Android market
            if ("market".equals(scheme)) {
                Uri data = IntentFactory.prepareUri(url, 5432);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_market_link);
                return true;
            }

            // YouTube
            if ("vnd.youtube".equals(scheme)) {
                Uri data = IntentFactory.prepareUri(url, 5383);
                launchIntent(Intent.ACTION_VIEW, data, R.string.no_app_found_to_open_url);
                return true;
            }

            // If external links are handled, load web links in the webview and hand anything else to another app
            if (externalHandlingEnabled) {
                // outputUrl stays null unless the conversion below succeeds, which lets the catch
                // block tell how far processing got.
                Uri outputUrl = null;
                String outputUrlStr = null;

                try {
                    // URLs judged loadable by the WebView are recorded and loaded normally.
                    // Everything else is converted and passed to another app.
                    if (UriUtils.shouldLoadInWebView(url)) {
                        // Let the webview load web links
                        lastUrl = urlString;
                        return false;
                    } else {
                        // Convert the url for use outside the webview
                        outputUrl = IntentFactory.toExternalUri(url);
                        outputUrlStr = outputUrl.toString();

                        // Start a new activity with the url
                        try {
                            IntentHelper.openUrl(view.getContext(), outputUrlStr);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = outputUrlStr;  // Set the lastUrl for the current url
                        return true;
                    }
                } catch (Exception e) {
                    // Something went wrong, likely the url was invalid, show an error message and return
                    if (UriUtils.shouldLoadInWebView(url)) {
                        // Tell the user which web link could not be processed
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
                    } else {
                        // Here the conversion worked but something later threw, so the toast shows
                        // the converted form and the converted string becomes lastUrl.
                        if (outputUrl != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(outputUrl)), Toast.LENGTH_SHORT).show();

                            lastUrl = outputUrlStr;  // Set the lastUrl for the current url
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Every failure in this block consumes the URL, so the WebView never tries to
                    // load a URL that threw.
                    lastUrl = urlString;  // Set the lastUrl for the current url
                    return true;
                }
            }

            // ****************************************
            // SPECIAL LINK TYPES
            // ****************************************
            // Android webkit links
            if ("file:///android_asset/webkit/".equals(urlString)) {
                // Ignore these special URLs
                return false;
            }
            // An about:blank load re-runs the last URL through handleUrl if its scheme is one of
            // the eight listed below. Otherwise it reloads lastUrl in place of the blank page, and
            // in both cases the blank load itself is consumed.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // Handle the last URL again if it has one of the special schemes
                Uri lastUrlParsed = Uri.parse(lastUrl);
                if (lastUrlParsed != null) {
                    String lastScheme = lastUrlParsed.getScheme();
                    boolean needsProcessing =
                            "andromo".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) ||
                                    "smsto".equals(lastScheme);

                    if (needsProcessing) {
                        handleUrl(view, lastUrlParsed);
                        return true;
                    }
                }

                // Reload the last good URL since the URL is blank
                view.loadUrl(lastUrl);

                return true;
            }

            // Default - Store the successfully-loaded url as the lastUrl for historical
            //   reference and return false so the webview will handle the rest.
            lastUrl = urlString;

            return false;
        }

        /**
         * lastUrl is set before the launch, so even a failed launch is remembered for the
         * about:blank check. Any exception counts as failure. An errorMsgId of 0 suppresses the
         * toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same bookkeeping as launchIntent, but the intent comes from IntentHelper and failure
         * always shows the generic message.
         */
        private boolean loadIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the animation call so that a menu created mid-load can still
            // start the animation from onCreateOptionsMenu.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Pushes cookies set during the page load to persistent storage once the page has
            // finished.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }


    private final class ChromeWebViewClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Each request gets double its estimated size. For example, an estimate of 5 MB gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // In invoke, the second argument allows or denies location and the third (false) means
            // the choice is not remembered, so the WebView asks again on the next prompt. Both
            // fine and coarse location must already be granted to allow at once.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95020.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html95020.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already granted
                    callback.invoke(origin, true, false);
                } else {
                    // Ask for permission
                    geoCallback = callback;
                    // Kept in fields because the answer arrives later, from the dialog listeners
                    // or onRequestPermissionsResult.
                    geoOrigin = origin;

                    // Where we should not show a rationale first
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95020.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html95020.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Request code 1 is what onRequestPermissionsResult matches. With neither
                        // permission needing a rationale, the system request is shown straight
                        // away.
                        ActivityCompat.requestPermissions(Html95020.this, locationPermissions, 1);
                        return;
                    }

                    // Show permission rationale dialog
                    String message = getString(R.string.location_permission_request);
                    // OK asks the system for both permissions. Cancel denies the prompt at once.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95020.this,
                                            locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with back or a tap outside also denies the prompt, so
                    // the WebView is never left without an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html95020.this).
                            setMessage(message).
                            setPositiveButton(android.R.string.ok, dialogClickListener).
                            setNegativeButton(android.R.string.cancel, dialogClickListener).
                            setOnCancelListener(cancelListener).
                            create().
                            show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Fine location first, then coarse. The same array is used for every request code 1 call.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled here only for request code 1 with a prompt still waiting; anything else goes to
        // the superclass. An empty grantResults, as from an interrupted request, counts as denied.
        // For example, [GRANTED, DENIED] gives false, because one refusal denies the prompt.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = true;
            if (grantResults.length > 0) {
                // Only allow geolocation if ALL permissions were granted
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared after answering so that a later result for code 1 cannot answer the same
            // prompt twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView through its public onResume before cookie syncing restarts. onPause
        // below mirrors this, pausing the WebView and stopping cookie syncing.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; every other item goes to the superclass.
        return
                item.getItemId() == R.id.refresh ?
                        doRefresh() :
                        super.onOptionsItemSelected(item);
    }

    /**
     * Returns true even when webView is null, so the menu event is still treated as handled.
     */
    private boolean doRefresh() {
        if (webView != null) {
            webView.reload();
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the WebView history so onCreate can restore it when the activity is recreated.
        webView.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first. Only when no earlier page is left does
        // the activity handle it, which ends in onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after onPageStarted has already run, so the animation is started
        // here when a page is still loading.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Read from a string array resource each time it is called.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
