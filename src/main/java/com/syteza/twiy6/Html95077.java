/*
 * Hosts a WebView that shows HTML bundled in the app's assets and sends link clicks either into
 * the view or out to other apps. onCreate configures the view, attaches ChromeClient and
 * UrlClient, then loads one of three things in order of preference: an asset path from the launch
 * extra, a restored history, or the default content string. UrlClient decides for each navigation,
 * by URI scheme, whether to start another activity or let the view load. It remembers the last URL
 * it saw so that an about:blank navigation can be replayed. ChromeClient stores a pending
 * geolocation callback and origin, which onRequestPermissionsResult later answers under request
 * code 1, while the loading flag and refreshItem tie page start and finish events to the toolbar
 * refresh indicator.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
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
import com.syteza.htmlarchive.*;

/**
 * Supplies the base activity's title, analytics type and parent-navigation answers through the
 * overrides below, and owns the webView field that the lifecycle, menu and client methods all use.
 */
public class Html95077 extends AndromoActivity {


    int defaultIndex = -1;


    /**
     * When true, handleUrl sends sms and smsto through its generic branch and opens every later
     * unmatched URI either in the view or externally. When false, unmatched URIs fall through to
     * the asset, about:blank and default checks.
     */
    private boolean handleAllSchemes = false;

    /**
     * Set true on page start and false on page finish; onCreateOptionsMenu reads it so the
     * indicator still shows if a page began loading before the menu existed.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handler;
     * while false, every geolocation prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;


    /**
     * Stays null until onCreateOptionsMenu runs, so every use below checks for null first.
     */
    MenuItem refreshItem;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * treats the request as granted only if every entry is granted.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    private int pendingState = -1;
    /**
     * Set together with pendingLocationOrigin only when a prompt arrives without the permissions;
     * a permission result with code 1 is handled here only while both are non-null.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure, or an exception thrown by the method itself is swallowed, so the call is a
     * no-op in those cases and when webView is null.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                // Eat it
            }
            catch (IllegalAccessException e)
            {
                // Eat it
            }
            catch (InvocationTargetException e)
            {
                // Eat it
            }
        }
    }




    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout is set only through the setContentView() override below, never directly in
        // this method, and findViewById right after depends on it being in place.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95077_activity_title);

        // Must come before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished, which fail if no instance has been created.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name; for package com.syteza.twiy6 the path is
        // /data/data/com.syteza.twiy6/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Enable mixed-content mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enable third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is on.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first tries an ACTION_VIEW intent typed with the server's MIME type. If no
        // app takes it, IntentHelper.openUrl gets the bare URL, and only when that also finds no
        // activity is a toast shown. Only ActivityNotFoundException is caught at each step.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength)
            {
                // Open with external viewer
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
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

        // Starts as an empty string, but getStringExtra gives null when the extra is absent, hence
        // the null test below.
        String activity = "";
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            activity = launchIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // The launch extra is a path appended to the asset folder prefix. It is loaded only on a
        // fresh start, and only when it is non-null, non-empty and has no ".." part. Otherwise a
        // restored history or the default content is loaded.
        if (savedInstanceState == null && activity != null && !activity.equals("") && isInsideAssetFolder(Uri.parse("file:///android_asset/Html95077" + activity)))
        {
            String launchUrl = "file:///android_asset/Html95077" + activity;
            webView.loadUrl(launchUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            // The string resource itself is used as the URL to load.
            webView.loadUrl(getString(R.string.Html95077_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

    }

    /**
     * Rejects a URI if any decoded path segment, split again on forward and back slashes and
     * trimmed, is exactly "..". For example, a segment "..%5Cx" decodes to "..\x", whose first
     * part is "..", so the result is false. Segments such as "..x" or "." pass.
     */
    private static boolean isInsideAssetFolder(Uri uri)
    {
        for (String segment : uri.getPathSegments())
        {
            for (String part : segment.split("[\\\\/]"))
            {
                if ("..".equals(part.trim()))
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Captured each time the menu is built. If a page is already loading, the indicator is
        // expanded immediately so it matches the current state.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading)
        {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resumes the WebView through reflection, then restarts cookie syncing, which onPause
        // stops.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The back key steps through WebView history first, and only when no earlier page remains does
     * the activity's own back handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Handle the back button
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
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // The item is reported as handled even when webView is null and nothing
                    // reloads.
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The page history saved here is what onCreate restores when the activity is recreated.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Needs request code 1 and a stored callback and origin; any other result, including a
        // code 1 result with nothing pending, goes to the parent activity.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null)
        {
            boolean granted = false;
            // An empty results array counts as denied, and one denied entry among several makes
            // the whole request denied.
            if (grantResults.length > 0)
            {
                granted = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }
            else
            {
                granted = false;
            }

            // Invoke callback
            pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
            // Clearing both makes later code 1 results go to the parent instead of answering a
            // stale prompt twice.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        }
        else
        {
            // Let the parent activity handle it
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Expands the refresh item's action view as a loading indicator; it does nothing before the
     * menu exists, and onPageFinished collapses it again.
     */
    protected final void startRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Answers WebView requests for more database space and for geolocation access.
     */
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Double the space allocated for the database
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Answers at once only when both fine and coarse location are already granted;
            // otherwise the callback waits for the dialog or the permission result.
            if (geolocationEnabled)
            {
                // Check for location permissions
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95077.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95077.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Already granted
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Save the callback and origin
                    pendingLocationCallback = callback;
                    // Kept so that the later permission result, or the dialog's deny or cancel
                    // path, can answer the same WebView prompt.
                    pendingLocationOrigin = origin;

                    // Request location permission
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95077.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95077.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // Show a dialog to explain the permission then ask for the permissions
                        String message = getString(R.string.location_permission_request);
                        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission
                                        ActivityCompat.requestPermissions(Html95077.this, locationPermissions, 1);
                                        break;

                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        // Deny permission
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Show an alert
                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html95077.this);
                        alert.setMessage(message);
                        alert.setPositiveButton(android.R.string.ok, listener);
                        alert.setNegativeButton(android.R.string.cancel, listener);
                        alert.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog)
                            {
                                // Denied
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        });
                        alert.create().show();
                    }
                    else
                    {
                        // Ask for permission
                        ActivityCompat.requestPermissions(Html95077.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Routes every navigation through handleUrl and drives the loading flag, the refresh indicator
     * and cookie syncing from page events.
     */
    private final class UrlClient extends WebViewClient
    {
        /**
         * The most recent URL that was handled, launched externally or handed to the view. Only
         * the about:blank branch reads it, reloading or re-dispatching it; while it is still
         * empty, that branch loads an empty URL.
         */
        String lastUrl = "";

        /**
         * Records lastUrl before trying, so it is updated even when the launch fails. Any
         * exception while building or starting the intent shows a toast and returns false, though
         * handleUrl ignores the return value.
         */
        private boolean openExternalUri(Uri data, String protocol)
        {
            lastUrl = data.toString();

            try
            {
                Intent emailClient = IntentHelper.createIntent(data, protocol);

                startActivity(emailClient);

                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Starts a plain intent built from the action and URI. A messageId of 0 suppresses the
         * failure toast, and lastUrl is set before the attempt, as in openExternalUri.
         */
        private boolean launchActivity(String action, Uri data, int messageId)
        {
            lastUrl = data.toString();

            try
            {
                Intent i = new Intent(action, data);
                startActivity(i);

                return true;
            }
            catch (Exception ex)
            {
                if (messageId != 0)
                {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed here and false when the WebView should load
         * it itself. The checks run in order and the first match wins, so app links are tested
         * before any scheme and the handleAllSchemes branch ends all later tests.
         */
        private boolean handleUrl(WebView view, Uri data)
        {
            String scheme = data.getScheme();
            String displayUrl = data.toString();

            if (UriUtils.isAppLink(data))
            {
                if (!IntentHelper.openAppLink(Html95077.this, data))
                {
                    // Show an error message
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
                }

                // Don't process any further
                lastUrl = data.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // Let the dialer handle it
                launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(data), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!handleAllSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Let the messaging app handle it
                openExternalUri(IntentFactory.prepareUri(data, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // Let the email client handle it
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                // Let the installed map app handle it
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                // Let the google play app handle it
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                // Let the youtube app handle it
                launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleAllSchemes)
            {
                // newData stays null if toExternalUri throws, and that null picks which error
                // message is shown below.
                String newUrl = null;
                Uri newData = null;
                try
                {
                    if (UriUtils.shouldLoadInWebView(data))
                    {
                        // Let the webview app handle it
                        lastUrl = displayUrl;
                        return false;
                    }
                    else
                    {

                        newData = IntentFactory.toExternalUri(data);
                        newUrl = newData.toString();

                        try
                        {
                            IntentHelper.openUrl(view.getContext(), newUrl);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // Show an error message
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // lastUrl records the converted URL even when no activity could open it.
                        lastUrl = newUrl;
                        return true;
                    }
                }
                catch (Exception ex)
                {
                    // Fall through to the error message below
                }

                // Inform the user
                if (UriUtils.shouldLoadInWebView(data))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
                }
                else if (newData != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newData)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                    return true;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = displayUrl;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(displayUrl))
            {
                // Let the webview app handle it
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(displayUrl))
            {
                // Replays the previous URL. For example, after mailto:a@b opened an email app, an
                // about:blank navigation dispatches mailto:a@b through handleUrl again, while an
                // ordinary web URL is simply reloaded in the view.
                Uri lastUri = Uri.parse(lastUrl);
                boolean loadLast = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    loadLast = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }

                if (loadLast)
                {
                    // A recursive dispatch; the branch for that scheme launches the external app
                    // again and updates lastUrl.
                    handleUrl(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                return true;
            }
            else
            {
                // Let the webview app handle it
                lastUrl = displayUrl;
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Null or empty URLs are consumed so the view loads nothing, and lastUrl takes that
            // value.
            if (url == null || url.equals(""))
            {
                // Ignore it
                lastUrl = url;
                return true;
            }
            else
            {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * Used from API 24 on; it passes the request URI straight to handleUrl without the
         * empty-URL check of the older variant.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Sets the flag as well as the indicator, so a menu created mid-load can pick up the
            // state.
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Clearing the flag before collapsing means a menu rebuilt after this point shows no
            // indicator; the cookie sync below pushes changes made by the finished page.
            loading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Make sure any cookie changes get stored
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

    }

    /**
     * Assigned in onCreate and read by the lifecycle, menu, permission and download code as well
     * as both client classes.
     */
    WebView webView;
}
