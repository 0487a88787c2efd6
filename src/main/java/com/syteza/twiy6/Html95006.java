/*
 * Hosts an HTML archive in a WebView inside a toolbar activity. onCreate configures the view and
 * picks the first page from an intent extra, from saved state, or from a string resource.
 * ArchiveWebViewClient sorts every link the page follows: special schemes and app links go to
 * other apps through intents, and ordinary pages load in place. It records lastUrl so a later
 * about:blank load can be sent back through the same routing. ArchiveChromeClient answers
 * storage-quota and geolocation prompts, parking a pending prompt in geoCallback/geoOrigin until
 * onRequestPermissionsResult answers it under request code 1. Pause and resume are passed on to
 * the WebView and to cookie syncing.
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95006 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult counts any denied entry as a refusal.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so one checker is shared by every instance. It is consulted only by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

    int lastIndex = -1;

	private int pendingIndex = -1;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every use checks for null first.
	 */
	MenuItem refreshItem;
	
	private boolean externalLinksMode = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so that a menu built mid-load can still
	 * start the refresh animation.
	 */
	private boolean isLoading = false;
	/**
	 * Starts false and no code in this class assigns it. As written, geolocation is never switched
	 * on in the settings, and every prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;

    /**
     * Holds a geolocation prompt while a runtime permission request or rationale dialog is
     * pending. It is cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Never reassigned, so the pinch-zoom, overview-mode and wide-viewport settings in onCreate
     * are all on.
     */
    private boolean zoomEnabled = true;
	
	WebView webView;

    /**
     * Looks up a public no-argument WebView method by name and calls it. If the lookup or the call
     * throws one of the caught exceptions, it is swallowed and the call is skipped. A null webView
     * makes this a no-op.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	/**
	 * Expanding the refresh item's action view serves as the loading indicator. onPageFinished
	 * collapses it again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95006_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override protected boolean isToolbarEnabled() {
		return true;
	}

    @Override public void onBackPressed() {
        super.onBackPressed();
    }
	
	/**
	 * findViewById below assumes the webview_main layout is already set, or webView would be null
	 * and every settings call would throw.
	 */
	@Override public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setToolbarTitle(R.string.Html95006_activity_title);
		
        // Creates the CookieSyncManager singleton. onResume, onPause and onPageFinished later call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ArchiveChromeClient());
        // Skipped as written, because geolocationEnabled stays false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // The path is built from the package name. For the package "com.syteza.twiy6" it becomes
        // "/data/data/com.syteza.twiy6/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // allow mixed content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources. Third-party
            // cookies are accepted only for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // allow plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Runs only above API 7 (ECLAIR_MR1), where setPluginState exists.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // allow pinch to zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // disable the buggy default zoom controls
        webView.getSettings().setDisplayZoomControls(false);
        // Built-in zoom stays on while the on-screen controls are hidden, so zooming is by pinch
        // gesture only.
        webView.getSettings().setSupportZoom(zoomEnabled);
        // With overview mode and a wide viewport, pages lay out at their declared viewport width
        // and open zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download first tries an ACTION_VIEW intent carrying the URL and the server's MIME
        // type. If no activity matches, it falls back to IntentHelper.openUrl, and if that also
        // finds nothing it shows a toast.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException en) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String html = null;

        // load the page from the parent activity if necessary
        Intent intent = getIntent();
        if (intent != null) {
            html = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        // On a fresh launch, a non-empty extra wins. On recreation the saved WebView history is
        // restored and the extra is ignored. Otherwise the default URL from resources loads,
        // including on a fresh launch with an empty extra.
        if (icicle == null && html != null && !html.equals("")) {
            html = "file:///android_asset/Html95006" + html;
            webView.loadUrl(html);
        } else if (icicle != null) {
            webView.restoreState(icicle);
        } else {
            webView.loadUrl(getString(R.string.Html95006_webview_content));
        }

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, onPageStarted found refreshItem null,
        // so the animation is started here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading)
        	startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's own history. Only when that history is empty does the key
		// reach super, which can leave the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Returns true even when webView is null, so the refresh item is always consumed.
			if (webView != null)
				webView.reload();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
        // Stops cookie syncing while the activity is paused. onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
	}

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requests made in ArchiveChromeClient. Without a pending prompt,
            // the result is passed to super.
            case 1:
                if (geoCallback != null && geoOrigin != null) {
                    boolean allow = true;
                    // Allows only if the result array is non-empty and every entry is granted. For
                    // example, [GRANTED, DENIED] gives false, and an empty array from an
                    // interrupted request also counts as a denial.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allow = false;
                                break;
                            }
                        }
                    } else {
                        allow = false;
                    }
                    // Passing false as the last argument means the answer is not remembered, so
                    // the page's next request prompts again.
                    geoCallback.invoke(geoOrigin, allow, false);
                    // Clearing the pending prompt ensures a later result with code 1 cannot answer
                    // the same callback twice.
                    geoCallback = null;
                    geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

	@Override protected void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * This history is what onCreate restores when the activity is recreated.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Writes the WebView's back/forward list into the bundle, after the activity's own state.
      webView.saveState(outState);
	}

	@Override protected void onStart() {
		super.onStart();
	}
	
	@Override protected void onStop() {
		super.onStop();
	}

	@Override protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    private final class ArchiveChromeClient extends WebChromeClient {
		
		@Override public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size and ignores the current quota. An estimate of 1 MB
			// yields a 2 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: deny at once when the feature is off, allow at once when both
            // permissions are already held, and otherwise ask the user and answer later.
            if (geolocationEnabled) {
                // Either permission missing is enough to send the prompt down the request path.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95006.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html95006.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored before asking, so the permission result or the dialog buttons can
                    // answer the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // The rationale dialog appears if either permission calls for one.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95006.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95006.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    if (!showRationale) {
                        // Ask for permissions
                        ActivityCompat.requestPermissions(Html95006.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK starts the runtime request, whose answer arrives in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html95006.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin straight away without
                                        // requesting permissions.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button also denies.
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95006.this);
                        builder
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener);

                        builder.create().show();
                    }
                } else {
                    // Both permissions are already held, so the prompt is allowed without storing
                    // any pending state.
                    callback.invoke(origin, true, false);
                }
            } else {
                // With the feature off, every origin is refused and nothing is remembered.
                callback.invoke(origin, false, false);
            }
        }
	}

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Remembers the last URL that was routed or loaded, so an about:blank load can be routed
         * again.
         */
        String lastUrl = "";

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        // Defers to the default, so every resource is fetched normally.
	        return super.shouldInterceptRequest(view, url);
	    }

        /**
         * Records lastUrl before trying, so a failed launch can still be rerouted later. Any
         * exception from building or starting the intent shows a toast and returns false. The
         * callers here ignore the result.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Starts a plain intent with the given action. An errorId of 0 suppresses the failure
         * toast.
         */
        private boolean openWithAction(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Returns true when the URL is handled outside the view or blocked, and false to let the
         * WebView load it. The checks run in order: app links, fixed schemes, external-links mode,
         * then two special URLs, then the default.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // App links are always consumed. A failed open shows a toast naming the URL.
                if (!IntentHelper.openAppLink(Html95006.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links become dial URIs opened with ACTION_DIAL, which shows the dialer
                // without placing a call.
                Uri intentUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                openWithAction(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;
            } else if (!externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                openExternalIntent(intentUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                openWithAction(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                openWithAction(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                openWithAction(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5383);
                openWithAction(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinksMode) {
                Uri intentUri = null;

                // web links stay in the web view, anything else is opened outside of it
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // If the conversion throws, intentUri stays null. intentUri.toString() below
                    // then throws, which lands in the outer catch.
                    intentUri = IntentFactory.toExternalUri(uri);
                } catch (Exception ex) {
                }

                try {
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUri.toString());
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUri.toString();
                    return true;
                } catch (Exception ex) {
                    // The failure toast names the original URI when it is a web link, the
                    // converted URI when one exists (which is then recorded and consumed), and
                    // otherwise the original URI.
                    if (UriUtils.shouldLoadInWebView(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUri.toString();
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

                    lastUrl = url;
                    // return 'true' anyway -- there is logic below which may re-route this back
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // let the web view load the archive root itself
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // for now we'll ignore about:blank URL views when using the internal browser
                // if there was an intent that didn't get processed, we can use the lastUrl value
                // to try and process it again
                Uri parseUri = Uri.parse(lastUrl);

                // Reroutes only when the last URL had a scheme that opens outside the view. For
                // example, a lastUrl of "geo:0,0" runs the geo branch again instead of loading
                // about:blank.
                boolean reroute = false;
                if (parseUri != null) {
                    String lastScheme = parseUri.getScheme();
                    if("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                        reroute = true;
                }

                if (reroute) {
                    handleUrlOverride(view, parseUri);
                    return true;
                }

                // Otherwise the last recorded URL reloads in the view, so the blank page is never
                // shown.
                view.loadUrl(lastUrl);
                return true;
            }

            // Any other URL is recorded and loaded by the WebView itself.
            lastUrl = url;
            return false;
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads.
            if (url != null && !url.equals(""))
                return handleUrlOverride(view, Uri.parse(url));
            else {
                lastUrl = url;
                return true;
            }
        }

        /**
         * The API 24 overload passes the request's Uri straight to the shared routing, without the
         * empty check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest wrr) {
            return handleUrlOverride(view, wrr.getUrl());
        }

        public final void onLoadResource(WebView view, String url) {
		}

        public final void onPageFinished(WebView view, String url) {
			// Loading has ended, so the indicator collapses. sync() then flushes cookies to
			// storage.
			isLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
		}

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting the flag first lets onCreateOptionsMenu start the animation if the menu is
			// built later.
			isLoading = true;
			startRefreshAnimation();
		}

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
}
