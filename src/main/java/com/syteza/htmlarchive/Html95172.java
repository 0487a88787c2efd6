/*
 * Shows HTML archive pages in a WebView under a toolbar. At creation it picks one of three
 * sources: an asset page named by an intent extra, saved WebView state, or a URL from string
 * resources. A Chrome client handles database quota and geolocation prompts, and keeps the
 * geolocation callback and origin in fields until the runtime permission result arrives. A page
 * client sends every navigation through handleUrl, which hands special schemes to other apps and
 * remembers the last URL so a blank-page navigation can be replayed. Page start and finish flip
 * the loading flag and the toolbar refresh indicator, which onCreateOptionsMenu also reads because
 * the menu may be built after loading has begun.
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

/**
 * Shows the HTML archive content in a WebView.
 */
public class Html95172 extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance; in this class only isParentReachable
     * uses it.
     */
    private static ParentChecker helper = new ParentChecker();

    int defaultCode = -1;
    private int lastCode = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Specifies whether or not this activity has a toolbar (action bar).
     *
     * @return if the activity has a toolbar or not...
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Specifies what analytics event name to report for the activity
     */
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive"; //$NON-NLS-1$
    }

    /**
     * Specifies what analytics screen name to report for this activity based on the currently selected locale.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95172_activity_title);
    }

    /**
     * Specifies if this activity is a detail activity.
     *
     * @return always false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks whether the parent activity of this activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material"; the result depends
        // entirely on ParentChecker.
        return helper.isReachable(this, "material");
    }

    /**
     * Whether this activity handles its own window colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Override to provide a custom layout for your activity
     */
    @Override
    protected void setContentView() {
        super.setContentView(R.layout.webview_main);
    }


    /**
     * Set by onGeolocationPermissionsShowPrompt when a runtime permission request is pending;
     * consumed and cleared by onRequestPermissionsResult for request code 1.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True from onPageStarted until onPageFinished, so a menu built mid-load can show the
     * indicator at once.
     */
    private boolean loading = false;
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use of it is null-checked.
     */
    MenuItem refreshItem;
    /**
     * Fine and coarse location are always requested together under request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Chooses which of the two branches handleUrl takes for URLs that are not special schemes; it
     * also decides whether sms links are handled early.
     */
    private boolean externalUrlHandling = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeViewClient; when false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom settings in onCreate at once.
     */
    private boolean zoomEnabled = true;


    /**
     * Reloads the page when the refresh item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mitem) {
        boolean result = true;

        // Only the refresh item is handled here; it reloads the current page, and every other item
        // goes to the base class.
        if (mitem.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
        } else {
            result = super.onOptionsItemSelected(mitem);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu existed, onPageStarted found refreshItem null,
        // so the indicator is expanded here instead.
        if (loading) showRefreshIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    protected final void showRefreshIndicator() {
        if (this.refreshItem != null) {
            // Expanding the item's action view is the loading indicator; onPageFinished collapses
            // it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Notifies the implementing class that a delayed ad load has completed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads into the same contentAdLayout that onCreate fills, using the same placement.
        LinearLayout ad2Layout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad2Layout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the activity's default back handling runs only
        // when there is no page to return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView method is looked up by name at run time; if it is missing or throws, the
        // failure is ignored, and nothing happens while webView is null.
        invokeWebViewMethod("onPause");
        // Cookie syncing is paused while the activity is paused and restarted in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled here only when a geolocation request is pending; any other request code, or a
        // result with no stored callback, goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result array counts as denial; otherwise every entry must be granted, so
            // [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The final false asks WebView not to retain the decision, and the fields are cleared
            // so a later result cannot reuse this callback.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // The WebView history is kept here and restored in onCreate when the activity is recreated.
        super.onSaveInstanceState(outState);
        // Writes the WebView back/forward list into the bundle; onCreate restores it when
        // savedInstanceState is non-null.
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

    private void invokeWebViewMethod(String name) {
        // The null check matters because onPause or onResume could run when the view was never
        // assigned.
        if (webView != null) try {
            WebView.class.getMethod(name).invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95172_activity_title);

        // Must come before the getInstance calls in onPause, onResume and onPageFinished, which
        // expect the sync manager to exist.
        CookieSyncManager.createInstance(this);
        webView =  findViewById(R.id.webView1);


        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, for example
        // "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop, hence the version
        // check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on versions after ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are always hidden, while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Attempt to call an app that can handle the file directly
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                // The file is first offered to any app that views the server-reported MIME type;
                // if none exists, the URL is opened in general, and only if that fails too does a
                // toast appear.
                webIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(webIntent);
                } catch (ActivityNotFoundException ex) {
                    // No app handles this file type, so open the URL instead
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        @SuppressWarnings("ConstantConditions")
        String pageToLoad = "";

        // 1. Check if any information has been passed via intent
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be missing, which gives null; the checks below treat null and "" the
            // same.
            pageToLoad = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // 2. See if there is a file to load
        if (savedInstanceState == null && pageToLoad != null && !pageToLoad.equals("")) {
            String path = "file:///android_asset/Html95172";
            webView.loadUrl(path + pageToLoad);

            // 3. See if there is a saved instance state
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);

            // 4. Proceed to load web content as specified in strings file
        } else {
            // Load specified web content in strings.xml
            webView.loadUrl(getString(R.string.Html95172_webview_content));
        }

        // Load the content ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    private final class ChromeViewClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String origin, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size, so an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95172.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html95172.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // permissions already granted
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored because the answer arrives later, in onRequestPermissionsResult or in the
                // dialog listeners below.
                geoCallback = callback;
                geoOrigin = origin;
                // The rationale dialog appears only when the system advises explaining the
                // request; OK then requests the permissions, while Cancel or dismissal denies the
                // origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95172.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95172.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String msg = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95172.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // permission denied
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // permission denied
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95172.this);
                    builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancellistener).create().show();
                } else {
                    // ask user for permission
                    ActivityCompat.requestPermissions(Html95172.this, locationPermissions, 1);
                }
                // Returns so that the denial below does not run while the request or dialog is
                // still pending.
                return;
            }
            // Reached only when geolocation is disabled; the origin is denied and the choice is
            // not retained.
            callback.invoke(origin, false, false);
        }
    }


    /**
     * Handles URL loading and page events for the WebView.
     */
    private final class PageViewClient extends WebViewClient {
        /**
         * Remembers the last URL handled, so an "about:blank" navigation can be turned back into
         * that URL.
         */
        String lastUrl = "";

        /**
         * Returns true when the activity starts; on any exception it shows the given string
         * resource unless that is 0. Callers in handleUrl ignore the result and return true either
         * way.
         */
        private boolean launchActionWithFallback(String spec, Uri uri, int error) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(spec, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                if (error != 0) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Builds the intent through IntentHelper with the scheme as prefix; every failure shows
         * the same no-app toast.
         */
        private boolean launchUriIntent(Uri uri, String prefix) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, prefix);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String spec = uri.toString();
            // App links are checked before any scheme; even when the launch fails, true is
            // returned so the WebView never loads the link itself.
            if (UriUtils.isAppLink(uri)) {
                boolean launched = IntentHelper.openAppLink(Html95172.this, uri);
                if (!launched) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // Returning true from these scheme branches keeps the WebView from loading the URL,
            // whether or not an app was found.
            if ("tel".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // sms and smsto are handled here only when externalUrlHandling is off; otherwise they
            // reach the external branch below.
            if (!externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }


            // URLs meant for the WebView return false; others are converted to an external URI and
            // opened outside. If any step throws, the code falls through to pick an error message.
            if (externalUrlHandling) {
                Uri replacementUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = spec;
                        return false;
                    }
                    replacementUri = IntentFactory.toExternalUri(uri);
                    spec = replacementUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), spec);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = spec;
                    return true;
                } catch (Exception ignore) {
                    // Do nothing. We'll handle below instead.
                }

                // Reached only after an exception; the message names the original URI, or the
                // replacement if one was built before the failure.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = spec;
                    return true;

                } else if (replacementUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(replacementUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = spec;
                    return true;

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = spec;
                    return true;
                }


            } else {
                // This one asset path is always left to the WebView.
                if ("file:///android_asset/webkit/".equals(spec)) {
                    return false;
                }
                // For "about:blank", a special-scheme last URL is handled again, and any other
                // last URL is reloaded; for example "tel:123" followed by "about:blank" dials
                // again.
                if ("about:blank".equalsIgnoreCase(spec)) {
                    Uri last = Uri.parse(lastUrl);
                    boolean usePrev = false;
                    if (last != null) {
                        String sch = last.getScheme();
                        if ("andromo".equals(sch) || "tel".equals(sch) || "mailto".equals(sch) || "geo".equals(sch) || "market".equals(sch)
                                || "vnd.youtube".equals(sch) || "sms".equals(sch) || "smsto".equals(sch)) {
                            usePrev = true;
                        }
                    }
                    if (usePrev) {
                        // handle the last special-scheme URL again
                        handleUrl(view, last);
                        return true;
                    } else {
                        // otherwise load the last page instead
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Ordinary URLs are recorded and left to the WebView to load.
                lastUrl = spec;
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload, used from API 24, and the string overload both end in
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is blocked, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag before showing the indicator, so a menu created during loading also
            // expands it.
            loading = true;
            showRefreshIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies are flushed after every finished page, not only when the activity pauses.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
