/*
 * Shows a web page inside a WebView, with a toolbar, an ad layout and a refresh menu item.
 * onCreate loads saved WebView state if there is any, otherwise a bundled asset page named by an
 * intent extra, otherwise a URL from a string resource. NavigationClient decides for each
 * navigation whether the WebView loads it or an external app receives an Intent, and it records
 * lastUrl so a later about:blank navigation can replay that URL. ChromeClient answers
 * storage-quota and geolocation prompts; a geolocation prompt that needs runtime permission parks
 * its callback and origin in activity fields until onRequestPermissionsResult answers it under
 * request code 1. The page start and finish callbacks set pageLoading and expand or collapse the
 * refresh item, while the lifecycle methods pause and resume the WebView and cookie syncing.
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
import android.support.v4.view.MenuItemCompat;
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

public class Html95032 extends AndromoActivity {

	/**
	 * One static helper is shared by every instance; isParentReachable passes it this activity and
	 * the string "material".
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();


    /**
     * As an inner class it reads geolocationEnabled and writes geoCallback and geoOrigin on the
     * enclosing activity, which onRequestPermissionsResult later reads.
     */
    private final class ChromeClient extends WebChromeClient {

        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater) {
            // Grants a new quota of twice the page's estimated size. For example, an estimate of
            // 5,000,000 bytes yields a quota of 10,000,000, whatever the current or total usage.
            updater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocationEnabled is false, the whole block is skipped and the origin is
            // denied at the end without any prompt.
            if (Html95032.this.geolocationEnabled) {
                // Both permissions must already be held to allow the
                // origin without asking. The final false means WebView does not remember the
                // decision, so the page is asked again next time.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95032.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95032.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The pair is kept so a dialog button, a cancel or onRequestPermissionsResult can
                // answer the page later. A second prompt before that answer replaces the pair.
                Html95032.this.geoCallback = callback;
                Html95032.this.geoOrigin = origin;
                // A rationale is shown when the platform reports that either permission should be
                // explained; otherwise the request is made directly further down.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95032.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95032.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The same switch body is attached to both buttons, so the constant passed as
                    // which selects the branch: OK requests the permissions and Cancel denies the
                    // origin.
                    new android.support.v7.app.AlertDialog.Builder(Html95032.this).setMessage(Html95032.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button denies the origin. The positive button
                            // asks for both permissions under request code 1, which
                            // onRequestPermissionsResult matches.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95032.this.geoCallback.invoke(Html95032.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95032.this, Html95032.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95032.this.geoCallback.invoke(Html95032.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95032.this, Html95032.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Html95032.this.geoCallback.invoke(Html95032.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // The answer to this request arrives in onRequestPermissionsResult, which invokes
                // the stored callback.
                ActivityCompat.requestPermissions(Html95032.this, Html95032.locationPermissions, 1);
                return;
            }
            // Geolocation is off for this screen, so the origin is refused and the choice is not
            // retained.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Routes each navigation either to the WebView (the handler returns false) or to another app
     * (it returns true). lastUrl tracks the most recent URL that was dispatched.
     */
    private final class NavigationClient extends WebViewClient {

        /**
         * Starts empty and is updated by nearly every branch below; it is read only when an
         * about:blank navigation arrives.
         */
        String lastUrl = "";

        private NavigationClient() {
        }

        /**
         * lastUrl is recorded before the attempt, so an about:blank replay retries it even when no
         * app was found. Any exception, not only ActivityNotFoundException, ends in a toast and
         * false.
         */
        private boolean launchUri(Uri uri, String type) {
            lastUrl = uri.toString();
            try {
                Intent uriIntent = IntentHelper.createIntent(uri, type);
                Html95032.this.startActivity(uriIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95032.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * The branch order matters. App links are tested before any scheme, and sms and smsto are
         * taken here only while openExternally is false; otherwise they fall through to the
         * openExternally branch.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String type = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95032.this, uri)) {
                    Toast.makeText(Html95032.this.getApplicationContext(), Html95032.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                // lastUrl is set even when the app link failed to open.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(type)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95032.this.openExternally && ("sms".equals(type) || "smsto".equals(type))) {
                // The scheme is passed as the type argument to IntentHelper.createIntent.
                launchUri(IntentFactory.prepareUri(uri, 5432), type);
                return true;
            } else if ("mailto".equals(type)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(type)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(type)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(type)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95032.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // URIs that UriUtils says belong in the WebView are loaded there, and nothing
                    // is launched.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // If this conversion throws, externalUri stays null, which the catch block
                    // below uses to choose the toast text.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95032.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    // lastUrl gets the converted external URL, not the one the page asked for, so
                    // a replay reopens the external form.
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95032.this.getApplicationContext(), Html95032.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (externalUri != null) {
                        Toast.makeText(Html95032.this.getApplicationContext(), Html95032.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(Html95032.this.getApplicationContext(), Html95032.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(url)) {
                    // Re-dispatch the previous URL if it had a scheme handled outside the WebView
                    Uri t_uri = Uri.parse(lastUrl);
                    // For example, lastUrl "tel:123" has scheme tel, so the dialer is opened
                    // again; an http URL fails the scheme test and is reloaded in the WebView.
                    // Either way true is returned, so the blank page never replaces the content.
                    boolean handledScheme = false;
                    if (t_uri != null) {
                        type = t_uri.getScheme();
                        if ("andromo".equals(type) || "tel".equals(type) || "mailto".equals(type) || "geo".equals(type) || "market".equals(type) || "vnd.youtube".equals(type) || "sms".equals(type) || "smsto".equals(type)) {
                            handledScheme = true;
                        }
                    }
                    if (handledScheme) {
                        // The recursive call runs the same branch chain on the remembered URI and
                        // sets lastUrl again.
                        handleUrlOverride(view, t_uri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Any other URL is remembered and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Passing 0 as rid suppresses the toast when no activity can handle the Intent. The
         * boolean result is ignored by every caller shown here.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int rid) {
            lastUrl = uri.toString();
            try {
                Intent t_intent = new Intent(action, uri);
                Html95032.this.startActivity(t_intent);
                return true;
            } catch (Exception e) {
                if (rid != 0) {
                    Toast.makeText(Html95032.this.getApplicationContext(), rid, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag so onCreateOptionsMenu does not expand the indicator again,
            // collapses it now, and flushes cookies to storage.
            Html95032.this.pageLoading = false;
            if (Html95032.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html95032.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html95032.this.pageLoading = true;
            // This expands the refresh item's action view if the menu already exists; if it does
            // not, onCreateOptionsMenu checks pageLoading.
            Html95032.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The API 24 overload receives a parsed Uri; both overloads end in handleUrlOverride.
         */
        @TargetApi(24)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and not loaded, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }
    }

    int navigationIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from an array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Fine and then coarse location, requested together under request code 1 by ChromeClient.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshItem;

    @Override
    public void onBackPressed() {
        // The back key reaches this only when onKeyDown finds no WebView history to go back to.
        super.onBackPressed();
    }

    /**
     * When true, links are converted and sent to outside apps instead of the WebView, and sms
     * links skip launchUri.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and the wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95032_activity_title);
        // Must run before CookieSyncManager.getInstance is used in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        // Kept in step with ChromeClient, which checks the same flag before granting a geolocation
        // prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new NavigationClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, mixed HTTP and HTTPS content uses compatibility mode and third-party
            // cookies are accepted for this WebView.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are turned on for every platform newer than API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available without the on-screen zoom buttons.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download is first offered to any app that can view the URL with its MIME type.
                // If none can, the URL is opened through IntentHelper, and if that also fails a
                // toast is shown.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html95032.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95032.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95032.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra may return null, which the next test treats the same as an empty string.
        String relativeAssetUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            relativeAssetUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Saved state wins over the extra, so rotating the screen keeps the current page and
        // history. Without state or extra, the default URL comes from a string resource.
        if (savedInstanceState != null || relativeAssetUrl == null || relativeAssetUrl.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html95032_webview_content));
            }
        } else {
            String assetUrl = "file:///android_asset/Html95032" + relativeAssetUrl;
            this.webView.loadUrl(assetUrl);
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A page may start loading before the menu exists, so pageLoading is checked here to show
        // the indicator late.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first and leaves the activity only when there
        // is none.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; reloading fires onPageStarted, which expands the
        // indicator again.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through a lookup by method name, and cookie syncing stops until
        // onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with a parked callback and origin is answered here; any other result goes to
        // the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // Granted only if every result is granted. An empty result array, as from an interrupted
        // request, counts as denied.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        // Clearing the pair means a later result with code 1 and no new prompt goes to the base
        // class.
        this.geoOrigin = null;
        this.geoCallback = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView resumes first, then cookie syncing restarts.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onCreate can restore it when the activity is recreated.
        this.webView.saveState(outState);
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
     * Looks the no-argument method up on WebView by name. A missing method or a failed call is
     * swallowed, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String method) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(method, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }
}
