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
import com.syteza.htmlarchive.*;

/**
 * HTML archive activity.
 * Displays bundled HTML content in a web view.
 */
public class Html95159 extends AndromoActivity {

    //////////////////////////////
    //// Private class members //
    ////////////////////////////

    // Initialize the parent class checker helper
    private static ParentChecker helper = new ParentChecker();

    WebView webView;
    int unsetIndex = -1;

    // Location permission
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private int unusedIndex = -1;

    // Open web links with an external app?
    private boolean externalLinksEnabled = false;

    // Is the web view currently loading a page?
    private boolean loading = false;

    MenuItem refreshItem;

    // Has geolocation been enabled?
    private boolean geolocationEnabled = false;

    // Zoom controls
    private boolean zoomControlsEnabled = true;

    // Pending permission request
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    ////////////////////////////////
    //// Private helper methods  //
    //////////////////////////////
    // Invoke a named web view method
    private void invokeWebViewMethod(String methodToInvoke) {
        try {
            if (webView != null) {
                // The method is looked up by name at run time, so a method this OS version lacks
                // ends in NoSuchMethodException and is skipped. A null web view is skipped too.
                WebView.class.getMethod(methodToInvoke).invoke(webView);
            }
        } catch (NoSuchMethodException e) {
            // No luck on this OS version
        } catch (IllegalAccessException e) {
            // No luck
        } catch (InvocationTargetException e) {
            // No luck
        }
    }

    // Show a refresh indicator in the toolbar
    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view is what shows the loading indicator.
            // onPageFinished collapses it again.
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // Web chrome client
    private final class ArchiveWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB is answered with a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Are we allowed to use gelocation?
            if (geolocationEnabled) {
                // Do we initially have permission to use location?
                if (ContextCompat.checkSelfPermission(Html95159.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html95159.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Call directly in this case
                    callback.invoke(origin, true, false);
                } else {
                    // Save callback info
                    pendingGeoCallback = callback;
                    // Callback and origin are kept until onRequestPermissionsResult or the dialog
                    // answers them. Only one prompt can wait at a time, and a newer prompt
                    // replaces an older one.
                    pendingGeoOrigin = origin;

                    // Do we have to display a rationale?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95159.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95159.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Display rationale before requesting permission
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    // Request code 1 must match the check in
                                    // onRequestPermissionsResult, which is where the web view gets
                                    // its answer after this request.
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Html95159.this,
                                                locationPermissions,
                                                1);
                                        break;

                                    // A negative answer denies at once, without a system
                                    // permission request.
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        // Respond to the web view that permission is denied
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Cancelling the dialog is answered like a refusal, so the page is not
                        // left waiting for a result.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Respond to the web view that permission is denied
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };


                        // The same listener serves both buttons and tells them apart by the button
                        // constant in onClick.
                        AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95159.this)
                                .setMessage(getString(R.string.location_permission_request))
                                .setPositiveButton(android.R.string.ok, okListener)
                                .setNegativeButton(android.R.string.cancel, okListener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        // No rationale is needed, so the system request goes out directly with the
                        // same request code 1.
                        ActivityCompat.requestPermissions(Html95159.this,
                                locationPermissions,
                                1);
                    }
                }
            } else {
                // Deny for now
                callback.invoke(origin, false, false);
            }
        }
    }


    // Archive web view client
    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Holds the last URL this client handled or handed to another app. The about:blank branch
         * of handleUrlLoad uses it to repeat or reload that URL. It starts empty.
         */
        String lastUrl = "";

        // Launch a URI action intent
        private boolean launchActionWithFallback(String action, Uri uri, int errorStringId) {
            // lastUrl is recorded before launching, so it is set even when no activity can handle
            // the intent.
            lastUrl = uri.toString();

            try {
                startActivity(new Intent(action, uri));
            } catch (Exception e) {
                // An errorStringId of 0 means fail quietly, with no toast.
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        // Launch an intent by URI
        private boolean launchUriIntent(Uri uri, String scheme) {
            // Recorded before launching, as in launchActionWithFallback, so a failed launch still
            // leaves this URI in lastUrl.
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Suppress default handler - NOTE: leave this in place
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Toggle load status flag
            loading = false;

            // Hide refresh indicator
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flush any pending cookies
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Toggle load status flag
            loading = true;

            // Show refresh indicator
            showRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Suppress default handler - NOTE: leave this in place
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // From API 24 the request form is called; both overloads end in handleUrlLoad.
            return handleUrlLoad(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so the web view loads nothing.
            // lastUrl then becomes that null or empty value.
            if (url != null && !url.equals("")) {
                return handleUrlLoad(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the URL has been dealt with here and the web view must not load it,
         * false to let the web view load it. Branch order matters. Andromo URIs and the tel,
         * mailto, geo, market and vnd.youtube schemes are tested before the external-links branch,
         * so they always go to their apps. sms and smsto go to an app only while external links
         * are off; otherwise they fall to the external-links branch.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Open Andromo URIs
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95159.this, uri)) {
                    Toast
                            .makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }

                // Recorded whether or not opening succeeded, so a following about:blank repeats
                // this URI.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Dial app via intent
                launchActionWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Messaging app via intent
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Email app via intent
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Maps app via intent
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Market app via intent
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Youtube app via intent
                launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksEnabled) {
                String chooserUrl = null;
                Uri fallbackUri = null;

                try {
                    // Intent links are left to the web view
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Returning false lets the web view process the intent URI itself.
                        lastUrl = url;
                        return false;
                    }

                    // Attempt to convert to a simpler URI
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    chooserUrl = fallbackUri.toString();

                    // A missing app only shows a toast. The URL still counts as handled and is
                    // recorded in lastUrl.
                    try {
                        IntentHelper.openUrl(view.getContext(), chooserUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = chooserUrl;
                    return true;
                } catch (Exception e) {
                    // Oops, something didn't work
                    Context applicationContext = getApplicationContext();
                    // Chooses the text for the failure toast: the fallback string inside an intent
                    // URI, the converted fallback URI when one was made, or else the original URI.
                    // Every path returns true, so the web view never loads the URL after a
                    // failure.
                    String displayUri = "";

                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Fallback is in the intent URI
                        displayUri = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                        applicationContext = getApplicationContext();

                    } else if (fallbackUri != null) {
                        // The fallback URI was built before the failure, so it is shown and
                        // recorded in place of the original.
                        Toast.makeText(applicationContext, getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = chooserUrl;
                        return true;
                    } else {
                        displayUri = UriUtils.toDisplayString(uri);
                        applicationContext = getApplicationContext();
                    }

                    Toast.makeText(applicationContext, getString(R.string.failed_to_open_url, displayUri), Toast.LENGTH_SHORT).show();

                    lastUrl = url;

                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the web view load this asset
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Grab the last URL
                Uri lastUri = Uri.parse(lastUrl);

                // Was the last URI a (tel, mailto, etc.) link?
                boolean lastUriWasSpecialLink = false;
                // A blank page right after one of these scheme links is answered by repeating that
                // link. The blank load never overwrites lastUrl, so it still holds the link. Any
                // other last URL is reloaded in the web view.
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    lastUriWasSpecialLink |= "andromo".equals(lastUriScheme);
                    lastUriWasSpecialLink |= "tel".equals(lastUriScheme);
                    lastUriWasSpecialLink |= "mailto".equals(lastUriScheme);
                    lastUriWasSpecialLink |= "geo".equals(lastUriScheme);
                    lastUriWasSpecialLink |= "market".equals(lastUriScheme);
                    lastUriWasSpecialLink |= "vnd.youtube".equals(lastUriScheme);
                    lastUriWasSpecialLink |= "sms".equals(lastUriScheme);
                    lastUriWasSpecialLink |= "smsto".equals(lastUriScheme);
                }

                if (lastUriWasSpecialLink) {
                    // lastUri has one of the schemes listed above, so it is not about:blank, and
                    // this call cannot land in this branch again.
                    handleUrlLoad(view, lastUri);
                    return true;
                } else {
                    // Reload the last URL
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Record the last URL loaded, and
                // load the URL.
                lastUrl = url;
                // Plain URLs are recorded and left for the web view to load.
                return false;
            }
        }
    }


    ////////////////////////////////////////////
    //// Public parent implementation methods //
    //////////////////////////////////////////

    /* (non-Javadoc)
     * @see AndromoActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95159_activity_title);
    }

    /* (non-Javadoc)
     * @see AndromoActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /* (non-Javadoc)
     * @see AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /* (non-Javadoc)
     * @see AndromoActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* (non-Javadoc)
     * @see AndromoActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /* (non-Javadoc)
     * @see AndromoActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /* (non-Javadoc)
     * @see AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95159_activity_title);

        // Initialize cookie syncing
        CookieSyncManager.createInstance(this);

        // Initialize the web view
        webView = (WebView) findViewById(R.id.webView1);

        // Set custom chrome client
        webView.setWebChromeClient(new ArchiveWebChromeClient());

        // Geolocation option
        if (geolocationEnabled) {
            // The chrome client checks the same flag before asking for location permission.
            // Without it, every origin is denied.
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Assign web view client to handle URL loading
        webView.setWebViewClient(new ArchiveWebViewClient());

        // JavaScript options
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Enable database storage
        webView.getSettings().setDatabaseEnabled(true);
        // For a package named a.b the path is /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content and 3rd party cookies in API >= 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These two settings exist only from API 21, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // ECLAIR_MR1 is API 7, so this runs on API 8 and up.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom options
        if (zoomControlsEnabled) {
            // Pinch zoom works, but the on-screen zoom buttons stay hidden in both branches.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            // Make sure they are disabled
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
        }

        // Zoom support, overview mode and wide viewport all follow the same flag.
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // Always dispatch downloads to the OS
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Offers the download to an app by URL and MIME type. When no activity matches,
                // the URL alone is opened instead.
                Intent view = new Intent(Intent.ACTION_VIEW);
                view.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(view);
                } catch (ActivityNotFoundException exception) {
                    // Always try to fall back by a URL string
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Check to see if there is a navigation link.
        String pageToDisplay = "";
        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            pageToDisplay = launchingIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && pageToDisplay != null && !pageToDisplay.equals("")) {
            String navUrl = "file:///android_asset/Html95159" + pageToDisplay;
            this.webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
            // Restores the history written by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        } else {
            // Load the default content URL
            String restoredState = getString(R.string.Html95159_webview_content);
            this.webView.loadUrl(restoredState);
        }

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Initializes the options bar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Get reference to refresh button
        refreshItem = menu.findItem(R.id.refresh);
        // A page can start loading before the menu exists. The indicator is restored here from the
        // loading flag.
        if (loading) {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }


    /* (non-Javadoc)
     * @see AndromoActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the web view's history first and leaves the activity only when there
        // is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Handles the top menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                // Refresh is reported as handled even when there is no web view.
                handled = true;
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Pause the web view
        invokeWebViewMethod("onPause");

        // Stop cookie syncing
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a web view that is still waiting on request code 1. Any other result goes
        // to the default handling.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // If request is cancelled, the result arrays are empty.
            // Search all of the permission results and look for a denial
            boolean granted = grantResults.length > 0;
            // An empty result stays denied, and one denied permission denies the whole request.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // Reply to the web view callback with the permission result
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

            // Clean up callback data
            pendingGeoCallback = null;
            // Cleared so a later result for the same code falls through to the default handling.
            pendingGeoOrigin = null;
            return;
        }

        // Do the default handling
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Resume the web view
        invokeWebViewMethod("onResume");

        // Restart cookie syncing
        CookieSyncManager.getInstance().startSync();
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the activity's state, then the web view's state and history, into the bundle.
        webView.saveState(bundle);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }


    /* (non-Javadoc)
     * @see AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
