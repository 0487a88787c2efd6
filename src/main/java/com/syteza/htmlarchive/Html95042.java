/*
 * Shows bundled or configured web content in a WebView inside a toolbar activity, and decides link
 * by link whether a page stays in the WebView or goes to another app. onCreate configures the
 * WebView and installs PageViewClient for navigation and load events and PageChromeClient for
 * storage quota and geolocation prompts. It then restores saved state, loads a navigation extra or
 * loads the default content. PageViewClient keeps the last URL it handled so that an about:blank
 * navigation can replay it. pageLoading and refreshMenuItem link page loads to the refresh
 * spinner, and a geolocation prompt that needs runtime permission waits in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it.
 */
package com.syteza.htmlarchive;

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

public class Html95042 extends AndromoActivity {

    int pendingIndex = -1;
    MenuItem refreshMenuItem;
    WebView webView;

    /**
     * Both location permissions are requested together under request code 1, and access is granted
     * only if every entry in the result is granted.
     */
    private static String [] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private int savedIndex = -1;
    /**
     * When false, sms and smsto links go through openIntentUri and ordinary links load in the
     * WebView; when true, links that UriUtils does not keep in the WebView are handed to an
     * external app.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set at page start and cleared at page finish; onCreateOptionsMenu reads it to restart the
     * spinner when the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every site prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds five zoom and viewport settings in onCreate, so one flag turns pinch zoom and overview
     * layout on or off together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set only when a permission request or rationale dialog is pending, and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. It does
     * nothing while webView is null, and lookup or invocation exceptions are caught so the
     * lifecycle call still completes.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                //noinspection JavaReflectionMemberAccess
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // derp... I guess we give up then
            }
        }
    }

    private final class PageViewClient extends WebViewClient {

        /**
         * Starts empty and is updated by almost every branch. For example, after a geo:0,0 link is
         * handled, a following about:blank navigation replays the geo handling.
         */
        String lastUrl = "";

        /**
         * Builds the intent with IntentHelper.createIntent for the given scheme; any exception,
         * including no matching activity, shows a toast and returns false instead of propagating.
         */
        private boolean openIntentUri(Uri uri, String scheme){
            lastUrl = uri.toString();
            try{
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch(Exception ex){
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorMsgResId of 0 suppresses the toast, so a failed launch can stay silent.
         */
        private boolean startActivityForUri(String action, Uri uri, int errorMsgResId){
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex){
                if (errorMsgResId != 0)
                    Toast.makeText(getApplicationContext(), errorMsgResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        /**
         * Collapsing the refresh action view stops the spinner that onPageStarted expanded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if(refreshMenuItem != null){
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Pushes cookies from memory to storage after each page so they survive the activity
            // being killed.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        /**
         * String overload used on older platforms; a null or empty URL is still recorded in
         * lastUrl but is blocked by returning true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(null != url && !url.equals(""))
                return handleUrlLoading(view, Uri.parse(url));
            else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url){
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads call handleUrlLoading, so link decisions are the same on every API level.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        /**
         * Returns true when the link has been handled here or blocked, so the WebView loads
         * nothing, and false when the WebView should load it itself. Branches are tested in order
         * and the first match wins.
         */
        private boolean handleUrlLoading(WebView view, Uri uri){
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are tested before any scheme check; even a failed open returns true, so
            // the WebView never loads them.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95042.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Rewritten by UriUtils.toDialUri and opened with ACTION_DIAL, which shows the
                // number in the dialer without placing the call; this applies whatever
                // externalOpenEnabled is.
                startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            else if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))){
                openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                // The mailto, geo, market and vnd.youtube branches all use ACTION_VIEW with a URI
                // from IntentFactory.prepareUri and differ only in the error toast.
                Uri newUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if(externalOpenEnabled){
                Uri builtUri = null;
                String builtUrl = null;
                try{
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    builtUri = IntentFactory.toExternalUri(uri);
                    builtUrl = builtUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), builtUrl);
                    } catch (ActivityNotFoundException ex){
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = builtUrl;
                    return true;
                } catch (Exception ex){
                    if (UriUtils.shouldLoadInWebView(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (builtUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(builtUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = builtUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }
            else if("file:///android_asset/webkit/".equals(url)){
                return false;
            }
            else if("about:blank".equalsIgnoreCase(url)) {
                // Replays the previous navigation instead of showing a blank page.
                Uri lastUri = Uri.parse(lastUrl);
                String lastScheme = null != lastUri ? lastUri.getScheme() : null;
                // Schemes in this list are sent back through handleUrlLoading so their app opens
                // again; any other last URL is reloaded into the WebView, and an empty lastUrl
                // reloads as an empty URL.
                boolean isAndromo = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                        || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                if (isAndromo){
                    handleUrlLoading(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            else{
                lastUrl = url;
                return false;
            }
        }
    }

    /**
     * Expands the refresh item's action view to show the spinner; before the menu is inflated
     * refreshMenuItem is null and this does nothing.
     */
    protected final void startRefreshAnimation(){
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private final class PageChromeClient extends WebChromeClient {

        /**
         * Grants double the estimated size; an estimate of 5 MB gives a quota of 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
            // provide twice the requested size, thankyouverymuch
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers a page's location request: denied when the feature is off, granted when both
         * runtime permissions are held, otherwise deferred to a rationale dialog or a system
         * permission request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback
                callback){
            if(!geolocationEnabled) {
                // The third argument false keeps the answer from being remembered, so the page can
                // ask again later.
                callback.invoke(origin, false, false);
                return;
            }

            if(    ContextCompat.checkSelfPermission(Html95042.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Html95042.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else{
                // Stored before either path starts so that the dialog listeners and
                // onRequestPermissionsResult can answer the same callback.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // The rationale dialog appears only when the platform reports that either
                // permission should be explained first.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Html95042.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95042.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Request code 1 must match the check in
                                    // onRequestPermissionsResult, or the pending callback is never
                                    // answered.
                                    ActivityCompat.requestPermissions(Html95042.this, locationPermissions, 1);
                                } break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Back or outside-tap cancelling answers the prompt with a denial, so the page
                    // is not left waiting.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // Show request UI
                    new android.support.v7.app.AlertDialog.Builder(Html95042.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create()
                        .show();
                } else {
                    ActivityCompat.requestPermissions(Html95042.this, locationPermissions, 1);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95042_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95042_activity_title);
        // Creates the cookie sync singleton before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets secure pages load some insecure content, and third-party
            // cookies are enabled for this WebView; both calls exist only on API 21 and above.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above API 7.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom still works when zoomEnabled is true, but the on-screen zoom buttons stay
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are first offered to any app that views the URL with its MIME type; if none
        // exists, IntentHelper.openUrl is tried, and the toast is shown only when that also finds
        // no app.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength
            ) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2){
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Start-up order: a recreated activity restores its saved state; a fresh start loads the
        // navigation extra, else the default content. A null or empty extra counts as absent.
        String assetPath = "";
        Intent intent = getIntent();
        if(intent != null){
            // getStringExtra returns null when the extra is absent, which the checks below treat
            // like an empty extra.
            assetPath = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        if(savedInstanceState == null && assetPath != null && !assetPath.equals("")) {
            String url = "file:///android_asset/Html95042" + assetPath;
            webView.loadUrl(url);
        }
        else if(savedInstanceState != null){
            webView.restoreState(savedInstanceState);
        }
        else{
            webView.loadUrl(getString(R.string.Html95042_webview_content));
        }

        // Loads an ad into the layout's ad container with the default placement.
        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page-load callbacks can start and stop its spinner.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed called startRefreshAnimation while
        // refreshMenuItem was null, so the spinner is started here instead.
        if(pageLoading){
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        LinearLayout container = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {		
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back first steps through WebView history and only leaves the activity when there is
            // none.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no webpage history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            // Reloads the current page and returns true to mark the selection as consumed.
            case R.id.refresh: {
                if(webView != null){
                    webView.reload();
                }
            } return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView work through reflection and stops periodic cookie syncing until onResume
        // restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Handles only the location request; any other request code, or a result with no pending
        // callback, goes to the superclass.
        if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null){
            boolean allGranted = true;
            // An empty result array counts as denied, and one denied entry is enough to deny.
            if(grantResults.length > 0){
                int length = grantResults.length;
                for(int i = 0; i < length; i++){
                    int result = grantResults[i];
                    if(result != PackageManager.PERMISSION_GRANTED){
                        allGranted = false;
                        break;
                    }
                }
            } else{
                allGranted = false;
            }

            // Answered without retaining the decision, then cleared so a later result with code 1
            // goes to the superclass instead of answering twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else{
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Saves the WebView history, which onCreate restores when the activity is recreated.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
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
    protected void setContentView(){
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
