/*
 * Shows HTML content in a WebView and decides where each clicked link goes. Page loads begin in
 * onCreate from a bundled asset named by an intent extra, from saved WebView state, or from a
 * string resource. UrlLoadingClient hands dial, mail, map, store, video, SMS and app-link URIs to
 * other apps through intents, and lets other URLs load in the view. For geolocation, ChromeClient
 * stores the WebView's callback and origin in activity fields until onRequestPermissionsResult or
 * the rationale dialog answers it. Page start and finish events drive the refresh menu item's
 * animation, and activity pause and resume are forwarded to the WebView.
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
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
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
import java.lang.reflect.Method;

/**
 * Screen whose layout holds the WebView and an ad container; it relies on the AndromoActivity
 * lifecycle to call setContentView before findViewById runs in onCreate.
 */
public class Html95143 extends AndromoActivity {
    /**
     * Both fine and coarse location are requested together under request code 1, which is the only
     * code onRequestPermissionsResult treats as a geolocation answer.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Static and shared by all instances of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentReachabilityHelper = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate. onSaveInstanceState and onKeyDown use it without a null check, so they
     * depend on onCreate having run first.
     */
    WebView webView;

    int pendingState = -1;

    /**
     * Null until the options menu is built, which is why startRefreshAnimation and onPageFinished
     * check it before use.
     */
    MenuItem refreshMenuItem;

    private int lastRequestCode = -1;

    /**
     * While false, sms and smsto links go through launchExternalUri and the general external-URI
     * branch of handleUrlLoading is skipped.
     */
    private boolean externalSchemeHandling = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created during a load can start the
     * refresh animation at once.
     */
    private boolean pageLoading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and the prompt handler denies every
     * origin straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate
     * as a group.
     */
    private boolean zoomEnabled = true;

    /**
     * Hold the WebView's pending geolocation request while the runtime permission dialog is open;
     * onRequestPermissionsResult answers the request and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Grows web database quotas on demand and bridges page geolocation prompts to Android runtime
     * permissions.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a database estimated at 5 MB is allowed 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument of every invoke here is false, so the WebView does not retain the
            // decision and asks again on the next prompt.
            if (geolocationEnabled) {
                boolean locationPermissionsGranted = ContextCompat.checkSelfPermission(Html95143.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html95143.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED;
                if (locationPermissionsGranted) {
                    // Location Permissions are granted
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request because the answer arrives later on
                    // another callback, either this dialog's listeners or
                    // onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Permissions are not granted
                    boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95143.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95143.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    // Becomes true when the user has denied before without choosing not to be
                    // asked again, so an explanation is shown first.
                    if (shouldProvideRationale) {
                        // Provide an additional rationale to the user.
                        String rationale = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request, whose result comes back in
                                // onRequestPermissionsResult. Cancel answers the page at once with
                                // a denial.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95143.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog by back or an outside tap also denies, so the page
                        // is not left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95143.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Request permission. It's possible this can be auto answered if device policy
                        // sets the permission in a given state or the user denied the request
                        // previously and ticked the 'Don't ask again' check box.
                        ActivityCompat.requestPermissions(Html95143.this, locationPermissions, 1);
                    }
                }
            } else {
                // disallow geolocation
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes each navigation either to another app or into the WebView, and remembers the last URL
     * it handled so an about:blank load can recover from it.
     */
    private final class UrlLoadingClient extends WebViewClient {
        /**
         * Updated by every branch that handles a URL; read only by the about:blank branch.
         */
        String lastUrl = "";

        /**
         * Returns true when an activity started. Any exception shows the given message unless the
         * resource id is 0. Callers here ignore the result because they consume the link either
         * way.
         */
        private boolean launchIntentWithFallback(@NonNull String action, @NonNull Uri uri, @StringRes int errorMessageResourceId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Unlike launchIntentWithFallback, the intent is built by IntentHelper from the URI and
         * its scheme, and any failure shows the generic no-app message.
         */
        private boolean launchExternalUri(@NonNull Uri uri, @NonNull String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the link is consumed and the WebView must not load it, and false to
         * let the WebView load it. Checks run in order: app links, the fixed schemes, optional
         * external handling, then the asset and about:blank special cases.
         */
        private boolean handleUrlLoading(WebView view, @NonNull Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are always consumed, even when opening fails, and the failure is shown
            // with a readable form of the URI.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95143.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // ACTION_DIAL opens the dialer with the number filled in and places no call.
            if ("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // While externalSchemeHandling is true this branch is skipped, and SMS links fall
            // through to the general external-URI branch.
            if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With external handling on, anything that UriUtils says does not belong in the
            // WebView is converted and opened outside the app.
            if (externalSchemeHandling) {
                // Handle URLs that do not belong to the web browser here
                Uri transformedUri = null;
                String newUriString = null;
                try {
                    // URLs meant for the WebView are recorded and passed back for it to load.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    transformedUri = IntentFactory.toExternalUri(uri);
                    newUriString = transformedUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUriString);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUriString;
                    // Don't let the web view load the url
                    return true;
                } catch (Exception ex) {
                    // Any other failure leads to one of three messages. The link is still consumed
                    // in every case, and lastUrl records the converted URI when there is one,
                    // otherwise the original.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        if (transformedUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(transformedUri)), Toast.LENGTH_SHORT)
                                    .show();
                            lastUrl = newUriString;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }
            }

            // This bundled asset path always loads in the WebView and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank replays the last handled URL. If its scheme is one of the handed-off
                // schemes below, it is routed again through this method; otherwise it is loaded.
                // For example, after an https page lastUrl holds that page, so a blank load
                // reloads it.
                Uri lastUri = Uri.parse(lastUrl);
                boolean isLastUrlValid;
                String lastUrlScheme = lastUri != null ? lastUri.getScheme() : null;
                isLastUrlValid = "andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) ||
                        "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
                if (isLastUrlValid) {
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary URLs are recorded and loaded by the WebView itself.
                lastUrl = url;
            }
            return false;
        }

        /**
         * Newer-API variant; both overloads share handleUrlLoading so behaviour does not depend on
         * which one the platform calls.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Expands the refresh item's action view as a loading indicator; onPageFinished
            // collapses it.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            // Flushes cookies set during the load to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95143_activity_title);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called by name through reflection; a missing method or a failed call is silently
        // ignored.
        invokeWebViewMethod("onResume");

        // Paired with stopSync in onPause, so cookie syncing runs only while the screen is in the
        // foreground.
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Calls a public no-argument WebView method by name. It does nothing when the view is not yet
     * created.
     */
    private void invokeWebViewMethod(@NonNull String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance, so it is created here first.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95143_activity_title);

        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        // Geolocation is switched on in settings only when the flag allows it; the prompt handler
        // checks the same flag.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases live under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings exist only on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works when enabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are first offered to an app that views the MIME type. If none exists, the URL
        // is opened through IntentHelper, and if that also fails a message is shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // Names an asset page under this screen's asset folder.
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String navigationPageUrl = "file:///android_asset/Html95143" + navigationPage;
            webView.loadUrl(navigationPageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Webview state hasn't been set, so load template
            String defaultContent = getString(R.string.Html95143_webview_content);
            webView.loadUrl(defaultContent);
        }

        // The ad is placed into the layout's ad container once content loading has begun.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected void onStart() {
        // Called when we are becoming visible to the user
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Called when not visible to the user
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This state is restored in onCreate when the activity is recreated.
        webView.saveState(outState);
        // The WebView's state is written before the superclass saves its own state into the same
        // bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // The key event is consumed here, so the activity stays open while there is page
            // history.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reachability is checked against the "material" key through the shared helper.
     */
    @Override protected boolean isParentReachable() { return parentReachabilityHelper.isReachable(this, "material"); } 
    /**
     * Keeps a reference to the refresh item and starts its animation if a page is already loading.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.webview_options_menu, menu); refreshMenuItem = menu.findItem(R.id.refresh); if (pageLoading) { startRefreshAnimation(); } return super.onCreateOptionsMenu(menu); }
    /**
     * Reloading fires onPageStarted, which starts the refresh animation again.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) { if (item.getItemId() == R.id.refresh) { if (webView != null) webView.reload(); return true; } else return super.onOptionsItemSelected(item); } 
    /**
     * Expands the action view only once the menu exists; before that this call does nothing.
     */
    protected final void startRefreshAnimation() { if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); } 
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers only a geolocation request still waiting for a result; any other code or an
        // empty pending state goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = true;
            // Every result must be granted, so fine denied and coarse granted gives false. An
            // empty result array also denies.
            if (grantResults.length > 0) {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            } else {
                allow = false;
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            // Cleared so a later permission result cannot answer the same prompt twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads an ad into the same container used in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
