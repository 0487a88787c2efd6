/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and sends links that are not
 * ordinary pages to other apps. ArchiveWebViewClient decides on each navigation whether the
 * WebView loads the URL or an intent is started. It records the result in lastUrl so that an
 * about:blank navigation can replay it. ArchiveChromeClient answers geolocation prompts and parks
 * the WebView callback and origin in pendingCallback and pendingOrigin until
 * onRequestPermissionsResult completes them. The pageLoading flag, set by the client, drives the
 * refresh item's expanded state, while lifecycle methods pause, resume, save and restore the
 * WebView and cookie syncing.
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

public class Html95158 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants the prompt only if every entry comes back granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    int lastError = WebViewClient.ERROR_UNKNOWN;
    /**
     * While this is false, sms and smsto links go to openWithApp and the externalHandling branch
     * of handleUrl is never taken.
     */
    private boolean externalHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so that
     * a menu built mid-load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * With this false, onCreate leaves WebView geolocation off and
     * onGeolocationPermissionsShowPrompt refuses every origin at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation answer between the prompt and the permission result;
     * onRequestPermissionsResult clears it, and a newer prompt overwrites an unanswered one.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    private int savedPosition = -1;
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; refreshMenuItem and
     * onPageFinished both check it.
     */
    MenuItem refreshItem;
    WebView webView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Routes every navigation through handleUrl and mirrors page loading into pageLoading and the
     * refresh item.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * The last URL handled or launched; the about:blank branch of handleUrl replays it.
         */
        String lastUrl = "";

        private ArchiveWebViewClient() {
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            pageLoading = true;
            // Expands the refresh item so the loading state shows as soon as a page begins.
            refreshMenuItem();
        }

        /**
         * Returns true when the navigation is consumed, by starting an intent or by showing a
         * toast, and false to let the WebView load it. The checks run in order: app links, then
         * fixed schemes, then the externalHandling branch, then the asset root, then about:blank.
         * For example, tel:123 goes to an ACTION_DIAL intent and returns true even when no dialer
         * exists.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95158.this, uri)) {
                    Toast.makeText(Html95158.this.getApplicationContext(), Html95158.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The boolean from launchIntent is ignored, so a failed dial still consumes the
                // navigation and only shows the dialer toast.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithApp(IntentFactory.prepareUri(uri, 5432), scheme);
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
            } else if (externalHandling) {
                String intentUrl = null;
                Uri intentUri = null;
                // Hand the URL to an external app; any failure falls through to an error toast
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        // Returning false lets the WebView load the page itself, after recording
                        // it as the replay target.
                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html95158.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                }
                // Which toast appears depends on how far the try got. A non-null intentUri means
                // the conversion succeeded but a later step threw, so the converted address is
                // shown.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(Html95158.this.getApplicationContext(), Html95158.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(Html95158.this.getApplicationContext(), Html95158.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(intentUri)}), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(Html95158.this.getApplicationContext(), Html95158.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replay the last URL: app schemes are handled again, anything else is reloaded
                Uri lastUri = Uri.parse(lastUrl);
                boolean isAppScheme = false;
                if (lastUri != null) {
                    scheme = lastUri.getScheme();
                    // The list repeats the schemes handled above and adds "andromo", so replaying
                    // such a URL starts its intent again instead of loading it in the WebView.
                    isAppScheme = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }
                if (isAppScheme) {
                    // Recurses on the remembered URI and treats the blank page as consumed
                    // whatever that call returns.
                    handleUrl(webView, lastUri);
                    return true;
                }
                // Any other remembered URL is loaded again directly, which replaces the blank page
                // with it.
                webView.loadUrl(lastUrl);
                return true;
            }
            // An ordinary URL is recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }

        /**
         * Records the prepared URI before launching, so even a failed launch becomes the replay
         * target. A messageResId of 0 suppresses the toast. Returns whether startActivity
         * succeeded, but no caller here uses the value.
         */
        private boolean launchIntent(String action, Uri uri, int messageResId) {
            lastUrl = uri.toString();
            try {
                Html95158.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(Html95158.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is swallowed so the WebView loads nothing, and lastUrl takes
            // that same value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(webView, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // This overload, used from API 24, skips the empty-URL guard and passes the request's
            // Uri straight to handleUrl.
            return handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Collapses the action view that refreshMenuItem expanded at page start.
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies after each finished page, using the manager created in onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }

        /**
         * Works like launchIntent, but IntentHelper.createIntent builds the intent from the URI
         * and scheme, and a failure always shows the generic toast.
         */
        private boolean openWithApp(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Html95158.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Html95158.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // No interception: every resource request takes the default path.
            return super.shouldInterceptRequest(webView, url);
        }
    }

    /**
     * Grows storage quotas and bridges page geolocation requests to Android runtime permissions.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a 5 MB estimate yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The prompt ends in one of three ways: an immediate grant when both permissions are
            // held, a rationale dialog or system request when they are not, and an immediate
            // refusal when geolocation is disabled.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95158.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95158.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The final false means the grant is not retained for later prompts from this
                    // origin.
                    callback.invoke(origin, true, false);
                } else {
                    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                // The negative button refuses the origin. The positive button
                                // makes the system request with code 1 that
                                // onRequestPermissionsResult answers.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95158.this, locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Stored before the dialog or request is shown, because the dialog listeners
                    // and onRequestPermissionsResult answer through these fields rather than the
                    // local callback.
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    // The rationale dialog appears only when the system asks for one for either
                    // permission; otherwise the request goes straight to the system.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95158.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95158.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new android.support.v7.app.AlertDialog.Builder(Html95158.this).setMessage(Html95158.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog by back or an outside touch counts as a
                                // refusal, just like the negative button.
                                Html95158.this.pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html95158.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Invokes a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up the public no-argument method by name. A missing method, an access
                // failure or an exception thrown inside it is swallowed, so the call silently does
                // nothing then.
                WebView.class.getMethod(methodName, new Class[0]).invoke(webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * Both clients and all settings are installed before any URL is loaded, so the first
     * navigation already passes through handleUrl with JavaScript and storage enabled.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Html95158_activity_title);
        // Must run before onResume, onPause and onPageFinished call CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom from the built-in controls while hiding the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Tries an ACTION_VIEW intent typed with the download's MIME type first, then
        // IntentHelper.openUrl with the bare URL, and shows a toast only if both find no activity.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String pUrl, String pUserAgent, String pContentDisposition, String pMimeType, long pContentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(pUrl), pMimeType);
                try {
                    Html95158.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95158.this.webView.getContext(), pUrl);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(Html95158.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String queryUrl = "";
        Intent intent = getIntent();
        if (intent != null) {
            queryUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (bundle == null && queryUrl != null && !queryUrl.equals("")) {
            webView.loadUrl("file:///android_asset/Html95158" + queryUrl);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Html95158_webview_content));
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up with a page that began loading before the menu existed, since onPageStarted
        // could not expand a null item.
        if (pageLoading) {
            refreshMenuItem();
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
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key steps through WebView history first and reaches the default handling only
        // when there is nothing to go back to.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here; every other item goes to the superclass.
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; onResume restarts both in the same order.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // The null checks ignore a code-1 result that arrives with no prompt waiting.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            // An empty result array, as with an interrupted request, counts as refused. Otherwise
            // every entry must be granted.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            pendingCallback.invoke(pendingOrigin, granted, false);
            // Cleared so that a later result cannot answer a callback that was already used.
            pendingCallback = null;
            pendingOrigin = null;
            return;
        }
        // Results for any other request code go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // WebView state is stored too. onCreate restores it when the activity is recreated.
        webView.saveState(bundle);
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
    protected String getActivityTypeForAnalytics() {
        // Category label reported to analytics, while getActivityTitleForAnalytics supplies the
        // title.
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95158_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The superclass receives the candidate parent activity class names from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Expands the refresh item's action view to show loading; onPageFinished collapses it again.
     */
    protected final void refreshMenuItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected void setContentView() {
        // The findViewById calls in onCreate expect webView1 and contentAdLayout in this layout.
        setContentView(R.layout.webview_main);
    }
}
