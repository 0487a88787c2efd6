/*
 * Shows HTML pages in a single WebView, either bundled asset pages chosen by an intent extra or a
 * page from a string resource, and decides for each navigation whether the WebView loads it or an
 * outside app gets an intent. UrlWebViewClient routes links and drives the refresh animation
 * through the shared pageLoading flag and refreshMenuItem, which onCreateOptionsMenu also reads.
 * LocationChromeClient answers geolocation prompts and may park the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin. onRequestPermissionsResult later completes that
 * callback under request code 1. Lifecycle methods pause, resume and save the WebView and keep
 * cookie syncing in step with the activity.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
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
 * Activity that owns one WebView plus its two clients; every client callback reads or writes this
 * activity's fields, so the clients share state with the menu and permission handlers rather than
 * keeping their own.
 */
public class Html95109 extends AndromoActivity {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String BLANK_PAGE_URL = "about:blank";
    /**
     * Shared by all instances; its only use here is the reachability check in isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper;
    /**
     * The same two permissions are requested with code 1 from both the rationale dialog and the
     * direct path, which is the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions;

    int pendingRequestCode;
    /**
     * Stays null until the options menu is inflated, so every caller that touches it checks for
     * null first.
     */
    MenuItem refreshMenuItem;
    WebView webView;
    private int unusedState;
    /**
     * The origin and callback form one pending geolocation request; both are set together and
     * cleared together after the answer is delivered.
     */
    private String pendingGeoOrigin;
    private GeolocationPermissions.Callback pendingGeoCallback;
    /**
     * With this false, sms and smsto links are launched directly and the general external-URL
     * branch in handleUrlLoading is never entered.
     */
    private boolean externalAppHandling;
    /**
     * Lets a menu created in the middle of a page load still start the refresh animation.
     */
    private boolean pageLoading;
    private boolean geolocationEnabled;
    /**
     * One switch drives four WebView settings in onCreate, so turning it off also turns off
     * overview mode and the wide viewport.
     */
    private boolean zoomEnabled;
    {
        pendingRequestCode = -1;
        unusedState = -1;
        externalAppHandling = false;
        pageLoading = false;


        geolocationEnabled = false;
        zoomEnabled = true;

        pendingGeoCallback = null;
        pendingGeoOrigin = null;

    }
    /**
     * Calls a public no-argument WebView method looked up by name. A missing method or a failed
     * call is ignored, and a null webView makes this a no-op. onPause and onResume use it to pause
     * and resume the WebView together with the activity.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // webView doesn't support pause or resume
            }
        }



    }
    /**
     * Runs both from onPageStarted and from menu creation; before the menu exists it does nothing,
     * and onCreateOptionsMenu catches up using pageLoading.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

        }
    }

    static {
        activityHelper = new AndromoActivity.ParentChecker();
        locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95109_activity_title);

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
        return getResources().getStringArray(R.array.activity_000_classes);

    }
    @Override
    protected boolean isDetailActivity() {
        return false;

    }
    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the shared helper with this activity and a fixed style key.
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
    public void onCreate(Bundle bundle) {

        // findViewById below needs the layout from setContentView() to be in place by the time
        // super.onCreate returns.
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html95109_activity_title);
        // The sync manager has to exist before the getInstance() calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new LocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);

        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // On Lollipop and later, mixed HTTP content on HTTPS pages is handled in compatibility
        // mode and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        }
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);


        webView.getSettings().setUseWideViewPort(zoomEnabled);


        // Downloads are handed to another app. It first tries a view intent with the server's MIME
        // type, then a generic URL open, and shows a toast only when both find no app.
        webView.setDownloadListener(new DownloadListener() {

            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (android.content.ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });



        // getStringExtra can return null, which the condition below treats the same as an empty
        // page.
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (bundle == null && url != null && !url.equals("")) {
            String navigationUrl = ASSET_PREFIX +
                                    "Html95109" + url;
            webView.loadUrl(navigationUrl);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Html95109_webview_content));
        }




        // The ad container in the layout is expected to be a LinearLayout, because of the cast.
        ViewGroup adViewContainer = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, (LinearLayout) adViewContainer, AdConfig.AdPlacement.DEFAULT);


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured so the web client can expand and collapse its action view as pages start and
        // finish.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);

    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads a banner into the same container used in onCreate.
        ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, (LinearLayout) bannerContainer, AdConfig.AdPlacement.DEFAULT);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's own history, and the activity handles it only
        // when there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any item other than refresh goes to the superclass; refresh is consumed even if webView
        // is null.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (webView != null) {
            webView.reload();
        }
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView's own processing and stops cookie syncing while the activity is not
        // in the foreground; onResume reverses both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // A result is treated as the geolocation answer only when the code is 1 and a request is
        // still pending; anything else goes to the superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        } else {
            // Access is granted only if the array is non-empty and every entry is granted. For
            // example {GRANTED, DENIED} gives false, and an empty array also counts as denied.
            if (grantResults.length>0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else granted = false;

            // The last argument asks the WebView not to remember the decision, so the page can
            // prompt again later. Clearing the pending pair afterwards sends later unrelated
            // results to the superclass.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;

        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // This bundle is what onCreate restores when the activity is recreated.
        webView.saveState(bundle);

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
        // Supplies the layout that onCreate looks up webView1 and contentAdLayout in.
        setContentView(R.layout.webview_main);

    }
    /**
     * Decides how each navigation is handled. lastUrl records the most recent target so a later
     * about:blank request can replay it.
     */
    private final class UrlWebViewClient extends WebViewClient {
        String lastUrl;
        private UrlWebViewClient() {
            lastUrl = "";

        }
        /**
         * Records the target in lastUrl before trying, so a blank-page replay retries this intent.
         * Any exception gives false and shows the given message, unless the resource id is 0.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackResId) {
            boolean launched = true;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                launched = false;

                if (fallbackResId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
                }
            }
            return launched;
        }

        /**
         * The scheme is passed along as the label for IntentHelper.createIntent; any failure shows
         * the generic no-app toast.
         */
        private boolean launchUriIntent(Uri uri, String label) {
            lastUrl = uri.toString();
            try {
                Intent createIntent = IntentHelper.createIntent(uri, label);
                startActivity(createIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        /**
         * Returns true when the URL has been dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in a fixed order: app links, then tel, sms,
         * mailto, geo, market and vnd.youtube, then either the external branch or the asset and
         * blank-page checks.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // The link counts as handled even if opening it fails; the user only sees a toast.
                if (!IntentHelper.openAppLink(Html95109.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            }

            if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in rather than placing a call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // When externalAppHandling is true, sms links skip this and fall through to the
            // external branch below.
            if (!externalAppHandling) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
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


            // Every path through this block returns, so the asset and blank-page checks after it
            // run only when externalAppHandling is false. URLs that UriUtils says belong in the
            // WebView load in place; others are converted and opened outside.
            if (externalAppHandling) {
                String externalUrl = uriString;
                Uri normalizedUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = externalUrl;
                        return false;
                    } else {
                        normalizedUri = IntentFactory.toExternalUri(uri);
                        externalUrl = normalizedUri.toString();

                    }
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // The toast names the converted URI when conversion succeeded and the original
                    // otherwise. Every catch path returns true, so the WebView never loads a URL
                    // whose handling threw.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                         UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))
                        }), Toast.LENGTH_SHORT).show();

                    } else if (normalizedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                        UriUtils.toDisplayString(normalizedUri)}), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                        UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
            }


            // This asset URL always loads in the WebView and does not replace lastUrl.
            if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            }




            // A blank page replays the last URL, handing app schemes back to this handler
            if (BLANK_PAGE_URL.equalsIgnoreCase(uriString)) {
                // App schemes go back through this handler so their intent is launched again; any
                // other last URL is reloaded in the WebView. Both cases return true, so the blank
                // page itself is never shown.
                Uri parsedUri = Uri.parse(lastUrl);
                boolean isAppScheme = false;
                if (parsedUri != null) {
                    String parsedScheme = parsedUri.getScheme();
                    isAppScheme = "andromo".equals(parsedScheme) || "tel".equals(parsedScheme) || "mailto".equals(parsedScheme) || "geo".equals(parsedScheme) || "market".equals(parsedScheme) || "vnd.youtube".equals(parsedScheme) || "sms".equals(parsedScheme) || "smsto".equals(parsedScheme);
                }


                if (isAppScheme) {
                    handleUrlLoading(view, parsedUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary web and asset URLs are remembered and left to the WebView.
                lastUrl = uriString;
                return false;
            }
        }
        @Override
        public final void onLoadResource(WebView webView, String url) {

        }
        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Ends the loading state started in onPageStarted and flushes cookies to storage after
            // each page.
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }
        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // Setting the flag before starting the animation lets a menu inflated later still see
            // the load in progress.
            pageLoading = true;
            startRefreshAnimation();

        }
        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

        }
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }
        /**
         * The request-based overload is used from API 24; the string overload below serves older
         * versions. Both share handleUrlLoading.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrlLoading(webView, webResourceRequest.getUrl());
        }
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed so nothing loads, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(webView, Uri.parse(url));
        }
    }


    /**
     * Grows web storage on demand and bridges page geolocation requests to Android runtime
     * permissions.
     */
    private final class LocationChromeClient extends WebChromeClient {
        private LocationChromeClient() {

        }
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated need, so an estimate of 5 MB sets the quota to 10 MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback) {
            // With geolocation off the request is refused at once and nothing is kept pending.
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer immediately
                // without asking the user.
                if ((ContextCompat.checkSelfPermission(Html95109.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html95109.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    geoCallback.invoke(origin, true, false);
                } else {
                    // Stored before any request so onRequestPermissionsResult or the dialog can
                    // answer the page later.
                    pendingGeoCallback = geoCallback;
                    pendingGeoOrigin = origin;
                    // A rationale dialog is shown only when the system advises one for either
                    // permission; OK then triggers the permission request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95109.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95109.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String locationPermissionRequestMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Any other button leaves the callback unanswered.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95109.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel refuses the page's request without asking the
                                        // system for permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        new AlertDialog.Builder(Html95109.this).setMessage(locationPermissionRequestMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap also refuses the
                            // request.
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        // Without a rationale the system prompt appears directly, and its answer
                        // arrives in onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Html95109.this, locationPermissions, 1);

                    }
                }
            } else {
                geoCallback.invoke(origin, false, false);
            }
        }
    }
}
