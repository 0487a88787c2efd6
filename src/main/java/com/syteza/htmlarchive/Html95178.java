/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra or a start page
 * from resources, and restores its history when the activity is recreated. onCreate configures the
 * WebView and installs two inner clients. WebChromeClientImpl answers storage-quota and
 * geolocation prompts. WebPageClient drives the refresh menu indicator and routes link navigations
 * by URI scheme to dialer, mail, map, store and other intents. A geolocation prompt that needs
 * runtime permission keeps its WebView callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it under request code 1. The pause and resume hooks forward
 * to the WebView through reflection and stop or start cookie syncing.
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
import java.lang.reflect.Method;

public class Html95178 extends AndromoActivity {

    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * grants geolocation only if every entry comes back granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int lastRequestCode = -1;
    private int savedState = -1;
    /**
     * When true, handleUrlOverride skips its SMS branch and sends ordinary URIs to an outside app
     * instead of the WebView; while false, such URIs load in the WebView and lastUrl tracks them.
     */
    private boolean externalLinkHandling = false;
    /**
     * Set by WebPageClient's page start and finish callbacks, and read in onCreateOptionsMenu so a
     * menu built mid-load still shows the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting stays off and every geolocation prompt is
     * denied without asking for permissions.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Non-null only while a runtime location-permission request or rationale dialog is pending;
     * onRequestPermissionsResult clears it together with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing method or a failed call is swallowed, so the activity lifecycle carries on either
     * way.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }

        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Nothing to do if method is not defined
        } catch (IllegalAccessException e) {
            // Ignored
        } catch (InvocationTargetException e) {
            // Ignored
        }

        return;
    }

    /**
     * Expands the refresh item's action view as a loading indicator. Before onCreateOptionsMenu
     * runs, refreshItem is null and this does nothing, which is why onCreateOptionsMenu checks
     * pageLoading and calls it again.
     */
    protected final void startRefreshIndicator() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95178_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper, passing this activity and the "material" key.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95178_activity_title);

        // Creates the CookieSyncManager instance that onPause, onResume and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);

        // The layout set through setContentView must contain webView1, because every later line
        // here uses the view without a null check.
        webView = ((WebView) findViewById(R.id.webView1));
        webView.setWebChromeClient(new Html95178.WebChromeClientImpl());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new Html95178.WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are only called on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // On-screen zoom buttons stay hidden even when zoomEnabled turns on built-in zoom, so
        // zooming is by gesture only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // The WebView never downloads by itself. It first tries an ACTION_VIEW intent with the URL
        // and MIME type, then falls back to IntentHelper.openUrl, and shows a toast only if
        // neither finds a handling activity.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(viewIntent);
                    return;
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Get the page to navigate to
        String url = "";
        Intent lastIntent = getIntent();
        if (lastIntent != null) {
            url = lastIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if(savedInstanceState == null && url != null && !url.equals("")) {
            String realUrl = "file:///android_asset/Html95178" + url;
            webView.loadUrl(realUrl);
        } else {
            // Saved WebView history is restored when the activity is recreated. Otherwise the
            // initial content is loaded.
            if(savedInstanceState != null) {
                // Restore the saved WebView state
                webView.restoreState(savedInstanceState);
            } else {
                // Load the initial web page
                String realUrl = getString(R.string.Html95178_webview_content);
                webView.loadUrl(realUrl);
            }
        }

        // Hands the content ad layout to AdLoader with the default placement; onDelayedAdLoad
        // repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Keeps the refresh item so that startRefreshIndicator and onPageFinished can expand and
        // collapse it.
        refreshItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key first walks back through WebView history, and only when there is no earlier
     * page does the activity handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                // The refresh selection is consumed even when the WebView is null, so it never
                // reaches the parent class.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
        // The WebView is paused before cookie syncing stops; onResume reverses both steps.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean value;
        // Only request code 1 is handled, and only while a geolocation callback is pending; every
        // other result goes to the parent class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            // An empty result means the request was cancelled
            value = false;
            // Grant needs a non-empty result with every entry granted. For example, [GRANTED,
            // DENIED] leaves value false, and an empty array stays false.
            if (grantResults.length > 0) {
                value = true;
                for(int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        value = false;
                        break;
                    }
                }
            }

            // The last argument false tells the WebView not to remember the decision, so the
            // origin is prompted again next time.
            geoCallback.invoke(geoOrigin, value, false);
            // Clearing both fields stops a later code-1 result that has no new prompt from
            // invoking a stale callback.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes WebView history into the same bundle that onCreate passes to restoreState when
        // the activity is recreated.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The webview_main layout must contain webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    private final class WebChromeClientImpl extends WebChromeClient {
        private WebChromeClientImpl() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated database size. For example, an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        /**
         * There are three outcomes. With the flag off the prompt is denied; if both location
         * permissions are held it is allowed; otherwise the callback is parked and permission is
         * requested, with a rationale dialog first when the system asks for one.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html95178.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95178.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html95178.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95178.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95178.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Html95178.this.getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener clickListener = new android.content.DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95178.this, Html95178.locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The negative button denies at once, while the positive
                                        // button defers the answer to onRequestPermissionsResult.
                                        geoCallback.invoke(geoOrigin, false, false);
                                }

                            }
                        };
                        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button, such as with back or an
                                // outside tap, denies the prompt the same way the negative button
                                // does.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Html95178.this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html95178.this, Html95178.locationPermissions, 1);
                    }
                }
            }
        }
    }

    private final class WebPageClient extends WebViewClient {
        /**
         * The URL of the last navigation this client handled. The about:blank branch of
         * handleUrlOverride reads it to replay a native link or reload the last page.
         */
        String lastUrl = "";

        private WebPageClient() {
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh indicator and flushes cookies to storage
         * once a page finishes.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrlOverride(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and is still stored as lastUrl.
            if (url != null && !url.equals("")) {
                return this.handleUrlOverride(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                return true;
            }
        }

        private boolean startActivityForUri(String action, Uri uri, int errorStringId) {
            // lastUrl is recorded before the launch attempt so that a following about:blank
            // navigation can re-dispatch this link.
            lastUrl = uri.toString();

            // Any launch exception shows the given message unless its id is 0, and returns false.
            // The callers ignore this result and still return true.
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private boolean openUriWithIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            int messageId;

            try {
                // The intent comes from IntentHelper.createIntent with the original scheme. On any
                // failure the generic no-app message is shown.
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                messageId = R.string.no_app_found_to_open_url;
                Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app has dealt with the URI and the WebView must not load it, and
         * false to let the WebView load it. The checks run in order, so app links are matched
         * before any scheme test.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Process URIs that may resolve to an internal link within the app
            if (UriUtils.isAppLink(uri)) {
                // A failed app-link open shows a toast but is still consumed, so the WebView never
                // tries to load the URI itself.
                if (!IntentHelper.openAppLink(Html95178.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Process telephone links
            if ("tel".equals(scheme)) {
                // Tel links are turned into a dial URI and opened with ACTION_DIAL, which shows
                // the dialer without placing the call.
                Uri dialUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                startActivityForUri(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            }

            // Process SMS links
            if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // SMS links are handled here only while externalLinkHandling is false; otherwise
                // they fall through to the outside-app branch below.
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                openUriWithIntent(smsUri, scheme);
                return true;
            }

            // Process mailto links
            if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            }

            // Process geo map location links
            if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Process vnd.youtube URIs
            if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                startActivityForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Store links that no app can open show their own specific error message.
            if ("market".equals(scheme)) {
                Uri newUri = IntentFactory.prepareUri(uri, 5432);
                startActivityForUri(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Process all remaining URIs
            if (externalLinkHandling) {
                // Attempt to open link at URI using the default web browser
                String appUri = null;
                Uri formattedUri = null;
                // formatted turns true only when toExternalUri succeeds. An exception from
                // shouldLoadInWebView or toExternalUri leaves it false and leads to the error
                // message below.
                boolean formatted = false;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Let the WebView load this URI itself
                        lastUrl = uriString;
                        return false;
                    }
                    formattedUri = IntentFactory.toExternalUri(uri);
                    appUri = formattedUri.toString();
                    formatted = true;
                } catch (Exception e) {
                    // Fall through to the error message below
                }
                if (formatted) {
                    try {
                        // A missing handling app only shows a toast, and the link is still
                        // recorded and consumed. Any other exception from openUrl falls through to
                        // the error path.
                        try {
                            IntentHelper.openUrl(view.getContext(), appUri);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = appUri;

                        return true;
                    } catch (Exception e) {
                        // Fall through to the error message below
                    }
                }

                String errorMessage;
                // The error text depends on the case. A WebView-loadable URI is shown in formatted
                // display form. Otherwise a converted URI is reported and returned early with
                // lastUrl set to it, and if conversion failed the raw URI is shown.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                } else {
                    if (formattedUri != null) {
                        errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(formattedUri));
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        lastUrl = appUri;
                        return true;
                    }
                    errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                }

                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();

                lastUrl = uriString;

                return true;
            } else {
                // The WebView's own internal asset URL loads as-is, and lastUrl is left unchanged.
                if ("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                }

                // When about:blank follows a native-scheme link, that link is dispatched again
                // rather than showing a blank page. For example, after a mailto tap,
                // startActivityForUri has stored it, so the mail intent is relaunched. Any other
                // lastUrl is loaded back into the WebView.
                if ("about:blank".equalsIgnoreCase(uriString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isNativeLink = false;
                    if (lastUri != null) {
                        String lastUriScheme = lastUri.getScheme();
                        if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                            isNativeLink = true;
                        }

                        if (isNativeLink) {
                            // Process the last native link again
                            handleUrlOverride(view, lastUri);
                            return true;
                        }
                    }
                    // Load the last navigation URL in the WebView
                    view.loadUrl(lastUrl);
                    return true;
                }

                // Set last URI to the current URL
                lastUrl = uriString;
            }

            // Return false to load WebView with the new page
            return false;
        }
    }
}
