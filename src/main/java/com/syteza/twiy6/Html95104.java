/*
 * Hosts a WebView that shows bundled HTML pages and decides, link by link, whether a URL loads in
 * the view or goes to another app through an intent. ArchiveWebViewClient routes each navigation
 * through handleUrl, which records the last handled URL in its currentUrl so a later about:blank
 * can reload or re-dispatch it. ArchiveChromeClient answers page location prompts, and a prompt
 * that needs runtime permission waits in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult completes it. Page start and finish events drive the refresh menu
 * item's animation through pageLoading. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and save and restore its history.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95104 extends AndromoActivity
{
    /**
     * Both location permissions are asked for together under request code 1, which
     * onRequestPermissionsResult checks to find replies for a pending page prompt.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    int defaultIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrl sends web links to an outside app unless UriUtils.shouldLoadInWebView
     * keeps them, and sms or smsto links take the general scheme checks instead of
     * openUriWithHandler.
     */
    private boolean openInExternalApp = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can still start
     * the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every answer given in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
     * together.
     */
    private boolean zoomEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use of it is null-checked.
     */
    MenuItem refreshItem;

    WebView webView;

    private final class ArchiveChromeClient extends WebChromeClient
    {
        private ArchiveChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs, so a 5 MB estimate yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // When location is off, the else branch denies the origin at once without asking the
            // user.
            if (geolocationEnabled) {
                boolean shouldShow = true;
                // Both permissions must already be granted for the origin to be allowed directly;
                // the final false means the answer is not remembered by the WebView.
                if ((ContextCompat.checkSelfPermission(Html95104.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html95104.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are kept in fields because the answer comes later,
                    // either from the dialog or from onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system says a rationale should be shown for either permission, the
                    // direct request is skipped in favour of the explanatory dialog below.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95104.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95104.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                        shouldShow = false;
                    if (shouldShow) {
                        ActivityCompat.requestPermissions(Html95104.this, LOCATION_PERMISSIONS, 1);
                    } else {
                        final String geoPermissionRequest = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95104.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the pending origin; the pending fields are
                                        // left set and are only cleared in
                                        // onRequestPermissionsResult.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Explain why location is needed before asking for it again
                        new android.support.v7.app.AlertDialog.Builder(Html95104.this).setMessage(geoPermissionRequest)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Dismissing the dialog without a button is treated the same
                                    // as Cancel.
                                    @Override public void onCancel(DialogInterface dialogInterface) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    // Calls a no-argument WebView method reflectively, ignoring failures
    private void invokeWebViewMethod(String name) {
        // Nothing happens before onCreate has assigned the view.
        if (webView != null) {
            try {
                // Lookup is by name with no parameter types, so only public no-argument methods
                // are reached; each of the three failures is swallowed and the call simply does
                // nothing.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient
    {
        /**
         * Last URL handled by handleUrl; the about:blank branch reloads or re-dispatches it.
         */
        String currentUrl = "";

        private ArchiveWebViewClient() {
        }

        /**
         * Records the URI before launching, so currentUrl changes even when no app can take the
         * intent; an errorMessageId of 0 means fail without a toast.
         */
        private boolean startActivityForUri(String action, Uri uriToOpen, int errorMessageId) {
            currentUrl = uriToOpen.toString();
            try {
                startActivity(new Intent(action, uriToOpen));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent through IntentHelper from the URI and its scheme; any launch failure
         * shows the generic no-app toast and returns false.
         */
        private boolean openUriWithHandler(Uri uri, String schemeType) {
            currentUrl = uri.toString();
            try
            {
                startActivity(IntentHelper.createIntent(uri, schemeType));
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the URL was handled here and the WebView must not load it, false when
         * the WebView should load it itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriStr = uri.toString();

            // App links are checked first, before any scheme test, and are always consumed even
            // when opening them fails.
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html95104.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] {
                            UriUtils.toDisplayString(uri)
                    }), Toast.LENGTH_SHORT).show();
                }
                currentUrl = uri.toString();
                return true;
            }
            else
            {
                if ("tel".equals(scheme))
                {
                    // tel links open the dialer with the number filled in rather than placing a
                    // call.
                    startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;
                }
                else if (openInExternalApp || (!"sms".equals(scheme)) && (!"smsto".equals(scheme)))
                {
                    if ("mailto".equals(scheme))
                    {
                        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                        return true;
                    }
                    if ("geo".equals(scheme))
                    {
                        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                        return true;
                    }
                    if ("market".equals(scheme))
                    {
                        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    }
                    if ("vnd.youtube".equals(scheme))
                    {
                        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    }
                    // Only reached for schemes not matched above, such as http, https or file,
                    // when the external-app mode is on.
                    if (Html95104.this.openInExternalApp)
                    {
                        String uriToString = null;
                        Uri intentUri = null;
                        try
                        {
                            // Links UriUtils marks for in-view loading still load in the WebView
                            // even in external mode.
                            if (UriUtils.shouldLoadInWebView(uri))
                            {
                                currentUrl = uriStr;
                                return false;
                            }
                            intentUri = IntentFactory.toExternalUri(uri);
                            uriToString = intentUri.toString();
                            try
                            {
                                // A missing handler only shows a toast; the URL still counts as
                                // handled and is recorded.
                                IntentHelper.openUrl(view.getContext(), uriToString);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            currentUrl = uriToString;
                            return true;
                        }
                        catch (Exception e) {
                            if (UriUtils.shouldLoadInWebView(uri)) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                        new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
                            } else if (intentUri != null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                        new Object[] { UriUtils.toDisplayString(intentUri) }), Toast.LENGTH_SHORT).show();
                                currentUrl = uriToString;
                                return true;
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                        new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                            }
                            this.currentUrl = uriStr;
                            return true;
                        }
                    }

                    // This exact asset path is left for the WebView to load without being recorded
                    // in currentUrl.
                    if ("file:///android_asset/webkit/".equals(uriStr))
                    {
                        return false;
                    }

                    // A blank page is replaced: the last URL is reloaded in the view, or, if its
                    // scheme is one this method hands to other apps, it is dispatched again
                    // through handleUrl.
                    if ("about:blank".equalsIgnoreCase(uriStr))
                    {
                        Uri currentUri = Uri.parse(this.currentUrl);
                        boolean isValidScheme = false;
                        if (currentUri != null)
                        {
                            String currentScheme = currentUri.getScheme();
                            isValidScheme = (("andromo".equals(currentScheme)) || ("tel".equals(currentScheme)) || ("mailto".equals(currentScheme)) || ("geo".equals(currentScheme)) || ("market".equals(currentScheme)) || ("vnd.youtube".equals(currentScheme)) || ("sms".equals(currentScheme)) || ("smsto".equals(currentScheme)));
                        }

                        if (!isValidScheme)
                        {
                            view.loadUrl(this.currentUrl);
                        }
                        else
                        {
                            handleUrl(view, currentUri);
                        }

                        return true;
                    }


                }
                else
                {
                    // sms and smsto links go through IntentHelper with their scheme when external
                    // mode is off.
                    openUriWithHandler(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
                // Every URL not consumed above is recorded and loaded by the WebView itself.
                currentUrl = uriStr;
                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            // Clearing the flag and collapsing the action view ends the refresh animation started
            // by onPageStarted.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies set by the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag first lets onCreateOptionsMenu start the animation if the menu is
            // created after loading began.
            pageLoading = true;
            startRefreshAnimation();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is blocked by returning true and is stored as currentUrl as it
            // stands.
            if (urlString != null && !urlString.equals("")) {
                return handleUrl(view, Uri.parse(urlString));
            } else {
                currentUrl = urlString;
                return true;
            }
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }
    }

    protected final void startRefreshAnimation() {
        // Expanding the refresh item's action view is what shows the loading animation; before the
        // menu exists this does nothing.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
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
        return getString(R.string.Html95104_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95104_activity_title);

        // The cookie sync manager must exist before the WebView loads anything, and onPause,
        // onResume and onPageFinished all rely on its instance.
        CookieSyncManager.createInstance(this);

        webView = ((WebView) findViewById(R.id.webView1));

        // Clients are attached before any loadUrl below, so the first navigation already goes
        // through handleUrl and the chrome client.
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // Databases live in the app's own data folder, built from the package name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie settings only exist from Lollipop on, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom stays on while its on-screen controls are hidden, leaving pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are offered to any app that can view the URL with its MIME type; if
                // none exists, IntentHelper opens the plain URL, and if that fails too a toast is
                // shown.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try
                    {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Start page priority: saved state on recreation, then a page path from the intent, then
        // the default content.
        String newUrl = "";
        Intent intentFromSplash = this.getIntent();
        if (intentFromSplash != null) {
            // getStringExtra returns null when the extra is absent, which the null check below
            // covers.
            newUrl = intentFromSplash.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && (newUrl != null) && (!newUrl.equals("")))
        {
            String fileUrl = "file:///android_asset/Html95104" + newUrl;
            webView.loadUrl(fileUrl);
        }
        else if (savedInstanceState != null) {
            // Restored history replaces the intent's page, so a rotation keeps the page the user
            // was on.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95104_webview_content));
        }

        LinearLayout admobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad load runs again from onDelayedAdLoad.
        AdLoader.loadAd(this, admobLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page events can start and stop the refresh animation on this item.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        // The result of super decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout admobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, admobLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back moves through the WebView's history first; only on the first page does it
                // fall through to the default handling.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading fires onPageStarted again, which restarts the refresh animation.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView itself, through the reflective helper, alongside the activity.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is in the background and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only a code-1 reply with a prompt still pending is handled here; anything else goes to
        // super.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allowed = false;
            // An empty result array, which happens when the request is interrupted, leaves allowed
            // false.
            if (grantResults.length > 0) {
                allowed = true;
                // Every entry must be granted, so fine granted but coarse denied still denies the
                // origin.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Clearing the pending prompt makes a later code-1 reply go to super instead of
            // answering a callback already used.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resumes the WebView paused in onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * WebView history goes into the bundle, so onCreate can restore it when the activity is
     * recreated.
     */
    @Override public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        webView.saveState(saveInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the superclass inflates; onCreate finds webView1 and contentAdLayout
        // in it.
        setContentView(R.layout.webview_main);
    }
}
