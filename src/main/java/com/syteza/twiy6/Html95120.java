/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity. onCreate configures the WebView
 * and attaches two clients. ArchiveChromeClient handles storage quotas and geolocation prompts.
 * ArchiveWebViewClient routes each navigation and drives the loading indicator. The first page
 * comes from saved state, then a navigation-page extra, then a string resource. Navigations pass
 * through handleUrl: special schemes go to other apps through intents, ordinary pages load in
 * place, and each route records lastUrl. The refresh item's action view is expanded while
 * pageLoading is true and collapsed when a page finishes. A geolocation prompt that needs runtime
 * permission parks the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers with request code 1.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html95120 extends AndromoActivity {
    /**
     * Both location permissions are checked and requested together, and location counts as allowed
     * only when every entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    // Variables used to help with detection of inappropriate parents
    int unusedIndex = -1;
    /**
     * Static, so all instances share one checker; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Variables used to interact with the WebView and its menu
    WebView webView;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so each use checks for null
     * first.
     */
    MenuItem refreshItem;
    /**
     * When true, sms and smsto links skip their dedicated branch in handleUrl. They fall through,
     * with other ordinary links, to the external-link branch instead of loading in the WebView.
     */
    private boolean externalLinkHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can
     * still show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * With the value shown, onCreate leaves geolocation off in the WebView settings, and the
     * chrome client denies each prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four WebView settings in onCreate: built-in zoom, zoom support, overview mode and
     * wide viewport.
     */
    private boolean zoomEnabled = true;

    // Variables used for handling WebView actions when a permission is required
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Must be non-null, together with the callback, for onRequestPermissionsResult to treat a
     * result as a geolocation answer.
     */
    private String pendingGeoOrigin = null;
    private int unusedFlagValue = -1;

    /**
     * Expands the refresh item's action view to show loading. It does nothing before the menu has
     * been inflated.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // Calls a WebView lifecycle method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name and calls it. A missing or
        // inaccessible method, or one that throws, is swallowed, so the lifecycle callbacks never
        // fail here.
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Handles storage quota requests and geolocation prompts for pages in the WebView.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, leaving room to grow before the next quota
            // callback. For example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        /**
         * Grants at once when both permissions are held. Otherwise it asks the system directly, or
         * first shows a rationale dialog. The last argument to invoke is false, so the WebView
         * does not remember the answer and asks again next time.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback) {
            if (geolocationEnabled) {
                // Check whether the permission has already been granted
                if (ContextCompat.checkSelfPermission(Html95120.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95120.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    geoCallback.invoke(origin, true, false);
                } else {
                    // Save our callback so onRequestPermissionsResult() can use it
                    pendingGeoCallback = geoCallback;
                    pendingGeoOrigin = origin;

                    // No rationale needs to be shown, so request the permissions directly
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95120.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html95120.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Request code 1 is the value onRequestPermissionsResult matches to route
                        // the answer back to the parked callback.
                        ActivityCompat.requestPermissions(Html95120.this, locationPermissions, 1);
                    } else {
                        // Otherwise, show a dialog explaining why we need this permission, with OK
                        // or Cancel options
                        String message = getString(com.syteza.htmlarchive.R.string.location_permission_request);
                        // Cancel denies through the parked callback. OK asks the system, whose
                        // answer arrives later in onRequestPermissionsResult.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95120.this, locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Dismissing the dialog with back or an outside tap counts as a denial,
                        // just like Cancel.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95120.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    }
                }
            } else {
                // Geolocation is off for this screen, so every origin is refused without asking.
                geoCallback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides where each navigation goes and toggles the loading indicator. lastUrl remembers the
     * last routed URL so that an about:blank load can be replaced by it.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Updated on almost every route through handleUrl and read back when about:blank is
         * requested.
         */
        String lastUrl;

        private ArchiveWebViewClient() {
            lastUrl = "";
        }

        /**
         * Starts an activity for the action and URI and returns whether the launch worked. On any
         * exception it shows the given message, unless its id is 0. The callers in handleUrl
         * ignore the returned value.
         */
        private boolean launchActivityForUri(String action, Uri uri, int errorMessageId) {
            lastUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchActivityForUri, but IntentHelper builds the intent from the URI and
         * scheme, and failure always shows the same message.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the navigation is handled here and the WebView must not load it, and
         * false to let the WebView load it. Cases are tried in order: app links, tel, sms/smsto,
         * mailto, geo, market, vnd.youtube, external-link mode, the webkit asset URL, about:blank,
         * then everything else.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            Context applicationContext;
            String message;
            // App links count as handled even when opening fails. The failure only produces a
            // toast naming the URL.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95120.this, uri)) {
                    applicationContext = Html95120.this.getApplicationContext();
                    message = Html95120.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)});
                    Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), com.syteza.htmlarchive.R.string.dialer_not_available);
                return true;
            } else if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.syteza.htmlarchive.R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.syteza.htmlarchive.R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), com.syteza.htmlarchive.R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), com.syteza.htmlarchive.R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinkHandling) {
                // Both start as null so the catch block can tell whether the failure happened
                // before or after the external URI was built.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // Even in external mode, URLs the helper marks for the WebView load in place.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        // A missing target app is reported here and still counts as handled. Any
                        // other exception jumps to the outer catch.
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e2) {
                    // The failure message depends on how far the try got. It names the WebView
                    // URL, the built external URI, or the original URI if neither applies. Each
                    // case still returns true, so the WebView does not load the link.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        applicationContext = getApplicationContext();
                        message = getString(com.syteza.htmlarchive.R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))});
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (externalUri != null) {
                        applicationContext = getApplicationContext();
                        message = getString(com.syteza.htmlarchive.R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)});
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        applicationContext = getApplicationContext();
                        message = getString(com.syteza.htmlarchive.R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)});
                        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    uri = Uri.parse(lastUrl);
                    boolean isSpecialScheme;
                    if (uri != null) {
                        scheme = uri.getScheme();
                        // A URL with one of these schemes is re-dispatched through handleUrl
                        // instead of being loaded into the page.
                        if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                            isSpecialScheme = true;
                        } else {
                            isSpecialScheme = false;
                        }
                    } else {
                        isSpecialScheme = false;
                    }
                    if (isSpecialScheme) {
                        handleUrl(view, uri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Ordinary URLs load in the WebView and become lastUrl.
                lastUrl = url;
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Stops the loading indicator and flushes cookies to persistent storage once the page is
         * complete.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Marks the page as loading so that a menu created mid-load also shows the indicator.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Overload used from API 24. Both overloads share handleUrl, so routing is the same on
         * every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Overload for older platforms. A null or empty URL is blocked by returning true and is
         * still recorded as lastUrl.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(com.syteza.htmlarchive.R.string.Html95120_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Supplies the base class with the class-name array read from resources.
        return getResources().getStringArray(com.syteza.htmlarchive.R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order here matters. The cookie manager, both clients and all settings are set up before
     * the first loadUrl, so the first page is already configured and routed.
     */
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        String navigationPage;
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.syteza.htmlarchive.R.string.Html95120_activity_title);

        // Created before any page loads. onPause, onResume and onPageFinished all rely on
        // getInstance returning this instance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(com.syteza.htmlarchive.R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go under this package's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed content mode and third-party cookies
            // exist only from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugins are switched on for versions newer than API 7.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is first handed to an app for its MIME type. If none exists, the URL is
        // opened as a link, and if that also fails a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        intent = getIntent();
        // Look for a navigation page first
        navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Order of precedence: saved WebView state on recreation, then a navigation page extra,
        // then the default content string.
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html95120" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Default start page, read from a string resource.
            webView.loadUrl(getString(com.syteza.htmlarchive.R.string.Html95120_webview_content));
        }
        // Loads an ad into the content layout. onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(com.syteza.htmlarchive.R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can toggle the loading indicator later.
        refreshItem = menu.findItem(com.syteza.htmlarchive.R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through WebView history first and leaves the activity
        // only when no history is left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to the base class. Refresh reloads the current page, and onPageStarted
        // then starts the indicator.
        if (item.getItemId() != com.syteza.htmlarchive.R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    /**
     * Pauses the WebView through reflection and stops cookie syncing. onResume reverses both
     * steps.
     */
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1, with a parked callback and origin, is treated as a geolocation answer.
        // Other results go to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, such as one from an interrupted request, is treated as a
            // denial.
            if (grantResults.length > 0) {
                boolean allowed = false;
                int length = grantResults.length;
                int index = 0;
                // Allowed is true only if the loop passes every entry. The first non-granted entry
                // breaks out with allowed false, so [GRANTED, DENIED] gives false.
                while (true) {
                    if (index >= length) {
                        allowed = true;
                        break;
                    } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        break;
                    } else {
                        index++;
                    }
                }

                pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                // Cleared so a later result cannot answer through a stale callback.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;

            } else {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and restarts cookie syncing that onPause stopped.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate restores when the activity is recreated.
        webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * This layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
     */
    protected void setContentView() {
        setContentView(com.syteza.htmlarchive.R.layout.webview_main);
    }
}
