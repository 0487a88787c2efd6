/*
 * Shows HTML archive pages in a WebView and sends links that need another app out through intents.
 * On a fresh start it loads an asset page named by an intent extra, if that page stays inside its
 * asset folder, or else the default content string. A recreated activity restores the WebView's
 * saved history instead. An inner WebViewClient checks every navigation in a fixed order of URL
 * schemes and decides whether the WebView loads the URL itself. An inner WebChromeClient answers
 * geolocation prompts, parking the callback and origin in activity fields until
 * onRequestPermissionsResult, with request code 1, completes them. Page start and finish callbacks
 * drive the refresh menu item, and lifecycle methods forward pause and resume to the WebView and
 * to cookie syncing.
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

import com.syteza.htmlarchive.AdConfig.AdPlacement;

import java.lang.reflect.InvocationTargetException;
import com.syteza.htmlarchive.*;

public class Html95117 extends AndromoActivity {

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants the origin
     * only if every returned entry is granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    MenuItem refreshItem;

    int lastState = -1;
    private int pendingRequestCode = -1;
    /**
     * When true, handleUrl skips its sms branch and lets its external branch decide, for any URL
     * not matched earlier, whether to open it outside the app.
     */
    private boolean externalHandling = false;
    /**
     * Set on page start and cleared on page finish, so a menu created in the middle of a load can
     * start the refresh animation late.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
     * every origin is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag applied to five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin of the prompt waiting for a permission result; both are cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        // A null WebView makes this a no-op, so it can run before onCreate has set the field.
        if (this.webView != null) {
            try {
                // The empty parameter array selects the no-argument overload of the named method.
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
    }

    // Checks that an asset URL has no ".." path segment leading out of its folder.
    private static boolean staysInAssetFolder(String assetUrl) {
        // Uri.getPath returns the decoded path, so percent-encoded dots are checked as plain "..".
        // A null path counts as unsafe.
        String path = Uri.parse(assetUrl).getPath();
        if (path == null) {
            return false;
        }
        // Tabs and line breaks are removed first so they cannot split a ".." apart, and both slash
        // kinds separate segments. Example: "/android_asset/Html95117/../x" yields a ".." segment,
        // so the method returns false.
        for (String segment : path.replaceAll("[\\t\\n\\r]", "").split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu item, which is why that method
     * starts the animation again when a load is already running.
     */
    final protected void startRefreshAnimation() {
        MenuItem menuItem = this.refreshItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95117_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from an array resource, not from code.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html95117_activity_title);
        // The later CookieSyncManager.getInstance calls in onPause, onResume and onPageFinished
        // need this instance to exist first.
        CookieSyncManager.createInstance(this);
        // The layout from setContentView must contain this id, or the next call fails on a null
        // view.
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
        // The database path is built from the package name under the app's data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed content mode and third-party cookies need API 21.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only on API levels above 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Built-in zoom stays active while its on-screen buttons are hidden, so only pinch zoom is
        // offered.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go through three steps: a VIEW intent carrying the reported MIME type, then
        // IntentHelper.openUrl, then a toast if neither finds an app.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html95117.this.startActivity(intent);
                } catch (ActivityNotFoundException unused) {
                    try {
                        IntentHelper.openUrl(Html95117.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException unused2) {
                        Toast.makeText(Html95117.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent; the check below treats null
            // like an empty string.
            page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A saved bundle restores the WebView's own history; only a fresh start loads the
        // navigation extra or the default content.
        if (bundle != null || page == null || page.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Html95117_webview_content));
            }
        } else {
            String assetUrl = "file:///android_asset/Html95117" + page;
            if (staysInAssetFolder(assetUrl)) {
                this.webView.loadUrl(assetUrl);
            } else {
                // A page that would leave the asset folder falls back to the default content
                // instead of failing.
                this.webView.loadUrl(getString(R.string.Html95117_webview_content));
            }
        }
        // The same ad load runs again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can expand and collapse its action view as loads start and
        // finish.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back steps back through the WebView history before leaving the
        // activity. This relies on webView being set in onCreate.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    /**
     * A refresh always consumes the event, even if there is no WebView to reload.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Paired with startSync in onResume, so cookies sync only while the activity is in front.
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one the chrome client uses. Other codes, or results with no pending
        // prompt, go to the superclass.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A result counts as granted only if every entry equals PERMISSION_GRANTED. One
        // PERMISSION_DENIED entry denies it, and an empty array from a cancelled request is also denied.
        boolean granted = false;
        if (grantResults.length > 0) {
            int length = grantResults.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    granted = true;
                    break;
                } else if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    break;
                } else {
                    index++;
                }
            }
        }
        // The last argument false stops the WebView from retaining the decision, so a later prompt
        // asks again.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        // Clearing both fields keeps a later result from answering an old prompt twice.
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the WebView history that onCreate restores when the activity is recreated.
        this.webView.saveState(bundle);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // Supplies the layout that must hold the webView1 and contentAdLayout ids used in
        // onCreate.
        setContentView(R.layout.webview_main);
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * The last URL handed to the WebView or to another app; an about:blank navigation replays
         * it.
         */
        String lastUrl;

        private ArchiveWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Records the URI before starting the intent. Any failure shows the given message unless
         * it is 0 and returns false; callers in handleUrl ignore the result.
         */
        private boolean launchIntent(String action, Uri uri, int messageId) {
            this.lastUrl = uri.toString();
            try {
                Html95117.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception unused) {
                if (messageId != 0) {
                    Toast.makeText(Html95117.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but IntentHelper builds the intent from the scheme, and the failure
         * message is fixed.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Html95117.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception unused) {
                Toast.makeText(Html95117.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself. Checks run in order: app
         * links, tel, sms, mailto, geo, market, vnd.youtube, the external branch, the webkit asset
         * URL, about:blank, and then anything else, which loads in place.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            Uri rebuildUri = null;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95117.this, uri)) {
                    Toast.makeText(Html95117.this.getApplicationContext(), Html95117.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Html95117.this.externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html95117.this.externalHandling) {
                String externalUrl = null;
                try {
                    if (!UriUtils.shouldLoadInWebView(uri)) {
                        rebuildUri = IntentFactory.toExternalUri(uri);
                        externalUrl = rebuildUri.toString();
                        try {
                            IntentHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException unused) {
                            Toast.makeText(Html95117.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    }
                    this.lastUrl = url;
                    return false;
                } catch (Exception unused) {
                    // The toast shows the rebuilt URI if the failure happened after it was built;
                    // otherwise it shows the original URI, formatted for display when it was meant
                    // for the WebView. The navigation is blocked in every case.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95117.this.getApplicationContext(), Html95117.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                    } else {
                        if (rebuildUri != null) {
                            Toast.makeText(Html95117.this.getApplicationContext(), Html95117.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(rebuildUri)}), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                            return true;
                        }
                        Toast.makeText(Html95117.this.getApplicationContext(), Html95117.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = url;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Loaded in place without updating lastUrl.
                return false;
            } else {
                // The URL that led here is replayed: one with a listed scheme goes back through
                // handleUrl and opens its app again, and any other is loaded in the WebView.
                // Example: after "mailto:a@b", lastUrl holds the mailto URI, so the mail intent is
                // sent again. A listed scheme never matches about:blank, so the recursion stops
                // after one call.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean isSpecialScheme = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            isSpecialScheme = true;
                        }
                    }
                    if (isSpecialScheme) {
                        handleUrl(webView, lastUri);
                    } else {
                        webView.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                this.lastUrl = url;
                return false;
            }
        }

        public final void onLoadResource(WebView webView, String url) {
        }

        public final void onPageFinished(WebView webView, String url) {
            // Clearing the flag lets a menu created later leave the animation off.
            Html95117.this.pageLoading = false;
            if (Html95117.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95117.this.refreshItem);
            }
            // Writes the page's cookies to storage as soon as the load ends.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            Html95117.this.pageLoading = true;
            Html95117.this.startRefreshAnimation();
        }

        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Used on API 24 and above; older versions call the String overload below.
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded and blocked without parsing.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Denies every origin when geolocation is off, allows it at once when both permissions are
         * already granted, and otherwise parks the callback until the user or the system answers.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html95117.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html95117.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95117.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                Html95117.this.geoCallback = callback;
                Html95117.this.geoOrigin = origin;
                // The explanation dialog appears if either permission's rationale flag is set;
                // otherwise the system request is made directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95117.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95117.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // The negative button denies the origin. The positive button asks
                            // the system with request code 1.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95117.this.geoCallback.invoke(Html95117.this.geoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95117.this, Html95117.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html95117.this).setMessage(Html95117.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Dismissing the dialog with back or an outside tap denies the origin,
                            // like the negative button.
                            Html95117.this.geoCallback.invoke(Html95117.this.geoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html95117.this, Html95117.locationPermissions, 1);
                }
            }
        }
    }
}
