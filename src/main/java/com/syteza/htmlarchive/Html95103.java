/*
 * Shows HTML archive content in a WebView and decides, link by link, whether the WebView loads a
 * URL or another app opens it. WebClient routes each navigation by scheme and keeps the last URL
 * it saw, which it uses to replay a navigation when the page asks for about:blank. It also sets
 * and clears the shared loading flag, and that flag drives the spinner on the refresh menu item.
 * ChromeClient answers page geolocation requests and stores a pending callback and origin in the
 * activity until the permission result or the rationale dialog resolves them. onCreate configures
 * the WebView fully before it loads anything, and the lifecycle methods forward pause, resume and
 * saved state to the WebView and cookie sync.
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

public class Html95103 extends AndromoActivity {
    /**
     * Returns false when the WebView should load a URL itself and true when the app has handled or
     * dropped it, and records the URL it acted on in lastUrl.
     */
    private final class WebClient extends WebViewClient {
        /**
         * Read only by the about:blank branch of handleUrl, which replays the URL stored here.
         */
        String lastUrl = "";

        private WebClient() {}

        /**
         * Builds an intent for the URI with IntentHelper and starts it. lastUrl is set before the
         * attempt, so it is recorded even when the launch fails, and any exception becomes a short
         * toast and a false result.
         */
        private boolean openIntentUri(final Uri uri, final String intentScheme) {
            this.lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, intentScheme);
                
                Html95103.this.startActivity(intent);
                
                return true;
            } catch (final Exception e) {
                Toast.makeText(Html95103.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts a plain intent with the given action and data. On any exception it shows the
         * given message, and a resource id of 0 makes the failure silent.
         */
        private boolean startIntent(final String action, final Uri data, final int resourceIdForMessage) {
            this.lastUrl = data.toString();
            try {
                final Intent intent = new Intent(action, data);
                
                Html95103.this.startActivity(intent);
                
                return true;
            } catch (final Exception e) {
                if (resourceIdForMessage != 0) {
                    Toast.makeText(Html95103.this.getApplicationContext(), resourceIdForMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {}

        /**
         * Ends a load: it clears the loading flag, collapses the refresh item's action view that
         * onPageStarted expanded, and flushes cookies to storage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Html95103.this.loading = false;
            if (Html95103.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95103.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Marks the load as active so that onCreateOptionsMenu can restart the spinner if the menu
         * is created in the middle of a load.
         */
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Html95103.this.loading = true;
            Html95103.this.startRefreshAnimation();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {}

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and above; it passes the request's URI straight to handleUrl and skips
         * the null and empty check of the string overload.
         */
        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL cancels the navigation, and lastUrl takes that same value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return this.handleUrl(view, uri);
        }

        private boolean handleUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // The navigation is cancelled whether or not IntentHelper manages to open the app
            // link, and a failure only shows a toast naming the URI.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95103.this, uri)) {
                    Toast.makeText(Html95103.this.getApplicationContext(), Html95103.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, and the method returns true even if no dialer exists.
                this.startIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), com.syteza.htmlarchive.R.string.dialer_not_available);
                return true;
            } else if (!Html95103.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.syteza.htmlarchive.R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.syteza.htmlarchive.R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), com.syteza.htmlarchive.R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.startIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), com.syteza.htmlarchive.R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95103.this.openExternally) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    
                    newUrl = newUri.toString();
 
                    try {
                        // A missing handler only shows a toast, and the navigation is still
                        // reported as handled.
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(Html95103.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = newUrl;
                    return true;
                } catch(Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95103.this.getApplicationContext(), Html95103.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    } else if (newUri != null) {
                        Toast.makeText(Html95103.this.getApplicationContext(), Html95103.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = newUrl;
                        return true;
                    } else {
                        Toast.makeText(Html95103.this.getApplicationContext(), Html95103.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // about:blank itself is never loaded here. If the previous URL used one of the
                // listed schemes, it is dispatched through handleUrl again, so "tel:123" reopens
                // the dialer. Otherwise the WebView reloads the previous URL.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean interceptScheme;

                    if (lastUri == null) {
                        interceptScheme = false;
                    } else {
                        String lastUriScheme = lastUri.getScheme();
                        interceptScheme = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) ||
                                "mailto".equals(lastUriScheme) ||
                                "geo".equals(lastUriScheme) ||
                                "market".equals(lastUriScheme) ||
                                "vnd.youtube".equals(lastUriScheme) ||
                                "sms".equals(lastUriScheme) ||
                                "smsto".equals(lastUriScheme);
                    }

                    if (interceptScheme) {
                        this.handleUrl(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                }

                // Ordinary URLs are remembered and then loaded by the WebView itself.
                this.lastUrl = url;
                return false;
            }
        }
    }

    /**
     * Handles two kinds of browser-chrome request: database quota growth and geolocation prompts.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {}

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
           // Grants twice the size the page asked for, so an estimate of 5 MB yields a quota of 10
           // MB.
           quotaUpdater.updateQuota(2 * estimatedSize);
        }

        // Geolocation support
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation turned off, every origin is refused without any prompt, and the
            // refusal is not retained.
            if (!Html95103.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted to answer without prompting.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95103.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html95103.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // we're already allowed location: grant the request and we're done.
                callback.invoke(origin, true, false);
                return;
            }

            // Stored because the answer comes later, either in onRequestPermissionsResult or in
            // the dialog listeners. A second prompt before then replaces the pending pair.
            Html95103.this.pendingGeoCallback = callback;
            Html95103.this.pendingGeoOrigin = origin;

            // If the system reports that no rationale is needed for either permission, both are
            // requested at once with request code 1. Otherwise a dialog explains the request
            // first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95103.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html95103.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html95103.this, locationPermissions, 1);
            } else {
                String message = Html95103.this.getString(com.syteza.htmlarchive.R.string.location_permission_request);

                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Choosing OK goes on to the same system request, using code 1 so
                                // that onRequestPermissionsResult recognises it.
                                ActivityCompat.requestPermissions(Html95103.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Choosing Cancel denies the page's request without retaining the
                                // answer.
                                Html95103.this.pendingGeoCallback.invoke(Html95103.this.pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without pressing a button is treated the same as
                        // Cancel.
                        Html95103.this.pendingGeoCallback.invoke(Html95103.this.pendingGeoOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html95103.this);
                alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener);
                alertBuilder.create().show();
            }
        }
    }

    /**
     * Requested together. onRequestPermissionsResult grants the page access only if every entry
     * comes back granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int savedIndex = -1;
    private int unusedCode = -1;
    /**
     * Read by handleUrl. When it is true, sms links and any URL without a special scheme take the
     * external-opening branch.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so the spinner state survives until the
     * menu exists.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeClient.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied to four zoom-related WebView settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin, and both are cleared only after a permission result with
     * code 1.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name through reflection; failures are ignored.
    private void invokeWebViewMethod(final String methodName) {
        // Does nothing until onCreate has assigned the WebView.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {}
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has captured the refresh item, and onPageFinished
     * reverses it.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.syteza.htmlarchive.R.string.Html95103_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string-array resource instead of code.
        return this.getResources().getStringArray(com.syteza.htmlarchive.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String parentStyles = "material";
        // Passes the style name to the shared checker, which decides whether the parent screen can
        // be reached.
        return helper.isReachable(this, parentStyles);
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
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(com.syteza.htmlarchive.R.string.Html95103_activity_title);

        // The sync manager has to exist before the getInstance calls in onPageFinished, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(com.syteza.htmlarchive.R.id.webView1);
        // Both clients are attached before any loadUrl, so the first page already passes through
        // routing and geolocation handling.
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so each app install gets its own
        // directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content loads in compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The on-screen zoom buttons stay hidden, while pinch zoom follows zoomEnabled through the
        // built-in controls.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download is first offered as ACTION_VIEW typed with its MIME type. If no app takes it,
        // the URL is opened plainly through IntentHelper, and if that also fails a toast appears.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95103.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95103.this.webView.getContext(), url);
                    } catch(ActivityNotFoundException e2) {
                        Toast.makeText(Html95103.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String page = "";
        final Intent intent = this.getIntent();
        // getStringExtra gives null when the extra is absent, and the check below treats that the
        // same as an empty string.
        if (intent != null) page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        if (savedInstanceState == null && page != null && !page.equals("")) {
            final String path = "file:///android_asset/Html95103" + page;
            this.webView.loadUrl(path);
        } else {
            // On a fresh start a navigation page from the intent is loaded; a recreated activity
            // restores its saved WebView state. The default content URL is used only when neither
            // exists.
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(this.getString(com.syteza.htmlarchive.R.string.Html95103_webview_content));
            }
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    // Called when the options menu is first created.
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(com.syteza.htmlarchive.R.menu.webview_options_menu, menu);
        // Captured so that page callbacks can expand and collapse the spinner. If a load is
        // already running when the menu appears, the animation starts at once.
        this.refreshItem = menu.findItem(com.syteza.htmlarchive.R.id.refresh);
        if (this.loading) {
            this.startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key steps through the WebView history first and leaves the default handling to
        // run only when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Called when option item menu is selected
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            case com.syteza.htmlarchive.R.id.refresh: {
                if (this.webView != null) {
                    // Reloading fires onPageStarted, which expands the spinner again.
                    this.webView.reload();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView pausing is forwarded and cookie syncing stops. onResume undoes both in the
        // reverse direction.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            // Request code 1 is the location permission request; anything else goes to the superclass
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        boolean granted = false;
        // An empty result array, such as after an interrupted request, counts as denial. The
        // results [GRANTED, DENIED] also give false, because every entry must be granted.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The page is answered once and then both fields are cleared, so a later result with code
        // 1 goes to the superclass.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Stores the WebView history that onCreate restores when the activity is recreated.
        this.webView.saveState(saveInstanceState);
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
        // The layout has to contain the webView1 and contentAdLayout views that onCreate looks up.
        this.setContentView(com.syteza.htmlarchive.R.layout.webview_main);
    }
}
