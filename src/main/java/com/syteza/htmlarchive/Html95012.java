/*
 * Shows bundled HTML pages or a configured start URL in a WebView, with a toolbar refresh item and
 * a content ad. onCreate configures the WebView, attaches HtmlChromeClient and HtmlViewClient, and
 * chooses the first page from an intent extra, saved state or a string resource. For each
 * navigation, HtmlViewClient decides whether the WebView loads the URL itself or hands it to
 * another app through an intent. It records the last handled URL in currentUrl so that a later
 * about:blank can be resolved. Page start and finish toggle pageLoading, which drives the refresh
 * animation, and page location requests wait in pendingLocationCallback and pendingLocationOrigin
 * until onRequestPermissionsResult answers them.
 */
package com.syteza.htmlarchive;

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

public class Html95012 extends AndromoActivity {

    /**
     * Assigned in onCreate; later callers assume it is set, except invokeWebViewMethod and the
     * refresh handler, which check for null.
     */
    WebView webView = null;
    int unusedCounter = -1;

    private int unusedIndex = -1;

    /**
     * While false, handleUrl lets the WebView load ordinary URLs itself and sends sms and smsto to
     * intents. While true, any URL that UriUtils does not keep in the view is opened by another
     * app.
     */
    private boolean externalSchemesEnabled = false;

    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so that a menu
     * inflated during a load still starts the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Null until the options menu is inflated, so every user checks it first.
     */
    MenuItem refreshItem;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * HtmlChromeClient; while false, each page location request is denied immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Static, so all instances share it; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Both permissions are always requested together under request code 1, the only code
     * onRequestPermissionsResult handles itself.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Holds the WebView's geolocation answer callback while a runtime request or rationale dialog
     * is outstanding, together with the origin it must be answered for.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // region Activity Methods

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95012_activity_title);

        // The sync manager must exist before getInstance is called in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        //bind the newly added webview.
        webView = (WebView) findViewById(R.id.webView1);

        WebChromeClient client = new HtmlChromeClient();
        webView.setWebChromeClient(client);

        // Geolocation is switched on in the WebView only when the field allows it; the chrome
        // client checks the same field again per request.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Create the WebViewClient instance and wire it up here.
        WebViewClient webviewClient = new HtmlViewClient();
        webView.setWebViewClient(webviewClient);

        // Pages may run scripts and open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The web database path is built from the package name and used together with
        // setDatabaseEnabled above.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);

        // Lollipop (API 21)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // From API 21, secure pages may load some insecure subresources, and third-party
            // cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Froyo (API 8) and up
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        {
            // Plugins are enabled only on API levels above ECLAIR_MR1.
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads. The URL is first offered to an app by its MIME
        // type, then opened as a plain URL, and a toast appears only when both attempts find no
        // app.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (android.content.ActivityNotFoundException anfe)
                {
                    try
                    {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (android.content.ActivityNotFoundException anfe2)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Stays empty unless the start URL is taken from the string resource below.
        String content = "";

        String fileName = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            // getStringExtra returns null when the extra is absent; the check below treats null
            // and empty alike.
            fileName = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && (fileName != null) && !fileName.equals(""))
        {
            String startUrl = "file:///android_asset/" + "Html95012" + fileName;

            webView.loadUrl(startUrl);
        }
        else
        {
            if (savedInstanceState != null)
            {
                // When there is saved state, the history saved by onSaveInstanceState wins and the
                // intent extra is not used.
                webView.restoreState(savedInstanceState);
            }
            else
            {
                content = getString(R.string.Html95012_webview_content);
                webView.loadUrl(content);
            }
        }

        // Load the content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that page callbacks can expand or collapse its action view later.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
        {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    protected void onResume()
    {
        super.onResume();

        // WebView onResume and onPause are reached by name through reflection; a lookup or
        // invocation failure is silently skipped.
        invokeWebViewMethod("onResume");

        CookieSyncManager syncManager = CookieSyncManager.getInstance();
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        syncManager.startSync();
    }

    protected void onPause()
    {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Writes the WebView back/forward list into the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // implementation to exit Activity
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected (MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == R.id.refresh)
        {
            if (webView != null)
            {
                // Reload fires onPageStarted again, which restarts the refresh animation.
                webView.reload();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 1 with both a pending callback and a pending origin is handled here;
        // every other result goes to the superclass.
        if ((requestCode != 1) || (pendingLocationCallback == null) || (pendingLocationOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            return;
        }

        boolean permissionGranted = false;

        // Access is granted only if there is at least one result and every result is granted. An
        // empty array counts as denied, and [GRANTED, DENIED] also gives false.
        if (grantResults.length > 0)
        {
            permissionGranted = true;

            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    permissionGranted = false;

                    break;
                }
            }
        }

        // The third argument false tells the WebView not to retain this decision, so the page will
        // be asked again next time.
        pendingLocationCallback.invoke(pendingLocationOrigin, permissionGranted, false);
        // Clearing both fields means a repeated or late result for code 1 falls through to the
        // superclass.
        pendingLocationCallback = null;
        pendingLocationOrigin = null;
    }

    // endregion Activity Methods

    // region Methods

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95012_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label reported for every instance of this screen.
        return "HTML Archive";
    }

    /**
     * Looks up a public no-argument WebView method by name at run time and calls it on webView. A
     * missing method, an access failure or an exception thrown inside the call is swallowed, so
     * the call is then a no-op.
     */
    private void invokeWebViewMethod (String methodName)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException ex)
            {
            }
            catch (IllegalAccessException ax)
            {
            }
            catch (InvocationTargetException ix)
            {
            }
        }
    }

    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Expands the refresh item's action view; onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // endregion Methods

    // region HtmlViewClient - Nested Class

    private final class HtmlViewClient extends WebViewClient
    {
        /**
         * The last URL this client loaded, launched or attempted; handleUrl reads it when
         * about:blank arrives.
         */
        String currentUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A non-empty URL goes through handleUrl. A null or empty URL is recorded as current
            // and its load is cancelled by returning true.
            if ((url != null) && !url.equals(""))
            {
                Uri uri = Uri.parse(url);

                return handleUrl(view, uri);
            }

            currentUrl = url;

            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // On API 24 and up the request overload is used, so the empty-URL check of the string
            // overload does not apply.
            Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }

        /**
         * Returning false lets the WebView load the URI, and returning true means it was handled
         * or blocked here. App links are checked first, then fixed schemes, then either in-view
         * loading or external opening, depending on externalSchemesEnabled.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            boolean handled = false;

            // App links are handed to IntentHelper, and the load is cancelled whether or not an
            // app opened it.
            if ((UriUtils.isAppLink(uri)))
            {
                if (!IntentHelper.openAppLink(Html95012.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = uri.toString();

                return true;
            }

            if ("tel".equals(scheme))
            {
                // tel URIs are converted by UriUtils.toDialUri and sent with ACTION_DIAL, which
                // opens the dialer without placing the call.
                launchActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

                return true;
            } else if (!externalSchemesEnabled && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
            {
                // This branch is taken only while externalSchemesEnabled is false; otherwise sms
                // and smsto fall into the external branch below.
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);

                return true;
            } else if ("mailto".equals(scheme))
            {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);

                return true;
            } else if ("geo".equals(scheme))
            {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            } else if ("market".equals(scheme))
            {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            } else if ("vnd.youtube".equals(scheme))
            {
                launchActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

                return true;
            } else if (!externalSchemesEnabled)
            {
                // This exact asset directory URL loads in the view without updating currentUrl.
                if ("file:///android_asset/webkit/".equals(uriString))
                {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString))
                {
                    // about:blank is never shown. If currentUrl used one of the schemes this
                    // method hands off, handleUrl runs again on it; for example, a currentUrl of
                    // "mailto:a@b" relaunches the email intent. Otherwise currentUrl is loaded
                    // again.
                    Uri oldUri = Uri.parse(currentUrl);
                    if (oldUri != null)
                    {
                        String oldScheme = oldUri.getScheme();

                        handled = ("andromo".equals(oldScheme));
                        handled = handled || ("tel".equals(oldScheme));
                        handled = handled || ("mailto".equals(oldScheme));
                        handled = handled || ("geo".equals(oldScheme));
                        handled = handled || ("market".equals(oldScheme));
                        handled = handled || ("vnd.youtube".equals(oldScheme));
                        handled = handled || "sms".equals(oldScheme);
                        handled = handled || "smsto".equals(oldScheme);
                    }

                    if (handled)
                    {
                        handleUrl(view, oldUri);

                        return true;
                    }

                    view.loadUrl(currentUrl);

                    return true;
                }

                // Every other URL loads in the WebView and becomes the current URL.
                currentUrl = uriString;

                return false;
            } else
            {
                Uri externalUri = null;
                String externalUrl = null;

                try
                {
                    // UriUtils decides which URIs stay in the view even while external opening is
                    // enabled.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        currentUrl = uriString;

                        return false;
                    }

                    // The converted URI is opened by another app. A missing app only shows a
                    // toast, and true is still returned so the WebView does not load it.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    }
                    catch (android.content.ActivityNotFoundException anfe)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = externalUrl;

                    return true;
                }
                catch (Exception ex)
                {
                    // Any exception ends here, and the toast names whichever URI was being opened
                    // when it happened. Only a failure after conversion records the external URL
                    // and returns early.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();

                        currentUrl = externalUrl;

                        return true;
                    } else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                // When the load fails here, the original URI becomes current and the load is still
                // cancelled.
                currentUrl = uriString;

                return true;
            }
        }

        private boolean launchActivityForAction (String action, Uri uri, int errorStringId)
        {
            // currentUrl is set before the attempt, so a following about:blank can relaunch the
            // same intent. The callers in handleUrl return true whatever this method returns.
            currentUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);

                startActivity(intent);

                return true;
            }
            catch (Exception e)
            {
                if (errorStringId != 0)
                {
                    // A zero message id suppresses the toast.
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        private boolean launchIntentForUri (Uri uri, String scheme)
        {
            // As with launchActivityForAction, the URI is recorded before the attempt, and any
            // failure shows the generic no-app toast.
            currentUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);

                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {}

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Ends the loading state, collapses the refresh action view if the menu exists, and
            // flushes cookies to storage after each page.
            pageLoading = false;

            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager syncManager = CookieSyncManager.getInstance();
            syncManager.sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The animation starts only if the menu already exists; otherwise onCreateOptionsMenu
            // starts it from pageLoading.
            pageLoading = true;

            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

    }

    // endregion HtmlViewClient - Nested Class

    // region HtmlChromeClient - Nested Class

    private final class HtmlChromeClient extends WebChromeClient
    {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each quota overflow grants twice the estimated size; an estimate of 5 MB becomes a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);

                return;
            }

            // When both permissions are already held, the request is allowed at once without
            // retaining the decision.
            if ((ContextCompat.checkSelfPermission(Html95012.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Html95012.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                callback.invoke(origin, true, false);

                return;
            }

            // Stored before any request or dialog so that onRequestPermissionsResult or the dialog
            // handlers can answer the page later.
            pendingLocationCallback = callback;
            pendingLocationOrigin = origin;

            // The request goes straight to the system unless it asks for a rationale for either
            // permission; in that case the explanation dialog is shown first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95012.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html95012.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                ActivityCompat.requestPermissions(Html95012.this, locationPermissions, 1);

                return;
            }

            String msg = getString(R.string.location_permission_request);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Confirming starts the same runtime request; its answer arrives in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(Html95012.this, locationPermissions, 1);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel denies the page's request without asking the system.
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);

                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or an outside tap is treated like Cancel.
                    pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95012.this);

            builder.setMessage(msg)
                    .setPositiveButton(android.R.string.ok, dialogClickListener)
                    .setNegativeButton(android.R.string.cancel, dialogClickListener)
                    .setOnCancelListener(dialogCancelListener)
                    .create().show();

        }
    }

    // endregion HtmlChromeClient - Nested Class

}
