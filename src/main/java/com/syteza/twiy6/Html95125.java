/*
 * Hosts a WebView that shows bundled archive pages and decides, link by link, whether a URL loads
 * in place or is handed to another app. onCreate configures the WebView and attaches
 * ArchiveWebViewClient for navigation and page-load events and ArchiveWebChromeClient for storage
 * quota and geolocation prompts. It then loads the page named in the launching intent, the saved
 * WebView state, or a default page from resources. The client keeps the last handled URL in
 * lastUrl so that a later about:blank navigation can replay it. pageLoading and refreshItem link
 * the page callbacks to the options menu, and pendingGeoCallback with pendingGeoOrigin carry a
 * geolocation prompt across the runtime permission request.
 */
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
 * Activity showing the HTML archive pages in a WebView.
 */
public class Html95125 extends AndromoActivity {
    /**
     * Stays null until onCreateOptionsMenu finds the refresh entry, so each use checks for null; a
     * page that starts loading before the menu exists gets no refresh state until the menu is
     * built.
     */
    MenuItem refreshItem;

    /**
     * Passed to IntentFactory.prepareUri together with tel, sms/smsto and market URIs before they
     * are launched.
     */
    private static final int NATIONAL_FUCKUP_NUMBER = 5432;

    /**
     * Passed to IntentFactory.prepareUri together with mailto and geo URIs before they are
     * launched.
     */
    private static final int MAP_FUCKUP_NUMBER = 5418;

    /**
     * Request code used with requestPermissions; onRequestPermissionsResult only completes a
     * geolocation prompt when the result carries this code.
     */
    private final static int LOCATION_PERMISSIONS_CODE = 1;

    /**
     * Both location permissions are requested together, and the prompt handler treats location as
     * available only when both are granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Single static helper shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();


    // Various members containing state information
    WebView webView;

    int pageIndex = -1;

    private int pendingIndex = -1;

    private boolean externalLinkHandling = false;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to restore the
     * refresh state when the menu is built mid-load.
     */
    private boolean pageLoading = false;

    /**
     * Read by onCreate for the WebView setting and by the geolocation prompt; while it is false,
     * every page request for location is denied without asking the user.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while a runtime permission request is pending;
     * onRequestPermissionsResult answers it and resets it to null.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    /**
     * Origin that goes with pendingGeoCallback; both must be non-null for a permission result to
     * be routed to the WebView.
     */
    private String pendingGeoOrigin = null;

    /**
     * Calls the named no-argument WebView method through reflection,
     * ignoring any failure.
     */
    private void invokeWebViewMethod(final String methodName) {
        // Without a WebView there is nothing to call, so the call quietly does nothing, for
        // example when a lifecycle callback arrives before onCreate has assigned it.
        if (webView != null) {
            try {
                // Looking the method up at run time means a WebView that lacks it raises
                // NoSuchMethodException, which is swallowed, instead of failing to link.
                final Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Updates the refresh item when a page starts loading.
     */
    protected final void startRefreshAnimation() {
        // The refresh item can be missing when a page starts before onCreateOptionsMenu has run;
        // onCreateOptionsMenu calls this again in that case.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * WebViewClient that routes special URL schemes to other apps.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        /**
         * Last URL handled; reloaded when navigation lands on about:blank.
         */
        String lastUrl = "";

        /**
         * On newer platforms the WebView calls this request-based variant instead of the String
         * one; both funnel into handleUrl so scheme handling stays identical.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView webView,
                                                      final WebResourceRequest request) {
            return this.handleUrl(webView, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view,
                                                      final String urlStr) {
            // Only a non-empty URL is parsed and routed; a null or empty one is blocked by
            // returning true, and that value is still stored in lastUrl.
            if (urlStr != null && !urlStr.equals("")) {
                final Uri uri = Uri.parse(urlStr);

                return this.handleUrl(view, uri);
            }
            this.lastUrl = urlStr;
            return true;
        }


        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Performs common processing of URLs
         *
         * @param view The WebView from which to take the URL.
         * @param uri  The Uri of the target.
         * @return true If the URL was handled.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            // Branch order decides the outcome: app links first, then tel, sms/smsto, mailto, geo,
            // market and vnd.youtube, then external handling, the asset root, about:blank, and
            // finally an ordinary in-WebView load. Returning true stops the WebView from loading
            // the URL, and false lets it load.
            final String scheme = uri.getScheme();
            String lexempleurl = uri.toString();
            // App links are opened by IntentHelper; on failure a toast shows the display form of
            // the link, and the WebView never loads it either way.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95125.this, uri)) {
                    Toast.makeText(Html95125.this.getApplicationContext(),
                            Html95125.this.getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // try the dialer for tel: links
                this.startActivityForAction(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), NATIONAL_FUCKUP_NUMBER),
                        R.string.dialer_not_available);
                return true;
            } else if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms: and smsto: links go to a messaging app
                final Uri smsUri = IntentFactory.prepareUri(uri, NATIONAL_FUCKUP_NUMBER);
                // The launch result is not used; the link is consumed (true) even when no
                // messaging app exists, and the helper shows a toast in that case.
                launchIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Open an e-mail application; a toast tells the user if
                // there is none.
                this.startActivityForAction(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, MAP_FUCKUP_NUMBER),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Open a maps application; a toast tells the user if
                // there is none.
                this.startActivityForAction(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, MAP_FUCKUP_NUMBER),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Open a market application; a toast tells the user if
                // there is none.
                this.startActivityForAction(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, NATIONAL_FUCKUP_NUMBER),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Open a YouTube application; a toast tells the user if
                // there is none.
                this.startActivityForAction(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinkHandling) {
                Uri googleSearchUri = null;
                String googleSearchAndroidUri = null;
                // try to open this outside the WebView
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Returning false here lets the WebView load the original URI, and
                        // recording it allows a later about:blank to reload it.
                        this.lastUrl = lexempleurl;
                        return false;
                    } else {
                        googleSearchUri = IntentFactory.toExternalUri(uri);
                        googleSearchAndroidUri = googleSearchUri.toString();
                    }
                    final Context context = view.getContext();
                    try {
                        // A missing handler raises ActivityNotFoundException, which gets its own
                        // toast; any other exception escapes to the outer catch.
                        IntentHelper.openUrl(context, googleSearchAndroidUri);
                    } catch (final ActivityNotFoundException anfe) {
                        Toast.makeText(Html95125.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                    this.lastUrl = googleSearchAndroidUri;
                    return true;
                } catch (final Exception e) {
                    // report the failure
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95125.this.getApplicationContext(),
                                Html95125.this.getString(R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT)
                                .show();
                    } else if (googleSearchUri != null) {
                        Toast.makeText(Html95125.this.getApplicationContext(),
                                Html95125.this.getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(googleSearchUri)), Toast.LENGTH_SHORT)
                                .show();
                        this.lastUrl = googleSearchAndroidUri;
                        return true;
                    } else {
                        Toast.makeText(Html95125.this.getApplicationContext(),
                                Html95125.this.getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = lexempleurl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(lexempleurl)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(lexempleurl)) {
                // retry the last URL: special schemes are handled again,
                // anything else is reloaded in the WebView
                final Uri uriTarget = Uri.parse(this.lastUrl);
                boolean illegalScheme = false;
                if (uriTarget != null) {
                    final String lastScheme = uriTarget.getScheme();
                    illegalScheme = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                }
                if (illegalScheme) {
                    this.handleUrl(view, uriTarget);
                    return true;
                } else {
                    view.loadUrl(this.lastUrl);
                    return true;
                }
            }

            // Any other URL is remembered and loaded inside the WebView.
            this.lastUrl = lexempleurl;
            return false;
        }

        /**
         * Starts the intent built for an sms: or smsto: Uri.
         *
         * @param uri    The Uri to be launched.
         * @param scheme The scheme of the original link.
         * @return true if the intent was launched
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme) {
            // lastUrl is updated before launching so an about:blank replay targets this SMS link
            // even if the launch fails.
            this.lastUrl = uri.toString();
            try {
                // Any exception from building or starting the intent, not only a missing activity,
                // ends in the generic toast and false.
                final Intent launchIntent = IntentHelper.createIntent(uri, scheme);
                Html95125.this.startActivity(launchIntent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(Html95125.this.getApplicationContext(),
                        R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(final WebView view,
                                         final String url) {

        }

        @Override
        public final void onReceivedError(final WebView view,
                                          final int errorCode, final String description,
                                          final String failingUrl) {

        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // Clearing the flag here pairs with onPageStarted so a menu rebuilt later does not
            // show a load in progress.
            Html95125.this.pageLoading = false;
            if (Html95125.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95125.this.refreshItem);
            }
            // Pushes cookies set during the page load to storage now rather than waiting for the
            // periodic sync started in onResume.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url,
                                        final Bitmap favicon) {
            // The flag is set before the refresh call so onCreateOptionsMenu can still pick up the
            // load if the menu does not exist yet.
            Html95125.this.pageLoading = true;
            Html95125.this.startRefreshAnimation();
        }

        /**
         * Launches an intent to open the target of an <A/> element - url, mailto, etc.
         *
         * @param intentAction The intent action. Should be Intent.ACTION_VIEW or
         *                     Intent.ACTION_DIAL
         * @param uri          The Uri to be launched.
         * @param errorMsg     String resource shown as a Toast if the Uri cannot be handled, 0 for none.
         * @return true if the intent was launched
         */
        private boolean startActivityForAction(final String intentAction,
                                               final Uri uri, final int errorMsg) {
            // lastUrl is set before the attempt, so even a failed launch becomes the target of a
            // later about:blank replay.
            this.lastUrl = uri.toString();
            try {
                final Intent launchIntent = new Intent(intentAction, uri);
                Html95125.this.startActivity(launchIntent);
                return true;
            } catch (final Exception e) {
                // An errorMsg of 0 suppresses the toast; every caller in handleUrl passes a real
                // string resource.
                if (errorMsg != 0) {
                    Toast.makeText(Html95125.this.getApplicationContext(), errorMsg,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html95125_activity_title);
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
        // Reads the parent class names from a string-array resource rather than hard-coding them.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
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
        this.setToolbarTitle(R.string.Html95125_activity_title);

        // CookieSyncManager.getInstance throws if createInstance has not been called, so this must
        // come before any lifecycle or page callback that syncs cookies.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) this.findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ArchiveWebChromeClient());

        // geolocationEnabled is false in the shown code, so this setting is skipped and the
        // WebView keeps its default.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
                true);

        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath(
                "/data/data/" + this.getPackageName() + "/databases/");

        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting exist only from Lollipop onward,
        // so they are guarded by the SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // always hidden.
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(final String url,
                                              final String userAgent, final String contentDisposition,
                                              final String mimetype, final long contentLength) {

                // The download is first offered to any app that can view that URL and MIME type;
                // if none exists, IntentHelper opens the URL, and only when that also finds no
                // activity does the user get a toast.
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95125.this.startActivity(i);
                } catch (final ActivityNotFoundException anfe) {
                    try {
                        IntentHelper.openUrl(Html95125.this.webView.getContext(), url);
                    } catch (final ActivityNotFoundException anfe2) {
                        Toast.makeText(Html95125.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

        });
        String url = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The extra may be missing, in which case url becomes null and the checks below fall
            // back to restoring saved state or loading the default page.
            url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && url != null && !url.equals("")) {
            final String newUrl = "file:///android_asset/Html95125" + url;
            this.webView.loadUrl(newUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(
                    this.getString(R.string.Html95125_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Once the item exists, a load that began before the menu was built is shown through
        // startRefreshAnimation.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad request from onCreate into the same container when the base activity
        // signals a delayed load.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent evt) {
        // Back first walks the WebView's own history; the activity's default back handling runs
        // only when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reloading fires onPageStarted and onPageFinished again, which updates the
                    // refresh item.
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses WebView processing through reflection, so a WebView without onPause is ignored
        // instead of crashing.
        this.invokeWebViewMethod("onPause");

        // Stops periodic cookie syncing while the activity is paused; onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only a location request that still has a WebView callback waiting is handled here; any
        // other result goes to the base class.
        if (requestCode == LOCATION_PERMISSIONS_CODE && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = true;
            // All entries must be granted. For example, [GRANTED, DENIED] gives false, and an
            // empty array, which can happen when the request is interrupted, also counts as a
            // denial.
            if (grantResults.length > 0) {
                for (final int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The final false tells the WebView not to remember the decision, so the origin is
            // asked again next time. Clearing both fields afterwards stops a second result from
            // reusing the callback.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: the WebView is resumed through reflection and cookie syncing restarts.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    /**
     * Save the state of the WebView.
     */
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // This state is used by onCreate when the activity is recreated.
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

    /**
     * Uses the WebView layout for this activity.
     */
    @Override
    protected void setContentView() {
        // Selects the layout that must provide the webView1 and contentAdLayout views that
        // onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }

    /**
     * WebChromeClient handling database quota and geolocation prompts.
     */
    private final class ArchiveWebChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(final String url,
                                                  final String databaseIdentifier, final long currentQuota,
                                                  final long estimatedSize,
                                                  final long totalUsedQuota,
                                                  final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs; for example, an estimate of
            // 1,000,000 bytes sets the quota to 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback) {
            // When geolocation is disabled, the else branch denies the origin at once without
            // asking the user.
            if (Html95125.this.geolocationEnabled) {
                // Runtime permission is needed only if either location permission is missing; with
                // both granted, the origin is allowed directly.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95125.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html95125.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The callback and origin are stored before asking, because the answer arrives
                    // later in onRequestPermissionsResult or in the dialog listeners.
                    Html95125.this.pendingGeoCallback = callback;
                    Html95125.this.pendingGeoOrigin = origin;

                    // When the platform asks for an explanation, a dialog comes first: OK starts
                    // the permission request, while Cancel or dismissing the dialog denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95125.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95125.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        final String msg = Html95125.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95125.this,
                                                locationPermissions, LOCATION_PERMISSIONS_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html95125.this.pendingGeoCallback.invoke(Html95125.this.pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Html95125.this.pendingGeoCallback.invoke(Html95125.this.pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95125.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Without a rationale to show, the permission request starts immediately
                        // and the result is delivered to onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95125.this,
                                locationPermissions, LOCATION_PERMISSIONS_CODE);
                    }
                } else {
                    // Both permissions are already held, so the origin is allowed without being
                    // remembered, and the WebView asks again on its next prompt.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }
}
