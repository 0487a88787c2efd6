/*
 * Runs a screen that shows bundled HTML archive pages in a WebView, sends non-web links to other
 * apps, and brokers location permission for pages. onCreate configures the WebView and picks what
 * to load: saved history, a navigation page named in the launching intent (screened by
 * isWithinAssetFolder), or the default content string. ArchiveWebViewClient sends each navigation
 * through handleUrl, which hands special schemes to external activities and records lastUrl so
 * that a landing on about:blank can replay it. Page start and finish callbacks toggle pageLoading
 * and the refresh item's action view. ArchiveChromeClient parks a geolocation callback in
 * pendingLocationCallback and pendingLocationOrigin until onRequestPermissionsResult or the
 * rationale dialog answers it.
 */
package com.syteza.twiy6;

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

public class Html95028 extends AndromoActivity {

	/**
	 * Requested together under request code 1; onRequestPermissionsResult grants the page location
	 * access only if every entry here is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Shared across instances; isParentReachable asks it about this activity with the key
	 * "material".
	 */
	private static ParentChecker parentHelper = new ParentChecker();
	int unusedRequestCode = -1;
	
	private int unusedIndex = -1;
	/**
	 * When true, sms and smsto links skip their dedicated branch, and every URL that reaches the
	 * generic branch of handleUrl either loads in the WebView or goes to an external app.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
	 * indicator when the menu is built in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer given by
	 * onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's answer callback between the prompt and the permission result; both this
	 * and pendingLocationOrigin must be non-null for the result to be consumed here.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Stays null until the options menu is created, which is why every use checks it first.
	 */
	MenuItem refreshItem;

	
	WebView webView;

	
	/**
	 * Returns false when any path segment is exactly "..", after percent-decoding and stripping
	 * tabs and line breaks, with both slash and backslash as separators. Example: ".%0A." decodes
	 * to a dot, a newline and a dot, stripping makes "..", so "/a/.%0A./b" is rejected, while
	 * "/a/..b" passes because "..b" is not "..".
	 */
	private static boolean isWithinAssetFolder(String page) {
		String decoded = Uri.decode(page).replaceAll("[\\t\\n\\r]", "");
		for (String segment : decoded.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it on the current view; a
	 * missing method or a failed or refused call is swallowed, and a null webView makes it a
	 * no-op.
	 */
	private void invokeWebViewMethod(String name) {	
		
		if (webView != null) {
			try {
				java.lang.reflect.Method m = android.webkit.WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// simply do nothing
			} catch (IllegalAccessException e) {
				// simply do nothing
			} catch (InvocationTargetException e) {
				// simply do nothing
			}
		}
		
	}
	
	/**
	 * Starts the refresh menu item animation
	 */
	protected final void startRefreshAnimation() {

		// The expanded action view serves as the loading indicator; onPageFinished collapses it
		// again.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}		
	
	}

	/* @see com.syteza.htmlarchive.AndromoActivity#getActivityTitleForAnalytics() */
	@Override
	protected String getActivityTitleForAnalytics() {
		
		return getString(R.string.Html95028_activity_title);

	}

	/*
	 * @see com.syteza.htmlarchive.AndromoActivity#getActivityTypeForAnalytics()
	 */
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
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syteza.htmlarchive.AndromoActivity#isDetailActivity()
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syteza.htmlarchive.AndromoActivity#isParentReachable()
	 */
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95028_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later reach through
		// getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ArchiveChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new ArchiveWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Stores WebView databases under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Lollipop and later allow mixed HTTP and HTTPS content in compatibility mode and accept
		// third-party cookies for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		
		// Built-in zoom stays on for pinch gestures while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads open in an app chosen by URL and MIME type; failing that, the URL goes through
		// IntentHelper.openUrl, and only if that also finds no activity is a toast shown.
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
		
		// Load order: saved WebView state when the activity is recreated, then a navigation page
		// from the intent extra, then the configured default content. getIntent() returns the same
		// intent when the activity is recreated, so the extra is still present then, but the saved
		// history is restored instead of reloading it.
		String navPageName = "";
				
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// Null when the extra is absent; the check below tolerates that.
			navPageName = startIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && navPageName != null && !navPageName.equals("") && isWithinAssetFolder(navPageName)) {
			navPageName = "file:///android_asset/Html95028" + navPageName;
			webView.loadUrl(navPageName);

		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);

		} else {
			webView.loadUrl(getString(R.string.Html95028_webview_content));

		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// A load that began before the menu existed could not start the indicator, so it is
		// started here from pageLoading.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syteza.htmlarchive.AndromoActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back first walks the WebView history; only when there is none does the base handler run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		// Consumes the item even if the WebView is null.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause ()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// in the same order.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
	 * #onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1 matches the code sent from ArchiveChromeClient. An empty results array
		// counts as denied, and a single non-granted entry denies; for example, granted fine and
		// denied coarse gives false.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean isGranted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					isGranted = false;
					break;
				}
			}
			// The last argument false keeps the WebView from retaining the decision, so the origin
			// is asked again next time; clearing the pending fields routes later results to the
			// base class.
			pendingLocationCallback.invoke(pendingLocationOrigin, isGranted, false);
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume ()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history into the bundle that onCreate restores when the activity is
		// recreated.
		webView.saveState(outState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.syteza.htmlarchive.AndromoActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Answers WebView requests for more database space and for page geolocation.
	 */
	private final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

			// With geolocation off, every origin is denied at once and nothing is left pending.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Android permissions for location
			if (ContextCompat.checkSelfPermission(Html95028.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95028.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both permissions are already held, so the origin is allowed without storing a
				// pending callback.
				callback.invoke(origin, true, false);
				return;
			}

			// Wait for the callback of the request permission.
			pendingLocationCallback = callback;
			pendingLocationOrigin = origin;

			// With no rationale to show for either permission, the system request goes out
			// directly; otherwise the dialog below asks first.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95028.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95028.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Html95028.this, LOCATION_PERMISSIONS, 1);
				return;
			}

			String dialogMessage = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, final int which) {
					switch (which) {

					// OK only sends the request; the page gets its answer later in
					// onRequestPermissionsResult.
					case DialogInterface.BUTTON_POSITIVE:
						// Send request
						ActivityCompat.requestPermissions(Html95028.this, LOCATION_PERMISSIONS, 1);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// send reject request
						pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						break;

					}
				}

			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog without a button counts as denial, like the negative
					// button.
					pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
				}

			};

			// cancelable dialog
			new android.support.v7.app.AlertDialog.Builder(Html95028.this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
			return;
		}

	}

	/**
	 * Routes navigations and tracks lastUrl, the most recent target handled, for replay when
	 * navigation ends on about:blank.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {

		String lastUrl = "";
		
		/**
		 * Records the target before trying, so a failed launch is still remembered; any exception
		 * while building or starting the intent shows a toast and returns false.
		 */
		private boolean openIntentForUri(Uri uri, String scheme) {
			
			lastUrl = uri.toString();

			// Let's call the intent
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
				
		/**
		 * Returns true when the WebView must not load the URL itself and false when it should.
		 * Checks run in a fixed order: app links, tel, sms, mailto, geo, market, vnd.youtube, the
		 * customSchemeHandling branch, the bundled webkit asset URL, about:blank, and finally
		 * ordinary loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String urlScheme = uri.getScheme();

			String url = uri.toString();

			// App links are consumed even when opening fails; the failure only shows a toast.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95028.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;

			}

			if ("tel".equals(urlScheme)) {
				// The number is pulled out by UriUtils and opened with ACTION_DIAL, which shows
				// the dialer rather than placing a call.
				String cleanedNumber = UriUtils.getPhoneNumber(uri);
				Uri dialUri = IntentFactory.prepareUri(cleanedNumber, 5432);
				startActivityForUrl(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);

				return true;
			}

			if (!customSchemeHandling && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				openIntentForUri(smsUri, urlScheme);
				return true;
			}

			if ("mailto".equals(urlScheme)) {
				Uri emailUri = IntentFactory.prepareUri(uri, 5418);
				startActivityForUrl(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);

				return true;
			}

			if ("geo".equals(urlScheme)) {
				Uri mapUri = IntentFactory.prepareUri(uri, 5418);
				startActivityForUrl(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);

				return true;
			}

			if ("market".equals(urlScheme)) {
				Uri marketUri = IntentFactory.prepareUri(uri, 5432);
				startActivityForUrl(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);

				return true;
			}

			if ("vnd.youtube".equals(urlScheme)) {
				Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);
				startActivityForUrl(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);

				return true;
			}

			// Once reached, this branch always returns, so the webkit asset and about:blank checks
			// below only run when customSchemeHandling is false.
			if (customSchemeHandling) {

				Uri appUri = null;
				String appUrl = null;

				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					appUri = IntentFactory.toExternalUri(uri);
					appUrl = appUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), appUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = appUrl;
					return true;

				} catch (Exception e) {
				
					// On failure, the toast shows the original URI, or the converted app URI when
					// one was built; only the converted case records appUrl as lastUrl.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					
					} else if (appUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(appUri)), Toast.LENGTH_SHORT).show();
						lastUrl = appUrl;
						return true;

					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}


				}


				lastUrl = url;
				return true;
			}

			// This asset URL loads in the WebView without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// A blank page after an external-scheme link replays that link through handleUrl; for
			// example, a lastUrl of "tel:123" sends the dialer intent again. Any other lastUrl is
			// loaded into the WebView instead.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = null;

				// Navigation landed on a blank page: reopen the last link instead.
				boolean lastUrlCausedProblematicRedirect = false;

				lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();

					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						lastUrlCausedProblematicRedirect = true;
					}

				}

				if (lastUrlCausedProblematicRedirect) {
					handleUrl(view, lastUri);
					return true;
				}

				view.loadUrl(lastUrl);

				return true;
			}

			// Ordinary URLs are recorded and left to the WebView.
			lastUrl = url;
			return false;

		}

		/**
		 * Records lastUrl before launching; a zero errorString suppresses the toast, and the false
		 * result on failure is ignored by the callers above.
		 */
		private boolean startActivityForUrl(String action, Uri uri, int errorString) {

			lastUrl = uri.toString();

			// Let's call the intent
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorString != 0) {
					Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView webView, String url) {
			
		}

		@Override
		public final void onPageFinished(WebView webView, String intentActionUrl) {

			// Ends the loading state, collapses the indicator and flushes cookies to storage after
			// each page.
			pageLoading = false;
			
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView webView, String intentActionUrl, Bitmap favicon) {

			pageLoading = true;
			
			startRefreshAnimation();

		
		}

		@Override
		public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		}  

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used on Nougat and later; the String overload below covers older WebView callbacks, and
		 * both funnel into handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

			return handleUrl(view, request.getUrl());
		
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and lastUrl is set to that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));

		}
	}
}
