/*
 * Shows bundled HTML archive pages in a WebView inside a toolbar activity, with JavaScript, DOM
 * storage, databases, zoom and cookies switched on. onCreate sets up the WebView, then loads a
 * page named by the launching intent, restores saved state, or loads the default content string.
 * ArchiveWebViewClient decides per link whether the WebView loads it or an outside app takes it,
 * and remembers the last link in lastUrl so an about:blank navigation can replay it.
 * ArchiveChromeClient grants database quota and runs the location permission flow, parking the
 * page's callback in activity fields until onRequestPermissionsResult or the rationale dialog
 * answers it. The page start and finish callbacks drive the refresh menu item's animation through
 * the shared pageLoading flag.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import com.syteza.htmlarchive.*;

public class Html95083 extends AndromoActivity {
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Both location permissions are always requested together, and the prompt below counts
     * location as held only when both are granted.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;
    WebView webView;
    int lastIndex;
    private boolean geolocationEnabled;
    private boolean openExternally;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because a
     * page can start loading before the menu exists.
     */
    private boolean pageLoading;
    private int pendingIndex;
    /**
     * The origin and callback hold a location prompt that is still open while the system
     * permission request or the rationale dialog is pending.
     */
    private String pendingLocationOrigin;
    private GeolocationPermissions.Callback pendingLocationCallback;
    private boolean zoomEnabled;

    /**
     * Both index fields start at -1, meaning nothing is selected yet. Zoom is on by default, while
     * geolocation and opening links externally are off.
     */
    public Html95083() {
        this.lastIndex = -1;
        this.pendingIndex = -1;
        this.openExternally = false;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.pendingLocationCallback = null;
        this.pendingLocationOrigin = null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    protected boolean isParentReachable() {
        // The outcome comes from the shared static checker, given this activity and the fixed key
        // it passes.
        return Html95083.reachabilityChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html95083_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page may start loading before the menu is inflated. startRefreshAnimation does nothing
        // while refreshItem is null, so the animation is started again here.
        if (this.pageLoading) {
            this.startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Html95083_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) this.findViewById(R.id.webView1);
        // The chrome client is set before geolocation is enabled, so a prompt from the first page
        // reaches ArchiveChromeClient.
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so each app package keeps its own page
        // databases.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The compatibility mode allows some insecure content on secure
            // pages. Third-party cookies are accepted as well. Both exist only from API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives five zoom and viewport settings together. The on-screen zoom buttons
        // stay hidden even when pinch zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // Three steps are tried in turn: a view intent carrying the download's MIME type, then
            // IntentHelper.openUrl with the bare URL, then a toast if neither finds an app.
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html95083.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(Html95083.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException ex2) {
                        Toast.makeText(Html95083.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String navigationPage = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // The intent's page is used only on a fresh start. After recreation the saved history is
        // restored instead, so the extra doesn't undo the user's navigation.
        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            final String assetUrl = "file:///android_asset/Html95083" + navigationPage;
            this.webView.loadUrl(assetUrl);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            // With no extra, or an empty one, the page to load is read from a string resource.
            this.webView.loadUrl(this.getString(R.string.Html95083_webview_content));
        }
        // The ad goes into its own layout slot, and onDelayedAdLoad loads it into the same slot
        // again.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back walks back through the WebView history first and only
        // leaves the activity when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Refresh reports the item as handled even if the WebView doesn't exist yet. Other
            // items go to the superclass.
            case R.id.refresh: {
                if (this.webView != null) {
                    this.webView.reload();
                    break;
                }
                break;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        // The WebView's own pause and resume are called by name. Cookie syncing stops here and
        // restarts in onResume.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request code 1 matches the requestPermissions calls in the geolocation prompt. Location
        // is granted only when the result array is non-empty and every entry is granted. An
        // empty array, as from an interrupted request, counts as a denial.
        if (requestCode == 1 && this.pendingLocationCallback != null && this.pendingLocationOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                for (int length = grantResults.length, i = 0; i < length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    granted = true;
                }
            }
            // The final false tells the WebView not to keep this decision, so the page asks again
            // next time.
            this.pendingLocationCallback.invoke(this.pendingLocationOrigin, granted, false);
            // Both pending fields are cleared so a later permission result can't answer the same
            // callback twice.
            this.pendingLocationCallback = null;
            this.pendingLocationOrigin = null;
            return;
        }
        // Other request codes, or a result with no prompt waiting, go to the superclass unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // This pairs with restoreState in onCreate. It saves the WebView's back and forward
        // history into the activity's state bundle.
        this.webView.saveState(bundle);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    // Calls a no-argument WebView method by name through reflection.
    private void invokeWebViewMethod(final String name) {
        // If the method is missing, inaccessible or throws, the exception is swallowed and the
        // call does nothing.
        if (this.webView == null) {
            return;
        }
        try {
            WebView.class.getMethod(name).invoke(this.webView);
        } catch (NoSuchMethodException ex) {
        } catch (IllegalAccessException ex2) {
        } catch (InvocationTargetException ex3) {}
    }

    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            // Expanding the refresh item's action view shows the loading state. onPageFinished
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Holds the last link this client dealt with. It starts empty and is replayed when the
         * page navigates to about:blank.
         */
        String lastUrl;

        private ArchiveWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Returns true when the link was dealt with here and the WebView must not load it, or
         * false to let the WebView load it. The checks run in a fixed order, so a tel link always
         * goes to the dialer, while sms links reach their own branch only when openExternally is
         * off.
         */
        private boolean handleUrlLoading(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // App links come first. If opening one fails, a toast names the link, and lastUrl is
            // updated either way.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95083.this, uri)) {
                    Toast.makeText(Html95083.this.getApplicationContext(), Html95083.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Each scheme branch returns true even when no app was found. The launch helper
                // has already shown the matching toast.
                this.launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Html95083.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With openExternally on, a link either goes back to the WebView, when UriUtils says
            // it belongs there, or is converted with toExternalUri and handed to another app.
            if (Html95083.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                openInBrowser:
                {
                    try {
                        // A link that stays in the WebView returns false at once. The code after
                        // the labeled block is never reached for it.
                        if (UriUtils.shouldLoadInWebView(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        externalUri = IntentFactory.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                    } catch (Exception ex) {
                        // A failure while checking or converting the link jumps past the open
                        // attempt, straight to the failure toast below.
                        break openInBrowser;
                    }
                    try {
                        try {
                            // A missing app is reported at once and still counts as handled. Any
                            // other exception falls through to the failure toast.
                            IntentHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(Html95083.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception ex2) {
                    }
                }
                // Opening in the external browser failed: report the URL that could not be opened.
                Context applicationContext;
                Html95083 activity;
                Object[] formatArgs;
                // The failure message names the link in one of three ways: a display-formatted
                // original link, the converted external link when conversion worked, or the
                // original link's display string.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    applicationContext = Html95083.this.getApplicationContext();
                    activity = Html95083.this;
                    formatArgs = new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))};
                } else {
                    if (externalUri != null) {
                        Toast.makeText(Html95083.this.getApplicationContext(), Html95083.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(externalUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    applicationContext = Html95083.this.getApplicationContext();
                    activity = Html95083.this;
                    formatArgs = new Object[]{UriUtils.toDisplayString(uri)};
                }
                Toast.makeText(applicationContext, activity.getString(R.string.failed_to_open_url, formatArgs), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }
            // The WebView's internal asset page always loads in place and is never recorded in
            // lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // An about:blank navigation is taken as a return from an outside hand-off. It replays
            // the remembered link rather than showing a blank page.
            if ("about:blank".equalsIgnoreCase(url)) {
                final Uri lastUri = Uri.parse(this.lastUrl);
                boolean handledScheme = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    // These are the schemes this client handles itself, plus "andromo". If lastUrl
                    // has one of them, it goes back through this method and is not loaded in the
                    // WebView.
                    handledScheme = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }
                if (handledScheme) {
                    this.handleUrlLoading(webView, lastUri);
                } else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other link is remembered and loaded by the WebView as normal.
            this.lastUrl = url;
            return false;
        }

        /**
         * Newer platforms pass a request object. Both overloads lead to the same handling.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest resourceRequest) {
            return this.handleUrlLoading(webView, resourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is recorded and blocked, so the WebView doesn't navigate to it.
            if (url != null && !url.equals("")) {
                return this.handleUrlLoading(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        public final void onLoadResource(final WebView webView, final String url) {
        }

        public final void onPageFinished(final WebView webView, final String url) {
            // This clears the flag that onCreateOptionsMenu checks and stops the refresh
            // animation. Cookies from the finished page are then written out.
            Html95083.this.pageLoading = false;
            if (Html95083.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95083.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
            // Loading is flagged before the animation starts, so a menu created mid-load can start
            // it too.
            Html95083.this.pageLoading = true;
            Html95083.this.startRefreshAnimation();
        }

        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        }

        /**
         * lastUrl is set before the launch is tried, so it holds the link even when no app can
         * open it. A messageId of 0 means no toast on failure.
         */
        private boolean launchActivityForUri(final String action, final Uri data, final int messageId) {
            this.lastUrl = data.toString();
            try {
                final Intent intent = new Intent(action, data);
                Html95083.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Html95083.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * The intent is built by IntentHelper from the link and its scheme. Any launch failure
         * shows the generic no-app toast.
         */
        private boolean launchUriIntent(final Uri data, final String scheme) {
            this.lastUrl = data.toString();
            try {
                final Intent intent = IntentHelper.createIntent(data, scheme);
                Html95083.this.startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(Html95083.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // The database quota is set to twice the estimated size, so a database estimated at 5
            // MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        /**
         * If geolocation is off, the page is denied at once. If both permissions are already held,
         * it is allowed at once. Otherwise the callback is parked and the user is asked, either
         * through the system request or through a rationale dialog first.
         */
        public final void onGeolocationPermissionsShowPrompt(final String pendingLocationOrigin, final GeolocationPermissions.Callback pendingLocationCallback) {
            if (Html95083.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html95083.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95083.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    pendingLocationCallback.invoke(pendingLocationOrigin, true, false);
                    return;
                }
                Html95083.this.pendingLocationCallback = pendingLocationCallback;
                Html95083.this.pendingLocationOrigin = pendingLocationOrigin;
                // When no rationale is needed for either permission, the system request goes out
                // straight away with request code 1. Its answer arrives in
                // onRequestPermissionsResult.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95083.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95083.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html95083.this, Html95083.LOCATION_PERMISSIONS, 1);
                    return;
                }
                final String message = Html95083.this.getString(R.string.location_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The positive button goes on to the system request. The negative
                        // button denies the page straight away.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html95083.this.pendingLocationCallback.invoke(Html95083.this.pendingLocationOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html95083.this, Html95083.LOCATION_PERMISSIONS, 1);
                                break;
                        }
                    }
                };
                // Dismissing the dialog without pressing a button denies the page, the same as
                // pressing cancel.
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Html95083.this.pendingLocationCallback.invoke(Html95083.this.pendingLocationOrigin, false, false);
                    }
                };
                // The dialog's two buttons share one click listener, which tells them apart by the
                // button code it receives.
                new android.support.v7.app.AlertDialog.Builder(Html95083.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
            } else {
                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
            }
        }
    }
}
