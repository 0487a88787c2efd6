/*
 * Hosts a WebView activity that shows bundled asset pages or a start URL from resources, and hands
 * links with non-web schemes to other apps. onCreate sets up the WebView and installs two clients.
 * The chrome client handles storage quotas and geolocation prompts. The view client routes URLs
 * and tracks page loading for the refresh indicator. A geolocation prompt that needs a runtime
 * permission stores its callback and origin in fields, and onRequestPermissionsResult answers and
 * clears them later. Lifecycle methods pause and resume the WebView through reflection and start
 * or stop cookie syncing.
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

public class Html95108 extends AndromoActivity {

    // Application Constants
    private static final int REQUEST_LOCATION_PERMISSION = 1;

    /**
     * Both location permissions are requested together. onRequestPermissionsResult allows
     * geolocation only if every returned result is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Controls
    WebView webView;
    MenuItem refreshItem;

    // Application Variables
    int lastRequestCode = -1;

    private int cachedIndex = -1;
    /**
     * While false, sms and smsto links go through launchUriIntent. When true, those schemes skip
     * that branch and fall into the general external-handling branch of handleUrl.
     */
    private boolean nativeSchemeHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so a
     * menu built in the middle of a load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler. While false,
     * every geolocation prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings in onCreate, so turning it off disables zoom
     * and wide-viewport layout together.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the latest prompt that is waiting on a runtime permission request. A newer prompt
     * overwrites it, so only the most recent origin gets answered when the result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // *** APPLICATION METHODS ***

    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up a public no-argument method by name at run time. If the method is
                // absent or throws, the exception is ignored and the call does nothing.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
            }
        }
    }

    /**
     * One instance is shared by every instance of this activity and is only consulted by
     * isParentReachable.
     */
    private static final ParentChecker parentChecker = new ParentChecker();

    // *** ANDROMO UTILITY METHODS OVERRIDES ***

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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

    // *** ANDROMO WEBVIEW CHROME CLIENT CLASS ***

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time storage runs out, ignoring the current and
            // total figures. For example, an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Checks in this order: feature off means deny; both permissions already granted means
            // allow; otherwise store the callback and ask. The third argument false means WebView
            // does not retain the decision, so later prompts come back here.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html95108.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95108.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Save the callback so it can be called later
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Explain the request first if the user has already denied this permission before
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95108.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95108.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system permission request, whose outcome arrives
                                // in onRequestPermissionsResult. Cancel denies right away using
                                // the stored callback and origin.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95108.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button is treated like Cancel, so the
                        // page still gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html95108.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale is needed, so the system request goes out directly; its
                        // result is handled in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95108.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                    }
                }
            } else {
                // Geolocation is off for this activity, so every origin is refused without asking
                // the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    // *** ANDROMO WEBVIEW CLIENT CLASS ***

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Most recent URL routed through this client. It lets an about:blank navigation replay or
         * reload the previous target.
         */
        String lastUrl = "";

        /**
         * Returns true when this method consumes the navigation (handed to another app, reported
         * by a toast, or redirected) and false when the WebView should load the URL itself.
         * Branches are tried in this order: app links, tel, sms/smsto, mailto, geo, market,
         * vnd.youtube, native handling, the webkit asset page, about:blank, and then any other
         * URL.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Scheme links are consumed even when no app could open them
            if (UriUtils.isAppLink(uri)) {
                // A failed open only shows a toast; the link is still consumed and recorded.
                if (!IntentHelper.openAppLink(Html95108.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!nativeSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (nativeSchemeHandling) {
                // URIs that UriUtils says belong in the WebView are recorded and loaded there.
                // Others are converted by IntentFactory.toExternalUri and opened externally. A
                // missing handler app is reported by the inner catch, and any other exception
                // drops to the toasts below.
                Uri newUri = null;
                String newUrl = null;

                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                } catch (Exception ignore) {}

                // Reached only after an exception. A non-null newUri means the conversion
                // succeeded before the failure, so the converted form is shown and recorded.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (newUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();

                    lastUrl = newUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // If the previous URL used one of the listed schemes, it is routed through
                // handleUrl again instead of showing a blank page. Otherwise the previous URL is
                // reloaded, so about:blank never replaces the content. For instance, if lastUrl
                // holds a mailto URI, the mail intent is launched again.
                Uri prevUri = Uri.parse(lastUrl);

                if (prevUri != null) {
                    String lastScheme = prevUri.getScheme();

                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handleUrl(view, prevUri);
                        return true;
                    }
                }

                view.loadUrl(lastUrl);
                return true;
            } else {
                // Ordinary URLs are recorded and returned as not handled, so the WebView loads
                // them itself.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the URI before launching so a later about:blank replay sees it even if the
         * launch fails. Any exception shows the given message unless it is 0, and the method
         * returns false. handleUrl ignores the result and consumes the link anyway.
         */
        private boolean launchAction(String action, Uri uri, int noActivityMsg) {
            lastUrl = uri.toString();

            try {
                Intent newIntent = new Intent(action, uri);
                startActivity(newIntent);
                return true;
            } catch (Exception e) {
                if (noActivityMsg != 0) Toast.makeText(getApplicationContext(), noActivityMsg, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern as launchAction, but IntentHelper.createIntent builds the intent from the
         * URI and scheme, and the failure message is fixed.
         */
        private boolean launchUriIntent(Uri testUri, String scheme) {
            lastUrl = testUri.toString();

            try {
                Intent newIntent = IntentHelper.createIntent(testUri, scheme);
                startActivity(newIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {}

        /**
         * Collapsing the refresh action view ends the loading indicator, and syncing pushes
         * cookies from this load to storage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        /**
         * If the menu is not created yet, refreshItem is null and nothing shows.
         * onCreateOptionsMenu catches up later through pageLoading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used from API 24 on; older devices call the String overload below. Both paths route
         * through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing is loaded, and it is still recorded in
            // lastUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                lastUrl = url;
                return true;
            }
        }
    }

    /**
     * Expanding the refresh action view serves as the loading indicator. onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    // *** ANDROMO METHODS ***

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95108_activity_title);

        // Creates the cookie sync instance before onPageFinished, onResume and onPause call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        // Geolocation is switched on only when the flag is set, matching the check in the prompt
        // handler.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new ArchiveWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so each installed package gets its own
        // directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings are only applied on Lollipop and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Built-in pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden
        // either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is tried in three steps. First ACTION_VIEW with the URL and its MIME type,
        // then IntentHelper.openUrl as a fallback, and finally a toast if no app accepts either.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String navigationPage = "";

        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // A fresh launch with a non-empty page extra loads that asset. Any recreation restores the
        // saved WebView history and ignores the extra. Otherwise the start URL comes from a string
        // resource.
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/" + "Html95108" + navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Saved history is restored when the activity is recreated.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95108_webview_content));
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this call when a delayed load
        // is signalled.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The refresh item is kept so page callbacks can toggle it. If a load started before the
        // menu existed, the indicator is shown at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) updateRefreshItem();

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
        // Back steps through WebView history first. The activity handles back itself only when no
        // earlier page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh) {
            // Reloading fires onPageStarted again, which turns the loading indicator on.
            if (webView != null) webView.reload();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume reverses both in the mirrored
        // order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the location request while a prompt is waiting; all other results go to the
        // base class. Allow requires a non-empty result array with every entry granted. For
        // example, [GRANTED, DENIED] gives false, and an empty array from an interrupted request
        // also gives false. Both fields are cleared afterwards so the same prompt cannot be
        // answered twice.
        if (REQUEST_LOCATION_PERMISSION == requestCode && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;

            if (grantResults.length > 0) {
                allow = true;

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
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
        // Saves the WebView history so onCreate can restore it when the activity is recreated.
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
        // The layout must provide webView1 and contentAdLayout, since onCreate looks both up by id
        // and casts them.
        setContentView(R.layout.webview_main);
    }
}
