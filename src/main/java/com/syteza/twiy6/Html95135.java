/*
 * Shows a web page in a WebView. The page comes from the app's bundled assets, from the saved
 * state, or from a configured content URL. ArchiveWebClient decides for each clicked link whether
 * the WebView loads it or another app receives it through an intent. It keeps lastUrl so that an
 * about:blank navigation can retry the previous link. ArchiveChromeClient grows the storage quota
 * and answers geolocation prompts, parking a prompt in the pendingGeo fields until
 * onRequestPermissionsResult answers it. Page callbacks set the loading flag, which drives the
 * refresh menu item, and lifecycle methods pause the WebView, resume it and save its history.
 */
package com.syteza.twiy6;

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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95135 extends AndromoActivity {
    /**
     * Assigned in onCreate; onSaveInstanceState and onKeyDown dereference it without a null check,
     * so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so the page callbacks check it before touching
     * it.
     */
    MenuItem refreshItem;
    int unusedCounter = -1;

    private int defaultState = -1;

    /**
     * Selects between two link-handling modes in handleUrl, whatever its name suggests. When true,
     * each ordinary URL goes through the external-open branch. When false, sms and smsto links
     * open through openExternalUri and other URLs load in the WebView. It starts false and nothing
     * in this class assigns it.
     */
    private boolean smsEnabled = false;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to catch up when
     * the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for all four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    /**
     * Together with pendingGeoOrigin, these hold a single geolocation prompt while the permission
     * request is open. A second prompt arriving before the answer overwrites both, so only the
     * latest is answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Requested together under request code 1, which is the case onRequestPermissionsResult
     * handles.
     */
    private static String[] locationPermissions = new String[] {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable () {
        return sharedState.isReachable (this, "material");
    }

    /* Invokes a no-argument WebView method by name, ignoring any failure. */
    private void invokeWebViewMethod (String methodName) {
        // getMethod finds only public methods, inherited ones included. Any lookup or invocation
        // failure is swallowed, so a missing method does nothing instead of crashing the lifecycle
        // callback.
        if (webView != null) {
            try {
                Method method = android.webkit.WebView.class.getMethod (methodName);
                method.invoke (webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Shows the loading state on the refresh menu item while a page is loading.
     */
    protected final void showRefreshIndicator () {
        // Switches the item to its action view as the loading indicator; onPageFinished collapses
        // it again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * lastUrl starts empty and holds the most recent URL this client routed, whether loaded or
     * sent to another app.
     */
    private final class ArchiveWebClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Attempt to launch an intent with the system UI, showing a toast if no activity handles it.
         *
         * @param intentAction action of the intent to launch
         * @param intentUri    data of the intent to launch
         * @param msgResId     resource ID of string to display in toast if launching fails
         * @return true if the intent was launched, false otherwise
         */
        private boolean launchIntent (String intentAction, Uri intentUri, int msgResId) {
            // Recorded before launching, so a later about:blank navigation can retry this link.
            lastUrl = intentUri.toString ();
            try {
                Intent intent = new Intent (intentAction, intentUri);
                // Exceptions from startActivity, such as no matching activity, land in the catch
                // below. A msgResId of 0 suppresses the toast.
                startActivity (intent);
                return true;
            } catch (Exception e) {
                if (msgResId != 0) {
                    Toast.makeText (getApplicationContext (), msgResId, Toast.LENGTH_SHORT).show ();
                }
                return false;
            }
        }

        /** Opens the URI through an intent built for its scheme. */
        private boolean openExternalUri (Uri externalUri, String scheme) {
            lastUrl = externalUri.toString ();
            try {
                Intent intent = IntentHelper.createIntent (externalUri, scheme);
                startActivity (intent);
                return true;
            } catch (Exception e) {
                Toast.makeText (getApplicationContext (), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
                return false;
            }
        }

        /** Determine what to do with uri, return true if we've handled it, false if we should
         *  let WebView loading commit as usual. */
        private boolean handleUrl (WebView view, Uri uri) {
            // Checks run in a fixed order: app links, tel, sms in one mode, mailto, geo, market,
            // vnd.youtube, then the mode branch. Returning true cancels the WebView's own load;
            // false lets it proceed.
            String scheme = uri.getScheme ();
            String theUrl = uri.toString ();

            /* Links back into this application are handled first, in every mode. */
            if (UriUtils.isAppLink (uri)) {
                // Failure only shows a toast, and true is still returned, so the WebView never
                // tries to load an app link itself.
                if (!IntentHelper.openAppLink (Html95135.this, uri)) {
                    Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (uri)), Toast.LENGTH_SHORT).show ();
                }
                lastUrl = uri.toString ();
                return true;
            }

            /* Hand tel:, sms:, mailto: and similar links to other apps. */
            if ("tel".equals (scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                launchIntent (Intent.ACTION_DIAL, IntentFactory.prepareUri (UriUtils.toDialUri (uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // In the other mode sms links skip this block and reach the external branch further
            // down.
            if (!smsEnabled) {
                if ("sms".equals (scheme) || "smsto".equals (scheme)) {
                    openExternalUri (IntentFactory.prepareUri (uri, 5432), scheme);
                    return true;
                }
            }

            if ("mailto".equals (scheme)) {
                launchIntent (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals (scheme)) {
                launchIntent (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals (scheme)) {
                launchIntent (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals (scheme)) {
                launchIntent (Intent.ACTION_VIEW, IntentFactory.prepareUri (uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // External mode: each remaining URL either stays in the WebView or is handed to
            // another app.
            if (smsEnabled) {

                Uri externalUri = null;
                String externalUrl = null;

                try {
                    // URLs meant for the WebView return false so the load commits as usual.
                    if (UriUtils.shouldLoadInWebView (uri)) {
                        lastUrl = theUrl;
                        return false;
                    }
                    // Everything else is converted and opened outside. A missing handler only
                    // shows a toast, and true is still returned.
                    externalUri = IntentFactory.toExternalUri (uri);
                    externalUrl = externalUri.toString ();

                    try {
                        IntentHelper.openUrl (view.getContext (), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText (getApplicationContext (), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
                    }

                    lastUrl = externalUrl;

                    return true;
                } catch (Exception e) {
                    // Fall through
                }

                // In case we've failed...
                if (UriUtils.shouldLoadInWebView (uri)) {
                    // Reached only when the try block threw. Here the URL was one meant for the
                    // WebView; it is reported, and the code then falls to return true.
                    Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.formatForDisplay (UriUtils.toDisplayString (uri))), Toast.LENGTH_SHORT).show ();
                } else if (externalUri != null) {
                    // A non-null externalUri means conversion succeeded but opening failed for
                    // another reason. The converted URL becomes lastUrl.
                    Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (externalUri)), Toast.LENGTH_SHORT).show ();
                    lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (uri)), Toast.LENGTH_SHORT).show ();
                }
                // Every failure path returns true, so after a failure the WebView never loads the
                // URL.
                lastUrl = theUrl;
                return true;

            } else {

                // This asset URL loads directly and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals (theUrl)) {
                    return false;
                }

                // On about:blank, retry the last URL
                if ("about:blank".equalsIgnoreCase (theUrl)) {
                    // Example: lastUrl "mailto:a@b" has a listed scheme, so handleUrl launches the
                    // mail intent again. An http lastUrl is not listed, so loadUrl reloads it in
                    // the WebView.
                    Uri uriToTry = Uri.parse (lastUrl);
                    if (uriToTry != null) {
                        String myScheme = uriToTry.getScheme ();
                        boolean schemeToTry = (("andromo".equals (myScheme) ||
                            "tel".equals (myScheme) ||
                            "mailto".equals (myScheme) ||
                            "geo".equals (myScheme) ||
                            "market".equals (myScheme) ||
                            "vnd.youtube".equals (myScheme) ||
                            "sms".equals (myScheme) ||
                            "smsto".equals (myScheme)));
                        if (schemeToTry) {
                            // The recursive call routes the saved link instead of about:blank. Its
                            // result is ignored and the blank load is always cancelled.
                            handleUrl (view, uriToTry);
                            return true;
                        }
                    }
                    view.loadUrl (lastUrl);
                    return true;
                }

                // Ordinary URLs are recorded and left to the WebView.
                lastUrl = theUrl;

                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // A null or empty URL skips handleUrl. It is stored as lastUrl and the load is
            // cancelled.
            if (url != null && !url.equals ("")) {
                return handleUrl (view, Uri.parse (url));
            }
            lastUrl = url;
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // Used on API 24 and later; the request supplies a Uri directly, and no empty check is
            // made here.
            return handleUrl (view, request.getUrl ());
        }

        @Override
        public void onLoadResource (WebView webView, String url) {
        }

        @Override
        public final void onPageStarted (WebView view, String url, Bitmap favicon) {
            // Setting the flag lets a menu created after this point still show the indicator.
            loading = true;
            showRefreshIndicator ();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view,
                                                           String url) {
            return super.shouldInterceptRequest (view, url);
        }

        @Override
        public void onReceivedError (WebView view, int errorCode,
                                     String description, String failingUrl) {
        }

        @Override
        public final void onPageFinished (WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Persists cookies after each page. It needs the CookieSyncManager instance created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
        }

    }

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota (String url,
                                                   String databaseIdentifier, long currentQuota,
                                                   long estimatedSize, long totalUsedQuota,
                                                   WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate and ignores the current and total quotas. Example: an
            // estimatedSize of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota (2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) {
            // Both fine and coarse permissions must already be granted for an immediate answer;
            // otherwise the prompt waits for the permission flow.
            if (geolocationEnabled) {
                // Both fine and coarse location
                // must already be granted to answer immediately.
                if (ContextCompat.checkSelfPermission (Html95135.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission (Html95135.this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // If we already have location permissions, go ahead and grant them.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Parked here until the dialog or onRequestPermissionsResult answers it.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // The platform reports true here after an earlier denial that was not marked to
                // stop asking.
                if (ActivityCompat.shouldShowRequestPermissionRationale (Html95135.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale (Html95135.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Offer rationale if needed.
                    String request = getString (R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The result arrives in onRequestPermissionsResult under code
                                    // 1.
                                    ActivityCompat.requestPermissions (Html95135.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Denies at once. The last argument false means WebView does
                                    // not remember the choice, so the page may prompt again later.
                                    pendingGeoCallback.invoke (pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder (Html95135.this)
                        .setMessage(request)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or outside touch is also treated
                                // as a denial.
                                pendingGeoCallback.invoke (pendingGeoOrigin, false, false);
                            }
                        })
                        .create()
                        .show ();
                } else {
                    // No reason to do a rationale.
                    ActivityCompat.requestPermissions (Html95135.this, locationPermissions, 1);
                }
            } else {
                // If geolocation isn't enabled, be sure to deny any requests for it.
                callback.invoke (origin, false, false);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString (R.string.Html95135_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray () {
        // The parent class names come from an array resource, not from code.
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    @Override
    protected void setContentView () {
        setContentView (R.layout.webview_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        // CookieSyncManager.createInstance must run before onPageFinished, onPause or onResume
        // call getInstance.
        super.onCreate (savedInstanceState);

        setToolbarTitle (R.string.Html95135_activity_title);

        CookieSyncManager.createInstance (this);

        webView = (WebView) findViewById (R.id.webView1);

        // Both clients are attached before any load, so loading and lastUrl track the first page.
        webView.setWebChromeClient (new ArchiveChromeClient ());
        if (geolocationEnabled) {
            webView.getSettings ().setGeolocationEnabled (true);
        }
        webView.setWebViewClient (new ArchiveWebClient ());

        webView.getSettings ().setJavaScriptEnabled (true);
        webView.getSettings ().setJavaScriptCanOpenWindowsAutomatically (true);
        webView.getSettings ().setLightTouchEnabled (true);

        webView.getSettings ().setDatabaseEnabled (true);
        // The database path is built from the package name under the app's data directory.
        webView.getSettings ().setDatabasePath ("/data/data/" + getPackageName () + "/databases/");

        // Allow local storage
        webView.getSettings ().setDomStorageEnabled (true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            webView.getSettings ().setMixedContentMode (WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance ().setAcceptThirdPartyCookies (webView, true);
        }

        // Above ECLAIR_MR1 means API 8 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // SDK_INT greater than ECLAIR_MR1 means API 8 and up, where setPluginState exists.
            webView.getSettings ().setPluginState (WebSettings.PluginState.ON);
        }

        // Zoom controls
        webView.getSettings ().setBuiltInZoomControls (zoomEnabled);

        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings ().setDisplayZoomControls (false);

        webView.getSettings ().setSupportZoom (zoomEnabled);
        webView.getSettings ().setLoadWithOverviewMode (zoomEnabled);
        webView.getSettings ().setUseWideViewPort (zoomEnabled);

        webView.setDownloadListener (new DownloadListener () {
            @Override
            public void onDownloadStart (String url, String userAgent,
                                         String contentDisposition, String mimetype,
                                         long contentLength) {
                // A download is offered to a viewer app with its MIME type. If none exists, the
                // URL is opened generically, and if that also fails a toast is shown.
                Intent i = new Intent (Intent.ACTION_VIEW);
                i.setDataAndType (Uri.parse (url), mimetype);
                try {
                    startActivity (i);
                } catch (ActivityNotFoundException e) {
                    // No app handled the download intent; open the URL instead.
                    try {
                        IntentHelper.openUrl (webView.getContext (), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText (getApplicationContext (), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show ();
                    }
                }
            }
        });

        // Initial load
        String navigateTo = "";

        Intent intent = getIntent ();
        if (intent != null) {
            // Null when the extra is absent; the checks below treat null and empty alike.
            navigateTo = intent.getStringExtra ("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Saved state takes precedence on recreation, then an explicit page extra, then the default
        // content URL.
        if (savedInstanceState == null && navigateTo != null && !navigateTo.equals ("")) {
            String archiveUrl = "file:///android_asset/Html95135" + navigateTo;
            webView.loadUrl (archiveUrl);
        } else if (savedInstanceState != null) {
            // On recreation the saved history wins even when a page extra is present.
            webView.restoreState (savedInstanceState);
        } else {
            webView.loadUrl (getString (R.string.Html95135_webview_content));
        }
        LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        // The ad goes into the layout below the WebView; onDelayedAdLoad repeats this.
        AdLoader.loadAd (this, adLayout, AdConfig.AdPlacement.DEFAULT);

    }

    /** Completes a pending geolocation prompt once the location permissions are answered. */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the location request. Results arriving with no parked prompt are passed to
        // super.
        switch (requestCode) {
            case 1:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty result array is treated as a denial.
                    if (grantResults.length > 0) {
                        // A single refusal denies the prompt. Example: [GRANTED, DENIED] denies
                        // it, while [GRANTED, GRANTED] grants it.
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                pendingGeoCallback.invoke (pendingGeoOrigin, false, false);
                                pendingGeoCallback = null;
                                pendingGeoOrigin = null;
                                return;
                            }
                        }
                        pendingGeoCallback.invoke (pendingGeoOrigin, true, false);
                    } else {
                        pendingGeoCallback.invoke (pendingGeoOrigin, false, false);
                    }
                    // Clearing both fields makes later code-1 results go to super and stops a
                    // second answer to the same callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed ();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, onPageStarted found this item null,
        // so the indicator is shown here instead.
        refreshItem = menu.findItem (R.id.refresh);
        if (loading) {
            showRefreshIndicator ();
        }

        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId ();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Reloading triggers onPageStarted, which shows the loading indicator again.
                webView.reload ();
            }
            return true;
        }

        // Did not process.  Allow inherited action
        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
    }

    @Override
    protected void onPause () {
        super.onPause ();
        // Pauses the WebView and stops cookie syncing while the activity is in the background;
        // onResume reverses both.
        invokeWebViewMethod ("onPause");
        CookieSyncManager.getInstance ().stopSync ();
    }

    @Override
    protected void onResume () {
        super.onResume ();
        invokeWebViewMethod ("onResume");
        CookieSyncManager.getInstance ().startSync ();
    }

    @Override
    protected void onStart () {
        super.onStart ();
    }

    @Override
    protected void onStop () {
        super.onStop ();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState (outState);
        // WebView history goes into the bundle. onCreate restores it when the activity is
        // recreated.
        webView.saveState (outState);
    }

    /* Catches back button. Navigates within webView. */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // The back key walks the WebView history first and reaches super only when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack ()) {
            webView.goBack ();
            return true;
        }
        return super.onKeyDown (keyCode, event);
    }

    @Override
    public void onDelayedAdLoad () {
        // Loads the ad into the same layout used in onCreate.
        super.onDelayedAdLoad ();
        LinearLayout adLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdLoader.loadAd (this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }
}
