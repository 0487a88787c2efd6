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

public class Html95029 extends AndromoActivity {
	// Location permission request code
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

	// Permissions needed for location request under Android 6+
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };


	// Parent checker instance
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// UI references
	WebView webView;
	MenuItem refreshItem;

	int savedIndex = -1;

	private int pendingIndex = -1;

	// Misc. configurable fields
	private boolean openExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Misc. fields related to Geolocation
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Safely call WebView method using reflection and suppress if method not found.
	 *
	 * @param methodName Method to invoke
	 */
	private void callWebViewMethod(final String methodName) {
		// The method is looked up by name, so if it is missing on the running platform the call is
		// skipped instead of failing.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
				// Ignore
			}
			catch (IllegalAccessException e) {
				// Ignore
			}
			catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}

	/**
	 * Custom WebChromeClient implementation to handle database quota and geolocation features.
	 */
	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is granted at twice the estimated size, so an estimate of 5 MB gets 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must be granted; if either is missing, permission
				// is requested.
				if ((ContextCompat.checkSelfPermission(Html95029.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html95029.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				}
				else {
					// The callback and origin are kept so the dialog or the permission result can
					// answer the page later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// The rationale dialog appears only when the system asks for one; otherwise
					// permission is requested directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95029.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95029.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								// Only the positive and negative buttons act. Cancelling the
								// dialog denies through onCancelListener.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request location permissions
										ActivityCompat.requestPermissions(Html95029.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Notify that no location permission is granted
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialogInterface) {
								// Notify that no location permission is granted
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95029.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, onClickListener);
						builder.setNegativeButton(android.R.string.cancel, onClickListener);
						builder.setOnCancelListener(onCancelListener);
						builder.create().show();
					}
					else {
						// Request location permissions
						ActivityCompat.requestPermissions(Html95029.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
					}
				}
			}
			else {
				// Geolocation is disabled, so every prompt is denied. A last argument of false
				// means the decision is not remembered.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Custom WebViewClient implementation to track page loading and override URL loading.
	 */
	private final class PageWebViewClient extends WebViewClient {
		// Last URL loaded
		String lastUrl = "";

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Cancel page loading flag
			pageLoading = false;

			// Stop page loading animation
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Sync WebKit cookies to ensure persistence between sessions
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Set page loading flag
			pageLoading = true;

			// Start page loading animation
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * This overload is used on API 24 and later; older versions call the String overload. Both
		 * go through handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
			// Handle the URL the same as if shouldOverrideUrlLoading(WebView, String)
			// would have been invoked
			return handleUrl(webView, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Guard against null and empty strings then defer to handleUrl()
			if ((url == null) || (url.equals(""))) {
				// A null or empty URL is consumed so the WebView does not try to load it, and
				// lastUrl takes that same value.
				lastUrl = url;
				return true;
			}
			else {
				return handleUrl(view, Uri.parse(url));
			}
		}

		private boolean handleUrl(final WebView view, final Uri url) {
			//
			// Handle the URL
			//

			// Get the URL components
			String scheme = url.getScheme();
			String urlString = url.toString();

			// Handle special URLs
			if (UriUtils.isAppLink(url)) {
				// Let IntentHelper intercept the URL and handle it
				if (!IntentHelper.openAppLink(Html95029.this, url)) {
					// Report that no app was found to open URL
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}

				// Report the URL to the WebView and block loading
				lastUrl = url.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// Launch a dialer app for phone URLs
				launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Launch a messaging app for SMS URLs
				launchIntentForUri(IntentFactory.prepareUri(url, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				// Launch an email app for email addresses
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				// Launch a map app for map URLs
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				// Launch Google Play for market URLs
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				// Launch YouTube for vnd.youtube URLs
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (openExternally) {
				// Declared outside the try so the catch can tell whether the rewrite had already
				// happened.
				Uri urlRewrite = null;

				// Trap failures when opening URLs in an external web browser
				try {
					if (UriUtils.shouldLoadInWebView(url)) {
						// Let the WebView load the URL itself
						lastUrl = urlString;
						return false;
					}

					// Convert the URL for external use
					urlRewrite = IntentFactory.toExternalUri(url);
					String rewrittenUrl = urlRewrite.toString();

					// Open it in an external web browser
					try {
						// A missing browser is handled here and still counts as a hand-off, so the
						// outer catch does not run for it.
						IntentHelper.openUrl(view.getContext(), rewrittenUrl);
					}
					catch (ActivityNotFoundException e) {
						// Report that no app was found to open URL and suppress the exception so it doesn't bubble up the call stack
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					// Report the URL to the WebView and block loading
					lastUrl = rewrittenUrl;
					return true;
				}
				catch (Exception e) {
					// Any other failure lands here. A URL the WebView would load itself gets a
					// toast and is then blocked.
					if (UriUtils.shouldLoadInWebView(url)) {
						// Report that no app was found to open URL
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
					}
					else {
						// Notify the user that we failed to process the URL
						if (urlRewrite != null) {
							// If the failure came after the rewrite, the rewritten URL is shown
							// and recorded.
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlRewrite)), Toast.LENGTH_SHORT).show();

							// Report the rewritten URL as navigated to the WebView
							lastUrl = urlRewrite.toString();
							return true;
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
						}
					}

					// Report the old URL to the WebView
					lastUrl = urlString;
					// Loading is blocked in every failure case, and lastUrl keeps the original
					// URL.
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString)) {
				// Let the WebView load the asset directory
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Replace about:blank with the last URL

				// Check whether the last URL used a scheme handled by an external app
				boolean markNavigationSuccess = false;
				// lastUrl holds the last URL handed off or loaded, so about:blank after an
				// external hand-off repeats that hand-off.
				Uri nextUri = Uri.parse(lastUrl);

				if (nextUri != null) {
					String nextUriScheme = nextUri.getScheme();

					// This list must match the schemes handleUrl sends to other apps. A scheme
					// handled above but missing here makes about:blank reload lastUrl in the
					// WebView instead of handing it off again.
					markNavigationSuccess = ("andromo".equals(nextUriScheme) || "tel".equals(nextUriScheme) || "mailto".equals(nextUriScheme) || "geo".equals(nextUriScheme) || "market".equals(nextUriScheme) || "vnd.youtube".equals(nextUriScheme) || "sms".equals(nextUriScheme) || "smsto".equals(nextUriScheme));
				}

				if (markNavigationSuccess) {
					// Hand the last URL to the external app again
					handleUrl(view, nextUri);
					return true;
				}
				else {
					// Reload the last URL
					view.loadUrl(lastUrl);
					return true;
				}
			}
			else {
				// Any other URL loads in the WebView and becomes the new lastUrl.
				lastUrl = urlString;
				return false;
			}
		}

		private boolean launchAction(final String action, final Uri url, final int noAppMessageResId) {
			// lastUrl is set before launching, so it records the URL even when no app can open it.
			lastUrl = url.toString();

			try {
				Intent intent = new Intent(action, url);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// A resource id of 0 means the failure is silent.
				if (noAppMessageResId != 0) {
					Toast.makeText(getApplicationContext(), noAppMessageResId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		private boolean launchIntentForUri(final Uri url, final String scheme) {
			lastUrl = url.toString();

			try {
				Intent intent = IntentHelper.createIntent(url, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// Display the default error message
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

	}

	/**
	 * Custom window color handling is disabled for this activity.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Method to retrieve the class names of parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * This activity is not a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Method to check whether or not a parent activity is reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The toolbar is enabled for this activity.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Call parent
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95029_activity_title);

		// Initialize settings
		CookieSyncManager.createInstance(this);

		// Configure WebView component
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, e.g.
		// "/data/data/<package>/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed content and third party cookies on Lollipop and up
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All zoom settings follow zoomEnabled. On-screen zoom buttons stay hidden even when pinch
		// zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to an external app, falling back to the browser
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				// The URL and MIME type go to any app that can view them; if no app matches, the
				// URL opens in the browser.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Load the requested page, the saved state or the default content
		String targetHtmlFile = "";
		Intent intent = getIntent();

		if (intent != null) {
			targetHtmlFile = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// A recreated activity restores its saved state; on a fresh start an explicit page from the
		// intent is loaded.
		if (savedInstanceState != null || (targetHtmlFile == null) || targetHtmlFile.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html95029_webview_content));
			}
		}
		else {
			// The extra is appended with no separator. "/page.html" gives
			// ".../Html95029/page.html", but "page.html" gives ".../Html95029page.html".
			String targetUri = "file:///android_asset/Html95029" + targetHtmlFile;

			// A rejected path falls back to the default content instead of loading outside the
			// asset folder.
			if (isWithinAssetFolder(targetUri)) {
				webView.loadUrl(targetUri);
			}
			else {
				webView.loadUrl(getString(R.string.Html95029_webview_content));
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Register menu to support refresh item
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Connect a reference to the refresh item
		refreshItem = menu.findItem(R.id.refresh);

		// Adjust the state of the refresh item based on current page state
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		// Call super
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back steps through the WebView history first, and leaves the activity only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		// Fall back to standard back processing
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				// The refresh item is consumed even if the WebView is missing.
				if (webView != null) {
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pause the WebView through reflection
		callWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only a location result with a pending callback is handled here; anything else goes to
		// the parent class.
		if ((requestCode == LOCATION_PERMISSION_REQUEST_CODE) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
			// Determine whether or not all requested permissions were granted
			boolean permissionsGranted = true;

			// An empty result array means the request was interrupted, and it is treated as a
			// denial.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = false;
						break;
					}
				}
			}
			else {
				permissionsGranted = false;
			}

			// Report granted permissions to the WebView
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
			// Cleared so a later result cannot answer the same callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume the WebView through reflection
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		// The WebView history is saved so onCreate can restore it when the activity is recreated.
		webView.saveState(state);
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
	 * Sets the WebView layout as this activity's content.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private static boolean isWithinAssetFolder(final String uriString) {
		String path = Uri.parse(uriString).getPath();

		if (path == null) {
			return false;
		}

		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}

		return true;
	}

	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95029_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
}
