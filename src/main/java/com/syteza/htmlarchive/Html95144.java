/*
 * Hosts a WebView that shows bundled HTML content and decides, link by link, whether the page
 * loads in place or goes out through an intent to another activity (dialer, messaging, mail, maps,
 * store, video or app links). ChromeClient answers storage quota and geolocation prompts. When
 * location permission is missing, it parks the WebView callback and origin in geoCallback and
 * geoOrigin, and onRequestPermissionsResult answers and clears them later. PageClient records the
 * last handled URL in lastUrl and flips the loading flag, which expands or collapses the refresh
 * menu item's action view. onCreate configures the WebView and picks saved state, a navigation
 * extra or default content; the lifecycle methods forward pause and resume to the WebView and to
 * cookie syncing.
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

/**
 * Activity that contains a WebView.
 */
public class Html95144 extends AndromoActivity {

    // We use this for confirmation for permission being granted or denied.
    private static final int WEBVIEW_GEO_PERMISSION_REQUEST_CODE = 1;

    /**
     * Both location permissions are requested together, and a prompt is allowed only when every
     * requested entry comes back granted.
     */
    private static String[] permissions =
        new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Shared by all instances; used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    int defaultPageIndex = -1;
    private int lastError = -1;
    /**
     * Nothing in this class sets this to true, so sms and smsto links go through openWithApp and
     * the external-handling branch of handleUrl is not entered.
     */
    private boolean externalSchemeHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because a
     * load can start before the menu exists.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and the prompt handler denies every
     * origin at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a pending geolocation request between the prompt and the permission result; both
     * fields are null when no request is pending.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String
        databaseIdentifier, long currentQuota, long estimatedSize, long
        totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Ends in one of three ways: an immediate answer, a direct system permission request, or
         * an explanatory dialog that leads to one.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Answering false with retain set to false denies this request only, so the page may
            // ask again later.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions must already be granted; if either is missing, the request path
            // below runs.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95144.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html95144.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Allow geolocation (don't retain for future calls).
                callback.invoke(origin, true, false);
            } else {

                // Keep these so we can reference them in case permission is granted.
                geoCallback = callback;
                // Kept so that onRequestPermissionsResult or the dialog listeners can answer the
                // same WebView request later.
                geoOrigin = origin;

                // When neither permission needs a rationale, the system dialog is shown straight
                // away; otherwise the user sees the explanation first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95144.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html95144.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html95144.this, permissions, WEBVIEW_GEO_PERMISSION_REQUEST_CODE);
                } else {
                    String message = getString(R.string.location_permission_request);
                    // One listener serves both buttons, and the switch tells them apart by the
                    // button constant passed in.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The outcome arrives asynchronously in
                                    // onRequestPermissionsResult, matched by
                                    // WEBVIEW_GEO_PERMISSION_REQUEST_CODE.
                                    ActivityCompat.requestPermissions(Html95144.this, permissions, WEBVIEW_GEO_PERMISSION_REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Deny access (don't retain for future calls).
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside touch counts as a denial, so
                    // the WebView callback still gets an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Deny access (don't retain for future calls).
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html95144.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }

            }
        }

    }

    /**
     * Routes navigations through handleUrl and tracks page start and finish for the loading flag
     * and the refresh item.
     */
    private final class PageClient extends WebViewClient {
        /**
         * The last URL that was handed out or loaded. When the WebView lands on about:blank,
         * handleUrl uses it to redo that step. It starts empty.
         */
        String lastUrl = "";

        /**
         * Handles a link.
         * @return false if the webview should load the link itself
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // A true result stops the WebView from loading the link. The checks run in a fixed
            // order: app links, tel, sms/smsto, mailto, geo, market and vnd.youtube; then external
            // handling, the asset webkit URL and about:blank; anything else loads in place.
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are checked first, so they win over any scheme-specific branch below.
            if (UriUtils.isAppLink(uri)) {
                // internal links are handled by the app itself
                if (!IntentHelper.openAppLink(Html95144.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                // Recorded even when opening failed, so an about:blank visit afterwards retries
                // the same link.
                lastUrl = uri.toString();
                // return true regardless of success
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but places no call; true
                // is returned whether or not an activity was found, and a missing dialer shows the
                // toast instead.
                startActivityForUrl(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // This branch runs only while externalSchemeHandling is false; otherwise sms links
            // fall through to the external-handling block.
            if (!externalSchemeHandling
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithApp(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startActivityForUrl(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // for external scheme handling
            if (externalSchemeHandling) {
                // Declared outside the try so the catch can tell whether conversion to an external
                // URI had already succeeded.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // links the webview can process itself
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false; // let the webview process this link
                    }

                    // convert any other link for external handling
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        // A missing handler only shows a toast; the link is still treated as
                        // handled and the WebView does not load it.
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;

                    return true;
                } catch (Exception e) {
                    // Picks the toast text by how far the attempt got: a WebView-loadable link, a
                    // converted external URI, or the raw URI.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Conversion succeeded before the failure, so the external URL is recorded
                        // and reported instead of the original.
                        if (externalUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = externalUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    lastUrl = url;

                    return true;
                }
            }

            else if ("file:///android_asset/webkit/".equals(url)) {
                // Loaded by the WebView itself without touching lastUrl.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // if the last url was a link with one of the handled schemes,
                // handle it again; otherwise load the last url
                Uri lastUri = Uri.parse(lastUrl);
                // Example: lastUrl "tel:123" makes about:blank run handleUrl on that tel link
                // again, reopening the dialer, while an http lastUrl is simply loaded again.
                boolean bRevert = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // Also true for the app-link scheme, so an about:blank visit after an app link
                    // re-opens that link.
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme)) {
                        bRevert = true;
                    } else if ("vnd.youtube".equals(lastScheme)) {
                        bRevert = true;
                    } else if ("sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        bRevert = true;
                    }
                }

                if (bRevert) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                // about:blank itself is never loaded; either the last link is handled again or
                // lastUrl is loaded in its place.
                return true;
            } else {
                // let the webview process the url
                lastUrl = url;
                // False means that webview should process the url
                return false;
            }
        }

        /**
         * The request-based overload used on API 24 and above; it passes the parsed URI straight
         * to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * The older string overload. A null or empty URL cancels the load and is stored as lastUrl
         * without being parsed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                // Return true to cancel loading
                return true;
            }
        }

        /**
         * Records lastUrl before trying, so the URL is kept even if no activity handles it;
         * returns false after showing the toast.
         */
        private boolean openWithApp(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                // True means stop the webview processing of URL
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
        }

        /**
         * Records lastUrl first, like openWithApp. An errorToastResId of 0 suppresses the toast on
         * failure.
         */
        private boolean startActivityForUrl(final String action,
                                            final Uri data, final int errorToastResId) {
            lastUrl = data.toString();
            try {
                final Intent i = new Intent(action, data);
                startActivity(i);
                // True means stop the webview processing of URL
                return true;
            } catch (Exception e) {
                if (errorToastResId != 0) {
                    Toast.makeText(getApplicationContext(), errorToastResId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Adds no interception; every request goes through the default handling.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            return;
        }

        /**
         * Clears the loading flag, collapses the refresh item's action view and syncs cookies to
         * storage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        /**
         * Each new page expands the refresh item's action view until onPageFinished collapses it.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshing();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

    }

    /**
     * Calls a public no-argument WebView method by name through reflection, such as "onPause". A
     * missing method or a failure inside the call is ignored, and nothing happens while webView is
     * null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) { // ignore
            } catch (IllegalAccessException e) { // ignore
            } catch (InvocationTargetException e) { // ignore
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; onCreateOptionsMenu calls it
     * again if a load is already running.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used as the visible toolbar title in onCreate.
        return getString(R.string.Html95144_activity_title);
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
        // The class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this activity is a detail view. false in all other cases.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if this activity's parent activity is reachable from here,
     * false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity and the fixed key "material".
        return Html95144.helper.isReachable(this, "material");
    }

    /**
     * @return true if this activity should use the Toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // This sets the activity title that the user sees at the top of the screen.
        setToolbarTitle(R.string.Html95144_activity_title);

        // Must run before onPageFinished, onResume or onPause call
        // CookieSyncManager.getInstance(), which fails if no instance was created.
        CookieSyncManager.createInstance(this);

        // The webview shows the content of this activity.
        webView = (WebView) findViewById(R.id.webView1);
        // Chrome client handles database quota and geolocation prompts.
        final WebChromeClient chromeClient = new ChromeClient();
        // Installed before any page loads, so the first page's quota and geolocation prompts reach
        // ChromeClient.
        webView.setWebChromeClient(chromeClient);

        // Skipped while geolocationEnabled is false, so the WebView's own geolocation setting
        // stays unchanged.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Page client handles page loading events.
        webView.setWebViewClient(new PageClient());
        // Scripts may run and open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g. /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed http content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Plugin support is switched on for API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden; overview
        // mode and a wide viewport go with it.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download first goes to an activity that can view the URL with its MIME type, then to
		// IntentHelper.openUrl, and only then to a toast.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The precedence is: saved state on recreation, then the NAVIGATION_PAGE extra, then the
		// default content. A recreated activity keeps its history even when an extra exists.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, so the check below guards
			// against null as well as empty.
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedState == null && navigationPage != null && !navigationPage.equals("")) {
			// launch the page specified by NAVIGATION_PAGE
			String navigationPageUrl = "file:///android_asset/Html95144" + navigationPage;
			webView.loadUrl(navigationPageUrl);
		} else if (savedState != null) {
			// Restores the WebView's own history and current page from the saved bundle.
			webView.restoreState(savedState);
		} else {
			webView.loadUrl(getString(R.string.Html95144_webview_content));
		}

        // Loads an ad into the layout's ad container with the default placement.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu from XML
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item must be captured before startRefreshing can expand it.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }
        // The base class decides the return value after this menu has been added.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Runs the same ad load as onCreate, here for a delayed load.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through WebView history first and leaves the activity only when
        // no history remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The reload fires onPageStarted, which expands the refresh item again.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing until onResume starts it
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WEBVIEW_GEO_PERMISSION_REQUEST_CODE: {

                // A result with no pending geolocation request is passed on to the base class.
                if (geoCallback == null || geoOrigin == null) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    return;
                }

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Example: results [GRANTED, DENIED] stop at the second entry and deny the
                    // origin.
                    boolean allPermissionsGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                    geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
                    // Clearing the pending fields means a later result without a new prompt goes
                    // to the base class.
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                } else {
                    // Deny permission (don't retain for future calls).
                    geoCallback.invoke(geoOrigin, false, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outBundle) {
        // The bundle saved here is what onCreate passes to restoreState when the activity is
        // recreated.
        super.onSaveInstanceState(outBundle);
        // Keep the webview state when the activity is recreated.
        webView.saveState(outBundle);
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
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

}
