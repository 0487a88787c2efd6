/*
 * Shows HTML content in a WebView and decides what happens to each link the page opens. onCreate
 * sets up the WebView. It then loads one of three things: an asset page named by the launching
 * intent, the state saved when the activity was last destroyed, or the default content string.
 * LinkWebViewClient.handleUrl sends phone, message, mail, map, store, video and app links to other
 * apps, and lets ordinary pages load in place. The loading flag and refreshItem are shared by the
 * page callbacks and the options menu. geoCallback and geoOrigin carry a pending location prompt
 * from ChromeClient to onRequestPermissionsResult. CookieSyncManager.createInstance in onCreate
 * must run before the getInstance calls in onPause, onResume and onPageFinished.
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

public class Html95130 extends AndromoActivity {
    /**
     * Fine and coarse location are always requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    int defaultIndex = -1;
    WebView webView;
    MenuItem refreshItem;
    private int pendingCode = -1;
    /**
     * When true, handleUrl opens web links outside the app and stops handling sms and smsto links
     * itself.
     */
    private boolean openExternally = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a WebView location prompt that is waiting on the runtime permission dialog; geoOrigin
     * is the origin to answer it with.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing or failing
     * method is ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException nme) {
                // do nothing
            } catch (IllegalAccessException iae) {
                // do nothing
            } catch (InvocationTargetException ite) {
                // do nothing
            }
        }
    }

    private static boolean isAssetPagePath(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        // The leading slash yields an empty first segment, which passes the check.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands the refresh item's action view while a page is loading; onPageFinished collapses it
     * again.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95130_activity_title);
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
        // True when the parent screen can be reached, as judged by the shared checker for the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95130_activity_title);
        // The cookie sync instance made here is the one later fetched with getInstance during
        // pause, resume and page completion.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Location access is switched on in the WebView only when geolocationEnabled is set.
        // Otherwise the prompt handler refuses every origin.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go to the app's private databases folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The single zoomEnabled flag drives pinch zoom, overview fitting and the wide viewport
        // together. The on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView. Each one is handed to an app that can view the
        // URL with its MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype,
                                              long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app for the MIME type, the plain URL is tried next, and a toast
                    // appears only if that also fails.
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Starts empty so that a missing intent leads to the default content. A missing extra
        // gives null, which the condition below also rejects.
        String pageName = "";

        final Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // A page named in the navigation extra is loaded only on a fresh start. It is appended to
        // the asset folder prefix and loaded only when no segment is "..". A recreated activity, or
        // a null or empty name, falls through to restoring history or loading the default content.
        if (savedInstanceState == null && pageName != null && !pageName.equals("")
                && isAssetPagePath("file:///android_asset/Html95130" + pageName)) {
            // The URL is built again here from the same prefix and name that passed the path
            // check.
            String url = "file:///android_asset/Html95130" + pageName;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // This brings back the history stored by onSaveInstanceState through
            // webView.saveState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95130_webview_content));
        }
        // Loads the ad into the content ad container; onDelayedAdLoad repeats this call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page may start loading before the menu exists, so the refresh item is expanded here if
        // a load is already under way.
        if (loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first. The activity's own back handling runs only
        // when there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The WebView pauses together with the activity, and cookie syncing stops until onResume
        // starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 1 answers the location request made by ChromeClient. Any other result, or one with
        // no pending prompt, goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allowed = false;
            // An empty result, as when the request is interrupted, counts as refused. Otherwise
            // every requested permission must be granted.
            if (grantResults.length > 0) {
                allowed = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            }
            // The false argument tells the WebView not to remember the decision. The pending
            // fields are then cleared so a later result cannot answer a stale prompt.
            geoCallback.invoke(geoOrigin, allowed, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate so back history survives recreation.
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles storage quota requests and location prompts coming from page scripts.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                  long quota, long estimatedDatabaseSize,
                                                  long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates it needs; for example, a 5 MB estimate
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95130.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html95130.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed at once without
                    // storing the callback.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request, because the answer arrives later in
                    // onRequestPermissionsResult or in the dialog listeners below.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95130.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95130.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // present a message to the user
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK leads to the system request; the result comes back
                                        // through onRequestPermissionsResult with code 1.
                                        ActivityCompat.requestPermissions(Html95130.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, like dismissing the dialog, refuses the origin
                                        // without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        return;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95130.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // request the permission
                        ActivityCompat.requestPermissions(Html95130.this,
                                locationPermissions, 1);
                    }
                }
            } else {
                // Location is turned off for this screen, so every prompt is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides how each navigation is handled. lastUrl keeps the most recent URL handled, so that
     * an about:blank load can be mapped back to it.
     */
    private final class LinkWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI, then starts the intent built by IntentHelper for the scheme. Any
         * exception becomes a toast and a false result.
         */
        private boolean launchUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception urie) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like launchUri, but with a plain action intent. An errorResource of 0 makes the failure
         * silent.
         */
        private boolean launchIntent(String action, Uri uri, int errorResource) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorResource != 0) {
                    Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            // do nothing
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading state set in onPageStarted, then pushes cookies to storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later call this overload; older versions use the string overload below.
            // Both go through handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Protect against null or empty url loading
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                // Returning true cancels the load, so a null or empty URL never reaches the
                // WebView.
                lastUrl = url;
                return true;
            }
        }

        /**
         * Returns true when the app has dealt with the URI and the WebView must not load it, and
         * false to let the WebView load it. The schemes are tested in order, so app links win over
         * every scheme test.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // App links are always taken over. A failed open shows a toast but still blocks the
            // WebView load.
            if (UriUtils.isAppLink(uri)) {
                boolean handled = IntentHelper.openAppLink(Html95130.this, uri);
                if (!handled) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                String phoneNumber = UriUtils.getPhoneNumber(uri);
                Uri intentUri = IntentFactory.prepareUri(phoneNumber, 5432);
                launchIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                launchUri(intentUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                String fallbackString = null;
                Uri fallbackUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = uriString;
                        return false;
                    }
                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackString = fallbackUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackString);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackString;
                    return true;
                } catch (Exception e) {
                    // On failure the toast names the original URI or the converted one. The load
                    // is still blocked, and lastUrl points at whichever URI was tried.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
            } else {
                // This exact asset URL loads in place without changing lastUrl.
                if ("file:///android_asset/webkit/".equals(uriString)) {

                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // see if we have a last uri
                    Uri parsedLastUri = Uri.parse(lastUrl);
                    // An about:blank load that follows a handed-off link is sent back through
                    // handleUrl when the last scheme is one of those listed. Any other about:blank
                    // reloads the last URL instead.
                    boolean handled = false;
                    if (parsedLastUri != null) {
                        String lastUriScheme = parsedLastUri.getScheme();
                        if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                            handled = true;
                        }
                    }
                    if (handled) {
                        handleUrl(view, parsedLastUri);
                    } else {
                        // reload the last url
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    // Ordinary links load inside the WebView and become the URL an about:blank
                    // load falls back to.
                    lastUrl = uriString;
                    return false;
                }
            }
        }
    }
}
