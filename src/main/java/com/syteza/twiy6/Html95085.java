/*
 * Hosts a WebView that shows either a bundled HTML asset page picked by the launching intent or a
 * URL from a string resource, and decides for each link whether the WebView loads it or another
 * app opens it through an intent. WebClient routes every URL through handleUrl and records the
 * last one in lastUrl, so an about:blank page can retry it. Page start and finish callbacks set
 * pageLoading and expand or collapse the refresh menu item. Geolocation prompts become runtime
 * permission requests with code 1: ChromeClient stores the WebView callback and origin in fields,
 * and onRequestPermissionsResult answers and clears them. WebView history is written to the
 * instance-state bundle and restored in onCreate.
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
import com.syteza.htmlarchive.*;

public class Html95085 extends AndromoActivity {
	/**
	 * Passed together to requestPermissions with request code 1, which is the code
	 * onRequestPermissionsResult matches to answer a pending geolocation prompt.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	// Class members
	WebView webView;
	MenuItem refreshItem;
	int lastIndex = -1;
	private int savedIndex = -1;

	// Settings
	private boolean openExternally = false;

	// State
	private boolean pageLoading = false;

	// Geolocation
	private boolean geolocationEnabled = false;
	/**
	 * Set with pendingGeoOrigin while a permission request or rationale dialog is open, and
	 * cleared in onRequestPermissionsResult after being invoked; both must be non-null for that
	 * method to answer the page.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Zoom
	private boolean zoomEnabled = true;

	/**
	 * Looks up a public no-argument WebView method by name at run time and calls it, so the
	 * lifecycle methods can name onPause and onResume as strings. A null webView makes this a
	 * no-op, and any lookup or invocation failure is swallowed.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView, (Object[])null);
			} catch (NoSuchMethodException e) {
				// Do nothing
			} catch (IllegalAccessException e) {
				// Do nothing
			} catch (InvocationTargetException e) {
				// Do nothing
			}
		}
	}
	/**
	 * Expanding the action view is what shows the loading animation. It does nothing until
	 * onCreateOptionsMenu has stored the item.
	 */
	protected final void animateRefreshItem() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {return getString(R.string.Html95085_activity_title);}

	@Override
	protected String getActivityTypeForAnalytics() {return "HTML Archive";}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}

	@Override
	protected boolean isDetailActivity() {return false;}

	@Override
	protected boolean isParentReachable() {
		return Html95085.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Configure the custom toolbar
		setToolbarTitle(R.string.Html95085_activity_title);

		// The manager must be created here before the getInstance calls in onResume, onPause and
		// onPageFinished, which fail if no instance exists.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client answers database quota and geolocation prompts; the web client set
		// below routes every navigation and tracks page loading.
		webView.setWebChromeClient(this.new ChromeClient());
		// Geolocation is switched on in the settings only when the flag is set; ChromeClient also
		// denies every prompt while it is false.
		if (this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(this.new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web databases go in the app's private databases directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// The mixed content mode and the third-party cookie call exist only from API 21, so older
		// devices skip them.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is set only above API 7.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Configure zoom controls and layout algorithm
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Each download is handed to another app as ACTION_VIEW with its URL and MIME type. If no
		// activity accepts it, IntentHelper.openUrl is tried, and a toast shows only when that
		// also finds no app.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {

					// Fall back to opening the URL directly
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Get navigation page from parent, if provided
		String navPage = "";
		Intent i = this.getIntent();
		if (i != null) {
			navPage = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && navPage != null && !navPage.equals("")) {
			String pageName = "file:///android_asset/Html95085" + navPage;
			webView.loadUrl(pageName);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95085_webview_content));
		}

		// The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Store a reference to the refresh item
		refreshItem = menu.findItem(R.id.refresh);

		// If the pages is loading, start spinning the refresh icon
		if (this.pageLoading) {
			this.animateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while the WebView has history to return to; otherwise the
		// activity's default back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)  && webView.canGoBack()) {
			// If browsing inside the content, the back button goes back in history
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.id.refresh:
				if (webView != null) {
					// A reload fires onPageStarted, which sets pageLoading and animates this item
					// again.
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
		// The WebView is paused through reflection, and cookie syncing stops until onResume starts
		// it again.
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 is answered here. Other codes, and code 1 when no geolocation prompt
		// is pending, fall through to the superclass.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
					// An empty result array means the request was cancelled. Access is allowed
					// only when every entry is granted, so fine granted but coarse denied gives
					// false.
					if (grantResults.length > 0) {
						boolean result = true;

						// Check for success
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								result = false;
								break;
							}
						}

						// Inform the web view of the outcome
						this.pendingGeoCallback.invoke(this.pendingGeoOrigin, result, false);
						// Cleared so a later permission result cannot answer a prompt that was
						// already answered.
						this.pendingGeoCallback = null;
						this.pendingGeoOrigin = null;
						return;
					}

					// Something went wrong if we got here (treat as failure)
					this.pendingGeoCallback.invoke(this.pendingGeoOrigin, false, false);
					this.pendingGeoCallback = null;
					this.pendingGeoOrigin = null;
					return;
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume WebView as needed
		this.invokeWebViewMethod("onResume");
		// Cookie syncing resumes here, pairing with stopSync in onPause.
		CookieSyncManager.getInstance().startSync();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The web view's history goes into the bundle too. onCreate restores it when the activity
		// is recreated.
		webView.saveState(savedInstanceState);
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
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		this.setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Arbitrarily increase the quota allowance for the web view's databases
			quotaUpdater.updateQuota(estimatedSize * 2);    // Double
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoC) {

			// Check to see if geolocation is enabled
			if (Html95085.this.geolocationEnabled) {
		        // Check if Marshmallow permission is required
				if ((ContextCompat.checkSelfPermission(Html95085.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
						(ContextCompat.checkSelfPermission(Html95085.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

					// Save the references for the callback
					Html95085.this.pendingGeoCallback = geoC;
					Html95085.this.pendingGeoOrigin = origin;

					// Explain the request first if a rationale should be shown
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95085.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95085.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = Html95085.this.getString(R.string.location_permission_request);
						// OK starts the same permission request as the branch without a rationale;
						// Cancel denies the page right away.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95085.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										Html95085.this.pendingGeoCallback.invoke(Html95085.this.pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without a button, such as with back, is treated as
						// a denial.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Inform the web view of the outcome
								Html95085.this.pendingGeoCallback.invoke(Html95085.this.pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html95085.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(onCancelListener)
								.create().show();
					} else {
						// Request the permission
						ActivityCompat.requestPermissions(Html95085.this, locationPermissions, 1);
					}
				} else {
					// Allow access since the permission is already granted
					geoC.invoke(origin, true, false);
				}
			} else {
				// Deny access since we're not supporting geolocation
				geoC.invoke(origin, false, false);
			}
		}
	}

	private final class WebClient extends WebViewClient {
		/**
		 * The URL most recently handled, launched or loaded; the about:blank branch of handleUrl
		 * uses it to retry.
		 */
		String lastUrl = "";

		/**
		 * lastUrl is updated before the attempt, so a failed launch can still be retried later.
		 * Any exception while building or starting the intent shows a toast and returns false.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			// Create an intent to open the url
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Returns true when the URL is consumed and the WebView must not load it, and false to let
		 * the WebView load it. Checks run in order: app links, the fixed schemes, the
		 * openExternally branch, the bundled webkit asset, about:blank, then everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String sUri = uri.toString();

			// Check to see if the scheme is for this application
			if (UriUtils.isAppLink(uri)) {

				// Open the URI within the app
				if (!IntentHelper.openAppLink(Html95085.this, uri)) {

					// Let them know if any error occurs
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}

			// Handle specific scheme-types
			if ("tel".equals(scheme)) {
				// Phone links always go to the dialer, even when openExternally is set. Like the
				// branches below, it returns true whether or not the launch succeeded.
				this.launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Both are null until conversion succeeds, so the catch block can tell how far the
				// attempt got.
				String fixedUrl = null;
				Uri fixedUri = null;

				// Create an intent to open the url
				try {
					// Let the web view load local URIs itself
					if (UriUtils.shouldLoadInWebView(uri)) {
						this.lastUrl = sUri;
						return false;
					}

					// Update the URL/URI as needed
					fixedUri = IntentFactory.toExternalUri(uri);
					fixedUrl = fixedUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), fixedUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = fixedUrl;
					return true;
				} catch (Exception e) {

					// Let them know if any error occurs
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						this.lastUrl = sUri;
						return true;
					} else if (fixedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = fixedUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = sUri;
						return true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(sUri)) {
				// Returning false lets the WebView load this asset URL itself.
				return false;
			} else if ("about:blank".equalsIgnoreCase(sUri)) {
				// If our last page was an "external URL" that we couldn't handle for
				// some reason then we try to go back to it, but with more smarts this time
				Uri lastUriObj = Uri.parse(this.lastUrl);
				if (lastUriObj != null) {
					String lastScheme = lastUriObj.getScheme();
					if ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)) {
						scheme = lastScheme;
					} else {
						scheme = null;
					}
				} else {
					scheme = null;
				}

				if (scheme != null) {
					this.handleUrl(view, lastUriObj);
				} else {
					view.loadUrl(this.lastUrl);
				}
				return true;
			} else {
				// Let the web view load everything else
				this.lastUrl = sUri;
				return false;
			}
		}

		/** Attempts to launch an intent for the URI. Shows the error message as a toast if there was a problem. */
		private boolean launchIntent(String action, Uri data, int errorMessage) {
			// lastUrl is recorded before the launch. An errorMessage of 0 suppresses the toast on
			// failure.
			this.lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the loading state and stops the refresh animation; sync writes the page's
			// cookies to storage.
			Html95085.this.pageLoading = false;
			if (Html95085.this.refreshItem != null) {
				MenuItemCompat.collapseActionView(Html95085.this.refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Marks loading so a menu created later still starts the animation.
			Html95085.this.pageLoading = true;
			animateRefreshItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and later use this overload; both overloads go through handleUrl, so links
			// are routed the same way on every version.
			return this.handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading and recorded as lastUrl.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			}
			return this.handleUrl(view, Uri.parse(url));
		}
	}
}
