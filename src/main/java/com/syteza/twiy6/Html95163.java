/*
 * Runs one WebView screen of HTML content. onCreate picks the first page from saved WebView state,
 * from an asset path passed in the launching intent, or from a default URL in string resources.
 * PageClient sends special schemes such as tel, mailto, geo, market, sms and app links to other
 * activities and lets ordinary links load in place, keeping the last target in currentUrl so an
 * about:blank load can replay it. ChromeClient grows database quotas and answers geolocation
 * prompts; a prompt without granted permissions waits in pendingGeoCallback and pendingGeoOrigin
 * until a dialog or onRequestPermissionsResult answers it. Page-load events drive the refresh menu
 * item, and lifecycle callbacks pass pause and resume to the WebView and start or stop cookie
 * syncing.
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
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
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
 * The protected overrides below answer AndromoActivity hooks for the layout, toolbar, window
 * colour, analytics labels and parent navigation.
 */
public class Html95163 extends AndromoActivity {

    WebView webView;
    MenuItem refreshMenuItem;
    int fallbackIndex = -1;
    private int savedIndex = -1;
    /**
     * When true, openIntentUrl sends sms and smsto links to its catch-all external branch instead
     * of startIntentActivity, and opens outside the WebView any URI that
     * UriUtils.shouldLoadInWebView rejects.
     */
    private boolean externalSchemesEnabled = false;
    /**
     * True between PageClient.onPageStarted and onPageFinished, so a menu built in the middle of a
     * load can still start the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation, and in ChromeClient to choose between the
     * permission flow and an outright denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four WebView settings together in onCreate: built-in zoom, zoom support, overview
     * mode and wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin when a prompt must wait for a permission answer;
     * onRequestPermissionsResult acts only when both are non-null and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested in one call, and onRequestPermissionsResult allows location
     * only if every entry comes back granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95163_activity_title);

        // CookieSyncManager.getInstance() fails unless createInstance has run first, and onResume,
        // onPause and onPageFinished all depend on it.
        CookieSyncManager.createInstance(this);

        // Every later use of webView assumes the webview_main layout contains webView1.
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Stores WebSQL databases under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // These setters exist only from API 21, so older devices keep the platform defaults for
        // mixed content and third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState exists only above API 7, so the check keeps older devices from calling
        // it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hide the zoom buttons
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first goes to any app that views the URL with its reported MIME type. If none
        // exists, the plain URL is opened; if that fails too, a toast is shown.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);

                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // Fall back to opening the URL when no handler exists for that mime type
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

        // Stays "" when there is no intent or no NAVIGATION_PAGE extra, which sends control to the
        // saved-state or default branch below.
        String dynamicTarget = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            String dynamicParams = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
            dynamicTarget = (dynamicParams != null) ? dynamicParams : "";
        }

        // Load content either from navigation directive or from saved state
        if (savedInstanceState != null || dynamicTarget == null || "".equals(dynamicTarget))
        {
            // Used only on a fresh start with no extra; on recreation the restored history
            // replaces it.
            String initialTarget = this.getString(R.string.Html95163_webview_content);

            // Saved state is used whenever the activity is recreated. A passed page is loaded from
            // assets only on a fresh start.
            if (savedInstanceState != null)
            {
                // There is non-dynamic saved state available
                webView.restoreState(savedInstanceState);
            }
            else
            {
                // No saved state, load default target
                webView.loadUrl(initialTarget);
            }
        }
        else
        {
            String resolvedUrl = "file:///android_asset/Html95163" + dynamicTarget;
            webView.loadUrl(resolvedUrl);
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title, so analytics and toolbar always show
        // the same name.
        return this.getString(R.string.Html95163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method, a null
     * webView or a failed call all end quietly with no effect, so callers can name methods the
     * running WebView may lack.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshMenuItem; that method calls it
     * again if a load is already running.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Page-level callbacks: database quota growth and geolocation prompts.
     */
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Always give substantially more space
            long newQuota = estimatedSize * 2;
            // The new quota is twice the page's estimate, not twice the current quota; for example
            // an estimate of 5,000,000 bytes gives 10,000,000 whatever currentQuota was.
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // Three outcomes: allow at once if both permissions are held, ask the user if not, or
            // deny when geolocation is off.
            if (Html95163.this.geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Html95163.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html95163.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED)
                {
                    // When permissions have already been granted, allow access to location services right away.
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Otherwise, save the callback and origin for later use after we do a
                    // permissions request
                    Html95163.this.pendingGeoCallback = callback;
                    // The dialog listeners and onRequestPermissionsResult read these fields rather
                    // than the local parameters, because they answer after this method has
                    // returned.
                    Html95163.this.pendingGeoOrigin = origin;

                    // If a rationale should be shown, explain first with our own dialog;
                    // otherwise request the permissions directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95163.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95163.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        // The rationale dialog uses one listener for both buttons, telling them
                        // apart by which; dismissing it any other way runs cancelListener, which
                        // denies.
                        String requestMessage = Html95163.this.getString(
                                R.string.location_permission_request
                        );
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User okayed the dialog. Request permissions. This call is asynchronous;
                                        // the result arrives in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(
                                                Html95163.this,
                                                LOCATION_PERMISSIONS,
                                                LOCATION_REQUEST_TAG);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User denied permission request. Notify the callback immediately
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // User denied permission request. Notify the callback immediately
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95163.this)
                                .setMessage(requestMessage)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // Uses the same request code as the dialog path, so
                        // onRequestPermissionsResult handles both.
                        ActivityCompat.requestPermissions(
                                Html95163.this,
                                LOCATION_PERMISSIONS,
                                LOCATION_REQUEST_TAG);
                    }
                }
            }
            else
            {
                // When geolocation is not enabled, block with no permission request
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names of possible parent screens come from a string-array resource, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        // Back presses while the WebView has history are taken in onKeyDown, so this handles Back
        // once that history is used up.
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater inflater = getMenuInflater();
        // Inflating the menu here is what creates refreshMenuItem; until then the load callbacks
        // cannot animate it.
        inflater.inflate(R.menu.webview_options_menu, menu);

        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // Catches up when a page began loading before the menu existed, as happens when
        // onPageStarted runs before the menu is built.
        if(pageLoading)
        {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        // This is our one standard application action
        switch (item.getItemId())
        {
            // Returns true and consumes the click even when webView is null.
            case R.id.refresh:

                if (webView != null)
                {
                    webView.reload();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decides which navigations the WebView loads itself and which go to other activities, and
     * tracks the load state for the refresh item.
     */
    private final class PageClient extends WebViewClient
    {
        /**
         * Last URL this client routed or allowed; the about:blank branch replays it.
         */
        String currentUrl = "";

        @Override
        public void onLoadResource (WebView webView, String url)
        {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Sets the flag before animating, so a menu built at this point still sees that a load
            // is running.
            pageLoading = true;
            Html95163.this.startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if(refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Writes cookies from this page to storage after every completed load.
            CookieSyncManager.getInstance().sync();
        }

        /**
         * currentUrl is set before the attempt, so a later about:blank load can replay the URI
         * whether or not an activity was found. An errorMessageId of 0 means the failure shows no
         * toast.
         */
        private boolean startIntentFromRaw(String action, Uri uri, int errorMessageId)
        {
            currentUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Unlike startIntentFromRaw, it builds the intent through IntentHelper.createIntent with
         * the scheme as target type, and it always shows the same toast on failure.
         */
        private boolean startIntentActivity(Uri uri, String targetType)
        {
            currentUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createIntent(uri, targetType);
                startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true cancels the load, so a null or empty URL never reaches the WebView.
            if (url == null || url.equals(""))
            {
                this.currentUrl = url;
                return true;
            }

            // Transform the string to something we can analyze
            Uri uri = Uri.parse(url);

            return openIntentUrl(view, uri);
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it may. Order
         * matters: app links are checked first, then named schemes. When externalSchemesEnabled is
         * true, every URI not matched earlier ends in that branch, so the asset, about:blank and
         * plain-link branches run only when it is false.
         */
        private boolean openIntentUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            if (UriUtils.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html95163.this, uri))
                {
                    Toast.makeText(
                    		getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                // The URI is recorded even when opening the app link failed, and the load is
                // cancelled either way.
                this.currentUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // ACTION_DIAL only fills in the dialer, so no call-phone permission is needed and
                // the user still chooses whether to call.
                startIntentFromRaw(
                		Intent.ACTION_DIAL,
                		IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri alternate = IntentFactory.prepareUri(uri, 5432);
                startIntentActivity(alternate, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri alternate = IntentFactory.prepareUri(uri, 5418);
                startIntentFromRaw(
                		Intent.ACTION_VIEW,
                		alternate,
                        R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri alternate = IntentFactory.prepareUri(uri, 5418);
                startIntentFromRaw(
                		Intent.ACTION_VIEW,
                		alternate,
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri alternate = IntentFactory.prepareUri(uri, 5432);
                startIntentFromRaw(
                		Intent.ACTION_VIEW,
                		alternate,
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri alternate = IntentFactory.prepareUri(uri, 5383);
                startIntentFromRaw(
                		Intent.ACTION_VIEW,
                		alternate,
                        R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemesEnabled)
            {
                // Declared outside the try so the failure reporting after the catch can tell
                // whether the external URI was ever built.
                Uri alternate = null;
                String tempUrl = null;
                try
                {
                    // If we can handle it internally, allow the webview to execute
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        this.currentUrl = uriString;
                        // Returning false lets the WebView load the URI itself.
                        return false;
                    }

                    alternate = IntentFactory.toExternalUri(uri);
                    tempUrl = alternate.toString();

                    // A missing handler only shows a toast and still cancels the load; any other
                    // exception goes to the outer catch.
                    try
                    {
                        IntentHelper.openUrl(view.getContext(), tempUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.currentUrl = tempUrl;
                    return true;
                }
                catch (Exception ex)
                {
                    // Report the failure below
                }

                // Reached when handling the external scheme failed
                if (UriUtils.shouldLoadInWebView(uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                }
                else if(alternate != null)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(alternate)), Toast.LENGTH_SHORT).show();
                    this.currentUrl = tempUrl;
                    return true;
                }
                else
                {
                    // Just emit the failed URL.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                this.currentUrl = uriString;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(uriString))
            {
                // This exact asset URL is left for the WebView to load.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString))
            {
                // Check if the prior load was from a modified Uri and, if so, pass
                // it to any activity that can handle things
                Uri currentUriObj = Uri.parse(currentUrl);
                if (currentUriObj != null)
                {
                    String currentScheme = currentUriObj.getScheme();
                    // These schemes mark a currentUrl that was handed to another app. Replaying it
                    // through openIntentUrl reopens that app, and its return value is ignored
                    // because the blank load is always cancelled.
                    if ("andromo".equals(currentScheme)
                            || "tel".equals(currentScheme)
                            || "mailto".equals(currentScheme)
                            || "geo".equals(currentScheme)
                            || "market".equals(currentScheme)
                            || "vnd.youtube".equals(currentScheme)
                            || "sms".equals(currentScheme)
                            || "smsto".equals(currentScheme))
                    {
                        openIntentUrl(view, currentUriObj);
                        return true;
                    }
                }

                // If prior load wasn't a modified Uri, attempt to re-load that URL
                view.loadUrl(currentUrl);
                return true;
            }
            else
            {
                // If we get here, the user clicked on a normal web link
                this.currentUrl = uriString;
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return openIntentUrl(view, uri);
        }

        @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }

    @Override
    protected void onResume()
    {
        // This just forwards to the WebView.onResume method, if it exists
        super.onResume();
        // Passed through reflection, so WebView versions without onResume are skipped; onPause
        // below mirrors it.
        callWebViewMethod("onResume");

        // Cookie syncing runs only while the activity is in the foreground and is stopped again in
        // onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause()
    {
        // This just forwards to the WebView.onPause method, if it exists
        super.onPause();
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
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
	 * The WebView history written here is what onCreate restores when the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
		webView.saveState(outState);
	}

	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Same ad call as in onCreate, made when the base class signals a delayed load.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Request code shared by both requestPermissions calls and checked in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST_TAG = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
    {
        // Results with another code, or with no pending prompt, go to the superclass, so a stale
        // result never calls a callback that was already cleared.
        if (requestCode == LOCATION_REQUEST_TAG
                && this.pendingGeoCallback != null && this.pendingGeoOrigin != null)
        {
            boolean allowed = false;
            // An empty result array, as when the request is interrupted, leaves allowed false and
            // counts as a denial.
            if (grantResults.length > 0)
            {
                // Allow only if every permission was granted; stop checking at the first denial
                allowed = true;
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }

            // Notify the web view of the permission flag
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);

            // Clear the pending request
            pendingGeoCallback = null;
            // Clearing both fields makes a later result with the same code skip this branch.
            pendingGeoOrigin = null;
        }
        else
        {
            // Pass any other unhandled request to the default implementation
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
