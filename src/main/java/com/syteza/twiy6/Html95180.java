/*
 * Shows bundled HTML asset pages in an embedded WebView inside a toolbar activity, and routes each
 * link either back into the WebView or out to another app. onCreate configures the WebView,
 * installs LinkWebViewClient for navigation and ChromeClient for storage quotas and location
 * prompts. It then loads an asset page named in the launching intent, restores saved history, or
 * loads a configured start page. LinkWebViewClient remembers the last handled URL in lastUrl so
 * that a later about:blank load can be recovered. A location request passes from ChromeClient
 * through geoCallback and geoOrigin to onRequestPermissionsResult, which answers the page and
 * clears both fields.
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
import java.net.URI;
import java.net.URISyntaxException;
import com.syteza.htmlarchive.*;

public class Html95180 extends AndromoActivity {

    WebView webView;
    MenuItem refreshMenuItem;
    int unusedCounter = -1;
    private int lastError = -1;
    /**
     * When true, handleUrl sends every link that should not stay in the WebView to another app,
     * and sms links skip their own branch and take that route too.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
     * refresh animation if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;

    /**
     * Controls both whether onCreate turns on WebView geolocation and whether ChromeClient refuses
     * every location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the zoom, overview and wide-viewport settings in onCreate; the on-screen zoom buttons
     * stay hidden either way.
     */
    private boolean zoomControlsEnabled = true;

    /**
     * A pending location prompt is held here while runtime permission is asked; a non-null
     * callback and origin together tell onRequestPermissionsResult that the result belongs to the
     * page.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both location permissions are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Decodes the page parameter, turns backslashes into slashes, appends it to the asset base and
     * normalizes dot segments, accepting it only if the result still starts with the base.
     * Example: "/../secret.html" becomes "/android_asset/Html95180/../secret.html", normalizes to
     * "/android_asset/secret.html" and is rejected; "/docs/a.html" stays under the base and is
     * accepted.
     */
    private static boolean isInsideAssetFolder(String pageParam) {
        String base = "/android_asset/Html95180";
        String path = base + Uri.decode(pageParam).replace('\\', '/');
        try {
            // Building the URI from the path component alone lets normalize() resolve "." and ".."
            // segments; a path the URI class cannot accept throws and counts as outside.
            String normalized = new URI(null, null, path, null).normalize().getPath();
            return normalized != null && normalized.startsWith(base);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, doing nothing when
     * webView is null; a missing method or a failing call is swallowed so the lifecycle hooks
     * never crash on it.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
                // Failed to invoke method. Silently ignore the error.
            } catch (IllegalAccessException e) {
                // Failed to invoke method. Silently ignore the error.
            } catch (InvocationTargetException e) {
                // Failed to invoke method. Silently ignore the error.
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95180_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String activityKey = "material";
        // Reachability of the parent screen is decided by the shared static ParentChecker using
        // the fixed key "material".
        return activityHelper.isReachable(this, activityKey);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {

        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentClassNames;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // After the base class work, the ad is loaded again into the content ad container.
        AdLoader.loadAd(Html95180.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history; only when there is no earlier page does
        // the key go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stopped together; onResume restarts both in the
        // same order after the base class call.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    private final class LinkWebViewClient extends WebViewClient {

        /**
         * Holds the last URL that was handed off, shown or let through, so that an about:blank
         * load can be traced back to it.
         */
        String lastUrl = "";

        /**
         * Records the URI, builds a scheme-specific intent through IntentHelper and starts it; any
         * exception shows a toast and returns false, though callers here do not read the result.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Failed to launch external intent. Show error message.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same as launchExternalIntent but with an explicit intent action; a messageId of 0
         * suppresses the toast on failure.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int messageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Returns true when the activity has dealt with the URL itself (handed it off, shown an
         * error or reloaded), and false to let the WebView load it. Checks run in order: app
         * links, fixed schemes, the openExternally branch, then special internal URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String uriScheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are tried before any scheme check; a failed open shows the display form of
            // the URI, and the link still counts as handled.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95180.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            //----------------------------------------------
            // Open telephone, maps, email clients, etc
            //----------------------------------------------
            if ("tel".equals(uriScheme)) {
                // A tel link is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer without placing the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), uriScheme);
                return true;
            } else if ("mailto".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(uriScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                String url = null;
                Uri externalUri = null;
                try {
                    // Links that belong in the WebView return false so it loads them itself, with
                    // lastUrl updated for about:blank recovery.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Internal links stay in the WebView.
                        lastUrl = uriString;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    url = externalUri.toString();
                    try {
                        // A missing app only shows a toast; the link still counts as handled and
                        // is recorded as the converted URL.
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception ignored) {
                    // Opening externally failed; report it below.
                }

                // The failure message picks the most useful form: an internal-shaped URI is
                // formatted for display, a converted external URI is shown as converted, otherwise
                // the raw URI is shown.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uriString;
                return true;
            }

            // This exact asset URL falls through the empty branch to the final return false, so
            // the WebView loads it.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                // Let the WebView load this URL itself.
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // An "about:blank" load can follow a link that was handed to another app.
                // Recover by handling or reloading the last URL.
                Uri lastUri = Uri.parse(lastUrl);
                // If the previous URL used one of the listed schemes, it goes through handleUrl
                // again so its app opens once more; any other previous URL is reloaded in the
                // WebView instead.
                boolean handled = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    if ("andromo".equals(lastUriScheme)
                            || "tel".equals(lastUriScheme)
                            || "mailto".equals(lastUriScheme)
                            || "geo".equals(lastUriScheme)
                            || "market".equals(lastUriScheme)
                            || "vnd.youtube".equals(lastUriScheme)
                            || "sms".equals(lastUriScheme)
                            || "smsto".equals(lastUriScheme)
                            ) {
                        handled = true;
                    }

                }

                if (handled) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // This link is within the webView itself; let the webView show it.
                lastUrl = uriString;
                return false;
            }

            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is recorded and reported as handled, so the WebView does not try
            // to load it.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);

            }
            lastUrl = url;
            return true;
        }

        /**
         * Newer platforms call this overload with a request object; both overloads share handleUrl
         * so routing is identical.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            // Starting the refresh animation here is paired with collapsing it in onPageFinished.
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Cookies set during the page load are flushed at the end of every load.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returning the default response lets the WebView fetch every resource itself.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The database quota is raised to twice the estimated size; an estimate of 5 MB gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                // With geolocation disabled the page is refused, and retain=false means it may ask
                // again later.
                callback.invoke(origin, false, false);
                return;
            }

            // If both permissions are already granted, location is shared straight away without
            // retaining the grant for the origin.
            if (ContextCompat.checkSelfPermission(Html95180.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html95180.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // This app already has the required runtime permission to share location
                callback.invoke(origin, true, false);
                return;
            }

            // Need to get runtime permission
            geoCallback = callback;
            geoOrigin = origin;

            // Check whether we need to show an explanation to the user about why we need this permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95180.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html95180.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Html95180.this, locationPermissions, 1);
                return;
            }
            String msg = getString(R.string.location_permission_request);

            // OK starts the same permission request, while Cancel, like dismissing the dialog,
            // refuses the page.
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95180.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            geoCallback.invoke(geoOrigin, false, false);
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

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95180.this);
            builder.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
            builder.create().show();
        }
    }

    /**
     * For request code 1 with a pending prompt, location is granted only if the result array is
     * non-empty and every entry is granted; [GRANTED, DENIED] gives false. The pending callback
     * and origin are then cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A result with no pending prompt is passed to the base class untouched.
                if (geoCallback == null || geoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }

                // If request is cancelled, the result arrays are empty.
                boolean granted = false;
                if (grantResults.length > 0) {
                    granted = true;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }

                if (granted) {
                    geoCallback.invoke(geoOrigin, true, false);
                } else {
                    geoCallback.invoke(geoOrigin, false, false);
                }
                geoCallback = null;
                geoOrigin = null;
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history is saved too. It is restored when the activity is recreated.
        webView.saveState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95180_activity_title);

        // The cookie sync manager has to be created here before onResume, onPause and
        // onPageFinished fetch its instance.
        CookieSyncManager.createInstance(this);


        webView = (WebView) this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());


        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content in compatibility mode and third-party cookies are set only from Lollipop
        // on, where these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugins are switched on for any platform above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        // Pinch zoom follows zoomControlsEnabled, but the zoom buttons are never drawn.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
        // A download first tries to open the URL in an app for its declared MIME type, then as a
        // plain URL, and shows a toast if neither works.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Prevent app from crashing if no apps installed to open any content.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e2) {
                    // No app can view this content; fall back to opening the URL.
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String pageParam = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be absent, leaving pageParam null; the check below handles that.
            pageParam = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        boolean pageLoaded = false;
        if (savedInstanceState == null && pageParam != null && !pageParam.equals("") && isInsideAssetFolder(pageParam)) {
            // Try to load the specified asset
            String assetUrl = "file:///android_asset/Html95180" + pageParam;
            webView.loadUrl(assetUrl);
            pageLoaded = true;
        }
        // A requested asset page is loaded only on a fresh start. Otherwise saved history is
        // restored, or the configured start page is loaded.
        if (!pageLoaded) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html95180_webview_content));
            }
        }

        AdLoader.loadAd(Html95180.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView() {
        // The layout supplies the webView1 and contentAdLayout views that onCreate and the ad
        // loader look up.
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept for the animation; if a page is already loading when the menu
        // is built, the animation starts at once.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Refresh reloads the current page and reports the item handled even when there is no
        // WebView.
        if (i == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Expands the refresh item's action view as a loading indicator; before the menu exists it
     * does nothing, and onCreateOptionsMenu catches up later.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * One static checker is shared by all instances and backs isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

}
