/*
 * Shows a bundled HTML archive inside a WebView screen with a toolbar, a refresh menu item and an
 * ad slot. onCreate configures the WebView, attaches a chrome client for database quota and
 * location prompts and a page client for URL routing, then loads a requested asset page, the
 * default content string, or restored history. The page client sends each navigation through
 * handleUrl, which hands phone, SMS, mail, map, store, video and app links to other apps and keeps
 * lastUrl for replay on about:blank. The loading flag and refreshItem are shared by the page
 * callbacks and menu creation, so the busy indicator appears whichever of the two happens first.
 * Location permission answers pass from the chrome client to onRequestPermissionsResult through
 * the pending callback and origin fields.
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

public class Html95041 extends AndromoActivity {

	/**
	 * Requested together with request code 1, and onRequestPermissionsResult resolves a pending
	 * location prompt only for that code.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	MenuItem refreshItem;
	WebView webView;
	int stateCode = -1;
	private int savedState = -1;
	/**
	 * When true, handleUrl opens URLs outside the WebView unless UriUtils.shouldLoadInWebView
	 * keeps them inside, and SMS links skip their own branch and go through that external path.
	 */
	private boolean externalAppMode = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because a
	 * page can start loading before the menu exists.
	 */
	private boolean loading = false;
	/**
	 * Read in onCreate to enable WebView geolocation and in the location prompt handler; while
	 * false, every site's location request is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// store context for when permission requests are pending
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Both fields are set together before a runtime permission request and cleared once
	 * onRequestPermissionsResult has answered the site.
	 */
	private String pendingGeoOrigin = null;

	private static boolean isAssetPageUrl(String pageUrl) {
		Uri pageUri = Uri.parse(pageUrl);
		String path = pageUri.getPath();
		if (!"file".equalsIgnoreCase(pageUri.getScheme()) || path == null || !path.startsWith("/android_asset/Html95041")) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or an exception inside it is ignored, and nothing happens before webView is
	 * assigned.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}
		try {
			WebView.class.getMethod(name).invoke(webView);
		} catch (NoSuchMethodException ignored) {
		} catch (IllegalAccessException ignored) {
		} catch (InvocationTargetException ignored) {
		}
	}

	/**
	 * Expands the refresh item's action view as the busy indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void showLoadingIndicator(){
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95041_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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

		setToolbarTitle(R.string.Html95041_activity_title);

		// The sync manager has to exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		android.webkit.CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());
		if(geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// allow HTTP content in HTTPS pages and third-party cookies
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		}
		// Plugins are switched on only above API level 7.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
		// together, while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to another app: first an ACTION_VIEW intent carrying the reported MIME
		// type, then IntentHelper.openUrl with the bare URL, and a toast if neither finds an app.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent defaultIntent = new Intent(Intent.ACTION_VIEW);
				defaultIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(defaultIntent);
				} catch (ActivityNotFoundException ana) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String pageName = "";
		Intent intent = getIntent();
		if ((intent != null))
		{
			// getStringExtra gives null when the extra is absent, and the next check treats that
			// like an empty name.
			pageName = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && (pageName != null) && (!pageName.equals("")))
		{
			java.lang.String tempPageName = "";
			tempPageName += "file:///android_asset/";
			tempPageName += "Html95041";
			tempPageName += pageName;
			if (isAssetPageUrl(tempPageName)) {
				webView.loadUrl(tempPageName);
			}
			else {
				webView.loadUrl(getString(R.string.Html95041_webview_content));
			}
		}
		else {
			// Saved history is restored when the activity is recreated; a page extra is loaded only
			// on a fresh start.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				java.lang.String tempUrlString = "";
				tempUrlString += getString(R.string.Html95041_webview_content);

				webView.loadUrl(tempUrlString);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// refreshItem is kept so the page callbacks can expand or collapse it, and if a page is
		// already loading when the menu is built, the indicator shows at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps through WebView history first and leaves the screen only when no
		// earlier page remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.refresh:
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
		// WebView.onPause is called by name through reflection, so a missing method is skipped
		// instead of failing; cookie syncing stops while paused and restarts in onResume.
		invokeWebViewMethod("onPause");
		android.webkit.CookieSyncManager.getInstance().stopSync();
	}

	// grant or deny location request
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only request code 1 with a stored callback and origin belongs to the location flow, and
		// anything else goes to the base class.
		if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// check for permission grant result
		boolean isGranted = false;
		// An empty result array counts as denied; otherwise every entry must be granted, so
		// {GRANTED, DENIED} gives false.
		if(grantResults.length > 0) {
			isGranted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					isGranted = false;
					break;
				}
			}
		}

		//call callback
		pendingGeoCallback.invoke(pendingGeoOrigin, isGranted, false);

		// cleanup
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause: the WebView resumes through reflection and cookie syncing restarts.
		invokeWebViewMethod("onResume");
		android.webkit.CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView history is written to the bundle as well. onCreate restores it when the
		// activity is recreated.
		webView.saveState(outState);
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
		setContentView(R.layout.webview_main);
	}

	/**
	 * Handles database quota growth and page location prompts for the WebView.
	 */
	private final class HtmlChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated, so an estimate of 5 MB yields a 10 MB
			// quota; currentQuota and totalUsedQuota are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {

			// With both location permissions already granted, the site gets access at once; the
			// final false means the answer is not retained for later requests.
			if(geolocationEnabled) {
				// ensure that app has location permission
				if((ContextCompat.checkSelfPermission(Html95041.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(Html95041.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				}
				else {
					// Stored so the site can be answered later, after the asynchronous permission
					// result or the rationale dialog.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// have we asked permission before?
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html95041.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95041.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// get permission for location access
						DialogInterface.OnClickListener OnPermissionPromptResult = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the system permission request, whose result arrives in
								// onRequestPermissionsResult; Cancel denies the site directly.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95041.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						// Dismissing the dialog without pressing a button also denies the site.
						new AlertDialog.Builder(Html95041.this)
								.setMessage(getString(R.string.location_permission_request))
								.setPositiveButton(getString(android.R.string.ok), OnPermissionPromptResult)
								.setNegativeButton(getString(android.R.string.cancel), OnPermissionPromptResult)
								.setOnCancelListener(new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								})
								.create()
								.show();

					}
					else {
						// request permission for location access
						ActivityCompat.requestPermissions(Html95041.this, locationPermissions, 1);
					}
				}
			}
			else {
				// reject geolocation request
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Tracks the loading state and sends every navigation through handleUrl; lastUrl holds the
	 * most recent URL handled or launched, so a later about:blank can replay it.
	 */
	private final class HtmlWebViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * Returns true when the navigation is dealt with here (another app launched or a load
		 * issued) and false to let the WebView load it. Branch order matters: app links are
		 * checked before any scheme, and the external-app-mode branch comes before the asset and
		 * about:blank checks, so in that mode those URLs are judged by
		 * UriUtils.shouldLoadInWebView instead.
		 */
		private boolean handleUrl(final WebView view, final Uri outgoingUri) {
			final String sourceScheme = outgoingUri.getScheme();
			final String url = outgoingUri.toString();
			boolean externalUrkToHandle = UriUtils.isAppLink(outgoingUri);

			if (externalUrkToHandle) {
				// it's a URL that should be handled by another app
				if (!IntentHelper.openAppLink(Html95041.this, outgoingUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(outgoingUri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = outgoingUri.toString();
				return true;
			} else if ("tel".equals(sourceScheme)) {
				// open the dialer
				Uri dialerUri = IntentFactory.prepareUri(UriUtils.toDialUri(outgoingUri), 5432);
				// The tel URI is turned into a dial URI and opened with ACTION_DIAL, which shows
				// the number in the dialer without placing the call.
				launchIntent(Intent.ACTION_DIAL, dialerUri, R.string.dialer_not_available);
				return true;
			} else if (!externalAppMode && ("sms".equals(sourceScheme) || "smsto".equals(sourceScheme))) {
				// SMS links get an intent from IntentHelper.createIntent, built from the prepared
				// URI and the original scheme.
				Uri smsUri = IntentFactory.prepareUri(outgoingUri, 5432);
				launchIntentForUri(smsUri, sourceScheme);
				return true;
			} else if ("mailto".equals(sourceScheme)) {
				Uri emailUri = IntentFactory.prepareUri(outgoingUri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(sourceScheme)) {
				Uri geoUri = IntentFactory.prepareUri(outgoingUri, 5418);
				launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(sourceScheme)) {
				Uri marketUri = IntentFactory.prepareUri(outgoingUri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(sourceScheme)) {
				Uri youTubeUri = IntentFactory.prepareUri(outgoingUri, 5383);
				launchIntent(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
				return true;
			}else if (externalAppMode) {
				// web URLs stay in the web view, everything else is opened externally
				Uri launchUri = null;
				// Any exception from UriUtils, IntentFactory or the launch is caught below, where
				// the failure toast shows the furthest URI reached and lastUrl remembers it.
				try {
					if (UriUtils.shouldLoadInWebView(outgoingUri)) {
						// open in web view
						lastUrl = url;
						return false;
					}
					launchUri = IntentFactory.toExternalUri(outgoingUri);
					String launchUrl = launchUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), launchUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = launchUrl;
					return true;
				} catch (final Exception e) {
					// Whichever branch runs, the navigation is consumed; only a URI that belonged
					// in the WebView is shown in its formatted form.
					if (UriUtils.shouldLoadInWebView(outgoingUri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(outgoingUri))), Toast.LENGTH_SHORT).show();
					} else if (launchUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
						lastUrl = launchUri.toString();
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(outgoingUri)),  Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// re-handle the last URL: launch it externally for app schemes, otherwise reload it
				Uri okUri = Uri.parse(lastUrl);
				// Example: if lastUrl is tel:123, handleUrl runs again on it and reopens the
				// dialer; if it is an http page, that page loads in place of the blank one.
				boolean doExternal = false;
				if (okUri != null) {
					final String okScheme = okUri.getScheme();
					doExternal = "andromo".equals(okScheme) ||
					"tel".equals(okScheme) ||
					"mailto".equals(okScheme) ||
					"geo".equals(okScheme) ||
					"market".equals(okScheme) ||
					"vnd.youtube".equals(okScheme) ||
					"sms".equals(okScheme) ||
					"smsto".equals(okScheme);
				}
				if (doExternal) {
					this.handleUrl(view, okUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}

			// update internal URL and return false
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI in lastUrl before launching, so a failed launch is still what
		 * about:blank replays. When starting the activity throws, a toast with the given message
		 * appears unless the id is 0; handleUrl ignores the boolean result.
		 */
		private boolean launchIntent(String action, Uri uri, int noApp) {
			lastUrl = uri.toString();
			try {
				Intent internalIntent = new Intent(action, uri);
				startActivity(internalIntent);
				return true;
			}
			catch (final Exception ex)
			{
				if (noApp != 0)
				{
					Toast.makeText(getApplicationContext(), noApp, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Follows the same pattern for SMS links, with the intent built by IntentHelper and a
		 * fixed no-app message.
		 */
		private boolean launchIntentForUri(Uri uri, String sourceScheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, sourceScheme);
				startActivity(intent);
				return true;
			}
			catch (final Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After each page the flag is cleared, the indicator collapses and cookies are flushed
			// to storage.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			android.webkit.CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting loading lets onCreateOptionsMenu show the indicator if the menu is created
			// after the page has started.
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer platforms pass a request object, whose URI goes straight to handleUrl.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return this.handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is consumed without navigating, and lastUrl takes that value.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			final Uri outgoingUri = Uri.parse(url);
			return this.handleUrl(view, outgoingUri);

		}
	}
}
