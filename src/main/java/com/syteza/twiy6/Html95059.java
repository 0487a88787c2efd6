/*
 * Shows HTML archive content in a WebView and decides, link by link, whether the WebView loads a
 * URL or another app opens it. onCreate sets up the WebView and attaches a chrome client for
 * storage quota and geolocation prompts. It also attaches a view client for navigation, then loads
 * an asset page named by the launching intent, the saved state, or the configured content. The
 * view client records the last URL it handled so that an about:blank load can retry it, and page
 * start and finish toggle pageLoading and the refresh item's action view. A geolocation prompt
 * that needs runtime permission stores its callback and origin in fields until
 * onRequestPermissionsResult answers it.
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
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

/**
 * Supplies AndromoActivity's hooks through the overrides below: analytics title and type, toolbar
 * use, parent class names, reachability and layout.
 */
public class Html95059 extends AndromoActivity {
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, and page callbacks can fire before that, so every use
     * checks for null first.
     */
    MenuItem refreshItem;
    int savedIndex = -1;
    private int lastPosition = -1;
    /**
     * When true, non-web links leave the app through the external branch of handleUrlLoading, and
     * sms/smsto links skip launchUri.
     */
    private boolean openExternally = false;
    /**
     * Set true by onPageStarted and false by onPageFinished, so a menu created during a load can
     * start the animation at once.
     */
    private boolean pageLoading = false;
    /**
     * When false, onCreate leaves the geolocation setting alone and the chrome client refuses
     * every prompt immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * Controls built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Invoke a certain method on the WebView using reflection, suppressing runtime errors.
     *
     * @param methodName Method to call
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looked up by name with no parameter types, so only public zero-argument WebView
                // methods can be called; a name the running WebView lacks is swallowed by the
                // catch.
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // ignore errors
            }
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the loading indicator; onPageFinished
            // collapses it again.
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95059_activity_title);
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
        // The names come from a string array resource, so the set of parent activities is changed
        // in resources, not in code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // When the WebView has history, onKeyDown consumes the back key first, so this default
        // handling runs only after that history is used up.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95059_activity_title);

        // Must run before onPause and onResume, which call CookieSyncManager.getInstance()
        // unconditionally.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under the app's own databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and per-WebView third-party cookie control exist only from Lollipop
        // on, so older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons whatever zoomEnabled is, so zooming works by pinch
        // only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to other apps instead of being saved: first an ACTION_VIEW intent
        // with the server's MIME type, then IntentHelper.openUrl with the bare URL, and a toast if
        // neither attempt finds a handler.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95059.this.startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (final ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Starts empty so a missing intent means no page was requested; getStringExtra can still
        // return null, and the test below covers that case too.
        String navPage = "";
        final Intent intent = getIntent();
        if (null != intent) navPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");

        if (savedInstanceState == null && navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html95059" + navPage;
            webView.loadUrl(url);
        } else {
            // Saved state is restored when the activity is recreated; a fresh launch loads the
            // requested page or the configured content.
            if (null != savedInstanceState) webView.restoreState(savedInstanceState);
            else {
                // The content string resource is passed straight to loadUrl, so it must hold a
                // loadable URL.
                webView.loadUrl(getString(R.string.Html95059_webview_content));
            }
        }

        // Requires the layout to contain contentAdLayout; onDelayedAdLoad repeats this call for
        // the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after onPageStarted has already fired, so a load that is still
        // running gets its animation here.
        if (pageLoading) startRefreshAnimation();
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
        // Back goes through the WebView's history first; only when there is none does the key
        // reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // A reload fires onPageStarted again, which restarts the refresh animation.
                if (null != webView) webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, so a WebView without onPause is skipped quietly;
        // cookie syncing stops until onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Both are requested together with request code 1, the code onRequestPermissionsResult checks
     * for.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Hold the WebView's geolocation request while the runtime permission is being asked for;
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is handled here only while a callback is pending; any other result goes to the
        // superclass.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            // An empty result array counts as a denial. For example, {GRANTED, DENIED} gives false
            // and {GRANTED, GRANTED} gives true.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // Passing false for retain means the WebView does not keep this answer, so the origin
            // is asked again next time.
            pendingLocationCallback.invoke(pendingLocationOrigin, allGranted, false);
            // Clearing both fields ends the pending request, so a later code-1 result is passed to
            // the superclass.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history and current page into the bundle that onCreate restores
        // from.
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
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; an estimatedSize of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted; if either is missing, the
                // prompt goes through the permission flow.
                if (ContextCompat.checkSelfPermission(Html95059.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95059.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request is made, so the answer can reach the WebView after
                    // the permission result comes back.
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;
                    // If no rationale is needed, the system request is shown at once; otherwise an
                    // explanatory dialog comes first and OK leads to the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95059.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95059.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html95059.this, locationPermissions, 1);
                    } else {
                        final String message = Html95059.this.getString(R.string.location_permission_request);
                        new android.support.v7.app.AlertDialog.Builder(Html95059.this).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The result arrives in onRequestPermissionsResult, which
                                        // answers the pending callback.
                                        ActivityCompat.requestPermissions(Html95059.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html95059.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel answers the pending WebView callback with a
                                        // denial.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button also denies the
                                // origin.
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        }).create().show();
                    }
                }
            } else {
                // Geolocation is off for this screen, so every origin is refused without asking
                // the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Starts empty; about:blank loads use it to decide what to retry.
         */
        String lastUrl = "";

        /**
         * Returns false and shows the ifError toast if the activity cannot be started; an ifError
         * of 0 suppresses the toast. lastUrl is updated before the attempt, so it changes even
         * when the launch fails.
         */
        private boolean launchIntent(@NonNull final String action, @NonNull final Uri uri, @StringRes final int ifError) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                Html95059.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (0 != ifError) Toast.makeText(getApplicationContext(), ifError, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Works like launchIntent, but IntentHelper.createIntent builds the intent for the scheme,
         * and a failure always shows the generic toast.
         */
        private boolean launchUri(@NonNull final Uri uri, final @NonNull String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95059.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the load is handled here and must not happen in the WebView, and false
         * to let the WebView load it. Checks run in a fixed order: app links, tel, sms/smsto,
         * mailto, geo, market and vnd.youtube, then the external branch, the webkit asset page,
         * about:blank, and plain loading.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String uriString = uri.toString();

            // Handle Andromo Special URIs
            if (UriUtils.isAppLink(uri)) {
                // Returns true even when opening fails, so the WebView never tries to load an app
                // link itself.
                if (!IntentHelper.openAppLink(Html95059.this, uri)) Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }

            // Handle URI scheme-specific processing, opening email, phone, sms, maps, Google Play Store, and YouTube links in the appropriate app
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // With openExternally true, sms links skip this and reach the external branch below.
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                // The launch result is ignored: the link counts as handled whether or not an app
                // opened it.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            if (openExternally) {
                String intentUrl = null;
                Uri parsedUri = null;
                try {
                    // Web URIs keep loading in the WebView
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }

                    // Keep the parsed URI for the error message in case opening it fails
                    parsedUri = IntentFactory.toExternalUri(uri);
                    intentUrl = parsedUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    } catch (final ActivityNotFoundException e) {
                        // A missing handler only shows a toast; the URL is still reported as
                        // handled.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (final Exception e) {
                    // The URI could not be parsed or opened
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (null != parsedUri) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = uriString;
                    return true;
                }
            }

            // This webkit asset URL always loads in the WebView, unless the external branch above
            // has already dealt with it.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }

            // about:blank: retry the last URL
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // For example, if the last URL was a mailto: link, it is sent through
                // handleUrlLoading again and reopens the mail app; if it was an http page, the
                // WebView loads it again.
                final Uri lastUri = Uri.parse(lastUrl);
                boolean handled = false;
                if (null != lastUri) {
                    String lastScheme = lastUri.getScheme();
                    // These are the schemes handled above plus "andromo", all of which need an app
                    // rather than the WebView.
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) handled = true;
                }
                if (handled) {
                    // The nested call cannot come back here, because lastUri's scheme is one of
                    // those listed and not about:blank.
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // let the WebView load everything else
            lastUrl = uriString;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            pageLoading = false;
            // Collapsing the action view stops the loading indicator that onPageStarted started.
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);

            // Saves the page's cookies after each load.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Setting the flag first lets a menu created during this load show the animation.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The request-based variant, from API 24 on, sends the request's Uri through the same
            // routing.
            return handleUrlLoading(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is taken as handled so the WebView does not load it, and lastUrl
            // takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                // Older platforms call this String variant, which parses the URL and uses the same
                // routing.
                return handleUrlLoading(view, Uri.parse(url));
            }
        }
    }
}
