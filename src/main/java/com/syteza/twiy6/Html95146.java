/*
 * An activity that shows HTML pages in a WebView, either pages packaged under the Html95146 asset
 * folder or a default content URL from resources. onCreate configures the WebView, then chooses
 * the first page: a valid page name from the intent on a fresh start, the saved WebView history on
 * recreation, or the default. UrlWebViewClient.handleUrl checks each navigation by scheme and
 * either hands it to another app through an intent or lets the WebView load it, recording lastUrl
 * so a later about:blank navigation can replay it. GeolocationChromeClient keeps a pending
 * geolocation callback and origin in activity fields until onRequestPermissionsResult or a dialog
 * button answers it. The loading flag and refreshItem are shared between page start and finish
 * events and menu creation.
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

import java.lang.reflect.InvocationTargetException;
import com.syteza.htmlarchive.*;

public class Html95146 extends AndromoActivity {
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
				// The static checker below is shared by every instance of this activity; the key
				// string is passed as it stands.
				return reachabilityChecker.isReachable(this, "material");
}

    private static AndromoActivity.ParentChecker reachabilityChecker
            = new AndromoActivity.ParentChecker();

    WebView webView;
    MenuItem refreshItem;
    int pendingIndex = -1;
    private int savedIndex = -1;

    /**
     * At false, as initialized, handleUrl sends sms and smsto links through startUriIntent and
     * lets ordinary links load in the WebView. At true, any link not matched by an earlier scheme
     * branch goes through the external-opening branch instead.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the chrome client's prompt handling; while
     * false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom-related settings together in onCreate; the on-screen zoom buttons stay
     * hidden whatever its value.
     */
    private boolean zoomEnabled = true;

    // Calls a WebView lifecycle method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        // The lookup needs a public no-argument method with this exact name; before onCreate
        // assigns webView the call does nothing.
        if(webView != null) {
            try {
                WebView.class
                        .getMethod(methodName).invoke(webView);
            } catch(NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {}
        }
    }

    // Checks that a page name resolves to a file inside this activity's asset folder
    private static boolean isAssetPageName(String pageName) {
        // getPath returns the decoded path, so percent-encoded dots are seen as real dots before
        // the segment check. The page name is appended straight after the folder name, so
        // "/help.html" becomes the path "/android_asset/Html95146/help.html".
        String path = Uri.parse("file:///android_asset/" + "Html95146" + pageName).getPath();
        if(path == null)
            return false;
        // Splits on both slash kinds; for "/../secret.html" one segment is "..", so the name is
        // rejected and onCreate falls back to the default page.
        for(String segment : path.split("[/\\\\]"))
            if("..".equals(segment))
                return false;
        return true;
    }

    protected final void showLoadingIndicator() {
        // refreshItem is null until the options menu exists; expanding its action view marks a
        // load in progress, and onPageFinished collapses it.
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95146_activity_title);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95146_activity_title);
        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, throws if
        // createInstance has not run first, so this must stay ahead of those callbacks.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeolocationChromeClient());
        // Only turned on when the flag allows; the chrome client checks the same flag again when a
        // page asks.
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Puts web databases under the app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control are only available from API 21, hence
        // the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	       webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
  	       CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // ECLAIR_MR1 is API 7, so plugin state is only set on API 8 and later, where
        // setPluginState exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    	    webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Built-in zoom with display controls off allows pinch zoom without showing zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download first tries an ACTION_VIEW intent with the URL and its MIME type; if no
        // activity accepts it, IntentHelper.openUrl is tried; only when that also finds no
        // activity is a toast shown. Only ActivityNotFoundException is caught at each step.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException ex) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for null as well as empty.
        String pageName = "";
        Intent thisIntent = getIntent();
        if(thisIntent != null)
            pageName = thisIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        // On a fresh start a valid page extra wins over the default content. Although the extra
        // stays on the intent, recreation restores the saved history instead of reloading that
        // page.
        if(savedInstanceState == null && pageName != null && !pageName.equals("") && isAssetPageName(pageName)) {
            final String U = "file:///android_asset/" + "Html95146" + pageName;
            webView.loadUrl(U);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Reached on a fresh start with no extra, an empty extra or one that failed
            // isAssetPageName.
            webView.loadUrl(getString(R.string.Html95146_webview_content));
        }

        // The same ad container is filled again by onDelayedAdLoad.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, showLoadingIndicator did nothing then
        // because refreshItem was null; this brings the indicator up to date.
        if(loading) showLoadingIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks WebView history first; only when no earlier page exists does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reload triggers onPageStarted, which shows the indicator again; the item counts
                // as handled even without a WebView.
                if(webView != null)
                    webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused by reflection and cookie syncing is stopped; onResume undoes both
        // in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches every requestPermissions call in GeolocationChromeClient, and the
        // pending pair must still be set for the result to be delivered.
        if(requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise one denial is enough. For example, {GRANTED, DENIED} gives false.
            boolean hasPermission = grantResults.length > 0;
            for(int result : grantResults)
                if(result != PackageManager.PERMISSION_GRANTED)
                    hasPermission = false;
            pendingCallback.invoke(pendingOrigin, hasPermission, false);
            // Clearing the pair keeps a later result from answering an already answered request.
            pendingCallback = null;
            pendingOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // The WebView state is written too. onCreate restores it when the activity is recreated.
        webView.saveState(icicle);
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
        // This layout must contain webView1 and contentAdLayout, since onCreate looks up both.
        setContentView(R.layout.webview_main);
    }

    /**
     * Grants extra web database storage and answers page requests for geolocation, asking for the
     * Android location permissions when they are not yet held.
     */
    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                if(ContextCompat.checkSelfPermission(Html95146.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html95146.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    // Both fine and coarse location already granted, so the page is allowed at
                    // once; the false argument means the choice is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // The answer arrives later, in onRequestPermissionsResult or a dialog
                    // listener, so the callback and origin are stored first; this pair holds one
                    // pending request at a time.
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    // When no rationale is needed for either permission the system dialog is shown
                    // directly; otherwise an explanation dialog comes first.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Html95146.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html95146.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION))
                        ActivityCompat.requestPermissions(Html95146.this, locationPermissions, 1);
                    else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK goes on to the system permission request; Cancel denies the
                                // page's request.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95146.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog with back or an outside touch also denies
                                // the page.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95146.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else
                callback.invoke(origin, false, false);
        }
    }
    /**
     * Used by every requestPermissions call with request code 1, so onRequestPermissionsResult
     * judges both permissions together.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Decides per navigation whether the WebView loads a URL or another app handles it, and tracks
     * the most recent URL in lastUrl.
     */
    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Starts empty and is updated by most branches of handleUrl; the about:blank branch reads
         * it to repeat the previous navigation.
         */
        String lastUrl = "";

        /**
         * Records the URL, then starts an intent with the given action; any exception shows the
         * toast when errorMessageId is non-zero. Returns whether an activity was started, though
         * the callers shown ignore it.
         */
        private boolean startIntentAction(final String action, final Uri URI, final int errorMessageId) {
            lastUrl = URI.toString();

            try {
                final Intent intent = new Intent(action, URI);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                if (errorMessageId != 0)
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Like startIntentAction, but IntentHelper.createIntent builds the intent from the URI and
         * scheme, and every failure shows the same no-app toast.
         */
        private boolean startUriIntent(final Uri URI, final String scheme) {
            lastUrl = URI.toString();
            try {
                final Intent intent = IntentHelper.createIntent(URI, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * scheme checks run in order: app links, tel, sms and smsto, mailto, geo, market,
         * vnd.youtube, then the external branch, the webkit asset page, about:blank and finally
         * the default.
         */
        private boolean handleUrl(final WebView view, final Uri URI) {
            final String scheme = URI.getScheme();
            final String URIString = URI.toString();

            if (UriUtils.isAppLink(URI)) {
                if (!IntentHelper.openAppLink(Html95146.this, URI))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(URI)), Toast.LENGTH_SHORT).show();
                lastUrl = URI.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                startIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(URI), 5432), R.string.dialer_not_available);
                return true;
            }

            // Skipped while externalHandling is set, so sms links then fall through to the
            // external branch.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startUriIntent(IntentFactory.prepareUri(URI, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(URI, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(URI, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(URI, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(URI, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Links that UriUtils.shouldLoadInWebView accepts stay in the WebView; others are
            // converted by IntentFactory.toExternalUri and opened outside, and a missing app only
            // shows a toast.
            if (externalHandling) {
                Uri openURI = null;
                String openURIString = null;
                try {
                    if (UriUtils.shouldLoadInWebView(URI)) {
                        lastUrl = URIString;
                        return false;
                    }
                    openURI = IntentFactory.toExternalUri(URI);
                    openURIString = openURI.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), openURIString);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = openURIString;
                    return true;
                } catch (final Exception e) {
                    if (UriUtils.shouldLoadInWebView(URI))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(URI))), Toast.LENGTH_SHORT).show();
                    else if (openURI != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(openURI)), Toast.LENGTH_SHORT).show();
                        lastUrl = openURIString;
                        return true;
                    } else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(URI)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = URIString;
                return true;
            }

            // This exact asset URL loads in the WebView without changing lastUrl.
            if ("file:///android_asset/webkit/".equals(URIString))
                return false;

             // An about:blank navigation repeats the previous one. If lastUrl holds a mailto
             // address, the mailto branch runs again; if it holds an ordinary web page, that page
             // is loaded again.
             if ("about:blank".equalsIgnoreCase(URIString)) {
                 Uri last = Uri.parse(lastUrl);
                 boolean isResolved = false;
                 if (last != null) {
                     String lastScheme = last.getScheme();
                    isResolved = ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme));
                 }
              if (isResolved) {
                 // The repeated URL is sent back through handleUrl, which starts the matching
                 // intent once more.
                 handleUrl(view, last);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            }
            // Any other URL is recorded and loaded by the WebView.
            lastUrl = URIString;
            return false;
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

         @Override
         public final void onPageFinished(final WebView view, final String url) {
             // Clears the flag that onCreateOptionsMenu reads, collapses the indicator and writes
             // cookies to persistent storage.
             loading = false;
             if (refreshItem != null)
                 android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Sets the flag first so a menu created during this load also shows the indicator.
            loading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // On API 24 and later the request already carries a parsed Uri, which goes straight to
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String urlArg) {
            // A null or empty URL is recorded and the load is blocked by returning true; any other
            // URL is parsed and routed through handleUrl.
            if (urlArg == null || urlArg.equals(""))
                lastUrl = urlArg;
            else if (urlArg != null)
                return handleUrl(view, Uri.parse(urlArg));
            return true;
        }
    }
}
