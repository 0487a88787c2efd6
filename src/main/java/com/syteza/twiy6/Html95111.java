/*
 * Shows bundled HTML pages in a WebView and sends links with special schemes to other apps.
 * onCreate configures the WebView and picks the first page: saved state, a path from the launching
 * intent resolved under the asset folder, or a default string resource. PageWebViewClient routes
 * each navigation by scheme and records the last handled URL in lastUrl, so a later about:blank
 * can replay or reload it. PageChromeClient answers geolocation prompts, parking the callback and
 * origin in fields until onRequestPermissionsResult delivers the user's answer. pageLoading and
 * refreshMenuItem let page callbacks and menu creation share one loading indicator, whichever
 * happens first.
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

public class Html95111 extends AndromoActivity {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static AndromoActivity.ParentChecker utils = new AndromoActivity.ParentChecker();

    /**
     * Fine and coarse location are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    WebView webView;
    MenuItem refreshMenuItem;
    int requestCode = -1;

    private int errorCode = -1;

    private boolean externalLinkHandling = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Set only while a permission request or rationale dialog is pending;
     * onRequestPermissionsResult consumes it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95111_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return utils.isReachable(this, "material");
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String name) {
        // Reflection finds only a public no-argument method of that exact name; any lookup, access
        // or invocation failure is swallowed, including an exception thrown by the method itself,
        // which arrives wrapped as InvocationTargetException.
        if (this.webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(this.webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, so the activity closes only when there is no
        // earlier page. This assumes onCreate has already set webView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95111_activity_title);

        // Must run before onPause, onResume and onPageFinished call CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = ((WebView) findViewById(R.id.webView1));

        this.webView.setWebChromeClient(new PageChromeClient());

        // Geolocation is switched on in the WebView only when the flag is set; PageChromeClient
        // checks the same flag before granting a prompt.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go in the app's private databases folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom and wide-viewport overview layout are on, while
        // setDisplayZoomControls(false) keeps the on-screen zoom buttons hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are never saved by the WebView: the URL is handed to a viewer for its MIME
        // type, then to IntentHelper.openUrl, and a toast appears only if both attempts find no
        // app.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Html95111.this.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    try {
                        IntentHelper.openUrl(Html95111.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException anfe2) {
                        Toast.makeText(Html95111.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

        // Stays null when the intent lacks the extra; both null and empty select the default
        // content below.
        String loadUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            loadUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // Saved WebView state is restored whenever the activity is recreated; an explicit page is
        // loaded only on a fresh start.
        if (savedInstanceState != null || (loadUrl == null) || (loadUrl.equals(""))) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html95111_webview_content));
            }
        } else {
            String loadPath = "file:///android_asset/Html95111" + loadUrl;
            // A path such as "/../x.html" would leave the Html95111 asset folder, so the default
            // content is loaded instead.
            if (hasParentSegment(loadPath)) {
                this.webView.loadUrl(getString(R.string.Html95111_webview_content));
            } else {
                this.webView.loadUrl(loadPath);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    // Reports whether the path of the given URL steps up out of its folder.
    private static boolean hasParentSegment(String url) {
        // A URL whose path cannot be parsed counts as stepping up, so the caller falls back to the
        // default page.
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return true;
        }
        // Tabs and line breaks are stripped before splitting so ".\t." becomes ".." and is caught;
        // splitting on both slash kinds treats "\..\" like "/../". Trimming catches " .. " as
        // well.
        for (String segment : path.replaceAll("[\\t\\n\\r]", "").split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the same ad placement as onCreate into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reflection keeps these calls safe on platforms where WebView lacks onPause or onResume.
        // Cookie syncing pauses while the activity is in the background and restarts in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate passes to restoreState when the
        // activity is recreated.
        this.webView.saveState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be built after a page has started loading, so a load in progress is shown
        // here, since onPageStarted ran before this item existed.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // The refresh item is always reported as handled, even when there is no
                    // WebView to reload.
                    this.webView.reload();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
     * it. Nothing happens until the menu exists.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the geolocation request, code 1, with a pending callback is handled here; any other
        // result goes to the superclass.
        if ((requestCode == 1) && (this.geoCallback != null) && (this.geoOrigin != null)) {
            // An empty result array, as when the request is cancelled, counts as denied. Otherwise
            // every entry must be granted.
            boolean allowed = grantResults.length > 0;
            // Example: {GRANTED, DENIED} leaves allowed false, so the page is refused even though
            // one permission was granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                }
            }

            // The final false tells WebView not to remember the decision, so the origin will be
            // asked again next time.
            this.geoCallback.invoke(this.geoOrigin, allowed, false);

            // Cleared so a later result for code 1 cannot invoke a callback that has already been
            // answered.
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Inner class so it can read the activity's geolocation flag and store the pending callback in
     * the activity's fields.
     */
    private final class PageChromeClient extends WebChromeClient {
        private PageChromeClient() {}

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size; for example, an estimate of 5 MB raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin,
                GeolocationPermissions.Callback callback) {
            if (Html95111.this.geolocationEnabled) {
                // Both location permissions must already be held to answer at once; otherwise the
                // callback is parked for the asynchronous permission flow.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95111.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Html95111.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    Html95111.this.geoCallback = callback;
                    Html95111.this.geoOrigin = origin;

                    // With no rationale needed for either permission, the system request is made
                    // directly; otherwise a dialog explains first and requests only if the user
                    // taps OK.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html95111.this,
                            Manifest.permission.ACCESS_FINE_LOCATION))
                            && (!ActivityCompat.shouldShowRequestPermissionRationale(Html95111.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        ActivityCompat.requestPermissions(Html95111.this, Html95111.locationPermissions, 1);
                    } else {
                        String question = Html95111.this.getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95111.this, Html95111.locationPermissions, 1);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and dismiss both deny the origin through the parked
                                    // callback, without any system permission request.
                                    Html95111.this.geoCallback.invoke(Html95111.this.geoOrigin, false, false);
                                }
                            }
                        };
                        DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Html95111.this.geoCallback.invoke(Html95111.this.geoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95111.this).setMessage(question).setPositiveButton(android.R.string.ok, mDialogListener)
                                .setNegativeButton(android.R.string.cancel, mDialogListener).setOnCancelListener(mCancelListener).create().show();
                    }
                }
            } else {
                // With geolocation off, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Starts empty and is updated on nearly every routing decision; the about:blank branch
         * depends on it.
         */
        String lastUrl = "";

        private PageWebViewClient() {}

        public final void onLoadResource(WebView view, String url) {}

        public final void onPageFinished(WebView view, String url) {
            // Clears the flag read by onCreateOptionsMenu and collapses the indicator; the cookie
            // sync writes the page's cookies to storage.
            Html95111.this.pageLoading = false;

            if (Html95111.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html95111.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html95111.this.pageLoading = true;

            Html95111.this.showLoadingIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        /**
         * Leaves every request to the default handling.
         */
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based overload is used on newer platforms; both overloads route through
         * handleUrlLoading.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed and never loaded.
            if ((url == null) || (url.equals(""))) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * Returning true means the WebView does not load the URL itself. Checks run in order: app
         * links, tel, sms or smsto only when externalLinkHandling is off, mailto, geo, market and
         * vnd.youtube, then the external-link policy, then the asset and about:blank cases, and
         * finally loading in place.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95111.this, uri)) {
                    Toast.makeText(Html95111.this.getApplicationContext(), Html95111.this.getString(
                            R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            // Phone links always go to the dialer with ACTION_DIAL, so the call is not placed
            // without the user.
            if ("tel".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // When externalLinkHandling is on, sms links skip this branch and fall to the
            // external-link policy below.
            if ((!Html95111.this.externalLinkHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In this mode a URL stays in the WebView only when UriUtils.shouldLoadInWebView
            // allows it; any other URL is converted with IntentFactory.toExternalUri and opened
            // outside.
            if (Html95111.this.externalLinkHandling) {
                Uri fallback = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;

                        return false;
                    }
                    fallback = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallback.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(Html95111.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                    this.lastUrl = fallbackUrl;

                    return true;
                } catch (Exception e) {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(Html95111.this.getApplicationContext(),
                                Html95111.this.getString(R.string.failed_to_open_url, new Object[] {
                                        UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
                    } else if (fallback != null) {
                        Toast.makeText(Html95111.this.getApplicationContext(),
                                Html95111.this.getString(R.string.failed_to_open_url, new Object[] {
                                        UriUtils.toDisplayString(fallback) }), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fallbackUrl;

                        return true;
                    } else {
                        Toast.makeText(Html95111.this.getApplicationContext(),
                                Html95111.this.getString(R.string.failed_to_open_url, new Object[] {
                                        UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
                    }
                }
                this.lastUrl = url;

                return true;
            }
            // This asset URL is left for the WebView to load without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A blank page after an externally handled link: replay that link or reload the last page.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);

                String lastUriScheme = lastUri.getScheme();

                boolean uriPreviouslyHandled = ((!"andromo".equals(lastUriScheme))
                        && (!"tel".equals(lastUriScheme)) &&
                        (!"mailto".equals(lastUriScheme)) &&
                        (!"geo".equals(lastUriScheme)) &&
                        (!"market".equals(lastUriScheme)) &&
                        (!"vnd.youtube".equals(lastUriScheme)) &&
                        (!"sms".equals(lastUriScheme)) &&
                        (!"smsto".equals(lastUriScheme))) ? false : true;
                if (uriPreviouslyHandled) {
                    handleUrlLoading(view, lastUri);

                    return true;
                }
                view.loadUrl(this.lastUrl);
                return true;
            }
            // Every other URL is recorded and loaded by the WebView itself.
            this.lastUrl = url;

            return false;
        }

        private boolean startIntentOrToast(String androidIntentAction, Uri uri, int errorResourceId) {
            // Recorded before the attempt, so an about:blank that follows can replay this link
            // even if no app was found.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(androidIntentAction, uri);

                Html95111.this.startActivity(intent);

                return true;
            } catch (Exception e) {
                // A resource id of 0 suppresses the toast; the failure is then only reported
                // through the false return value.
                if (errorResourceId != 0) {
                    Toast.makeText(Html95111.this.getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean launchIntentForUri(Uri uri, String scheme) {
            // As in startIntentOrToast, lastUrl is set first; IntentHelper.createIntent builds the
            // intent from both the URI and its scheme.
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95111.this.startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(Html95111.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }
}
