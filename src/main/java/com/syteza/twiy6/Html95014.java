/*
 * Hosts a WebView that shows bundled asset pages or a default content URL and routes each link by
 * its scheme: tel, mailto, geo, market, vnd.youtube and sms links are handed to other apps as
 * intents, while ordinary pages load in place. onCreate configures the view, attaches the chrome
 * and web clients, picks the start page and loads an ad, and the pause and resume callbacks stop
 * and start the WebView and cookie syncing together. The web client keeps lastUrl so that a
 * navigation to about:blank can return to, or re-dispatch, the previous target. Page geolocation
 * prompts are answered at once when both location permissions are held; otherwise the callback and
 * origin wait in fields until onRequestPermissionsResult answers them for request code 1.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Html95014 extends AndromoActivity {

    /**
     * Both permissions are requested together, and the page is granted location only when every
     * entry in the result array comes back granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * One instance is shared by all activities of this class, and isParentReachable asks it about
     * this activity with the key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    WebView webView;
    int pendingRequestCode = -1;
    private int savedIndex = -1;
    /**
     * While false, sms and smsto links go through launchExternalIntent, and the generic
     * intent-conversion branch of handleUrl is skipped, so any other unknown scheme is left to the
     * WebView.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still shows the refresh indicator.
     */
    private boolean pageLoading = false;
    /**
     * Stays null until onCreateOptionsMenu runs, and each use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Read in two places: in onCreate to turn on WebView geolocation, and in the chrome client to
     * decide whether a page's prompt is refused outright.
     */
    private boolean geolocationEnabled = false;
    /**
     * This single value drives built-in zoom, zoom support, overview mode and the wide viewport
     * together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, this holds one pending page prompt between the chrome client and
     * onRequestPermissionsResult, which clears both once it has delivered the answer.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method, an access failure or an exception thrown inside the call is swallowed, and
     * nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView here is mirrored in onResume, so the two callbacks must be changed
        // together.
        invokeWebViewMethod("onPause");
        // CookieSyncManager.getInstance needs the instance that onCreate creates before this
        // callback can run.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout views, which onCreate looks up
        // by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95014_activity_title);

        // Initialize cookie manager.
        CookieSyncManager.createInstance(this);

        // The cast assumes that webView1 is a WebView, and every later step in this class uses
        // this field.
        webView = (WebView) findViewById(R.id.webView1);

        // Create event handlers.
        webView.setWebChromeClient(new ArchiveChromeClient());
        // Geolocation is switched on in the WebView only when the flag is set; otherwise the
        // chrome client also refuses prompts.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());

        // Configure the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        //noinspection deprecation
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package named a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode and third-party cookies are only available from Lollipop on, so
            // they are set inside the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Set plugin state.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The plugin state is set only on versions after Eclair MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hiding the on-screen zoom buttons still leaves pinch zoom, which is governed by
        // zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself; the URL goes to another app through
        // ACTION_VIEW with the reported MIME type, then to a browser through IntentHelper, and
        // finally a short toast is shown when neither can open it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart (String url, String userAgent,
                                       String contentDisposition, String mimetype,
                                       long contentLength) {
                // Start an intent to navigate to the URL.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    // Open the URL in whatever app supports it.
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException anfe) {
                    // If nothing supports the URL, try opening the URL in a web
                    // browser.
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException anfe2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Start page priority: saved WebView state on recreation, then a non-empty NAVIGATION_PAGE
        // extra, then the default content string.
        String navigationPage = "";

        // getStringExtra gives null when the extra is absent, and the check below guards against
        // that.
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String navigationUrl = "file:///android_asset/Html95014" + navigationPage;
            webView.loadUrl(navigationUrl);
        }
        else if (savedInstanceState != null) {
            // On recreation the saved WebView history takes priority over any extra, so a rotated
            // screen keeps its page and back stack instead of reloading the start page.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(this.getString(R.string.Html95014_webview_content));
        }

        // Load and display an ad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Expands the refresh item's action view to serve as a loading indicator; it does nothing
     * until the menu exists, so onCreateOptionsMenu calls it again when a load began first.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Grants extra web storage and mediates page geolocation requests with the runtime permission
     * system.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, twice the estimated size is granted, without
            // comparing it to currentQuota or totalUsedQuota; an estimate of 5 MB, for example,
            // yields 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (! geolocationEnabled) {
                // Answering false with retain set to false refuses the page this time, and the
                // page will be asked again on its next request.
                callback.invoke(origin, false, false);
                return;
            }

            // Determine if the OS permission grant is already complete
            if (ContextCompat.checkSelfPermission(Html95014.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html95014.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Both fine and coarse location must already be granted, and retain is false, so
                // the WebView does not remember the grant for the origin.
                callback.invoke(origin, true, false);
            } else {
                // Save the callback for the permission result handler
                geoCallback = callback;
                // A later prompt overwrites this pair, so only the most recent callback receives
                // the permission result.
                geoOrigin = origin;

                // When neither permission needs a rationale, the system request is made straight
                // away with code 1, the code that onRequestPermissionsResult matches.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95014.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html95014.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html95014.this, Html95014.locationPermissions,1);
                } else {
                    String permissionRationale = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener onAnswerClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button leads to the system request, whose result
                            // arrives in onRequestPermissionsResult; the negative button refuses
                            // the page at once.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95014.this, Html95014.locationPermissions, 1);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog with back or a touch outside it counts as a
                            // refusal.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html95014.this)
                            .setMessage(permissionRationale)
                            .setPositiveButton(android.R.string.ok, onAnswerClick)
                            .setNegativeButton(android.R.string.cancel, onAnswerClick)
                            .setOnCancelListener(onCancel)
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Decides which navigations stay in the WebView: returning true from shouldOverrideUrlLoading
     * stops the WebView from loading the URL, and returning false lets it go on.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
            /**
             * Holds the last URL that was handled or allowed through, and the about:blank branch
             * uses it to go back.
             */
            String lastUrl = "";

            /**
             * Records the target before trying, so lastUrl changes even when no activity takes the
             * intent; on failure it toasts the given message unless that message is 0, and returns
             * false, though the callers in handleUrl ignore the result.
             */
            private boolean launchIntent(String action, Uri location, int errorMessage) {
                lastUrl = location.toString();
                try {
                    // Change the intent action to use and launch the intent.
                    Intent intent = new Intent(action, location);
                    startActivity(intent);
                    return true;
                } catch (Exception ignored) {
                }

                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            /**
             * Works like launchIntent but builds the intent with IntentHelper.createIntent from
             * the URI and the scheme string, and on failure always shows the generic no-app
             * message.
             */
            private boolean launchExternalIntent(Uri location, String uri) {
                lastUrl = location.toString();
                try {
                    // Launch an intent to view the URL.
                    Intent intent = IntentHelper.createIntent(location, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception ignored) {
                }

                // We were unable to launch the intent. Display an appropriate error message.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            /**
             * Checks run in a fixed order: app links, then the fixed schemes, then the optional
             * custom handling, then the asset webkit URL, then about:blank, and last a normal
             * load; for example, "tel:123" reaches the dialer through ACTION_DIAL and returns true
             * whether or not a dialer exists.
             */
            private boolean handleUrl(WebView view, Uri uri) {
                String scheme = uri.getScheme();
                String urlSpec = uri.toString();



                // Check for an Andromo-specific URL.
                if (UriUtils.isAppLink(uri)) {
                    if (!IntentHelper.openAppLink(Html95014.this, uri)) {
                        // If we were not able to handle the Andromo-specific URL, display an appropriate
                        // error message.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    // lastUrl is updated and true is returned even when opening fails, so the
                    // WebView never tries to load such a link itself.
                    lastUrl = uri.toString();
                    return true;
                }

                // Check for special schemes like "tel:" and "mailto:".
                if ("tel".equals(scheme)) {
                    // Each special-scheme branch returns true whether or not an app was found,
                    // because the WebView does not load these schemes itself; a failure is only
                    // reported by a toast.
                    launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;
                } else if (! customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    // sms and smsto arrive here only while customSchemeHandling is false;
                    // otherwise they fall through to the generic conversion below.
                    launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }

                // This branch catches every scheme left over from the checks above, so with it on,
                // about:blank and the asset webkit check below can be reached only through its
                // return false.
                if (customSchemeHandling) {
                    Uri intentUri = null;
                    String intentUrl = null;

                    // Some schemes get two shots at being handled.
                    try {
                        // URLs the WebView can load itself are left to it.
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            lastUrl = urlSpec;
                            // Returning false lets the WebView load the URL itself.
                            return false;
                        }
                        // Turn the URL into an intent URL.
                        intentUri = IntentFactory.toExternalUri(uri);
                        intentUrl = intentUri.toString();

                        try {
                            // Start an activity to display the intent.
                            IntentHelper.openUrl(view.getContext(), intentUrl);
                        } catch (ActivityNotFoundException anfe) {
                            // No activity was found to display the intent. Display a toast with an appropriate error
                            // message.
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // After an attempt, lastUrl holds the converted URL rather than the
                        // original, whether or not an activity was found.
                        lastUrl = intentUri.toString();
                        return true;
                    } catch (Exception ignored) {
                        // An exception was thrown when we tried to turn the URL into an intent.
                        // Display an appropriate error message below.
                    }

                    // We were unable to launch the intent. Display an appropriate error message.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Reached only after an exception in the block above; the error text uses
                        // the converted URL when conversion succeeded before the failure, and the
                        // original otherwise.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        // All three cases return true, so the WebView never loads a URL whose
                        // conversion failed.
                        lastUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlSpec;
                    return true;
                }

                // Let the WebView handle the URL.
                if ("file:///android_asset/webkit/".equals(urlSpec)) {
                    // This exact asset URL always loads in the WebView, and lastUrl is left
                    // unchanged.
                    return false;
                }

                // A blank page: go back to the last URL.
                if ("about:blank".equalsIgnoreCase(urlSpec)) {
                    Uri previousUri = Uri.parse(lastUrl);
                    // A previous special scheme is re-dispatched through handleUrl, so a previous
                    // "mailto:x" opens the mail app again; any other URL is reloaded in the
                    // WebView.
                    boolean resumeAd = previousUri != null
                            && ("andromo".equals(previousUri.getScheme()) || "tel".equals(previousUri.getScheme())
                            || "mailto".equals(previousUri.getScheme()) || "geo".equals(previousUri.getScheme())
                            || "market".equals(previousUri.getScheme()) || "market".equals(previousUri.getScheme())
                            || "vnd.youtube".equals(previousUri.getScheme())
                            || "sms".equals(previousUri.getScheme()) || "smsto".equals(previousUri.getScheme()));
                    if (resumeAd) {
                        // The last URL used a special scheme, so handle it again.
                        handleUrl(view, previousUri);
                    } else {
                        // Navigate back to where we were.
                        view.loadUrl(lastUrl);
                    }
                    // Returning true keeps the blank page from being shown.
                    return true;
                }

                // Ordinary URLs such as http pages are recorded and left to the WebView to load.
                lastUrl = urlSpec;
                return false;

            }

            /**
             * The API 24 overload receives a request object, and both overloads end up in
             * handleUrl.
             */
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlSpec) {
                // A null or empty URL is blocked, and it is still recorded as lastUrl.
                if (urlSpec == null || urlSpec.equals("")) {
                    lastUrl = urlSpec;
                    return true;
                }

                Uri uri = Uri.parse(urlSpec);
                return handleUrl(view, uri);
            }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            // Defers to the default behaviour, which loads the resource normally.
            return super.shouldInterceptRequest(view, url);
        }

            @Override
            public void onLoadResource(WebView view, String url) {

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Marks loading so that a menu created later can show the indicator too.
                pageLoading = true;

                showRefreshing();
            }

            @Override
        public void onPageFinished(WebView view, String url) {
                // Clearing the flag before collapsing keeps onCreateOptionsMenu from re-expanding
                // the item after the load has finished.
                pageLoading = false;

                if (refreshItem != null) {
                    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
                }

                // Flushes the cookies the page set, so they persist even before the next sync in
                // onPause.
                CookieSyncManager.getInstance().sync();
            }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept for showRefreshing and onPageFinished, which expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);
        // A load may have started before the menu existed, so the indicator is applied here as
        // well.
        if (pageLoading){
            showRefreshing();
        }

        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // The refresh selection is consumed even when webView is null.
                    webView.reload();
                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Label reported to analytics for this kind of screen.
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95014_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Uses the same container and placement as the ad loaded in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources r = this.getResources();
        // The parent class names come from a string array resource rather than from code.
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The back key walks the WebView history first, and only when no history remains does the
        // default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The WebView state goes into the same bundle that onCreate later passes to restoreState.
        super.onSaveInstanceState(savedInstanceState);
        // Save the state of the WebView.
        webView.saveState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean allSuccessful = true;

        // Other request codes, or a result that arrives with no pending prompt, go to the
        // superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty results array, as from an interrupted request, counts as a refusal; with
        // results [GRANTED, DENIED], allSuccessful ends false.
        if (grantResults.length > 0)
        {
            for (int result : grantResults)
            {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allSuccessful = false;
                    break;
                }
            }
        } else {
            allSuccessful = false;
        }

        // Both fields are cleared after the answer, so a later result with no pending prompt goes
        // to the superclass.
        geoCallback.invoke(geoOrigin, allSuccessful, false);
        geoCallback = null;
        geoOrigin = null;
    }
}
