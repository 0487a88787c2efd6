/*
 * Shows an HTML page from the app's bundled assets in a toolbar activity's WebView. Link clicks go
 * through a client that hands phone, SMS, mail, map, market, video and app links to other apps via
 * intents and lets the WebView load the rest. A chrome client answers page geolocation prompts,
 * parking the callback and origin in fields until the runtime permission result arrives in
 * onRequestPermissionsResult. Page start and finish events drive a loading indicator on the
 * refresh menu item, which may be created before or after loading begins. Pause and resume reach
 * the WebView by reflection and stop or start cookie syncing.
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

public class Html28257 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult grants the page access only if every returned result is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	WebView webView;
	MenuItem refreshItem;
	/**
	 * A value of -1 means unset, and onCreate replaces it with the default from AppColors.
	 */
	int themeId = -1;

	private int pendingRequestCode = -1;
	/**
	 * This is never assigned in this class, so it stays false: handleUrl sends sms and smsto links
	 * to launchUri and lets the WebView load ordinary links itself.
	 */
	private boolean externalSchemesEnabled = false;
	/**
	 * Set by the page start and finish callbacks, so onCreateOptionsMenu can show the loading
	 * state when the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt immediately.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * These two fields are filled only while a permission request or rationale dialog is pending
	 * for a page prompt. onRequestPermissionsResult reads them and then clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * One static instance is shared by all instances of this activity and asked, with the key
	 * "material", whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(com.syteza.htmlarchive.R.array.activity_000_classes);
	}


	@Override
	protected void setContentView() {
		this.setContentView(com.syteza.htmlarchive.R.layout.webview_main);
	}

	/**
	 * The action view of the refresh item acts as the loading indicator. The item is null until
	 * the menu is created; pageLoading covers that gap because onCreateOptionsMenu calls this
	 * method again.
	 */
	protected final void showLoading() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(com.syteza.htmlarchive.R.string.Html28257_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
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

	/**
	 * lastUrl holds the most recent URL that was handed off or loaded, so a later about:blank
	 * navigation can replay it.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Intercepts all requests and handles special schemes such as tel: and mailto:. Empty URLs are swallowed.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * The API 24+ overload receives a Uri directly, while the String overload parses first;
		 * both end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		/**
		 * Returns true when the URL was consumed, so the WebView does not load it, and false to
		 * let the WebView load it. Checks run in this order: app links, tel, sms/smsto (while
		 * external schemes are off), mailto, geo, market, vnd.youtube, then the
		 * externalSchemesEnabled branch. For example "tel:555" becomes an ACTION_DIAL intent and
		 * returns true.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String urlString = url.toString();

			// App links are opened through IntentHelper. If that reports failure, a toast shows
			// the link's display form, and the link is still recorded as lastUrl.
			if (UriUtils.isAppLink(url)) {
				if (!IntentHelper.openAppLink(Html28257.this, url)) {
					Toast.makeText(Html28257.this.getApplicationContext(), Html28257.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The tel URI is rewritten by toDialUri and prepareUri before dialing.
				// launchIntent records the rewritten URI as lastUrl.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
				return true;
			}

			if (externalSchemesEnabled == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(IntentFactory.prepareUri(url, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// URLs the WebView should load stay in it. Others are converted to an external URI and
			// opened by another app, and a missing handler only shows a toast. Any other exception
			// drops through to the message built below.
			if (externalSchemesEnabled) {
				Uri externalUrl = null;
				String externalUrlString = null;
				try {
					if (UriUtils.shouldLoadInWebView(url)) {
						lastUrl = urlString;
						return false;
					}

					externalUrl = IntentFactory.toExternalUri(url);
					externalUrlString = externalUrl.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrlString);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(Html28257.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = externalUrlString;
					return true;
				} catch (Exception ex) {
					// Does nothing
				}

				// The failure message names the WebView URL formatted for display, the converted
				// URL when conversion succeeded (in which case lastUrl becomes that string), or
				// otherwise the original URL.
				String sourceMessage;
				if (UriUtils.shouldLoadInWebView(url)) {
					sourceMessage = Html28257.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url)));
				} else if (externalUrl != null) {
					sourceMessage = Html28257.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(externalUrl));
					Toast.makeText(Html28257.this.getApplicationContext(), sourceMessage, Toast.LENGTH_SHORT).show();
					lastUrl = externalUrlString;
					return true;
				} else {
					sourceMessage = Html28257.this.getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(url));
				}

				Toast.makeText(Html28257.this.getApplicationContext(), sourceMessage, Toast.LENGTH_SHORT).show();
				lastUrl = urlString;
				return true;
			} else {
				// The asset webkit root passes straight to the WebView without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				}

				// An about:blank navigation replays lastUrl. If its scheme is one handled above,
				// it is dispatched through handleUrl again; otherwise the WebView reloads it. For
				// example, after a mailto link whose recorded URI still has the mailto scheme,
				// about:blank relaunches the mail intent instead of showing a blank page.
				if ("about:blank".equalsIgnoreCase(urlString)) {
					// Check whether the last URL used one of the handled schemes
					boolean lastUrlWasSupported = false;
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						final String lastScheme = lastUri.getScheme();
						lastUrlWasSupported = "andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme);
					}

					if (lastUrlWasSupported) {
						handleUrl(view, lastUri);
						return true;
					}

					// If not an extension scheme, then attempt to reload the last URL
					view.loadUrl(lastUrl);
					return true;
				} else {
					// Any other URL is recorded and loaded by the WebView itself, because the
					// method returns false.
					lastUrl = urlString;
				}

				return false;
			}
		}

		/**
		 * Load errors are left to the WebView's own display; nothing is shown or recorded here.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}


		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// Marks loading so that a menu created later still shows the indicator.
			Html28257.this.pageLoading = true;
			Html28257.this.showLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Html28257.this.pageLoading = false;
			if (Html28257.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html28257.this.refreshItem);
			}

			// Persists cookies set by the finished page. This needs the CookieSyncManager instance
			// that onCreate creates.
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * Records the URI in lastUrl before launching so about:blank can replay it. Any exception
		 * from startActivity shows errorMessage as a toast unless it is 0, and the method returns
		 * false.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);

				return true;
			} catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * The intent for the SMS scheme is built by IntentHelper.createIntent. Any failure shows
		 * the generic no-app toast and returns false.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);

				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}
	}

	private final class ChromeWebClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so a page estimating 5 MB receives a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		/**
		 * There are three outcomes. If geolocation is disabled the prompt is denied. If both
		 * permissions are already held it is allowed. Both answers pass false for retain, so the
		 * page is asked again next time. Otherwise the callback is parked and permission is
		 * requested, with a rationale dialog first when the system asks for one.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!Html28257.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html28257.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html28257.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			Html28257.this.pendingGeoCallback = callback;
			Html28257.this.pendingGeoOrigin = origin;

			// No location permission yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html28257.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html28257.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// OK in the dialog requests permissions with code 1, and the answer arrives in
				// onRequestPermissionsResult. Cancel or dismissal denies the parked callback
				// directly.
				String msg = getString(com.syteza.htmlarchive.R.string.location_permission_request);

				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html28257.this, locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Deny the location request
								Html28257.this.pendingGeoCallback.invoke(Html28257.this.pendingGeoOrigin, false, false);
								return;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Deny the location request
						Html28257.this.pendingGeoCallback.invoke(Html28257.this.pendingGeoOrigin, false, false);
					}
				};

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html28257.this)
						.setMessage(msg).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener);
				builder.create().show();
			} else {
				ActivityCompat.requestPermissions(Html28257.this, locationPermissions, 1);
			}
		}
	}

	/**
	 * Only request code 1 is handled here; other codes go to the superclass. With nothing parked
	 * the result is ignored. An empty grantResults counts as denial, and so does any single
	 * denial: results of [GRANTED, DENIED] give allGranted false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
					break;
				}

				// Check if all permissions granted
				boolean allGranted = true;
				if (grantResults.length > 0) {
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							allGranted = false;
							break;
						}
					}
				} else {
					allGranted = false;
				}

				this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
				this.pendingGeoCallback = null;
				this.pendingGeoOrigin = null;
				return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// Overridden methods

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and reaches the superclass only when there is
		// no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(com.syteza.htmlarchive.R.menu.webview_options_menu, menu);
		// The item is kept for the WebView client. If a page started loading before the menu
		// existed, the indicator is shown now.
		this.refreshItem = menu.findItem(com.syteza.htmlarchive.R.id.refresh);
		if (this.pageLoading) {
			this.showLoading();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Consumes the refresh selection even when webView is null.
			case com.syteza.htmlarchive.R.id.refresh:
				if (this.webView != null) {
					this.webView.reload();
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (this.themeId == -1) {
			this.themeId = AppColors.getDefaultColor(this);
		}

		this.setToolbarTitle(com.syteza.htmlarchive.R.string.Html28257_activity_title);

		// This must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) this.findViewById(com.syteza.htmlarchive.R.id.webView1);
		this.webView.setWebChromeClient(new Html28257.ChromeWebClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new Html28257.UrlWebViewClient());
		// JavaScript, script-opened windows, database storage and DOM storage are enabled for the
		// bundled page's scripts.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed content runs in compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Allow mixed content in compatibility mode
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Enable third party cookies
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(this.webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Zoom controls are hidden, so pinch zoom works without on-screen buttons.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// A download first tries an ACTION_VIEW intent with the URL and MIME type. If no activity
		// matches, it falls back to IntentHelper.openUrl, and a toast appears only if that also
		// fails.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ex2) {
						Toast.makeText(Html28257.this.getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Check if loading different URL
		String url = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (bundle == null && url != null && !url.equals("") && !hasParentSegment("file:///android_asset/Html28257" + url)) {
			url = "file:///android_asset/Html28257" + url;
			this.webView.loadUrl(url);
		} else if (bundle != null) {
			this.webView.restoreState(bundle);
		} else {
			this.webView.loadUrl(this.getString(com.syteza.htmlarchive.R.string.Html28257_webview_content));
		}

		// The ad goes into contentAdLayout, and onDelayedAdLoad repeats the same call later.
		AdLoader.loadAd(this, (LinearLayout) this.findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}


	/**
	 * Splits the parsed path on forward or back slashes and reports true for any segment that
	 * trims to "..". "/android_asset/Html28257/../x" yields "", "android_asset", "Html28257",
	 * "..", "x", so it returns true. A null path returns false.
	 */
	private static boolean hasParentSegment(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}

		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it. Missing, inaccessible
	 * or throwing methods are ignored, and the call is skipped while webView is null.
	 */
	private void callWebViewMethod(String name) {
		if (this.webView != null) {
			try {
				Method pause = WebView.class.getMethod(name);
				pause.invoke(this.webView);
			} catch (NoSuchMethodException e) {
				// No need to do anything here
			} catch (IllegalAccessException e) {
				// No need to do anything here
			} catch (InvocationTargetException e) {
				// No need to do anything here
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
		this.callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// This expects webView to be set, which onCreate does.
		super.onSaveInstanceState(outState);
		// This saved WebView state is what onCreate restores when the activity is recreated.
		this.webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();


	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
