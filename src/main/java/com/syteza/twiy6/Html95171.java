/*
 * Shows bundled HTML content in a WebView under a toolbar, sends links with special schemes to
 * other apps, and turns page geolocation requests into Android runtime permission requests.
 * onCreate configures the WebView, installs ArchiveWebViewClient and ArchiveChromeClient, and
 * picks the first page from an intent extra, the saved state or a string resource. The view client
 * and the options menu share isLoading and refreshItem, so the refresh action can show loading
 * even when the menu is built after a page has started. A geolocation prompt that needs a
 * permission request is parked in pendingGeoCallback and pendingGeoOrigin until the rationale
 * dialog or onRequestPermissionsResult answers it. Lifecycle hooks pass pause and resume on to the
 * WebView and start or stop cookie syncing.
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

public class Html95171 extends AndromoActivity {

    
    int lastRequestCode = -1;

    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult allows the prompt only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so all instances share one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

                private int savedIndex = -1;
            
        /**
         * Reads the class names from the activity_000_classes array resource on every call instead
         * of caching them.
         */
        public String[] getParentClassNamesArray() {
                return getResources().getStringArray(R.array.activity_000_classes);
        }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method, an access failure or an exception thrown inside the call is
     * caught and ignored, so onResume and onPause carry on either way. Nothing happens before
     * webView is assigned.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * While false, handleUrlOverride skips its custom-handling block, and sms and smsto links go
     * to openExternalUri.
     */
    private boolean useCustomUrlHandling = false;
    private boolean isLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off, and ArchiveChromeClient denies every
     * prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds four zoom and viewport settings in onCreate, so one flag turns pinch zoom and overview
     * layout on or off together.
     */
    private boolean zoomEnabled = true;

            /**
             * Holds the WebView's geolocation callback and origin while a permission request or
             * rationale dialog is open. onRequestPermissionsResult clears both after answering.
             */
            private GeolocationPermissions.Callback pendingGeoCallback = null;
            private String pendingGeoOrigin = null;
                
        protected String getActivityTitleForAnalytics() {
                return this.getString(R.string.Html95171_activity_title);
        }

        protected String getActivityTypeForAnalytics() {
                return "HTML Archive";
        }

                protected boolean getHandleCustomWindowColor() {
                        return false;
                }
        
                @Override
        protected boolean isToolbarEnabled() {
                return true;
        }

                /**
                 * Decides for each navigation whether the WebView loads it in place or another app
                 * opens it. It also drives the loading indicator and flushes cookies when a page
                 * finishes.
                 */
                private final class ArchiveWebViewClient extends WebViewClient {

                        /**
                         * Holds the last URL this client routed or consumed; the about:blank
                         * branch replays it.
                         */
                        String lastUrl = "";

            /**
             * Builds the intent through IntentHelper.createIntent using the given scheme and
             * starts it. Any exception becomes a toast and a false result. lastUrl is recorded
             * before the attempt, so a later about:blank still replays this URI even when the
             * launch failed.
             */
            private boolean openExternalUri(Uri uri, String schemeToCheckForHandlers) {
                lastUrl = uri.toString();
                try {
                    Intent intent = IntentHelper.createIntent(uri, schemeToCheckForHandlers);
                    startActivity(intent);
                    return true;
                }
                catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            /**
             * Starts a plain intent with the given action and URI. A failureToastTextId of 0 means
             * a failure shows no toast and only returns false.
             */
            private boolean launchIntent(String action, Uri uri, int failureToastTextId) {
                lastUrl = uri.toString();
                try {
                    Intent intent = new Intent(action, uri);
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    if (failureToastTextId != 0) {
                        Toast.makeText(getApplicationContext(), failureToastTextId, Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Setting isLoading here lets onCreateOptionsMenu show the indicator if the menu
                // is built after this page has started.
                isLoading = true;
                showLoadingIndicator();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Collapses the refresh action view that showLoadingIndicator expanded; it is
                // skipped if the menu does not exist yet.
                isLoading = false;
                if (refreshItem != null) {
                    android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
                }

                // Flush the cookies to storage (to persist any new cookies from this page)
                CookieSyncManager.getInstance().sync();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null or empty URL is consumed with true, so the WebView loads nothing, and
                // lastUrl records it as it is.
                if (url == null || url.equals("")) {
                    lastUrl = url;
                    return true;
                }

                return handleUrlOverride(view, Uri.parse(url));
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API 24 and later the WebView calls this overload; it sends the request URI
                // through the same routing as the string overload.
                return handleUrlOverride(view, request.getUrl());
            }

            /**
             * Returns true when the navigation was consumed here and false to let the WebView load
             * it. Checks run in a fixed order: app links, then tel, sms/smsto, mailto, geo, market
             * and vnd.youtube, then custom handling, the asset webkit page, about:blank, and
             * finally the default in-place load. Each scheme branch returns before the later ones
             * run.
             */
            private boolean handleUrlOverride(WebView view, Uri uri) {
                String scheme = uri.getScheme();
                String urlString = uri.toString();

            // handle custom scheme
            if (UriUtils.isAppLink(uri)) {
                    // The app link is consumed whether or not it opened; a failure only adds a
                    // toast showing the URI in display form.
                    if (!IntentHelper.openAppLink(Html95171.this, uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uri.toString();
                    return true;
                }

                // Opening phone-related apps (dialer, SMS, Email) in a separate activity instead of the WebView
                if ("tel".equals(scheme)) {
                    // ACTION_DIAL opens the dialer with the number filled in, after
                    // UriUtils.toDialUri converts the link, so nothing is dialled until the user
                    // confirms.
                    launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                    return true;
                }
                
                // SMS links go out through IntentHelper.createIntent with their own scheme only
                // when custom handling is off; otherwise they fall through to the custom block.
                if ((!useCustomUrlHandling) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }

                if ("mailto".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }

                if ("geo".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                
                if ("market".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                }
                
               if ("vnd.youtube".equals(scheme)) {
                    launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                
                // all other URLs - handle custom or normal
                if (useCustomUrlHandling) {
                    // Declared outside the try so the catch can tell how far the attempt got: a
                    // non-null intentUri means the conversion succeeded before the failure.
                    String urlToOpen = null;
                    Uri intentUri = null;
                    try {
                        // URLs that the WebView can show itself are loaded in place
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            // URIs that UriUtils says the WebView can show are not intercepted;
                            // returning false loads them in place.
                            lastUrl = urlString;
                            return false;
                        }
                        // Every other URI is turned into an external form and opened in another
                        // app. A missing handler only shows a toast, and the link still counts as
                        // consumed.
                        intentUri = IntentFactory.toExternalUri(uri);
                        urlToOpen = intentUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), intentUri.toString());
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = urlToOpen;
                        return true;
                    }
                    catch (Exception e) {
                        // After an unexpected failure, each branch shows a toast and consumes the
                        // link, each with a different display string. An in-place-loadable URI is
                        // named by its formatted display string. A converted intentUri is named by
                        // its own display string. Otherwise the original URI is shown.
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                            return true;
                        }
                        // otherwise, inform the user the link could not be opened
                        else if (intentUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = urlToOpen;
                            return true;
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                            return true;
                        }
                    }
                }

                // The asset webkit root is always loaded in place, without updating lastUrl.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                // about:blank is never shown; the last routed URL is replayed instead. For
                // example, if lastUrl was "tel:123", the recursive call reaches the tel branch and
                // opens the dialer again, which returns without recursing further. If lastUrl was
                // an https page, the WebView reloads it. Either way the blank load itself is
                // consumed.
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme = null;
                    if (lastUri != null) {
                        lastScheme = lastUri.getScheme();
                    }
                    boolean isLastSchemeExcluded = "andromo".equals(lastScheme)
                        || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                        || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    if (isLastSchemeExcluded) {
                        handleUrlOverride(view, lastUri);
                        return true;
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Default case: the URL is remembered for a possible about:blank replay and the
                // WebView loads it itself.
                lastUrl = urlString;
                return false;
            }
            } // ArchiveWebViewClient

            /**
             * Answers web storage quota requests and geolocation prompts for the page. It reads
             * and writes the activity's pending geolocation fields.
             */
            private final class ArchiveChromeClient extends WebChromeClient {

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // set the quota to twice the estimated size
                long newQuota = estimatedSize * 2;
                // For example, an estimatedSize of 5 MB is granted a 10 MB quota, whatever
                // currentQuota and totalUsedQuota are.
                quotaUpdater.updateQuota(newQuota);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (!geolocationEnabled) {
                    // The final false means the denial is not retained, so the page can ask again
                    // later.
                    callback.invoke(origin, false, false);
                    return;
                }

                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95171.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html95171.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the prompt is allowed at once. Retain
                    // is false, so the WebView asks again on the next request.
                    callback.invoke(origin, true, false);
                    return;
                }

                // Parked so the permission result or the dialog below can answer this prompt
                // later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95171.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html95171.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // With no rationale to show, permissions are requested directly, and the result
                // arrives in onRequestPermissionsResult under request code 1.
                if (rationale == false) {
                    ActivityCompat.requestPermissions(Html95171.this, locationPermissions, 1);
                    return;
                }

                String message = getString(R.string.location_permission_request);

                // OK goes on to the system permission request, while Cancel denies the parked
                // prompt at once.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html95171.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or by tapping outside denies the prompt, just
                // like Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html95171.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener);

                dialogBuilder.create().show();
            }
            } // ArchiveChromeClient
    
    /**
     * Assigned in onCreate. onSaveInstanceState, onKeyDown and the download listener use it
     * without a null check, so they depend on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why showLoadingIndicator and
     * onPageFinished check it first.
     */
    MenuItem refreshItem;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView state lets onCreate call restoreState, with history, instead of
        // loading a start page after recreation.
        webView.saveState(outState);
    }

    @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setToolbarTitle(R.string.Html95171_activity_title);

                        // The CookieSyncManager instance has to exist before onResume, onPause and
                        // onPageFinished call getInstance on it.
                        CookieSyncManager.createInstance(this);
                        webView = (WebView) findViewById(R.id.webView1);
                        webView.setWebChromeClient(new ArchiveChromeClient());

                            if (geolocationEnabled) {
                                webView.getSettings().setGeolocationEnabled(true);
                            }
                        
            
            webView.setWebViewClient(new ArchiveWebViewClient());

            // allow Javascript
            webView.getSettings().setJavaScriptEnabled(true);

            // allow frames to open popups
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webView.getSettings().setLightTouchEnabled(true);

            // make sure HTML5 LocalStorage/GlobalStorage is enabled
            webView.getSettings().setDatabaseEnabled(true);
            // Builds a per-app path such as "/data/data/<package name>/databases/" for WebView
            // database storage.
            webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
            webView.getSettings().setDomStorageEnabled(true);

            // Mixed content and third-party cookie settings exist only from API 21, so older
            // devices skip them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Allow mixed content in compatibility mode
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                
                // Enable third-party cookies
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            }

            // if we're on Froyo or above
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                // SDK_INT greater than ECLAIR_MR1 means API 8 or later, where the plugin state
                // setting exists.
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

                        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
            // On-screen zoom buttons stay hidden even when built-in pinch zoom is on.
            webView.getSettings().setDisplayZoomControls(false);
                                            webView.getSettings().setSupportZoom(zoomEnabled);
                    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
                    webView.getSettings().setUseWideViewPort(zoomEnabled);
                    
            // support download links (e.g. MP3s or any other file types that Android
            // can handle)
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // First tries to view the URL with its MIME type. If no activity takes it, it
                    // retries through IntentHelper.openUrl with the URL alone, and only a second
                    // failure shows a toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), mimetype);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            IntentHelper.openUrl(webView.getContext(), url);
                        }
                        catch (ActivityNotFoundException e2) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            String navigationPage = "";
            Intent intent = getIntent();
            if (intent != null) {
                // getStringExtra returns null when the extra is absent; the check below treats
                // null and empty alike.
                navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
            }

            if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
                String urlToLoad = "file:///android_asset/" + "Html95171" + navigationPage;
                webView.loadUrl(urlToLoad);
            }
            else if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html95171_webview_content));
            }

                        // Loads the default ad into the contentAdLayout container below the
                        // content.
                        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
            
                }

                @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.webview_options_menu, menu);

                        // The page may have started before the menu existed, so the indicator is
                        // shown here if a load is still running.
                        refreshItem = menu.findItem(R.id.refresh);
            if (isLoading) {
                showLoadingIndicator();
            }
            
            return super.onCreateOptionsMenu(menu);
        }
        
                @Override
        protected void setContentView() {
            setContentView(R.layout.webview_main);
        }
        
                /**
                 * Expands the refresh item's action view as the loading indicator; before the menu
                 * exists it does nothing.
                 */
                protected final void showLoadingIndicator() {
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            }
        }
        
                @Override
        public void onDelayedAdLoad() {
                // Loads the default ad into the same contentAdLayout container that onCreate uses.
                super.onDelayedAdLoad();

                                                LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
                                                AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
                                
        }
    
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();		
	}
	
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {

            // Back first moves through the WebView's history; only when there is no earlier page
            // does the default key handling run.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                webView.goBack();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onResume() {
                super.onResume();
                // Resumes the WebView through reflection, then restarts cookie syncing, which
                // onPause stopped.
                invokeWebViewMethod("onResume");
                
                // Resume synchronizing cookies to storage
                CookieSyncManager.getInstance().startSync();
        }

        @Override
        protected void onPause() {
                super.onPause();
                // Pauses the WebView through reflection and stops cookie syncing while the
                // activity is in the background.
                invokeWebViewMethod("onPause");
            
                // Stop synchronizing cookies to storage
                CookieSyncManager.getInstance().stopSync();
        }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                int itemId = item.getItemId();
            // Refresh reloads the current page and counts as handled even when webView is still
            // null.
            if (itemId == R.id.refresh) {
                if (webView != null) {
                    webView.reload();
                }
                return true;
            }
            else {
                return super.onOptionsItemSelected(item);
            }
            }
        
                @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Only a request-code 1 result with a parked prompt is handled here;
                        // anything else goes to the superclass.
                        if ((requestCode != 1)
                        || (pendingGeoCallback == null)
                        || (pendingGeoOrigin == null)) {
                                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                                return;
                        }

                        boolean allow = false;
                // An empty result array, for example from an interrupted request, leaves allow
                // false. Otherwise every entry must be granted.
                if (grantResults.length > 0) {
                    boolean ok = true;
                    for (int val : grantResults) {
                        if (val != PackageManager.PERMISSION_GRANTED) {
                            ok = false;
                            break;
                        }
                    }
                    
                    allow = ok;
                        }
                        // Answers the parked prompt without retaining the decision, then clears
                        // both fields so later code-1 results go to the superclass.
                        pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                }
        
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

            @Override
        protected boolean isParentReachable() {
                // Asks the shared parentChecker whether the "material" parent can be reached from
                // this activity.
                return parentChecker.isReachable(this, "material");
        }

                @Override
        protected boolean isDetailActivity() {
                return false;
        }
        
}
