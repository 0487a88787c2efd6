/*
 * Shows bundled HTML pages from the app's Html95190 asset folder, or a start URL from resources,
 * in a WebView with JavaScript, DOM storage and databases turned on. onCreate sets up the WebView
 * and installs two inner clients: ArchiveChromeClient handles storage quota and location prompts,
 * and ArchiveWebViewClient decides which links leave the WebView for other apps. The page-loading
 * flag and refresh menu item are shared between the menu code and the page callbacks, which show
 * or hide a loading indicator. A page's location request is held in the pending callback and
 * origin fields until onRequestPermissionsResult answers it under request code 1.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import com.syteza.htmlarchive.*;

public class Html95190 extends AndromoActivity
{
    /**
     * Fine and coarse location are requested together, and the page gets location only when both
     * are granted.
     */
    private static String [] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * One helper is shared by all instances, and isParentReachable asks it for reachability with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker permissionHelper = new AndromoActivity.ParentChecker();
    /**
     * Set in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they rely
     * on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;
    int requestCode = -1;

    private int savedIndex = -1;
    /**
     * When false, sms and smsto links go to openExternalIntent and ordinary links load in the
     * WebView. When true, any link that does not match a special scheme is sent to an outside app
     * unless UriUtils.shouldLoadInWebView keeps it.
     */
    private boolean externalOpenEnabled = false;
    /**
     * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it because the menu
     * can be built after a load has already started.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView setting and the prompt handling. While false, every page location
     * request is denied without asking the user.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * This field and the next hold an unanswered page location request while a permission dialog
     * is open. onRequestPermissionsResult handles the result only when both are non-null;
     * otherwise it passes the result to super.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName)
    {
        if (this.webView != null)
        {
            try
            {
                // getMethod finds only public methods. Any lookup or call failure is ignored, so a
                // missing method makes this a no-op.
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }

        }
    }

    // Returns true if the file URL does not step out of the page's asset folder.
    private static boolean isAssetPageUrl(String url)
    {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // A URL that is not a file URL, or has no path, is rejected before the folder check.
        if (!"file".equals(uri.getScheme()) || (path == null))
        {
            return false;
        }
        // Backslashes are turned into slashes before splitting, so "..\" also counts as a parent
        // step. For example, "/android_asset/Html95190/a/../../x" yields a ".." segment and is
        // rejected.
        for (String segment : path.replace('\\', '/').split("/"))
        {
            if ("..".equals(segment))
            {
                return false;
            }
        }
        return path.startsWith("/android_asset/Html95190");
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator. The call does
     * nothing before the menu exists.
     */
    protected final void showRefreshing()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }



    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95190_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        Resources lRes = getResources();
        // The parent class names come from the activity_000_classes string array resource.
        String parentList[] = lRes.getStringArray(R.array.activity_000_classes);
        return parentList;
    }



    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return permissionHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95190_activity_title);

        // createInstance must come before the CookieSyncManager.getInstance calls in onPause,
        // onResume and onPageFinished.
        CookieSyncManager.createInstance(this);
        this.webView = ((WebView)findViewById(R.id.webView1));

        this.webView.setWebChromeClient(new ArchiveChromeClient());

        if (this.geolocationEnabled)
        {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // In the mixed content compatibility mode the WebView decides which
            // insecure subresources a secure page may load.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Third-party cookies are accepted for this WebView on Lollipop and later.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugins are enabled only above API level 7 (ECLAIR_MR1).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // The on-screen zoom buttons stay hidden even when zoom is enabled, so only pinch zoom is
        // available.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        this.webView.setDownloadListener(new DownloadListener()
        {
            // First tries any app that can view the URL with its MIME type. If none exists, it
            // falls back to IntentHelper.openUrl, and shows a toast only when that also finds no
            // app.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent localIntent = new Intent(Intent.ACTION_VIEW);
                localIntent.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(localIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        com.syteza.htmlarchive.IntentHelper.openUrl(Html95190.this.webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        Toast.makeText(Html95190.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Starts empty and may become null, since getStringExtra returns null when the extra is
        // absent. The checks below handle both cases.
        String navigationPage = "";
        Intent intent = getIntent();
        if ( intent != null )
        {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if (savedInstanceState == null && (navigationPage != null) && (!navigationPage.equals("")) && isAssetPageUrl("file:///android_asset/Html95190" + navigationPage))
        {
            String url = "file:///android_asset/Html95190" + navigationPage;
            this.webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            this.webView.restoreState(savedInstanceState);
        }
        else
        {
            this.webView.loadUrl(getString(R.string.Html95190_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // An ad is loaded into the content ad layout on creation. onDelayedAdLoad loads again into
        // the same layout.
        com.syteza.htmlarchive.AdLoader.loadAd(this, contentAdLayout, com.syteza.htmlarchive.AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        this.refreshItem = menu.findItem(R.id.refresh);

        // A page load that began before the menu existed shows its indicator now.
        if (this.pageLoading)
        {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        com.syteza.htmlarchive.AdLoader.loadAd(this, contentAdLayout, com.syteza.htmlarchive.AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps back through WebView history first, and leaves the
        // default handling, which closes the activity, for when there is no history left.
        if ((keyCode != KeyEvent.KEYCODE_BACK) || (!this.webView.canGoBack()))
        {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * Refresh reloads the current page. It returns true even when there is no WebView, so the
     * event is still consumed.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause()
    {
        super.onPause();
        // The WebView pauses before cookie syncing stops. onResume does the reverse.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 is the only code ArchiveChromeClient uses for location.
        if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is granted only when every result is PERMISSION_GRANTED. An empty result
        // array, as from an interrupted request, counts as a denial.
        boolean hasPermission = grantResults.length > 0;
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
            {
                hasPermission = false;
                break;
            }
        }
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, hasPermission, false);
        // Clearing the pending pair means a later result with the same code is not routed to a
        // callback that was already answered.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This saves the WebView history that onCreate restores when the activity is recreated.
        this.webView.saveState(outState);
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    private final class ArchiveChromeClient extends WebChromeClient
    {
        private ArchiveChromeClient()
        {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size and ignores the current quota. For example, an
            // estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        /**
         * Denies when location is off and allows when both permissions are already held. Otherwise
         * it stores the callback and origin, then either requests the permissions directly or
         * first shows an explanation dialog. The final false argument of invoke means the answer
         * is not retained.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (!Html95190.this.geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95190.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html95190.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                callback.invoke(origin, true, false);
                return;
            }

            Html95190.this.pendingGeoCallback = callback;
            Html95190.this.pendingGeoOrigin = origin;

            // When the system sees no need to explain either permission, the request goes out at
            // once without the dialog.
            if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html95190.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html95190.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
            {
                ActivityCompat.requestPermissions(Html95190.this, locationPermissions, 1);
                return;
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        // Declining or
                        // cancelling the dialog denies the page's location request.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95190.this, Html95190.locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Html95190.this.pendingGeoCallback.invoke(Html95190.this.pendingGeoOrigin, false, false);
                    }
                }
            };
            // Pressing OK requests the permissions, while Cancel or dismissing the dialog with
            // back denies the page.
            new android.support.v7.app.AlertDialog.Builder(Html95190.this).setMessage(Html95190.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public final void onCancel(DialogInterface dialog)
                {
                    Html95190.this.pendingGeoCallback.invoke(Html95190.this.pendingGeoOrigin, false, false);
                }
            }).create().show();
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient
    {
        /**
         * Holds the URL most recently handled. When about:blank arrives, shouldOpenUrl replays or
         * reloads it.
         */
        String lastUrl = "";

        private ArchiveWebViewClient()
        {
        }

        private boolean launchIntent(String action, Uri uriForAction, int failMessageId)
        {
            // Recorded before the attempt, so a later about:blank can replay this intent even if
            // it failed.
            this.lastUrl = uriForAction.toString();
            try
            {
                Intent theIntent = new Intent(action, uriForAction);
                startActivity(theIntent);
                return true;
            }
            catch (Exception e)
            {
                // A message id of zero suppresses the toast on failure.
                if (failMessageId != 0)
                {
                    Toast.makeText(Html95190.this.getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean openExternalIntent(Uri url, String openType)
        {
            this.lastUrl = url.toString();

            try
            {
                // The URL scheme is passed as the open type for IntentHelper.createIntent. Any
                // failure shows the generic no-app toast.
                Intent theIntent = IntentHelper.createIntent(url, openType);
                startActivity(theIntent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(Html95190.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load.
         * Checks run in order: app links, then tel, then sms and smsto while external opening is
         * off, then mailto, geo, market and vnd.youtube, then external mode, and finally
         * in-WebView handling.
         */
        private boolean shouldOpenUrl(WebView view, Uri url)
        {
            boolean retVal = false;
            String scheme = url.getScheme();
            String urlStr = url.toString();

            // App links are always consumed, whether or not they open, and a failure shows a toast
            // naming the link.
            if ((UriUtils.isAppLink(url)))
            {
                if (!(IntentHelper.openAppLink(Html95190.this, url)))
                {
                    Toast.makeText(Html95190.this.getApplicationContext(), Html95190.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(url) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url.toString();
                return true;
            }

            if ("tel".equals(scheme))
            {
                // The tel link becomes a dial URI, and ACTION_DIAL opens the dialer with the
                // number filled in.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
                retVal = true;
            }
            else
            {
                // While external opening is on, sms and smsto skip this branch and reach the
                // external-mode branch below.
                if ((!Html95190.this.externalOpenEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
                {
                    openExternalIntent(IntentFactory.prepareUri(url, 5432), scheme);
                    retVal = true;
                }
                else if ("mailto".equals(scheme))
                {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
                    retVal = true;
                }
                else if ("geo".equals(scheme))
                {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
                    retVal = true;
                }
                else if ("market".equals(scheme))
                {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
                    retVal = true;
                }
                else if ("vnd.youtube".equals(scheme))
                {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
                    retVal = true;
                }
                else if (Html95190.this.externalOpenEnabled)
                {
                    Uri nUri = null;
                    String nUrlStr = null;
                    try
                    {
                        // Returning false here lets the WebView load the URL itself.
                        if (UriUtils.shouldLoadInWebView(url))
                        {
                            this.lastUrl = urlStr;
                            return retVal;
                        }

                        nUri = IntentFactory.toExternalUri(url);
                        nUrlStr = nUri.toString();

                        try
                        {
                            // A missing app shows a toast, but the link is still consumed, so the
                            // WebView does not load it.
                            IntentHelper.openUrl(view.getContext(), nUrlStr);
                            retVal = true;
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(Html95190.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            retVal = true;
                        }
                        this.lastUrl = nUrlStr;
                    }
                    catch (Exception e)
                    {
                        // Any exception is reported with the best available form of the link: the
                        // original link formatted for display, the converted URI if conversion got
                        // that far, or else the original link. Every path consumes the link.
                        if (UriUtils.shouldLoadInWebView(url))
                        {
                            Toast.makeText(Html95190.this.getApplicationContext(), Html95190.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(url)) }), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlStr;
                            retVal = true;
                        }
                        else if (nUri != null)
                        {
                            Toast.makeText(Html95190.this.getApplicationContext(), Html95190.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(nUri) }), Toast.LENGTH_SHORT).show();
                            this.lastUrl = nUrlStr;
                            retVal = true;
                        }
                        else
                        {
                            Toast.makeText(Html95190.this.getApplicationContext(), Html95190.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(url) }), Toast.LENGTH_SHORT).show();
                            this.lastUrl = urlStr;
                            retVal = true;
                        }
                    }
                }
                else
                {
                    // This webkit asset URL passes straight through to the WebView.
                    if ("file:///android_asset/webkit/".equals(urlStr))
                    {
                        retVal = false;
                    }
                    else if ("about:blank".equalsIgnoreCase(urlStr))
                    {
                        // The last handled URL decides what to do. If its scheme is one sent to
                        // other apps, it is routed through shouldOpenUrl again; otherwise the
                        // WebView loads it. For example, after "mailto:x" was launched, a
                        // following about:blank relaunches the mail intent.
                        Uri uri = Uri.parse(this.lastUrl);
                        boolean reloadingPreviousScheme = false;
                        if (uri != null)
                        {
                            scheme = uri.getScheme();
                            reloadingPreviousScheme = ("andromo".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) || ("geo".equals(scheme)) || ("market".equals(scheme)) || ("vnd.youtube".equals(scheme)) || ("sms".equals(scheme)) || ("smsto".equals(scheme));
                        }

                        if (reloadingPreviousScheme)
                        {
                            shouldOpenUrl(view, uri);
                        }
                        else
                        {
                            view.loadUrl(this.lastUrl);
                        }
                        retVal = true;
                    }
                    else
                    {
                        // Any other URL is recorded and loaded by the WebView.
                        this.lastUrl = urlStr;
                        retVal = false;
                    }
                }
            }
            return retVal;
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        public final void onPageFinished(WebView view, String url)
        {
            // Clears the loading flag, collapses the refresh indicator, and flushes cookies to
            // storage once the page is done.
            Html95190.this.pageLoading = false;
            if (Html95190.this.refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95190.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Marks the page as loading and shows the indicator whenever a page load begins.
            Html95190.this.pageLoading = true;
            Html95190.this.showRefreshing();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and later and passes the request URL straight to shouldOpenUrl. The
         * String overload below serves older versions.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return shouldOpenUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String strUrl)
        {
            // A null or empty URL is consumed and recorded as lastUrl, so nothing is loaded.
            if ((strUrl == null) || (strUrl.equals("")))
            {
                this.lastUrl = strUrl;
                return true;
            }
            Uri url = Uri.parse(strUrl);
            return shouldOpenUrl(view, url);
        }
    }
}
