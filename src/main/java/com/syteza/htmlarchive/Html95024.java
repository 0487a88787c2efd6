/*
 * Hosts a WebView that, on a fresh start, opens either a page named in the launching intent under
 * the asset folder or the default content URL from resources, and on recreation restores the saved
 * WebView state instead. Every navigation goes through UrlHandlerClient.handleUrl, which sends
 * special schemes and app links to other apps and lets the rest load in the WebView. ChromeClient
 * answers geolocation prompts and may ask for runtime location permission first. That answer comes
 * back in onRequestPermissionsResult through the shared geolocationCallback and geolocationOrigin
 * fields. The refresh menu item's action view shows loading progress, and the lifecycle methods
 * pause and resume the WebView and cookie syncing.
 */
package com.syteza.htmlarchive;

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
import android.support.annotation.StringRes;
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

public class Html95024 extends AndromoActivity {
	WebView webView;

	int requestState = -1;
	private int pendingId = -1;
	MenuItem refreshItem;

	/**
	 * When true, SMS links skip their dedicated branch, and any other link is turned into an
	 * external link and opened outside the WebView unless UriUtils.shouldLoadInWebView accepts it.
	 */
	private boolean useExternalHandler = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
     * menu may be built after a load has already started.
     */
    private boolean pageLoading = false;
    /**
     * Both permissions are requested together with request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private boolean geolocationEnabled = false; // enable if you need to use geo-location
    private boolean zoomEnabled = true; // enable if you need to enable zoom
    /**
     * Holds the pending geolocation prompt between the permission request and its asynchronous
     * answer; onRequestPermissionsResult clears both fields after answering.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView; a null webView does nothing, and a missing method or a failed call is ignored.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method pauseMethod = WebView.class.getMethod(method);
                pauseMethod.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Expands the refresh item's action view to show progress; before the menu exists this does
	 * nothing, so onCreateOptionsMenu repeats it while pageLoading is set.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95024_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Add content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the content ad into the same layout that onCreate already filled.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

    private final class ChromeClient extends WebChromeClient {

        /**
         * Each branch answers the prompt with origin and a retain flag of false. Geolocation off
         * means deny at once; permission already held means allow at once; otherwise the answer is
         * deferred until the user decides.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95024.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html95024.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // We do not have the permission..

                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    // If the system says a rationale should be shown for either permission, an
                    // explanation dialog comes before the system request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95024.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95024.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // OK starts the system request; its result arrives in
                                        // onRequestPermissionsResult under request code 1.
                                        ActivityCompat.requestPermissions(Html95024.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel denies the origin without asking the system.
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button counts the same as
                                // Cancel.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95024.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();

                        return;
                    } else {
                        // Request the permission directly
                        ActivityCompat.requestPermissions(Html95024.this, locationPermissions, 1);
                        return;
                    }
                } else {
                    // We have the permission
                    callback.invoke(origin, true, false);
                    return;
                }
            }

            // Reached only when geolocation is disabled.
            callback.invoke(origin, false, false);
        }

        @Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 1000 bytes yields a quota of 2000.
			quotaUpdater.updateQuota(estimatedSize*2);
		}
	}

	private final class UrlHandlerClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;

            showRefreshProgress();
		}

		/**
		 * Last URL seen by handleUrl or the string overload of shouldOverrideUrlLoading; an
		 * about:blank navigation replays it.
		 */
		String lastUrl = "";

		/**
		 * Records the URI in lastUrl before launching, whatever the outcome. Returns true if the
		 * activity started and false on any exception, with a toast unless errorResId is 0. The
		 * callers in handleUrl ignore the result.
		 */
		private boolean startActionIntent(String action, Uri uri, @StringRes int errorResId) {
			// Start action intent
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Display error
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like startActionIntent, but the intent comes from IntentHelper.createIntent with the
		 * scheme, and a failure always shows the same no-app toast.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Display error
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the navigation is consumed, so the WebView must not load it, and false
		 * to let the WebView load it. Checks run in order: app links, fixed schemes,
		 * external-handler mode, the asset root, about:blank, then the default. An earlier match
		 * wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			// Internal URL, leave it to the activity to handle it
			if (UriUtils.isAppLink(uri)) {
				// A failed app link only shows a toast; the navigation is still consumed.
				if (!IntentHelper.openAppLink(Html95024.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Check for telephone link
			if ("tel".equals(scheme)) {
				// Start action intent
				startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				// Consumed even if no dialer exists, so the WebView never tries to load the tel:
				// URL itself.
				return true;
			}

			// Check for SMS link (except if useExternalHandler is set)
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Runs only when external-handler mode is off; in that mode SMS links fall through
				// to the external conversion below.
				startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			// Check for Email Address link
			if ("mailto".equals(scheme)) {
				// Start action intent
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// Check for map location link
			if ("geo".equals(scheme)) {
				// Start action intent
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Check for Google Play link
			if ("market".equals(scheme)) {
				// Start action intent
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// Check for YouTube link
			if ("vnd.youtube".equals(scheme)) {
				// Start action intent
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Every path in this block consumes the navigation except links that
			// UriUtils.shouldLoadInWebView accepts before conversion.
			if (useExternalHandler) {
				Uri transformedUri = null;
				String transformedUrl = null;
				// Convert to external link
				try {
					// Check for link supported by built-in handler, don't transform the link
					if (UriUtils.shouldLoadInWebView(uri)) {
						// Links meant for the built-in handler load in the WebView unchanged.
						lastUrl = urlString;
						return false;
					}

					// Transform the link
					transformedUri = IntentFactory.toExternalUri(uri);
					transformedUrl = transformedUri.toString();

					try {
						// A missing handler app only shows a toast; the converted link is still
						// recorded and consumed.
						IntentHelper.openUrl(view.getContext(), transformedUrl);
					} catch (ActivityNotFoundException seaAnf) {
						// No application can handle this request
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = transformedUrl;
					return true;
				} catch (Exception ignored) {}

				// Could not load
				if (UriUtils.shouldLoadInWebView(uri)) {
					// Reached when the try block threw anything other than the
					// ActivityNotFoundException caught inside it. The toast shows the converted
					// link when one exists, otherwise the original.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else {
					// A non-null transformedUri means the conversion succeeded and opening it
					// failed, so the converted link is reported and recorded.
					if (transformedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(transformedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = transformedUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				// In the remaining failure cases the original URL is recorded, and it is still
				// consumed rather than loaded.
				lastUrl = urlString;
				return true;
			}

			// Open file from assets
			if ("file:///android_asset/webkit/".equals(urlString)) {
				// The exact asset-folder URL loads in the WebView without changing lastUrl.
				return false;
			}

			// If "about:blank" was request, pick up last link
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// Replays the previous link. If lastUrl is "tel:123", the scheme is tel and
				// handleUrl sends it to the dialer again; if it is an http URL, the WebView loads
				// it directly.
				Uri lastUri = Uri.parse(lastUrl);
				boolean handleLastUrl = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					handleLastUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (handleLastUrl) {
					// The recursive call receives a URI whose scheme is one of those listed, not
					// about:blank, so it cannot come back here and recurses only one level.
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Default behavior, let the WebView load it
			lastUrl = urlString;
			// Default path: the URL is recorded and the WebView loads it.
			return false;
		}

		@Override
		public void onLoadResource( final WebView view, final String url ) {
		}

		@Override
		public void onReceivedError( final WebView view, final int errorCode, final String description, final String failingUrl ) {
		}

		@Override
		@TargetApi( Build.VERSION_CODES.N )
		public boolean shouldOverrideUrlLoading( final WebView view, final WebResourceRequest request ) {
			// The overload with a request object is used on API 24 and later; both overloads
			// funnel into handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading( final WebView view, final String urlString ) {
			// A null or empty URL is recorded and consumed, and nothing is loaded.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}

			Uri uri = Uri.parse(urlString);
			return handleUrl(view, uri);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Here .. we have full page no loading indicator
            pageLoading = false;

            // Hides the progress action view that onPageStarted expanded.
            if (refreshItem != null)  android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Flushes cookies once the page has finished loading.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95024_activity_title);
		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished; getInstance throws if createInstance was never called.
		CookieSyncManager.createInstance(this);

		// Setup webview
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new UrlHandlerClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// WebSQL databases are kept under the app's own data directory, built from the package
		// name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and above, where these
		// calls are available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All zoom settings follow zoomEnabled; the on-screen zoom buttons stay hidden, so zooming
		// is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is handed to another app with its MIME type. If none matches, the URL is
		// opened through IntentHelper.openUrl, and if that also finds no app, a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(url);
				intent.setDataAndType(uri, mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anf) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException seaAnf) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Get requested page
		String requestedPage = "";
		Intent intent = getIntent();
		// The extra is null when absent; the check below handles both null and empty.
		if (intent != null) requestedPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		// A page from the intent is used only on a fresh start, and only if it is non-empty and
		// passes the segment check. It is appended to the asset root. Otherwise the saved WebView
		// state is restored, or the default content is loaded on a fresh start.
		if (savedInstanceState == null && requestedPage != null && !requestedPage.equals("") && isWithinAssetFolder(requestedPage)) {
			// Requested page is from within the navigation
			requestedPage = "file:///android_asset/Html95024" + requestedPage;
			
			webView.loadUrl(requestedPage);
		} else {
			// Load webview content
			if (savedInstanceState != null) {
				// Restores the history and page that onSaveInstanceState stored with
				// webView.saveState.
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95024_webview_content));
			}
		}

		// Add content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}
	
	/**
	 * Decodes percent escapes and turns backslashes into slashes, then rejects the page if any
	 * segment is exactly "..". For example, "/a/%2E%2E/b" decodes to "/a/../b" and is rejected,
	 * while "/a..b/c" passes because "a..b" is not "..".
	 */
	private static boolean isWithinAssetFolder(String page) {
		String decoded = Uri.decode(page).replace('\\', '/');
		for (String segment : decoded.split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept in a field so the WebViewClient callbacks can expand and collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) { showRefreshProgress(); }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
                // Reloading fires onPageStarted again, which shows the progress view.
                if (webView != null)  webView.reload();
                return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's state is saved too. onCreate restores it when the activity is recreated.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history and leaves the activity only when no
		// history remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Pauses and resumes the WebView through reflection, in step with the activity, along with
        // cookie syncing.
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is pending; any other result goes
        // to the superclass.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            boolean allGranted = true;
            // Every result must be granted. Fine granted with coarse denied gives false, and an
            // empty array, as when the request is interrupted, also counts as a denial.
            if (grantResults.length > 0) {
                for (int value : grantResults) {
                    if (value != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }
            geolocationCallback.invoke(geolocationOrigin, allGranted, false);
            // Cleared so a later result with no pending prompt falls through to the superclass.
            geolocationCallback = null;
            geolocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	protected void setContentView() {
		// The layout must provide the webView1 and contentAdLayout views that onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.webview_main);
	}

}
