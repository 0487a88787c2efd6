/*
 * Shows bundled HTML pages, or a page path passed by the launching intent, in a WebView inside a
 * toolbar activity that also loads an ad. Each link a page opens goes through handleUrlLoading in
 * the inner WebViewClient, which sends dial, message, mail, map, store, video and app links to
 * other apps and lets ordinary pages load in the WebView; when externalHandling is set, most pages
 * are sent out as well. Geolocation prompts from the chrome client store their origin and callback
 * in pendingGeoOrigin and pendingGeoCallback and ask for location permissions with request code 1,
 * and onRequestPermissionsResult answers and clears that pair. The lifecycle methods pause and
 * resume the WebView and cookie syncing and save and restore its history, while pageLoading and
 * refreshItem let the refresh menu item show loading progress.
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
import com.syteza.htmlarchive.*;

public class Html95116 extends AndromoActivity {
    /**
     * One checker is shared by every instance of the activity and is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Answers storage-quota and geolocation requests made by page scripts.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota grows to twice the page's estimate and ignores the current quota; for
            // example, a 5 MB estimate yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation switched off, the else branch denies every prompt at once.
            if (Html95116.this.geolocationEnabled) {
                boolean shouldAskPermissionFine = true;
                boolean shouldAskPermissionCoarse = true;
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95116.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    shouldAskPermissionFine = false;
                }
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95116.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    shouldAskPermissionCoarse = false;
                }
                // If either permission is missing, both are requested together as
                // locationPermissions.
                if (shouldAskPermissionFine || shouldAskPermissionCoarse) {
                    // The pair is kept so the dialog buttons or onRequestPermissionsResult can
                    // answer the page later. Only one prompt can be pending, so a later prompt
                    // replaces the stored pair.
                    Html95116.this.pendingGeoCallback = callback;
                    Html95116.this.pendingGeoOrigin = origin;
                    // An explanation dialog is shown first only when the system reports that the
                    // user should get a rationale for one of the two permissions.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95116.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95116.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new android.support.v7.app.AlertDialog.Builder(Html95116.this).setMessage(Html95116.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both click listeners share this rule, so either button press leads to a
                                // request or a denial.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the result is passed to
                                        // the superclass and the page gets no answer.
                                        ActivityCompat.requestPermissions(Html95116.this, Html95116.locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The third argument is false, so the denial is not
                                        // remembered and the page can prompt again.
                                        Html95116.this.pendingGeoCallback.invoke(Html95116.this.pendingGeoOrigin, false, false);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95116.this, Html95116.locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html95116.this.pendingGeoCallback.invoke(Html95116.this.pendingGeoOrigin, false, false);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with Back or a tap outside it also denies
                                // the request, so the page is never left without an answer.
                                Html95116.this.pendingGeoCallback.invoke(Html95116.this.pendingGeoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        // With no rationale needed, the system permission dialog is opened
                        // directly.
                        ActivityCompat.requestPermissions(Html95116.this, Html95116.locationPermissions, 1);
                    }
                } else {
                    // Both permissions are already held, so access is allowed. Because the answer
                    // is not retained, the WebView prompts again next time.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    WebView webView;
    int lastStatus = -1;

    private int cachedState = -1;
    /**
     * When true, sms and smsto links skip their own branch, and web pages are opened in another
     * app unless UriUtils.shouldLoadInWebView accepts them.
     */
    private boolean externalHandling = false;

    /**
     * onPageStarted sets this and onPageFinished clears it. onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the refresh indicator.
     */
    private boolean pageLoading = false;

    /**
     * Controls both the WebView geolocation setting in onCreate and whether prompts are handled at
     * all in the chrome client.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all the zoom and wide-viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;

    /**
     * Decides for each navigation whether the WebView loads the URL itself or hands it to another
     * app, and drives the refresh indicator.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Holds the last URL that was handled, so a later navigation to about:blank can return to
         * it or send it out again.
         */
        String lastUrl = "";

        private ArchiveWebViewClient() {
        }

        /**
         * Records the URI before launching. Any exception while building or starting the intent
         * shows a toast and returns false; handleUrlLoading ignores the returned value.
         */
        private boolean launchSmsIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95116.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95116.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An error message id of 0 makes a failed launch silent, with no toast.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int errorMessageResourceId) {
            this.lastUrl = uri.toString();
            try {
                Html95116.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageResourceId != 0) {
                    Toast.makeText(Html95116.this.getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the navigation is consumed and false when the WebView should load the
         * URL itself. The branches are tested in order, so app links win over any scheme check and
         * the external branch only sees schemes that no earlier branch matched.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String newLastUrl = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95116.this, uri)) {
                    Toast.makeText(Html95116.this.getApplicationContext(), Html95116.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // A tel link is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer with the number but does not place the call.
                launchIntentOrToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95116.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSmsIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentOrToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95116.this.externalHandling) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = newLastUrl;
                        // Returning from inside the try lets the WebView load the page itself.
                        return false;
                    }
                    // If this conversion throws, externalUri stays null and the final else below
                    // picks the message built from the original URI.
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        // Only ActivityNotFoundException is caught here, with its own toast; any
                        // other exception reaches the outer catch instead.
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95116.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Falls through to the "failed to open" message below
                }
                // Reached only after an exception in the try. The failure message uses the first
                // of the original URI's formatted display form, the converted URI, or the plain
                // original URI that applies.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(Html95116.this.getApplicationContext(), Html95116.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = newLastUrl;
                    return true;
                } else if (externalUri != null) {
                    Toast.makeText(Html95116.this.getApplicationContext(), Html95116.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Html95116.this.getApplicationContext(), Html95116.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    this.lastUrl = newLastUrl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(newLastUrl)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(newLastUrl)) {
                    // An empty lastUrl parses to a URI with a null scheme, so no scheme matches
                    // and the string is passed to loadUrl.
                    Uri uriLast = Uri.parse(this.lastUrl);
                    boolean useIntentChooser = false;
                    if (uriLast != null) {
                        String schemeLast = uriLast.getScheme();
                        useIntentChooser = "andromo".equals(schemeLast) || "tel".equals(schemeLast) || "mailto".equals(schemeLast) || "geo".equals(schemeLast) || "market".equals(schemeLast) || "vnd.youtube".equals(schemeLast) || "sms".equals(schemeLast) || "smsto".equals(schemeLast);
                    }
                    if (useIntentChooser) {
                        handleUrlLoading(view, uriLast);
                        return true;
                    }
                    view.loadUrl(this.lastUrl);
                    return true;
                }
                // Plain web pages are recorded and loaded by the WebView itself.
                this.lastUrl = newLastUrl;
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and lastUrl is set to that
            // value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

        /**
         * Used on API 24 and later. It shares handleUrlLoading with the string variant but has no
         * empty-URL check.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webresourcerequest) {
            return handleUrlLoading(view, webresourcerequest.getUrl());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the indicator, so a menu created later in the load still sees
            // that loading is in progress.
            Html95116.this.pageLoading = true;
            Html95116.this.showRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html95116.this.pageLoading = false;
            if (Html95116.this.refreshItem != null) {
                // Collapsing the action view ends the loading indicator that showRefreshing
                // expanded.
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95116.this.refreshItem);
            }
            // Writes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * The expanded action view of the refresh item serves as the loading indicator. Before the
     * menu exists, this does nothing.
     */
    protected final void showRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            // Covers a page that began loading before the menu was built.
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95116_activity_title);
        // The sync manager must be created here, because onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's own databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On API 21 and later, mixed HTTP and HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom gestures follow zoomEnabled, and the on-screen zoom buttons are always hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is first offered as a VIEW intent with its MIME type. If no app handles it,
        // the URL is opened as a plain link, and if that also fails a toast is shown.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html95116.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95116.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95116.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            // The extra may be missing, which leaves url null and falls through to the other
            // branches.
            url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Load order: saved WebView state on recreation, then a navigation path from the intent,
        // then the default content. The path is appended straight to the asset prefix, so it needs
        // its own leading slash.
        if (savedInstanceState == null && url != null && !url.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html95116" + url);
        } else if (savedInstanceState != null) {
            // On recreation the saved history wins, even if the intent still carries a page path.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html95116_webview_content));
        }
        // onDelayedAdLoad fills the same container again later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and leaves the activity only
        // when there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The method is called by name through callWebViewMethod, so a WebView without it is
        // skipped instead of failing.
        callWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Invokes a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Saves the WebView history that onCreate restores when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back and forward history into the bundle after the superclass
        // state.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void setContentView() {
        // The layout must provide webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker, called with the argument "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reloads the current page, which fires onPageStarted and shows the refresh
                    // indicator again. The item counts as handled even when webView is null.
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = false;
        // Results are handled here only when they carry request code 1 and a prompt is still
        // stored; anything else goes to the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Empty results, as after an interrupted request, leave the answer as denied. Every result
        // must be granted; for example, fine denied and coarse granted gives false.
        if (grantResults.length > 0) {
            allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
        }
        // The answer is not retained. The pair is then cleared so the same callback is never
        // answered twice.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }
}
