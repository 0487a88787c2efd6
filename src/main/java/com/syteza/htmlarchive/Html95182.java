/*
 * Shows HTML pages bundled under the Html95182 asset folder, or a default page named by a string
 * resource, in a WebView inside a toolbar activity, and routes each link the page opens.
 * HtmlWebViewClient decides per URL whether the WebView loads it or another app gets it. It
 * records lastUrl so that a later about:blank becomes a retry or a return to the previous page,
 * and it drives the refresh item's busy state through the shared loading flag. HtmlChromeClient
 * answers storage quota and geolocation prompts. A geolocation callback that must wait is parked
 * in fields that onRequestPermissionsResult completes under request code 1. Lifecycle methods save
 * and restore WebView state, pause and resume it, and start and stop cookie syncing, which relies
 * on onCreate having created the CookieSyncManager first.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Html95182 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and the result
     * handler counts the request as granted only if every returned result is a grant.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int defaultIndex = -1;
    private int pendingIndex = -1;
    /**
     * When true, sms and smsto links skip the compose-screen branch, and every link not caught by
     * an earlier scheme check goes to the external-handler branch of shouldHandleUrl.
     */
    private boolean useExternalHandler = false;
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while it is
     * false, every page request for location is refused at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate; the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Set when a location prompt has to wait for the system permission dialog or the rationale
     * dialog; onRequestPermissionsResult answers it and then clears it together with
     * pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Builds the same asset URL that onCreate later loads and rejects it if any path segment, or
     * any backslash-separated piece of a segment, trims to "..". For example "/a/../b.html" yields
     * the segments android_asset, Html95182, a, .., b.html and returns false, while "/a/b.html"
     * returns true.
     */
    private static boolean isArchivePath(String source) {
        Uri parsed = Uri.parse("file:///android_asset/Html95182" + source);
        for (String segment : parsed.getPathSegments()) {
            for (String part : segment.split("\\\\")) {
                if ("..".equals(part.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, so a method missing
     * from the running API level is silently skipped; reflection and invocation failures are
     * swallowed too, and nothing happens before the WebView exists.
     */
    private void invokeNoArgWebViewMethod(String name) {
        if(webView == null) return;
        try {
            java.lang.reflect.Method method = WebView.class.getMethod(name);
            method.invoke(webView);
        } catch (NoSuchMethodException ex) {
            // Do nothing, this method doesn't exist on this version of the API
        } catch (IllegalAccessException iae) {
        } catch (java.lang.reflect.InvocationTargetException ite) {
        }
    }

    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, so a 5 MB estimate raises the quota to 10
            // MB.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The third argument of every invoke here is false, so the answer is not remembered
            // and the page is asked again on the next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95182.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(Html95182.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The answer must wait for a dialog, so the callback and origin are kept for
            // onRequestPermissionsResult or for the dialog listeners below.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            boolean shouldShowRationale = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(Html95182.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Html95182.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                shouldShowRationale = true;
            }
            // Without a rationale to show, the system dialog is requested directly; otherwise the
            // message dialog comes first and only its OK button requests the permissions.
            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(Html95182.this, locationPermissions, 1);
                return;
            }
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95182.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel denies the origin straight away, because no permission
                            // request follows that could complete the callback.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog by back or an outside touch also denies, so the page
                    // is not left waiting on the prompt.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95182.this);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
            builder.create().show();
        }
    }

    private final class HtmlWebViewClient extends WebViewClient {

        /**
         * Holds the last URL that was loaded or handed off; the about:blank branch of
         * shouldHandleUrl reads it to retry an app link or to return to the previous page.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the busy flag and collapses the refresh item's action view, which
            // startRefreshAnimation expanded when the page started.
            loading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies set by the finished page to storage; this needs
            // CookieSyncManager.createInstance, which onCreate calls.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        /**
         * Records the URI first so that an about:blank that follows can retry it. Any exception
         * from building or starting the intent becomes a toast and a false result.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as launchIntentForUri but with a plain action intent; a failureMessageId of
         * 0 suppresses the toast.
         */
        private boolean launchAction(String action, Uri uri, int failureMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception e) {
                if(failureMessageId != 0) {
                    Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Returns true when the link has been consumed here and false to let the WebView load it.
         * Checks run in order: app links, tel, sms/smsto (only without the external handler),
         * mailto, geo, market, vnd.youtube, then either the external-handler branch or the
         * in-WebView branch. Each scheme branch returns true even if no app could open the link.
         */
        private boolean shouldHandleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            String url = uri.toString();

            // App links are handled first, so they never reach the scheme checks below; a failed
            // open only shows a toast, and the link is still consumed.
            if(UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95182.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                // launch dialer with the number filled in
                launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // launch messages app with sms compose screen filled in
                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                // launch email client with new message
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                // open map location
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                // open market link
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                // open youtube link
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(useExternalHandler) {
                // Links that UriUtils says belong in the WebView load normally. Any other link is
                // converted with IntentFactory.toExternalUri and opened; a conversion exception
                // leaves intentUri null so the failure toasts below run.
                String intentUri = null;
                Uri parsedIntentUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        parsedIntentUri = IntentFactory.toExternalUri(uri);
                        intentUri = parsedIntentUri.toString();
                    }
                } catch(Exception e) {
                    // failed to parse URI as intent:/... uri
                    // fall through to report the failure below
                    intentUri = null;
                }

                // A missing activity for the converted URI only shows a toast, and the link still
                // counts as handled with lastUrl set to the converted form.
                try {
                    // open intent link in browser or app
                    if (intentUri != null) {
                        try {
                            IntentHelper.openUrl(view.getContext(), intentUri);
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUri;
                        return true;
                    }
                } catch(Exception ex) {
                    // fall through to report the failure below
                }
                // The failure toast shows the converted URI when conversion succeeded and the
                // original URI otherwise; both paths consume the link.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    if(parsedIntentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedIntentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                lastUrl = url;
                return true;
            } else {
                // This exact asset URL is always left to the WebView, ahead of the about:blank
                // recovery.
                if("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // An about:blank navigation counts as a failed hand-off: if lastUrl has one of the
                // app-link schemes listed below, that link is routed again; otherwise the WebView
                // reloads lastUrl instead of showing the blank page.
                if("about:blank".equalsIgnoreCase(url)) {
                    Uri lastFailedUri = Uri.parse(lastUrl);
                    boolean isAppLink = false;
                    if(lastFailedUri != null) {
                        String lastFailedScheme = lastFailedUri.getScheme();
                        isAppLink = "andromo".equals(lastFailedScheme) ||
                                "tel".equals(lastFailedScheme) ||
                                "mailto".equals(lastFailedScheme) ||
                                "geo".equals(lastFailedScheme) ||
                                "market".equals(lastFailedScheme) ||
                                "vnd.youtube".equals(lastFailedScheme) ||
                                "sms".equals(lastFailedScheme) ||
                                "smsto".equals(lastFailedScheme);
                    }
                    // The recursive call receives a URI with one of the schemes above, so it is
                    // taken by one of the scheme branches and does not come back to this
                    // about:blank check.
                    if(isAppLink) {
                        // retry action with last failed uri
                        shouldHandleUrl(view, lastFailedUri);
                        return true;
                    }
                    // go back to last acceptable URL
                    view.loadUrl(lastUrl);
                    return true;
                }

                // Ordinary links are recorded as the fallback target and loaded by the WebView.
                lastUrl = url;
                return false;
            }
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24+ overload; it shares the routing of the String overload, which API levels
            // below 24 use.
            Uri uri = request.getUrl();
            return shouldHandleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything, and it replaces lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return shouldHandleUrl(view, uri);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95182_activity_title);
        // Must run before any page finishes or onResume calls CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());

        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new HtmlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        // Points WebSQL storage at the app's private databases folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
        }
		
		// Plugins are enabled only above API 7.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} 

		// Built-in zoom is on when zoomEnabled is set, but setDisplayZoomControls(false) leaves
		// only pinch zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that views the URL with the server's MIME type; if none
		// exists, IntentHelper.openUrl is tried, and only when that also finds no activity does a
		// toast appear.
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

		String source = "";

        Intent intent = getIntent();
        if (intent != null) {
            // Optional sub-path inside the asset folder chosen by the launching screen; it may be
            // null.
            source = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
		// load web page
		if (savedInstanceState == null && source != null && !source.equals("") && isArchivePath(source)) {
			source = "file:///android_asset/Html95182" + source;
			webView.loadUrl(source);
        } else {
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                source =  getString(R.string.Html95182_webview_content);
                webView.loadUrl(source);
            }
        }

        // The ad slot is filled on creation; onDelayedAdLoad fills the same layout again later.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first, and only when no page is left to go back to does
		// the activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
            super.onBackPressed();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history into the bundle that onCreate hands to restoreState.
		webView.saveState(outState);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh:
			// Reloading fires onPageStarted, which shows the busy action view until onPageFinished
			// collapses it.
			if(webView != null) {
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The menu can be built after a page has already started loading, so the animation is
		// started here if loading is already set.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading) {
			startRefreshAnimation();
		} 
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView through reflection together with stopping cookie sync mirrors
        // onResume.
        invokeNoArgWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeNoArgWebViewMethod("onResume");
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

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem; the loading flag covers pages
	 * that start before the menu exists.
	 */
	protected final void startRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95182_activity_title);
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
    protected boolean isToolbarEnabled() { return true; };

    @Override
    protected boolean isDetailActivity() { return false; };

    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the same layout used in onCreate, after the base class's delayed-load
        // handling.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        // Only results for request code 1 that have a pending callback are handled here; others go
        // to the base class.
        if (requestCode == 1
                && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // an empty result means the request was interrupted
            boolean granted = grantResults.length > 0;
            // Any non-grant fails the request, so a result of [GRANTED, DENIED] answers false, and
            // an empty array is also false.
            for(int r : grantResults) {
                if(r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields makes later results with code 1 pass through to the base class
            // instead of invoking a used callback.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
