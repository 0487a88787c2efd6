/*
 * Shows one screen built around a WebView. It loads either a page bundled in the app's assets or a
 * URL from resources, keeps its history when the activity is recreated, and hands many link
 * schemes and downloads to other apps. onCreate configures the WebView and attaches ChromeClient,
 * which handles database quota and geolocation prompts. It also attaches PageViewClient, which
 * tracks page loads and routes each navigation through handleUrl. PageViewClient sets the shared
 * loading flag, which the refresh menu item reads to show progress. A geolocation prompt parks its
 * callback and origin in pendingCallback and pendingOrigin until onRequestPermissionsResult
 * answers it and clears them.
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

public class Html95044 extends AndromoActivity
{
    /**
     * Both permissions are requested together, and the prompt is answered with "allow" only when
     * every one of them is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * onRequestPermissionsResult uses this code to tell the location request apart from other
     * requests, which it passes to the superclass.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Static, so every instance of the activity shares one checker, used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;
    int menuIndex = -1;
    private int pendingIndex = -1;

    /**
     * When true, handleUrl sends links that should not load in the WebView to other apps. The
     * dedicated sms/smsto branch then no longer applies, and those links take the external-link
     * path instead.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created mid-load can restore the
     * refresh indicator.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; when false, every origin
     * that asks for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * A single switch for the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingOrigin when a prompt needs a runtime permission, and read and
     * cleared together once the result arrives; both must be non-null for that path to run.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, so callers need no
     * API-level checks. If webView is null, the method is absent, or the call throws, nothing
     * happens.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(name).invoke(webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
            {
                // do nothing
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95044_activity_title);

        // The CookieSyncManager instance must exist before getInstance is called in onResume,
        // onPause and onPageFinished.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are attached before any loadUrl, so the first page's callbacks already
        // reach them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name p as /data/data/p/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control exist only from Lollipop (API 21)
        // onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
        // The plugin state is set only on API levels above ECLAIR_MR1 (API 7).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when zoomEnabled is true, but the on-screen zoom buttons are
        // always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved here. They are first offered to an app that views the URL with
        // its MIME type, then the plain URL is opened, and if neither works a toast is shown.
        webView.setDownloadListener(new DownloadListener()
        {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // could not find an app to handle this intent, open the URL instead
                    try
                    {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException activityNotFoundException)
                    {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is missing, so the null check below is needed
        // as well as the empty check.
        String page = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Three cases: a fresh start with a non-empty extra loads a bundled asset; a recreation
        // restores the saved history, even if the extra is present; a fresh start without an extra
        // loads the URL from string resources.
        if (savedInstanceState == null && page != null && !page.equals(""))
        {
            String url = "file:///android_asset/Html95044" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html95044_webview_content));
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be created after onPageStarted has already fired, so the indicator is
        // started here if a load is still in progress.
        if (loading)
        {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history, and only when there is nothing left to go back to
        // does the superclass handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Every item except refresh goes to the superclass; refresh is consumed even when webView
        // is null.
        if (id != R.id.refresh)
        {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null)
        {
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pauses the WebView and stops cookie syncing; onResume undoes both in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Make sure it's our original LOCATION request.
        if (requestCode == PERMISSIONS_REQUEST_LOCATION &&
                pendingCallback != null && pendingOrigin != null)
        {
            // Granted only if the array is non-empty and every entry is granted; an empty array,
            // as from an interrupted request, denies. Example: [GRANTED, DENIED] gives false.
            boolean result = false;
            if (grantResults.length > 0)
            {
                result = true;
                for (int r : grantResults)
                {
                    if (r != PackageManager.PERMISSION_GRANTED)
                    {
                        result = false;
                        break;
                    }
                }
            }

            // The third argument false tells the WebView not to remember the decision, so the
            // origin is asked again next time. Clearing the fields afterwards keeps a later result
            // from answering a stale prompt.
            pendingCallback.invoke(pendingOrigin, result, false);
            pendingCallback = null;
            pendingOrigin = null;
        }
        else
        {
            // Any other request code, or a result with no pending prompt, is left to the
            // superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Resumes the WebView and restarts the cookie syncing stopped in onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // This writes the WebView history that onCreate restores when the activity is recreated.
        webView.saveState(outState);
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
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * Expands the refresh item's action view to show that loading is in progress; it does nothing
     * until the menu exists. onPageFinished collapses it again.
     */
    protected final void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95044_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed label, unlike the title, which comes from resources.
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Extends the default WebChrome behaviour with storage quota growth and a runtime-permission
     * flow for geolocation prompts.
     */
    private final class ChromeClient extends WebChromeClient
    {
        private ChromeClient()
        {
        }

        /**
         * Grants twice the estimated size and ignores the current and total quotas; for example,
         * an estimate of 5 MB yields a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        /**
         * Has three outcomes: deny at once when geolocation is disabled, allow at once when both
         * permissions are held, or park the callback and ask the user.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // A missing fine or coarse permission is enough to start the request flow.
                if ((ContextCompat.checkSelfPermission(Html95044.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(Html95044.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED))
                {
                    // cache any pending request so we can tell WebView about the final result.
                    pendingCallback = callback;
                    pendingOrigin = origin;

                    // check if we should show the rationale or ask for permissions
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95044.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html95044.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // No explanation needed, we can request the permissions.
                        ActivityCompat.requestPermissions(Html95044.this, LOCATION_PERMISSIONS,
                                PERMISSIONS_REQUEST_LOCATION);
                    }
                    else
                    {
                        // Display the rationale to the user
                        String message = getString(R.string.location_permission_request);

                        // OK starts the system permission request, whose answer arrives in
                        // onRequestPermissionsResult; Cancel denies the origin at once.
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95044.this, LOCATION_PERMISSIONS,
                                                PERMISSIONS_REQUEST_LOCATION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Immediately respond to the user. Don't ask for permission yet.
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with back, denies
                        // the origin just as Cancel does.
                        DialogInterface.OnCancelListener defaultRequestNeutralListener =
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                    }
                                };
                        // The rationale dialog uses the support AlertDialog with the OK and Cancel
                        // labels from the platform's resources.
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95044.this)
                                .setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(defaultRequestNeutralListener);
                        builder.create().show();
                    }
                }
                else
                {
                    // permission is already granted.
                    callback.invoke(origin, true, false);
                }
            }
            else
            {
                // deny
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Marks the start and end of each page load and decides for every navigation whether the
     * WebView loads it. lastUrl records the URL handled most recently, so a later "about:blank"
     * navigation can be turned back into that URL.
     */
    private final class PageViewClient extends WebViewClient
    {
        String lastUrl = "";

        private PageViewClient()
        {
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        public final void onPageFinished(WebView view, String url)
        {
            // Clears the loading state and collapses the indicator, and writes cookies to storage
            // after each finished page.
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The flag is set before the indicator starts, so a menu built later in the load still
            // shows progress.
            loading = true;
            startRefreshIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        /**
         * Returns the default response, so no request is intercepted.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse result = super.shouldInterceptRequest(view, url);
            return result;
        }

        /**
         * The API 24 overload takes a WebResourceRequest. Both overloads end in handleUrl, so
         * routing is the same on every version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed so the WebView does not try to load it.
            if ((url == null) || (url.equals("")))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Builds the intent with IntentHelper and starts it. Any exception shows a toast and
         * returns false. lastUrl is set before the attempt, so the "about:blank" fallback still
         * sees the link even when the launch fails.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Starts a plain intent with the given action. An errorToast of 0 makes a failure silent;
         * otherwise that string resource is shown.
         */
        private boolean launchAction(String action, Uri uri, int errorToast)
        {
            lastUrl = uri.toString();
            try
            {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            }
            catch (Exception e)
            {
                if (errorToast != 0)
                {
                    Toast.makeText(getApplicationContext(), errorToast,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returning true means the WebView must not load the URI, and false lets it load. The
         * checks run in a fixed order: app links, tel, sms/smsto when externalLinks is false,
         * mailto, geo, market, vnd.youtube, external links, and then the asset and "about:blank"
         * special cases.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html95044.this, uri))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // ACTION_DIAL opens the dialer with the number filled in, without placing a call.
                // This branch returns true whether or not the launch succeeds.
                launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri),
                        5432), R.string.dialer_not_available);
                return true;
            }
            else if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
            {
                // When externalLinks is true, sms and smsto skip this branch and fall to the
                // external-link branch below.
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentForUri(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // mailto and geo both use ACTION_VIEW and differ only in the error toast shown.
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinks)
            {
                // Declared outside the try, so the catch can tell whether the conversion had
                // already produced a URI before the failure.
                Uri newUri = null;
                String newUriString = null;
                try
                {
                    // URIs the WebView should load itself are recorded and returned as false, so
                    // the WebView loads them in place.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = urlString;
                        // let the WebView load this one itself
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUriString = newUri.toString();
                    try
                    {
                        // open the URL outside of the WebView
                        IntentHelper.openUrl(view.getContext(), newUriString);
                    }
                    catch (ActivityNotFoundException activityNotFoundException)
                    {
                        // No app on the device could handle the intent, show a Toast.
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    // Records the converted URI, not the one the page asked for.
                    lastUrl = newUriString;
                    return true;
                }
                catch (Exception e)
                {
                    // Picks the toast by how far the attempt got. Every path through this catch
                    // ends up returning true, either here or at the end of the method.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (newUri != null)
                    {
                        // pop a toast notification
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUriString;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = urlString;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                // handle the case that would hit the WebView.loadUrl with "about:blank"
                // at the later points. Instead lets see if we know how to handle the last url
                Uri lastChanceUri = Uri.parse(lastUrl);
                // Falls through to reloading lastUrl when no scheme below matches.
                if (lastChanceUri != null)
                {
                    String lastChanceScheme = lastChanceUri.getScheme();
                    // These schemes hand a link off to another app. Running the last such link
                    // again repeats that hand-off instead of leaving a blank page.
                    boolean useIntentParse = "andromo".equals(lastChanceScheme) ||
                            "tel".equals(lastChanceScheme) ||
                            "mailto".equals(lastChanceScheme) ||
                            "geo".equals(lastChanceScheme) ||
                            "market".equals(lastChanceScheme) ||
                            "vnd.youtube".equals(lastChanceScheme) ||
                            "sms".equals(lastChanceScheme) ||
                            "smsto".equals(lastChanceScheme);

                    if (useIntentParse)
                    {
                        // The recursion ends after one step, because the URI passed here has one
                        // of the schemes above rather than "about".
                        handleUrl(view, lastChanceUri);
                        return true;
                    }
                }
                // Otherwise force a reset of the WebView back to the last URL.
                view.loadUrl(lastUrl);
                return true;
            }
            else
            {
                // Any other URL is recorded and loaded by the WebView.
                lastUrl = urlString;
                return false;
            }
            // Reached only after the external-link catch falls through without returning, so that
            // URL is still consumed.
            return true;
        }
    }
}
