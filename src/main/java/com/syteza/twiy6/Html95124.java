/*
 * Shows bundled HTML content in a WebView and decides, link by link, whether a page loads inside
 * the view or is handed to another app. onCreate configures the view and attaches a WebViewClient
 * that routes links by URI scheme and a WebChromeClient that handles database quota and
 * geolocation prompts. It then loads saved state, a page named by the launching intent, or the
 * default content. The link client keeps the last handled URL in lastUrl so that a later
 * about:blank navigation can replay it. pageLoading and refreshMenuItem together drive the refresh
 * spinner, whether the menu or the first page event comes first.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.support.v7.app.AlertDialog;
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

public class Html95124 extends AndromoActivity {
    
    /**
     * Set in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they rely
     * on onCreate having run first.
     */
    WebView webView;

    /**
     * Null until onCreateOptionsMenu runs. showRefreshing and onPageFinished check for null, so
     * page events that arrive before the menu exists are harmless.
     */
    MenuItem refreshMenuItem;

    int placeholderIndex = -1;
    private int pendingIndex = -1;
    /**
     * Chooses between the two fallback branches of handleUrl. When true, sms and smsto links skip
     * their own branch, and any link the view should not load is handed to another app.
     */
    private boolean useExternalHandler = false;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it so that a menu
     * built during a load still shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and
     * onGeolocationPermissionsShowPrompt. When false, every site request is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * geoCallback and geoOrigin form one pending geolocation request. Both are set together in the
     * prompt handler and cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * onRequestPermissionsResult matches this code. Results with any other code go to the
     * superclass.
     */
    private final static int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both permissions are requested together, and the result counts as granted only if every
     * entry is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    

    /**
     * Looks up a public no-argument WebView method by name at run time and calls it. If the method
     * does not exist or throws, the call does nothing. It also returns early when webView is still
     * null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }

        try {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Ignore: Might not exist on lower versions
        } catch (IllegalAccessException e) {
            // Ignore: Might not exist on lower versions
        } catch (InvocationTargetException e) {
            // Ignore: Might not exist on lower versions
        }
    }

    /**
     * Expands the refresh item's action view to show loading. If the menu does not exist yet,
     * nothing happens here and onCreateOptionsMenu catches up through pageLoading.
     */
    protected final void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95124_activity_title); //$NON-NLS-1$
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive"; //$NON-NLS-1$
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checks whether the parent activity can be reached.
     */
    private static ParentChecker reachabilityChecker = new ParentChecker();

    /**
     * Returns the class names of all parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95124_activity_title);

        // Creates the CookieSyncManager singleton. onPause, onResume and onPageFinished call
        // getInstance(), so this must run before them.
        CookieSyncManager.createInstance(this);

        // Initialize and set up the Web view
        webView = ((WebView)findViewById(R.id.webView1));
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkHandlingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name, e.g. /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, compatibility mode lets HTTPS pages load some HTTP subresources,
        // and third-party cookies are accepted for this view only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only when the SDK is above ECLAIR_MR1, i.e. API 8 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // With built-in zoom on and display controls off, users can pinch to zoom but no on-screen
        // zoom buttons appear.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved. The URL is first offered to an app that can view its MIME type,
        // then to IntentHelper.openUrl, and only if both throw ActivityNotFoundException does a
        // toast appear.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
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
                }
            }
        });

        String navigationPageName = ""; //$NON-NLS-1$
        
        final Intent passedIntent = getIntent();
        // The extra may be missing, which leaves navigationPageName null. The following condition
        // treats null the same as empty.
        if(passedIntent != null){
            navigationPageName = passedIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        
        // A recreated activity restores its saved state; on a fresh start a passed navigation page
        // is loaded, or else the default content.
        if(savedInstanceState != null || navigationPageName == null || navigationPageName.equals("")){ //$NON-NLS-1$
            // Restore the WebView, it it was in an active state during onPause
            if (savedInstanceState != null) {
                // Restores history and the current page, so a recreated activity ignores any page
                // passed in the intent.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html95124_webview_content));
                
            }
        }else {
            final String navToPage = "file:///android_asset/Html95124" + navigationPageName; //$NON-NLS-1$
            webView.loadUrl(navToPage);
        }

        // Loads an ad into contentAdLayout. onDelayedAdLoad repeats the same call later.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate our menu
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Set the refresh button state appropriately
        refreshMenuItem = menu.findItem(R.id.refresh);
        // If onPageStarted fired before the menu was built, pageLoading is still true, and the
        // spinner is started here instead.
        if (pageLoading) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Intercept the Back button so that it navigates back through webpages - instead
        // of calling finish()
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // Back steps through page history. Only when no history is left does the superclass
            // handle the key.
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // The item is reported as handled even when webView is null and nothing reloads.
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pause the WebView if it's supported by this version of the SDK
        super.onPause();
        // Pauses the WebView through reflection after the superclass pause, then stops cookie
        // syncing.
        invokeWebViewMethod("onPause"); //$NON-NLS-1$

        // Stop intercepting cookie manager calls
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty results array counts as a denial. For {GRANTED, DENIED}, the loop breaks at
            // the second entry and granted becomes false. Without a pending request, control falls
            // through to the default handling.
            case LOCATION_PERMISSION_REQUEST_CODE: {
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = true;
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    // The last argument, false, tells WebView not to keep the decision, so the
                    // site asks again on its next request. The pending pair is cleared after the
                    // callback so a later result cannot reuse it.
                    geoCallback.invoke(geoOrigin, granted, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                // No pending geolocation request: fall through to the default handling
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        // Resume the WebView if it's supported by this version of the SDK
        super.onResume();
        // Resumes the WebView through reflection after the superclass resume, then restarts cookie
        // syncing.
        invokeWebViewMethod("onResume"); //$NON-NLS-1$

        // Start intercepting cookie manager calls
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // saveState writes the WebView history into the same bundle that onCreate later passes to
        // restoreState.
        super.onSaveInstanceState(outState);
        // Save the web view's state as part of the instance state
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
     * Returning true from its callbacks stops the WebView from loading a URL itself. lastUrl holds
     * the most recent URL this client handled or let through, starting empty.
     */
    private final class LinkHandlingClient extends WebViewClient {
        String lastUrl = ""; //$NON-NLS-1$

        /**
         * Builds the intent through IntentHelper.createIntent for the given scheme. Any exception
         * shows a toast and returns false. Callers ignore the returned flag.
         */
        private boolean launchIntentForUri(Uri uri, String uriScheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, uriScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorStringResourceId of 0 suppresses the failure toast, and the method just returns
         * false.
         */
        private boolean launchActionIntent(String action, Uri uri, int errorStringResourceId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new android.content.Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Checks run in a fixed order: app links, tel, sms/smsto (only without the external
         * handler), mailto, geo, market and vnd.youtube, then either the external-handler branch
         * or the in-view branch. Each scheme branch returns true whatever the launch result, so
         * the WebView never loads those URIs.
         */
        private boolean handleUrl(WebView view, Uri url) {

            final String scheme = url.getScheme();
            final String urlStr = url.toString();

            // As long as this comes first, these links are handled here even when the
            // external intent handler is used.
            if (UriUtils.isAppLink(url)) {
                // If the app link cannot be opened, a toast names the link. The URL still counts
                // as handled and is recorded in lastUrl.
                if (!IntentHelper.openAppLink(Html95124.this, url)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme)) { //$NON-NLS-1$
                // The URI is converted by toDialUri and sent with ACTION_DIAL, which opens the
                // dialer without placing a call.
                launchActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;

                // Use the Messaging application to send a message
            } else if ((!useExternalHandler) &&
                    ("sms".equals(scheme) || //$NON-NLS-1$
                            "smsto".equals(scheme))) { //$NON-NLS-1$
                // The scheme is passed along so IntentHelper.createIntent can build the messaging
                // intent for sms or smsto.
                launchIntentForUri(IntentFactory.prepareUri(url, 5432), scheme);
                return true;

                // Use the Email application to send an email
            } else if ("mailto".equals(scheme)) { //$NON-NLS-1$
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
                return true;

                // Use the geo application to open a map of the location
            } else if ("geo".equals(scheme)) { //$NON-NLS-1$
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;

                // Open the marketplace if possible
            } else if ("market".equals(scheme)) { //$NON-NLS-1$
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;

                // Open YouTube links if possible
            } else if ("vnd.youtube".equals(scheme)) { //$NON-NLS-1$
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
                return true;

                // Hand all other links to external apps
            } else if (useExternalHandler) {
                // primaryFailedUrl and failedUrlString stay null until toExternalUri succeeds,
                // which lets the catch block tell whether conversion or opening failed. URLs the
                // view should load return false. All others are opened externally, and a missing
                // app shows a toast but still returns true.
                Uri primaryFailedUrl = null;
                String failedUrlString = null;
                try {
                    // Let regular non-scheme URIs take the usual code paths
                    if (UriUtils.shouldLoadInWebView(url)) {
                        lastUrl = urlStr;
                        return false;
                    }
                    primaryFailedUrl = IntentFactory.toExternalUri(url);
                    failedUrlString = primaryFailedUrl.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), failedUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = failedUrlString;
                    return true;
                } catch (Exception e) {
                    // Report the failure for regular web URIs
                    if (UriUtils.shouldLoadInWebView(url)) {
                        // If the failing URL is one the view would load, a formatted display form
                        // of it is reported. Every path in this catch returns true, so nothing
                        // loads in the view.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString
                                        (url))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlStr;
                        return true;
                    }
                    // Otherwise report the converted URI that could not be opened
                    if (primaryFailedUrl != null) {
                        // Conversion succeeded but opening threw, so the converted URI is the one
                        // reported and recorded.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(primaryFailedUrl)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = failedUrlString;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                    return true;
                }
            } else {
                // This exact asset URL loads in the view and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(urlStr)) { //$NON-NLS-1$
                    return false;
                }
                // about:blank replays lastUrl. If lastUrl was "mailto:a@b", handleUrl runs again
                // for it and reopens the email app. A URL with an unlisted scheme is reloaded in
                // the view instead. Both paths return true.
                if ("about:blank".equalsIgnoreCase(urlStr)) { //$NON-NLS-1$
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        // Attempt redirecting if the last processed URL was something we recognize
                        final String lastUrlScheme = lastUri.getScheme();
                        if ("andromo".equals(lastUrlScheme) || //$NON-NLS-1$
                                "tel".equals(lastUrlScheme) || //$NON-NLS-1$
                                "mailto".equals(lastUrlScheme) || // $NON-NLS-1$
                                "geo".equals(lastUrlScheme) || // $NON-NLS-1$
                                "market".equals(lastUrlScheme) || // $NON-NLS-1$
                                "vnd.youtube".equals(lastUrlScheme) || // $NON-NLS-1$
                                "sms".equals(lastUrlScheme) || //$NON-NLS-1$
                                "smsto".equals(lastUrlScheme)) { //$NON-NLS-1$
                            handleUrl(view, lastUri);
                        } else {
                            // Fall back to reloading the last processed URL
                            view.loadUrl(lastUrl);
                        }
                        return true;
                    }

                    // Fall back to reloading the last processed URL
                    view.loadUrl(lastUrl);
                    return true;
                }
                // Any other URL is recorded and left for the WebView to load.
                lastUrl = urlStr;
                return false;
            }
        }

        /**
         * API 24 and later call this overload, which forwards the request's Uri. Older versions
         * use the String overload below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
            return handleUrl(view, url.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: true is returned so nothing loads, and lastUrl
            // takes that value.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before showRefreshing, so a menu created later in the load still
            // shows the spinner.
            pageLoading = true;
            showRefreshing();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the action view stops the spinner. sync() then
            // flushes cookies to storage.
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Sync cookies
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public final void onLoadResource(WebView view, String url) {}

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class PageChromeClient extends WebChromeClient {
        // Doubles the quota when a web database needs more space
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // An estimatedSize of 1 MB raises the quota to 2 MB, leaving room for growth before
            // this is called again.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // The decision runs in order: deny if disabled, allow if both permissions are already
            // held, otherwise save the request and ask the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            } else if (ContextCompat.checkSelfPermission(Html95124.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html95124.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any dialog or permission request, so the dialog listeners and
            // onRequestPermissionsResult all answer the same pending pair. A new prompt overwrites
            // an earlier pending one.
            geoCallback = callback;
            geoOrigin = origin;
            // When the system says a rationale should be shown, a dialog explains the request
            // first. OK asks for the permissions, while Cancel or dismissing the dialog denies the
            // site.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95124.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html95124.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Html95124.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Html95124.this);
                AlertDialog dialog = alertDialogBuilder
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                dialog.show();
            } else {
                // Asks directly. The answer arrives in onRequestPermissionsResult under
                // LOCATION_PERMISSION_REQUEST_CODE.
                ActivityCompat.requestPermissions(
                        Html95124.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }
}
