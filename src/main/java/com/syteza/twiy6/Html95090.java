/*
 * An activity that shows bundled HTML pages in a WebView. It routes tapped links either to the
 * WebView or, by URI scheme, to other apps through intents. onCreate configures the WebView and
 * attaches a chrome client and a page client, then loads a start page or restores saved history.
 * The two inner clients share state with the activity. The loading flag and refreshMenuItem keep
 * the toolbar loading indicator in step with page loads. pendingGeoCallback and pendingGeoOrigin
 * carry a geolocation prompt across a runtime permission request until onRequestPermissionsResult
 * answers it.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import com.syteza.htmlarchive.*;

/**
 * The overridden hooks give the base activity its analytics title and type, its parent class names
 * and its toolbar and window choices. The lifecycle overrides also pause and resume the WebView
 * and cookie syncing.
 */
public class Html95090 extends AndromoActivity {

    WebView webView;
    MenuItem refreshMenuItem;
    int initialState = -1;
    private int pendingValue = -1;
    /**
     * Stays false here. So in handleUrl, sms and smsto links go through openUriWithIntent and the
     * custom-scheme branch is never taken.
     */
    private boolean customSchemeHandling = false;
    /**
     * Set true by onPageStarted and false by onPageFinished. onCreateOptionsMenu reads it so a
     * load that began before the menu existed still shows the indicator.
     */
    private boolean loading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and onGeolocationPermissionsShowPrompt
     * answers every origin with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives five settings in onCreate together: built-in zoom, zoom support, overview
     * mode and wide viewport.
     */
    private boolean zoomEnabled = true;
    /**
     * Order matters: index 0 is the fine permission and index 1 the coarse one, and each is
     * checked on its own. The whole array is requested with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Held together with pendingGeoOrigin between the prompt and the permission result. Both must
     * be non-null for the result to be consumed, and both are cleared once the callback is
     * invoked.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(final String methodName) {
        // Lifecycle calls that arrive before onCreate has set webView do nothing.
        if (this.webView != null) {
            try {
                // The method is looked up by name at run time. If the platform lacks it,
                // NoSuchMethodException is swallowed and nothing happens. Exceptions thrown inside
                // the method surface as InvocationTargetException and are swallowed too.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the loading indicator. Before the
     * menu is created the item is null, so this is a no-op and onCreateOptionsMenu repeats it
     * later.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * One static instance is shared by every instance of this activity. isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95090_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than code.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        final String navUrl;
        String navigationPage;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95090_activity_title);
        // The cookie sync singleton must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());

        // With geolocationEnabled false this stays off, and the chrome client also denies prompts.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new ArchiveWebViewClient());

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);

        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it becomes
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance exist only from Lollipop on, so
        // older versions skip both calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type. If none
        // exists, IntentHelper.openUrl gets the plain URL. If that also finds no app, a short
        // toast reports it.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html95090.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(Html95090.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Intent intentExtra = getIntent();
        if (intentExtra != null) {
            // A page path may arrive as an intent extra. Without an intent it counts as empty,
            // which selects the default page below.
            navigationPage = intentExtra.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        } else {
            navigationPage = "";
        }

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            navUrl = "file:///android_asset/Html95090" + navigationPage;
            webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
            // Saved history is restored when the activity is recreated.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html95090_webview_content));
        }

        // An ad is placed in contentAdLayout; onDelayedAdLoad repeats the same call into the same
        // layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so the page callbacks can expand and collapse it as the loading
        // indicator.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showLoadingIndicator();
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

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while there is any. Only with no history left, or for
        // any other key, does the default handling run.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; it reloads the current page and consumes the
        // event.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            this.webView.reload();
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync mirror the two calls in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Falls through to the superclass unless this is request code 1 and a geolocation prompt
        // is still waiting.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // For example, grantResults {GRANTED, DENIED} gives false, and {GRANTED, GRANTED} gives
        // true.
        boolean granted = false;
        // An empty grantResults array counts as denied. Otherwise every entry must be
        // PERMISSION_GRANTED for the origin to be allowed.
        if (grantResults.length > 0) {
            granted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The final false asks the WebView not to remember the decision, so the origin is asked
        // again next time.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * WebView state is saved along with the superclass state. onCreate reads it back when the
     * activity is recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView history goes into the same bundle after the superclass state. onCreate hands
        // that bundle to restoreState.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout ids that onCreate and
        // onDelayedAdLoad look up.
        setContentView(R.layout.webview_main);
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size; an estimate of 5 MB raises the quota to 10
            // MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            if (Html95090.this.geolocationEnabled) {
                // Both the fine and coarse permissions must already be granted to answer at
                // once. Otherwise the callback is held until the user responds.
                if (ContextCompat.checkSelfPermission(Html95090.this, Html95090.locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95090.this, Html95090.locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before asking so that onRequestPermissionsResult, or the dialog
                // listeners, can answer this origin later.
                Html95090.this.pendingGeoCallback = callback;
                Html95090.this.pendingGeoOrigin = origin;
                // A rationale dialog is shown if either permission needs one. OK goes on to
                // request both permissions; Cancel or dismissing the dialog denies the origin
                // through the stored callback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html95090.this, Html95090.locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html95090.this, Html95090.locationPermissions[1])) {
                    String message = Html95090.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95090.this, Html95090.locationPermissions, 1);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html95090.this.pendingGeoCallback.invoke(Html95090.this.pendingGeoOrigin, false, false);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Html95090.this.pendingGeoCallback.invoke(Html95090.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html95090.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                    return;
                }
                // With no rationale needed, both permissions are requested at once, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html95090.this, Html95090.locationPermissions, 1);
                return;
            }
            // Reached only when geolocation is switched off; the origin is denied and the choice
            // is not retained.
            callback.invoke(origin, false, false);
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * The last URL this client let load or handed to another app. An about:blank navigation in
         * handleUrl reads it to retry that link.
         */
        String lastUrl;

        private ArchiveWebViewClient() {
            this.lastUrl = "";
        }

        public final void onLoadResource(WebView view, String u) {
        }

        private  boolean openUriWithIntent(android.net.Uri uri, String callingScheme)
        {
            // Recorded before the attempt, so it holds even when no app can take the intent.
            this.lastUrl = uri.toString();
            try {
                android.content.Intent intent = IntentHelper.createIntent(uri, callingScheme);
                Html95090.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                android.widget.Toast.makeText(Html95090.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }


           /**
            * A return of true tells the WebView not to load the URI itself; false lets it load.
            * Checks run in a fixed order: app links, then the fixed schemes, then either the
            * custom-scheme branch or the asset and blank-page rules.
            */
           private boolean handleUrl(WebView view, Uri uri) {
               String urlScheme = uri.getScheme();
               String urlString = uri.toString();
               String appScheme = null;

               if (UriUtils.isAppLink(uri)) {
                   if (!IntentHelper.openAppLink(Html95090.this, uri)) {
                       Toast.makeText(Html95090.this.getApplicationContext(), Html95090.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                   }
                   // The link counts as handled even when no app opened it, so the WebView never
                   // tries to load it.
                   lastUrl = uri.toString();
                   return true;
               }

               if ("tel".equals(urlScheme)) {
                   // Phone links open the dialer through ACTION_DIAL with a URI from
                   // UriUtils.toDialUri, so nothing is called without the user.
                   startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                   return true;
               }
               if (!customSchemeHandling && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
                   openUriWithIntent(IntentFactory.prepareUri(uri, 5432), urlScheme);
                   return true;
               }
               if ("mailto".equals(urlScheme)) {
                   startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                   return true;
               }
               if ("geo".equals(urlScheme)) {
                   startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                   return true;
               }
               if ("market".equals(urlScheme)) {
                   startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                   return true;
               }
               if ("vnd.youtube".equals(urlScheme)) {
                   startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                   return true;
               }


               // Every non-matching URI ends up here when custom handling is on. URIs the WebView
               // should load return false. All others are converted to an external URI and opened,
               // with a toast if no app takes them.
               if (customSchemeHandling) {
                   Uri finalURI = null;
                   String finalURL = null;
                   try {
                       if (UriUtils.shouldLoadInWebView(uri)) {
                           this.lastUrl = urlString;
                           return false;
                       }
                       finalURI = IntentFactory.toExternalUri(uri);
                       finalURL = finalURI.toString();
                       try {
                           IntentHelper.openUrl(view.getContext(), finalURL);
                       } catch (ActivityNotFoundException e) {
                           Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                       }
                       lastUrl = finalURL;
                       return true;
                   } catch (Exception e) {
                       // The failure toast names the original URI, or the converted one if
                       // conversion had already succeeded.
                       String finalUrlString;
                       if (UriUtils.shouldLoadInWebView(uri)) {
                           finalUrlString = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                       } else if (finalURI != null) {
                           Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(finalURI)}), Toast.LENGTH_SHORT).show();
                           lastUrl = finalURL;
                           return true;
                       } else {
                           finalUrlString = UriUtils.toDisplayString(uri);
                       }
                       Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{finalUrlString}), Toast.LENGTH_SHORT).show();
                       lastUrl = urlString;
                       return true;
                   }
               } else if ("file:///android_asset/webkit/".equals(urlString)) {
                   return false;
               } else {
                   // For example, with lastUrl "tel:123", handleUrl runs again on it and opens the
                   // dialer. With a web or asset URL in lastUrl, that URL is reloaded in place of
                   // the blank page.
                   if ("about:blank".equalsIgnoreCase(urlString)) {
                       // A blank page after an external-scheme link: retry that link instead
                       Uri finalUri = Uri.parse(lastUrl);
                       if (finalUri != null) {
                            String finalScheme = finalUri.getScheme();
                           if ("andromo".equals(finalScheme) || "tel".equals(finalScheme) || "mailto".equals(finalScheme) || "geo".equals(finalScheme) || "market".equals(finalScheme) || "vnd.youtube".equals(finalScheme) || "sms".equals(finalScheme) || "smsto".equals(finalScheme)) {
                               appScheme = finalScheme;
                           }
                       }
                        if (appScheme != null) {
                            handleUrl(view, finalUri);
                            return true;
                       }
                        view.loadUrl(lastUrl);
                       return true;
                   } else {
                       // Any other URL is recorded and loaded by the WebView itself.
                       lastUrl = urlString;
                       return false;
                   }
               }
           }


        /**
         * Records lastUrl before starting the activity. Any failure returns false, and an
         * errorStringId of 0 suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        public final void onPageFinished(WebView view, String url) {
            // Clearing the flag, collapsing the indicator and flushing cookies mark the end of a
            // load; onPageStarted reverses the first two.
            Html95090.this.loading = false;
            if (Html95090.this.refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(Html95090.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html95090.this.loading = true;
            Html95090.this.showLoadingIndicator();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String u) {
        }

        /**
         * From API N the request carries a parsed Uri, which goes straight to handleUrl; older
         * versions use the string variant below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
            return handleUrl(view, webResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and its load is blocked, because it is never parsed.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        public final android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView webView, String url) {
            // Requests are not intercepted; the default response is returned.
            return super.shouldInterceptRequest(webView, url);
        }
    }
}
