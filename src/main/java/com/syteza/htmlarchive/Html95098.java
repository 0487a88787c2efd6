/*
 * Shows a bundled HTML page in a WebView inside a toolbar activity. Each link the page follows is
 * either loaded in the WebView or handed to another app through an intent. onCreate sets up the
 * WebView (JavaScript, storage, zoom, cookies) and attaches WebPageClient for navigation and
 * ChromeClient for storage quota and geolocation prompts. It then loads a page taken from the
 * launching intent, from saved state or from a string resource. WebPageClient records lastUrl so
 * an about:blank navigation can replay it. A geolocation prompt that needs runtime permission
 * keeps its callback and origin in fields until onRequestPermissionsResult answers it.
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
import android.support.v7.app.AlertDialog;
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

public class Html95098 extends AndromoActivity {

    /**
     * Both location permissions are requested together, and a page gets location without a request
     * only when both are already held.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    WebView webView;
    MenuItem refreshItem;

    int unusedIndex = -1;
    private int initialIndex = -1;

    /**
     * When true, web links that UriUtils does not mark for in-WebView loading are handed to
     * another app, and sms or smsto links skip their own handler and reach that branch instead.
     */
    private boolean openExternally = false;

    /**
     * Set when a page starts and cleared when it finishes. onCreateOptionsMenu reads it because
     * the menu can be built after a load has already begun.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether ChromeClient grants
     * location to a page; while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;

    /**
     * Geolocation callback and origin waiting for the runtime permission result; both are null
     * when no prompt is pending.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Shared by every instance; isParentReachable passes it this activity and a key to decide
     * whether the parent can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker ( );

    @Override
    public String[] getParentClassNamesArray() {

        return getResources ( ).getStringArray ( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString ( R.string.Html95098_activity_title );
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
    public void onCreate(Bundle savedInstanceState) {

        // The base class runs first, so the layout from setContentView exists before findViewById
        // looks up the WebView and ad container below.
        super.onCreate ( savedInstanceState );

        setToolbarTitle(R.string.Html95098_activity_title);

        CookieSyncManager.createInstance ( this ); // Required for cookie management

        // Both clients are attached before any loadUrl or restoreState call, so the very first
        // navigation already goes through WebPageClient.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient ( new ChromeClient ( ) );
        // Only the WebView setting depends on the flag here; ChromeClient checks the same flag
        // again when a page asks for location.
        if ( geolocationEnabled ) {
            webView.getSettings ( ).setGeolocationEnabled ( true );
        }
        webView.setWebViewClient(new WebPageClient( ));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for a package a.b it becomes
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies use API 21 methods, so they are set only from
        // Lollipop on.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on versions newer than ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls ( zoomEnabled );
        // Pinch zoom stays active while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls ( false );
        webView.getSettings().setSupportZoom ( zoomEnabled );
        webView.getSettings().setLoadWithOverviewMode ( zoomEnabled );
        webView.getSettings().setUseWideViewPort ( zoomEnabled );

        webView.setDownloadListener(new DownloadListener () {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {

                    startActivity(i);
                } catch (android.content.ActivityNotFoundException ex) {

                    try {
                        IntentHelper.openUrl (webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Stays empty unless the navigation-page extra was applied, and the check below uses that
        // to choose between restoring state and loading the default page.
        String pageUrl = "";

        Intent i = getIntent();
        if ( i != null ) {

            String navigationPage = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
            if ( savedInstanceState == null && navigationPage != null && !navigationPage.equals("") ) {

                pageUrl = "file:///android_asset/Html95098" + navigationPage;
                webView.loadUrl(pageUrl);
            }
        }

        if ( pageUrl.equals("") ) {
            // Saved WebView state is restored when the activity is recreated; an explicit page is
            // loaded only on a fresh start.
            if (savedInstanceState != null) {

                webView.restoreState(savedInstanceState);
            } else {

                webView.loadUrl(getString(R.string.Html95098_webview_content));
            }
        }

        // Load the content ads
        AdLoader.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // refreshItem is taken from each newly inflated menu. If a load is already running, its
        // action view is expanded at once so progress shows.
        getMenuInflater ( ).inflate ( R.menu.webview_options_menu, menu );

        refreshItem = menu.findItem(R.id.refresh);

        if ( loading ) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu ( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId ( ) ) {

            case R.id.refresh:

                if ( webView != null ) {

                    // The null check keeps a refresh pressed without a WebView from throwing; the
                    // case still returns true so the base class does not also handle it.
                    webView.reload();
                }

                return true;
            default:

                return super.onOptionsItemSelected ( item );
        }
    }

    @Override
    public void onDelayedAdLoad() {

        // Ads are requested in onCreate and again here when the base class signals a delayed load,
        // into the same layout.
        super.onDelayedAdLoad();

        // Load the content ads
        AdLoader.loadAd( this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView() {

        setContentView ( R.layout.webview_main );
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop ( );
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Resumes WebView processing through reflection; any lookup or invocation failure is
        // swallowed by invokeWebViewMethod.
        invokeWebViewMethod("onResume");

        // Cookie syncing runs only while the activity is in the foreground; this startSync pairs
        // with the stopSync in onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {

        super.onPause();
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy ( );
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed ( );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first steps through the WebView history, and the key reaches the base class only
        // when there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {

            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Requests other than the location code go straight to the base class.
        switch (requestCode) {

            // Handled here only while a WebView geolocation prompt is waiting; otherwise it is
            // passed on.
            case REQ_LOC_PERM:{

                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null) {

                    // Starts false when the result array is empty, so a cancelled request counts
                    // as a denial. Otherwise every entry must be granted; for example, results of
                    // granted and denied give false.
                    boolean grantedAllPermissions = grantResults.length > 0;
                    for (int grantResult : grantResults) {

                        if (grantResult != PackageManager.PERMISSION_GRANTED) {

                            grantedAllPermissions = false;
                            break;
                        }
                    }

                    // The last argument false tells the WebView not to retain the answer. Clearing
                    // both fields means a later location result with no pending prompt goes to the
                    // base class.
                    geoCallback.invoke(geoOrigin, grantedAllPermissions, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {

        super.onSaveInstanceState( savedInstanceState );
        // This saves the WebView history that onCreate restores when the activity is recreated.
        webView.saveState(savedInstanceState);

    }

    /**
     * Looks up a public no-argument WebView method by name and invokes it. It does nothing when
     * webView is null, and all three reflection failures are ignored, so a missing method has no
     * effect.
     */
    private void invokeWebViewMethod(String methodName) {

        if (webView != null) {

            try {

                WebView.class.getMethod(methodName).invoke(webView);

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    /**
     * Expanding the refresh item's action view shows loading. It does nothing until the menu
     * exists, and onPageFinished collapses it again.
     */
    protected final void showRefreshing() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * For each navigation, returns false to let the WebView load it or true when this class has
     * handled it, and records lastUrl along the way.
     */
    private final class WebPageClient extends WebViewClient {

        /**
         * Starts empty and holds the last URL routed or loaded. The about:blank branch reads it to
         * replay a diverted link or reload the last page.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Besides updating the menu, the flag lets a menu inflated mid-load show progress.
            loading = true;
            showRefreshing();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            loading = false;

            if (refreshItem != null) {

                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies set by the finished page to storage, in addition to the periodic sync
            // started in onResume.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is swallowed: it returns true so nothing loads, and lastUrl
            // takes the same value.
            if ( url == null || url.equals ( "" ) ) {

                lastUrl = url;
                return true;
            }

            Uri u = Uri.parse(url);
            return shouldHandleUrl(view, u);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            // The API 24 form passes the request's Uri straight to shouldHandleUrl without the
            // empty-URL check of the String form.
            return shouldHandleUrl(view, request.getUrl());
        }

        private boolean shouldHandleUrl(WebView view, Uri u) {

            // Checks run in a fixed order: app links, tel, sms and smsto, mailto, geo, market,
            // vnd.youtube, the openExternally branch, the webkit asset page, about:blank, and then
            // everything else. Because openExternally is tested late, the listed schemes go to
            // their intents in either mode. For example, mailto:x@y starts a VIEW intent and
            // returns true, while an https link with openExternally false sets lastUrl and returns
            // false.
            String urlScheme = u.getScheme ( );
            String url = u.toString ( );

            if ( UriUtils.isAppLink(u) ) {

                if ( !IntentHelper.openAppLink(Html95098.this, u)) {

                    Toast.makeText(getApplicationContext(), getString ( R.string.failed_to_open_url, UriUtils.toDisplayString(u) ), Toast.LENGTH_SHORT).show();
                }

                lastUrl = u.toString ( );
                return true;
            } else if ("tel".equals ( urlScheme ) ) {

                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; UriUtils first converts the link with toDialUri.
                startActivityForUrl(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(u), 5432), R.string.dialer_not_available);
                return true;
            } else if ( !openExternally && ( "sms".equals ( urlScheme ) || "smsto".equals ( urlScheme ) ) ) {

                // The scheme name itself is passed on as the template argument that createIntent
                // receives.
                openIntentUri(IntentFactory.prepareUri(u, 5432), urlScheme);
                return true;
            } else if ( "mailto".equals ( urlScheme ) ) {

                startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ( "geo".equals ( urlScheme ) ) {

                startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ( "market".equals ( urlScheme ) ) {

                startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ( "vnd.youtube".equals ( urlScheme ) ) {

                startActivityForUrl(Intent.ACTION_VIEW, IntentFactory.prepareUri(u, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if ( openExternally ) {

                // i is set only after the conversion succeeds, so the catch block can tell whether
                // the failure came before or after the external Uri existed.
                Uri i = null;

                try {

                    // Links that UriUtils marks for the WebView stay in the app even in external
                    // mode.
                    if (UriUtils.shouldLoadInWebView(u)) {

                        lastUrl = url;
                        return false;
                    }

                    i = IntentFactory.toExternalUri ( u );
                    String s = i.toString ( );
                    try {

                        // A missing app is handled here with a toast and still returns true; any
                        // other exception reaches the outer catch.
                        IntentHelper.openUrl(view.getContext(), s);
                    } catch (ActivityNotFoundException ex) {

                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = s;
                    return true;
                } catch ( Exception e ) {

                    // Each failure branch shows a toast naming the most useful form of the link.
                    // Every path returns true, so the WebView never loads a link that failed here.
                    if ( UriUtils.shouldLoadInWebView ( u ) ) {

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(u))), Toast.LENGTH_SHORT).show();
                    } else if ( i != null ) {

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(i)), Toast.LENGTH_SHORT).show();
                        lastUrl = i.toString();
                        return true;
                    } else {

                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(u)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            } else if ( "file:///android_asset/webkit/".equals ( url ) ) {

                // The webkit asset page is left for the WebView to load itself.
                return false;
            } else if ( "about:blank".equalsIgnoreCase(url) ) {

                // about:blank is treated as the trace of a diverted navigation. If lastUrl used
                // one of the intent schemes or andromo, that Uri is routed again through
                // shouldHandleUrl; otherwise lastUrl is reloaded. For example, lastUrl tel:123
                // reopens the dialer, while an https lastUrl is loaded in the WebView, and
                // about:blank itself is never shown.
                Uri lu = Uri.parse(lastUrl);
                boolean lastWasUri = false;
                String lastUrlScheme = "";

                if ( lu != null ) {

                    lastUrlScheme = lu.getScheme();
                    if ( "andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme)
                            || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)
                            || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme) ) {

                        lastWasUri = true;
                    }
                }

                if ( lastWasUri ) {

                    shouldHandleUrl(view, lu);
                } else {

                    view.loadUrl(lastUrl);
                }

                return true;
            } else {

                // Any other URL loads in the WebView and becomes the page that a later about:blank
                // reloads.
                lastUrl = url;
                return false;
            }
        }

        private boolean openIntentUri(Uri u, String msgIntentTemplate) {

            // lastUrl is recorded before the attempt, so about:blank can replay the link even when
            // starting the activity fails. Any exception shows a generic toast and returns false.
            lastUrl = u.toString ( );
            try {

                Intent i = IntentHelper.createIntent(u, msgIntentTemplate);
                startActivity(i);

                return true;
            } catch ( Exception e ) {

                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        private boolean startActivityForUrl(String action, Uri u, int errorMessageRes) {

            // Like openIntentUri, it records lastUrl first; an errorMessageRes of 0 suppresses the
            // toast when the intent cannot be started.
            lastUrl = u.toString ( );
            try {

                Intent i = new Intent(action, u);
                startActivity(i);

                return true;
            } catch ( Exception e ) {

                if ( errorMessageRes != 0 ) {

                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQ_LOC_PERM = 1;

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseId, long currentQuote, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Each time the quota is exceeded it grants twice the estimated size; an estimate of 5
            // MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // Three outcomes: with geolocation off the prompt is denied at once, with both
            // permissions held it is granted, and otherwise the callback is parked and permission
            // is requested. A rationale dialog comes first when Android says one is warranted for
            // either permission.
            if (geolocationEnabled) {

                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95098.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95098.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Location permissions were granted
                    callback.invoke(origin, true, false);

                } else {

                    // Parked before either request path, because both the permission result and
                    // the dialog buttons answer through these fields.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95098.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html95098.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html95098.this, locationPermissions, REQ_LOC_PERM);
                    } else {

                        // Display an explanation first before asking for permission.
                        String resultMessage = getString(R.string.location_permission_request);

                        // OK continues to the system request, whose answer arrives in
                        // onRequestPermissionsResult. Cancel denies the parked prompt directly.
                        DialogInterface.OnClickListener acceptOrCancelListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(Html95098.this, locationPermissions, REQ_LOC_PERM);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button, for example with back, also
                        // denies the prompt.
                        DialogInterface.OnCancelListener readyListener = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Html95098.this);
                        builder.setMessage(resultMessage).setPositiveButton(android.R.string.ok, acceptOrCancelListener).setNegativeButton(android.R.string.cancel, acceptOrCancelListener).setOnCancelListener(readyListener);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } else {

                callback.invoke(origin, false, false);
            }
        }
    }

}
