/*
 * Activity that shows bundled HTML pages or a configured start URL in a WebView. Its
 * PageWebViewClient routes links with special schemes (tel, sms, mailto, geo, market, vnd.youtube,
 * app links) to other apps and lets ordinary links load in place. PageWebViewClient records the
 * last handled URL so that a later about:blank load can replay it. PageChromeClient and
 * onRequestPermissionsResult share the geoCallback and geoOrigin fields, which carry a page's
 * location request across the runtime permission prompt. The lifecycle methods pause and resume
 * the WebView and cookie syncing, and save and restore the WebView history when the activity is
 * recreated.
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
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html95055 extends AndromoActivity {
	/**
	 * Fine and coarse location are requested together under request code 1.
	 * onRequestPermissionsResult grants the page access only if every entry comes back granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * One static checker shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	WebView webView;

	MenuItem refreshMenuItem;

	int pendingIndex = -1;
	private int selectedIndex = -1;

	/**
	 * Read by handleUrl. While false, sms and smsto links go to another app, and other web links
	 * fall through to the last branch, which loads them in the WebView.
	 */
	private boolean openLinksInApp = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. If the options menu is created during a
	 * load, this flag lets onCreateOptionsMenu start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer given in
	 * onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending page location request between the prompt and the permission result. Both
	 * this field and geoOrigin are cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * The last URL this client handled or tried to launch; the about:blank branch of handleUrl
		 * replays it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the link has been dealt with here and the WebView must not load it,
		 * and false to let the WebView load it. Schemes are tested in order and the first match
		 * wins, so app links are checked before anything else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean result;

			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// The link is consumed even when opening it fails; the failure only shows a toast.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95055.this, uri))
					Toast.makeText(Html95055.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				result = true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				launchActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				result = true;
			}
			else if (! openLinksInApp && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// When openLinksInApp is true, sms links skip this branch and go through the
				// openLinksInApp branch below.
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				result = true;
			}
			else if ("mailto".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				result = true;
			}
			else if ("geo".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				result = true;
			}
			else if ("market".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				result = true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				result = true;
			}
			else if (openLinksInApp) {
				Uri vidUri = null;
				String finalUrl = null;
				try {
					// A URI meant for the WebView returns false so the WebView loads it itself.
					// Any other URI is converted to an external form and opened outside, and is
					// consumed even if no app can take it.
					if (UriUtils.shouldLoadInWebView(uri)) {
						result = false;
						lastUrl = urlString;
					}
					else {
						vidUri = IntentFactory.toExternalUri(uri);
						finalUrl = vidUri.toString();

						try {
							IntentHelper.openUrl(view.getContext(), finalUrl);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(Html95055.this.getApplicationContext(),
							R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = finalUrl;
						result = true;
					}
				}
				catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(Html95055.this.getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					else if (vidUri != null) {
						Toast.makeText(Html95055.this.getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(vidUri)), Toast.LENGTH_SHORT).show();
						lastUrl = finalUrl;
					}
					else {
						Toast.makeText(Html95055.this.getApplicationContext(), 
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					
					result = true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
				result = false;
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Re-handle the previous URL if it was one that opens another app
				Uri lastUri = Uri.parse(lastUrl);
				// Replay rule: if the previous URL used an app-launching scheme, handleUrl runs on
				// it again. For example, after a tel: link an about:blank request reopens the
				// dialer. Otherwise the previous URL is loaded in the WebView. This branch never
				// sets lastUrl to about:blank, so the replay cannot come back here.
				boolean lastWasApp = false;
	
				if (lastUri != null) {
					String lastUrlScheme = lastUri.getScheme();
	
					if ("andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme)
					|| "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)
					|| "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme))
						lastWasApp = true;
				}
	
				if (lastWasApp) {
					handleUrl(view, lastUri);
					result = true;
				}
				else {
					view.loadUrl(lastUrl);
					result = true;
				}
			}
			else {
				result = false;
				lastUrl = urlString;
			}

			return result;
		}

		/**
		 * lastUrl is recorded before the launch so that an about:blank replay finds it even if the
		 * launch fails. Any exception is caught, and an errorMessageId of 0 suppresses the toast.
		 * Returns true only if the activity started.
		 */
		private boolean launchActivityWithFallback(final String action, final Uri uri, final int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			}
			catch (Exception e) {
				if (errorMessageId != 0)
					Toast.makeText(Html95055.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}

		/**
		 * Like launchActivityWithFallback, but IntentHelper.createIntent builds the intent from
		 * the scheme, and every failure shows the same toast.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(Html95055.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, collapses the refresh action view to stop its animation,
			// and pushes cookies to storage.
			pageLoading = false;

			if (refreshMenuItem != null)
				MenuItemCompat.collapseActionView(refreshMenuItem);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Overload used on API 24 and later; it delegates to handleUrl with the request URI. The
		 * string overload below serves older versions.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;

			// A null or empty URL is consumed (true), so nothing loads, and lastUrl takes that
			// value.
			if (url == null || url.equals("")) {
				result = true;
				lastUrl = url;
			}
			else
				result = handleUrl(view, Uri.parse(url));

			return result;
		}
	}

	private final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
		long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size on each request. For example, a 5 MB estimate raises
			// the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Three outcomes: deny when geolocation is disabled, allow when both permissions are
			// already held, otherwise ask the user. The last argument false keeps the WebView from
			// remembering the decision.
			if (! geolocationEnabled)
				callback.invoke(origin, false, false);
			else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95055.this, Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html95055.this,
			Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				callback.invoke(origin, true, false);
			else {
				// Stored so the OK, cancel and back paths of the dialog and
				// onRequestPermissionsResult can answer the same request later.
				geoCallback = callback;
				geoOrigin = origin;

				// The rationale dialog appears only when the system suggests one. OK requests the
				// permissions, while Cancel or dismissing the dialog denies the page.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html95055.this, Manifest.permission.ACCESS_FINE_LOCATION)
				|| ActivityCompat.shouldShowRequestPermissionRationale(Html95055.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener checkListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html95055.this, locationPermissions, 1);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);				
								break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					
					AlertDialog.Builder builder = new AlertDialog.Builder(Html95055.this).setMessage(message).setPositiveButton(android.R.string.ok, checkListener).setNegativeButton(android.R.string.cancel, checkListener).setOnCancelListener(cancelListener);
					builder.create().show();
				}
				else
					ActivityCompat.requestPermissions(Html95055.this, locationPermissions, 1);
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshMenuItem.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95055_activity_title);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95055_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The storage path is built from this app's package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, pages may mix secure and insecure content in compatibility mode,
		// and third-party cookies are accepted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Download handling: first try a viewer for the MIME type, then open the URL through
		// IntentHelper, and show a toast only if both fail.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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
						Toast.makeText(Html95055.this.getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navPage = "";
		Intent i = getIntent();

		if (i != null)
			navPage = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");

		if (savedInstanceState == null && navPage != null && ! navPage.equals(""))
			webView.loadUrl("file:///android_asset/" + "Html95055" + navPage);
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html95055_webview_content));

		AdConfig.AdPlacement placement = AdConfig.AdPlacement.DEFAULT;
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), placement);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// If a page is already loading when the menu is created, the spinner is started here to
		// match that state.
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdConfig.AdPlacement placement = AdConfig.AdPlacement.DEFAULT;
		// Repeats the ad load from onCreate into the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), placement);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// The Back key steps back through the WebView history first and leaves the activity only
		// when the history is empty.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// The refresh item reloads the current page; the webView null check guards a menu click
		// before onCreate has finished.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null)
				webView.reload();

			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The WebView is paused through invokeWebViewMethod, which ignores any failure, and cookie
		// syncing stops while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handled here only for request code 1 with a pending callback; anything else goes to the
		// superclass. An empty grantResults, as when the request is interrupted, counts as a
		// denial. The pending fields are then cleared so the same request is not answered twice.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean allGranted = true;

			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}
			else
				allGranted = false;

			geoCallback.invoke(geoOrigin, allGranted, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Mirrors onPause: resumes the WebView and restarts cookie syncing.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate so the page history survives recreation.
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
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up and casts.
		setContentView(R.layout.webview_main);
	}

	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods; any lookup or call failure is swallowed
				// below.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}
}
