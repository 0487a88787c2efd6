/*
 * Shows bundled HTML pages from the app's assets in a WebView, with a toolbar refresh item that
 * doubles as a loading indicator and a banner ad below. onCreate configures the WebView and picks
 * the first page from the launching intent, from saved state or from a string resource. ViewClient
 * sends each navigation through handleUriLoad, which keeps ordinary links in the WebView and
 * passes app links, phone, message, mail, map and store schemes to other apps as intents.
 * ChromeClient answers storage-quota and geolocation prompts; a location prompt can wait on a
 * dialog and on onRequestPermissionsResult, linked by the pendingGeo fields.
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

/**
 * Activity that shows a WebView.
 */
public class Html95105 extends AndromoActivity {
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Requested together under request code 1; onRequestPermissionsResult treats code 1 as this
     * request.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Found in onCreate, so lifecycle and menu callbacks that run before it is set see null; only
     * invokeWebViewMethod and the refresh handler check for that.
     */
    WebView webView;
    // Refresh menu item
    MenuItem refreshItem;

    int defaultState = -1;
    private int pendingCode = -1;

    // If true, attempt to open links within this webview in an external app.  If false, handle
    // some URLs such as sms specially
    private boolean openExternally = false;
    // Remember if we're currently loading anything for menu item state
    private boolean loading = false;
    // Enable geolocation for webviews?
    private boolean geolocationEnabled = false;
    // Enable zoom?
    private boolean zoomEnabled = true;

    // Callback for pending geolocation permission request
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    // Origin for pending geolocation permission request
    private String pendingGeoOrigin = null;


    /**
     * Calls a public no-argument WebView method by name through reflection, so onPause and
     * onResume can reach WebView.onPause and WebView.onResume without direct calls. A missing
     * method, an access error or an exception thrown inside the method are all swallowed, and a
     * null webView is skipped.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }


    /**
     * Called from onPageStarted and again from onCreateOptionsMenu, because the menu, and so
     * refreshItem, may not exist yet when a page starts loading.
     */
    protected final void startLoadingIndicator() {
        if (refreshItem != null) {
            // Show the loading indicator on the refresh item
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95105_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Forward back button to parent
        super.onBackPressed();
    }


    /**
     * Handles browser-chrome callbacks for the WebView; as an inner class it reads and writes the
     * activity's geolocation flag and pending-callback fields.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, an estimate of 5,000,000
            // bytes gets a quota of 10,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }


        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                                                             GeolocationPermissions.Callback callback) {
            // geolocationEnabled starts false and nothing in this class assigns it again, so as
            // written each prompt takes the else branch and is denied.
            if (geolocationEnabled) {
                // Both the fine and the coarse location permission must already be granted before
                // the origin is allowed without asking.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95105.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html95105.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    // The third argument, retain, is false, so WebView does not remember this
                    // decision and asks again for the next request from the origin.
                    callback.invoke(origin, true, false);
                } else {
                    // Ask for permission
                    pendingGeoCallback = callback;
                    // Stored so that the dialog listeners or onRequestPermissionsResult can answer
                    // the WebView later, after the request has finished asynchronously.
                    pendingGeoOrigin = origin;
                    // The rationale dialog appears if the system says either permission needs an
                    // explanation; otherwise the request goes straight to the system.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95105.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95105.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Need to show an explanation to the user

                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
					                /* User clicked the Yes button */ case DialogInterface.BUTTON_POSITIVE:
                                    // The answer arrives in onRequestPermissionsResult under code
                                    // 1, which finishes the pending callback there.
                                    ActivityCompat.requestPermissions(Html95105.this, locationPermissions, 1);
                                    break;
					                /* User clicked the No button */ case DialogInterface.BUTTON_NEGATIVE: {
                                    // User disagreed, tell webview we didn't get permission
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                }
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button counts as a refusal, so
                        // the WebView still gets an answer for the origin.
                        DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User disagreed, tell webview we didn't get permission
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        String message = getString(R.string.location_permission_request);
                        new android.support.v7.app.AlertDialog.Builder(Html95105.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                                .setOnCancelListener(dialogOnCancelListener)
                                .create()
                                .show();
                    } else {
                        // No explanation needed: request both permissions at once, using the same
                        // code 1 as the dialog's OK path.
                        ActivityCompat.requestPermissions(Html95105.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation off: deny at once without storing anything or touching system
                // permissions.
                callback.invoke(origin, false, false);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95105_activity_title);

        // Creates the cookie sync singleton that onResume, onPause and onPageFinished fetch with
        // getInstance, so it must run before any of them.
        CookieSyncManager.createInstance(this);
        // Both webView1 and contentAdLayout come from the webview_main layout supplied in
        // setContentView.
        webView = (WebView) findViewById(R.id.webView1);

        // As written, geolocation stays off in the WebView settings, so this client only hears
        // prompts if something else enables it.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            // Enable geolocation
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Routes navigation decisions through ViewClient.handleUriLoad and page start and finish
        // events to the refresh indicator.
        webView.setWebViewClient(new ViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases folder path from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, so older
        // devices keep WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Enable Flash and other plugins
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All four zoom-related settings follow zoomEnabled, which starts true; the on-screen zoom
        // buttons stay hidden while pinch zoom remains available.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView itself; each one becomes an intent to another
        // app.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent,
                                        String contentDisposition, final String mimetype,
                                        long contentLength) {
                // Open the file with an app for its type
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Pairs the URL with the server's MIME type so the system looks for an app that
                // handles that type.
                intent.setDataAndType(Uri.parse(url), mimetype);
                // try to open, else fall back to opening the URL
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        // Second try: open the bare URL through IntentHelper; if that also finds
                        // no app, only a short toast is shown.
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        // Starts empty; getStringExtra returns null when the extra is absent, and both null and
        // empty fall through to the later branches.
        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            // Get the page from the intent
            url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // A fresh start with a page extra wins; a recreated activity restores its history instead
        // and ignores the extra; otherwise the default content from a string resource loads.
        if (savedInstanceState == null && url != null && !url.equals("")) {
            String base = "file:///android_asset/Html95105";
            url = base + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restore webview state
            webView.restoreState(savedInstanceState);
        } else {
            // Load webview contents
            webView.loadUrl(getString(R.string.Html95105_webview_content));
        }

        // Add an ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Remember the refresh menu item
        refreshItem = menu.findItem(R.id.refresh);

        // Covers a page that began loading before the menu existed, so the indicator matches the
        // current state.
        if (loading) {
            startLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad request from onCreate into the same container after the superclass's
        // delayed-load step.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Decides whether each navigation stays in the WebView, where handleUriLoad returns false, or
     * is consumed here by returning true. lastUrl keeps the most recent URI handled, either the
     * one loaded or the one sent to an app, so a later about:blank navigation can replay it.
     */
    private final class ViewClient extends WebViewClient {

        // Last URL handled
        String lastUrl = "";

        /**
         * Passes through to the default, so every request is fetched normally.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(
                WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Cleared before touching the menu so that an onCreateOptionsMenu call afterwards does
            // not restart the indicator.
            loading = false;
            if (refreshItem != null) {
                // Stop the loading indicator on the refresh item
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Force cookies to sync
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the indicator starts so a menu created later still sees that a load is
            // running.
            loading = true;

            startLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
                                          String description, String failingUrl) {

        }

        /**
         * Runs on API 24 and later in place of the String overload; both versions end in
         * handleUriLoad.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUriLoad(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, so an empty or null link loads nothing,
            // though lastUrl is still overwritten with it.
            if (url == null || url.equals("")) {
                // Empty URL: just save it and don't load it
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUriLoad(view, uri);
        }

        /**
         * Checks the URI against a fixed order of cases and the first match wins: app links, tel,
         * sms and smsto while openExternally is false, mailto, geo, market, vnd.youtube, the
         * openExternally path, the WebView's own webkit asset URL, about:blank, and finally
         * ordinary loading. It returns true when the URI was handled outside the WebView or
         * replaced, and false to let the WebView load it.
         */
        private boolean handleUriLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links come first, so one with a tel or http scheme never reaches the later
            // branches; a failed open only shows a toast, and the navigation is still consumed.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95105.this, uri)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
                    toast.show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Handle dialer URLs outside of the webview
                startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                // startActionIntent's result is ignored and true is returned either way, so a tel
                // link never loads in the WebView even when no dialer opens.
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Handle sms URLs with an intent
                openWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Handle mailto with an intent
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Handle a map URL with intent
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Handle a Google Play URL
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Handle a YouTube URL
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                // Attempt to open the URL with an app appropriate for the content
                String intentUri = null;
                // Kept outside the try block so the catch can tell whether conversion to an
                // external URI was reached; openExternally starts false, so this path is reached
                // only if that flag is set.
                Uri externalUri = null;
                try {
                    // URIs that UriUtils says belong in the WebView are loaded there even in
                    // external mode.
                    if (!UriUtils.shouldLoadInWebView(uri)) {
                        // Attempt to build an intent URI
                        externalUri = IntentFactory.toExternalUri(uri);
                    } else {
                        // Load it in the webview directly
                        lastUrl = url;
                        return false;
                    }

                    // Get the string form of the URI
                    intentUri = externalUri.toString();
                    // Only a missing app is caught here; any other exception from building or
                    // opening the URI falls to the outer catch below.
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUri);
                    } catch (ActivityNotFoundException e) {
                        // Popup a no app found message
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    lastUrl = intentUri;
                    return true;
                } catch (Exception e) {
                    // Picks the toast text: the original URI if conversion failed before producing
                    // externalUri, the converted one if opening it failed, and a formatted display
                    // string if the URI was meant for the WebView.
                    if (!UriUtils.shouldLoadInWebView(uri)) {
                        if (externalUri == null) {
                            // Fallback on just the original
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
                            toast.show();
                            lastUrl = url;
                            return true;
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT);
                            toast.show();
                            lastUrl = intentUri;
                            return true;
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT);
                        toast.show();
                        lastUrl = url;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let this URI through
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Reprocess or reload the last URL instead of about:blank
                Uri lastUri = Uri.parse(lastUrl);
                // When the last URI had one of the intent-style schemes, the same intent is sent
                // again in place of loading a blank page; for example, lastUrl "mailto:a@b" starts
                // the mail intent again.
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    // The list mirrors the schemes that the earlier branches and openWithIntent
                    // record in lastUrl, plus "andromo".
                    if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                            "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) || "smsto".equals(scheme)) {
                        // Reprocess the intent URI
                        handleUriLoad(view, lastUri);
                        return true;
                    }
                }
                // Reload the original URL
                view.loadUrl(lastUrl);
                // Returning true stops about:blank itself from loading, since loadUrl has already
                // queued lastUrl.
                return true;
            } else {
                // Load the URL
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records lastUrl before trying the launch, so a later about:blank navigation can replay
         * the URI even when no app was found. Any exception, not only a missing activity, produces
         * the same toast and a false result, which handleUriLoad ignores.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            // Remember URL in order to properly handle about:blank redirect
            lastUrl = uri.toString();

            // Open uri with intent
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
                return false;
            }
            return true;
        }

        /**
         * Same pattern as openWithIntent for one intent action: lastUrl is set first, any
         * exception is turned into a toast, and the boolean result reports whether an activity was
         * started.
         */
        private boolean startActionIntent(String action, Uri uri, int toastId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // A toastId of 0 means fail silently; every caller here passes a real string
                // resource.
                if (toastId != 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT);
                    toast.show();
                }
                return false;
            }
        }
    }


    /**
     * Back first steps through the WebView's own history; only when there is nothing to go back to
     * does the key go to the superclass and reach onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back button.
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
            // Reload works on the page currently shown; the indicator then follows the
            // onPageStarted and onPageFinished calls that the reload triggers.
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
        // Pauses the WebView through reflection and then stops background cookie syncing until
        // onResume starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Without a stored callback and origin, the code 1 result is not one this activity
                // is waiting on and is handed to the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allGranted = true;
                    // An empty result array means the request ended without an answer, so it
                    // counts as a denial.
                    if (grantResults.length > 0) {
                        // Every entry must be granted; for example, results of granted and denied
                        // give false because the coarse permission was refused.
                        for (int g : grantResults) {
                            // If any don't match, then not everything is accepted
                            if (g != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    } else {
                        // No permission granted
                        allGranted = false;
                    }
                    // Answers the WebView once and then clears both fields, so a repeated code 1
                    // result goes to the superclass instead of reusing a callback that has already
                    // been answered.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    // Clear out the pending values
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause in reverse order of effect: the WebView resumes first, then cookie
        // syncing restarts on the instance created in onCreate.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saves the WebView's history. onCreate restores it when the activity is recreated.
        webView.saveState(state);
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
        // Supplies the layout that holds webView1 and contentAdLayout, which onCreate and
        // onDelayedAdLoad look up by id.
        setContentView(R.layout.webview_main);
    }
}
