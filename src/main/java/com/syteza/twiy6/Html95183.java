/*
 * Hosts a WebView that shows bundled HTML content and decides, link by link, whether the page
 * loads inside it or goes to another app. onCreate configures the WebView and installs two
 * clients. ArchiveWebViewClient routes navigations through handleUrlLoading and tracks page-load
 * state. ArchiveChromeClient grows storage quotas and runs the geolocation prompt.
 * handleUrlLoading either fires an intent for a special scheme or lets the WebView load the URL,
 * recording the URL in lastUrl either way. The geolocation prompt stores its callback in
 * pendingLocationCallback and pendingLocationOrigin, and onRequestPermissionsResult completes it
 * once the runtime request with code 1 returns. pageLoading and refreshMenuItem keep the refresh
 * animation in step, because page events and menu creation can happen in either order.
 */
package com.syteza.twiy6;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95183 extends AndromoActivity {
    
    int menuItemIndex = -1;

    private int requestCode = -1;
    /**
     * Requested together under request code 1. onRequestPermissionsResult grants the web page
     * location access only if every entry in this array comes back granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    
    /**
     * Fixed at false in this class, so sms and smsto links go to openUriInApp and the
     * external-browser branch of handleUrlLoading is never taken.
     */
    private boolean externalSchemesOnly = false;
    
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so a
     * load that began before the menu existed still shows the animation.
     */
    private boolean pageLoading = false;


    /**
     * Both flags are constants here. With geolocationEnabled false, onCreate leaves WebView
     * geolocation off and the chrome client denies every prompt. zoomEnabled feeds the four zoom
     * and viewport settings in onCreate.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    /**
     * Holds the WebView's prompt callback between onGeolocationPermissionsShowPrompt and the
     * user's answer. onRequestPermissionsResult invokes it and then clears it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;
    /**
     * Assigned in onCreate from R.id.webView1. callWebViewMethod and onOptionsItemSelected check
     * it for null, while onKeyDown and onSaveInstanceState assume onCreate has already run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why the page-load callbacks and
     * startRefreshAnimation check it first.
     */
    MenuItem refreshMenuItem;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95183_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 WebView and the contentAdLayout LinearLayout that
        // onCreate looks up by id.
        this.setContentView(R.layout.webview_main);
    }
        
    @Override
    protected boolean isToolbarEnabled() { return true; }
    
    @Override
    protected boolean isDetailActivity() { return false; }
    
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    // Invokes a no-argument WebView method by name
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method pauseMethod;
                // getMethod is called with no parameter types, so only a public zero-argument
                // method with this name matches, such as onPause and onResume from the lifecycle
                // methods below.
                pauseMethod = WebView.class.getMethod(methodName);
                pauseMethod.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                // Ignore that the method wasn't found or couldn't be invoked
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator, and onPageFinished collapses
     * it. Before the menu exists this does nothing.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);}
    }

    /**
     * Returning false lets the WebView load a URL itself, and returning true means the app
     * consumed it. lastUrl remembers the latest URL seen so that an about:blank navigation can
     * replay or reload it.
     */
    private final class ArchiveWebViewClient extends android.webkit.WebViewClient {
        String lastUrl = "";

        /**
         * lastUrl is set before launching, so it holds this URI even when no activity handles the
         * intent. Any exception shows errorMessageRes, unless that is 0, and returns false. The
         * callers here ignore the return value.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }


        /**
         * IntentHelper.createIntent receives the scheme (sms or smsto here). Any failure, whether
         * building or starting the intent, shows the generic no-app toast and yields false.
         */
        private boolean openUriInApp(Uri uri, String uriScheme) {

            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, uriScheme);
                startActivity(intent);
                return true;
            } catch (Exception e1) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Branches are tried in order: app links, then fixed schemes, then the external-only
         * branch, then two literal URLs. Anything else is recorded and left to the WebView. For
         * example, a mailto link fires an ACTION_VIEW intent and returns true, so the page stays
         * put, while an ordinary https link falls to the end and returns false.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String originalUri = uri.toString();
            Uri secondUri = null;

            if (UriUtils.isAppLink(uri)) {
                // Internal URI
                if (!IntentHelper.openAppLink(Html95183.this, uri)) {
                    // A failed app-link open only shows a toast. The branch still returns true, so
                    // the WebView never tries to load the link.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Try to call the number
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                // ACTION_DIAL only opens the dialer with the number filled in. True is returned
                // whether or not a dialer was found, so the WebView never loads tel links.
                return true;
            } else if (!externalSchemesOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Try to send the message
                openUriInApp(IntentFactory.prepareUri(uri, 5432), scheme);
                // Reached only while externalSchemesOnly is false. Any failure is reported by
                // openUriInApp's toast.
                return true;
            } else if ("mailto".equals(scheme)) {
                // Try to send the email
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Try to view the map
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Try to open the Play Store
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                // Each of these scheme branches returns true even when startIntentWithFallback
                // failed, since its toast has already told the user.
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Try to open the YouTube app
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalSchemesOnly) {
                // Open URL in a browser
                boolean success;
                // Stays null if toExternalUri throws. The error path below uses that to choose
                // which URI to display.
                String secondUrl = null;
                try {
                    // Even in external mode, links that UriUtils marks for the WebView are loaded
                    // in place with a false return.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = originalUri;
                        return false;
                    } else {
                        secondUri = IntentFactory.toExternalUri(uri);
                        secondUrl = secondUri.toString();
                        try {
                            // A missing handler is reported here and still counts as success. Only
                            // other exceptions reach the outer catch.
                            IntentHelper.openUrl(view.getContext(), secondUrl);
                        } catch (ActivityNotFoundException e1) {
                            // There was no application to handle the view intent
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = secondUrl;
                        success = true;
                    }
                } catch (Exception e) {
                    // Any other exception, from toExternalUri or openUrl, marks the attempt as
                    // failed.
                    success = false;
                }

                // Show error message if it didn't work
                if (!success) {
                    String displayUrl;
                    // Message choice: WebView-loadable URIs are shown formatted. If conversion
                    // succeeded, the converted URI is shown and lastUrl becomes the converted URL.
                    // Otherwise the raw URI is shown.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        displayUrl = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                    } else if (secondUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(secondUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = secondUrl;
                        return true;
                    } else {
                        displayUrl = UriUtils.toDisplayString(uri);
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();

                    lastUrl = originalUri;
                    return true;
                }

                // Success path. lastUrl already holds the converted URL.
                return true;
            } else if ("file:///android_asset/webkit/".equals(originalUri)) {
                // This exact asset URL is loaded by the WebView without updating lastUrl.
                return false;
            } else if ("about:blank".equalsIgnoreCase(originalUri)) {
                // Re-handle the previous link if it used one of the schemes handled above
                boolean shouldAbort = true;
                // The blank page is never loaded. If lastUrl's scheme is one the app handles
                // itself, that URI is dispatched again through handleUrlLoading. Otherwise the
                // remembered URL is reloaded in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    if ("andromo".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme)) {
                        shouldAbort = false;
                    }
                }

                if (!shouldAbort) {
                    handleUrlLoading(view, lastUri);
                    return true;
                }

                // Reloads the remembered URL instead of the blank page. The return of true stops
                // the about:blank load.
                view.loadUrl(lastUrl);
                return true;
            }

            // Default case: the URL is remembered and the WebView loads it normally.
            lastUrl = originalUri;
            return false;
        }

        /**
         * API 24+ overload. It passes the request URL straight through, so both overloads share
         * one routing path.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrlLoading(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is stored as lastUrl and consumed with true, so nothing loads.
            if (url != null && !url.equals("")) {
                return handleUrlLoading(webView, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Starting the animation here does nothing if the menu isn't built yet. pageLoading
            // lets onCreateOptionsMenu catch up.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);}
            // Pushes cookies to storage after each page. getInstance depends on the createInstance
            // call in onCreate having run.
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Load errors and resource loads trigger no app-side action.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }
    }

    /**
     * Handles storage quota growth and the geolocation permission flow for pages in the WebView.
     */
    private final class ArchiveChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, ignoring currentQuota and totalUsedQuota. For
            // example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Check if we already have permission
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95183.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html95183.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the request is allowed at once. The
                    // false retain flag keeps the decision from outliving the current page.
                    callback.invoke(origin, true, false);
                } else {
                    // Save the callback
                    pendingLocationCallback = callback;
                    // Only one pending prompt is held. A second prompt arriving before the answer
                    // replaces the stored callback and origin.
                    pendingLocationOrigin = origin;

                    // Do we need to show a rationale?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95183.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95183.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Rationale dialog path. OK starts the system request with code 1, while
                        // Cancel or dismissing the dialog denies the page directly. Those denial
                        // paths leave the pending fields set.
                        String locationPermissionRequestMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user denied the request
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The system's answer arrives in
                                        // onRequestPermissionsResult under request code 1.
                                        ActivityCompat.requestPermissions(Html95183.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html95183.this);
                        // One listener serves both buttons and tells them apart by the which
                        // argument. The cancel listener covers dismissal by back press or outside
                        // touch.
                        alertDialogBuilder.setMessage(locationPermissionRequestMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();

                    } else {
                        // Go ahead and request the permission
                        ActivityCompat.requestPermissions(Html95183.this, locationPermissions, 1);
                    }

                }
            } else {
                // Geolocation is disabled for this activity, so the page is refused without asking
                // the user.
                callback.invoke(origin, false, false);
            }

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Html95183_activity_title);
        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's own data directory, with the path built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content and third-party-cookie settings exist only from API 21, hence the
            // version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives pinch zoom, overview fit and wide viewport together. The on-screen
        // zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads first try ACTION_VIEW with the reported MIME type. If no app handles that,
        // IntentHelper.openUrl is tried with the bare URL, and if that also fails a toast is
        // shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e1) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which the check below allows for.
        String navigationPage = "";

        Intent navigationIntent = this.getIntent();
        if (navigationIntent != null) {
            navigationPage = navigationIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // Check for a navigation page
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String loadUrl = "file:///android_asset/Html95183" + navigationPage;
            webView.loadUrl(loadUrl);
        } else {
            // A navigation page extra is loaded only on a fresh start; saved WebView state wins on
            // recreation.
            if (savedInstanceState != null) {
                // Restore the saved state
                webView.restoreState(savedInstanceState);
            } else {
                // Load the normal page
                webView.loadUrl(getString(R.string.Html95183_webview_content));
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Add the refresh view
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Covers a page that started loading before the menu existed, when onPageStarted's
        // animation call did nothing.
        if (pageLoading) {startRefreshAnimation();}

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history. Only when there is nothing to go back to does
        // the activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Reloading fires onPageStarted, which restarts the refresh animation.
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView by name through reflection, and any failure is ignored. Cookie sync
        // also stops until onResume calls startSync.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    // Delivers the location permission result to the pending geolocation callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The requestCode parameter shadows the field of the same name.
        switch (requestCode) {
            case 1:
                // Check if we've been set up
                if (this.pendingLocationCallback != null && this.pendingLocationOrigin != null) {
                    boolean granted = false;
                    // Check the results
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    pendingLocationCallback.invoke(pendingLocationOrigin,
                            granted, false);
                    pendingLocationOrigin = null;
                    // Both fields are cleared so that a later code-1 result cannot reuse a
                    // finished callback.
                    pendingLocationCallback = null;

                    // Returning here keeps a handled code-1 result from falling through to the
                    // base class.
                    return;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView by reflection and restarts the cookie sync stopped in onPause.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bundle then also receives the WebView's back and forward list. This assumes onCreate
        // has set webView.
        super.onSaveInstanceState(outState);
        // Save the outState for WebView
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
}
