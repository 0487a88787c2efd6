/*
 * Hosts a WebView that shows bundled HTML content in a toolbar activity and sends links that leave
 * the page to other apps. onCreate configures the WebView, installs a client for URL routing and
 * page progress, a chrome client for storage quota and geolocation prompts, and a download
 * listener, then loads saved state, a navigation extra or the default content string. The view
 * client and the activity share the loading flag and the refresh menu item to show progress. A
 * geolocation callback and its origin are held in fields between the permission prompt and
 * onRequestPermissionsResult.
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95086 extends AndromoActivity {

	//  ----------------------------------------------------------
	// Member variables
	//  ----------------------------------------------------------
	private static ParentChecker navigationHelper = new ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	int navigationIndex = -1;
	private int savedIndex = -1;
	/**
	 * When true, handleUri hands ordinary links to the external-handler branch, and sms/smsto
	 * links also go there instead of to openUriWithIntent.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows the indicator.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and whether prompts can be granted at all; while
	 * false every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set together with pendingGeoOrigin when runtime permission must be asked, and cleared
	 * together once the permission result arrives.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Requested with request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	//  ----------------------------------------------------------
	// Overridden methods from AndromoActivity
	//  ----------------------------------------------------------
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95086_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95086_activity_title);

		// The instance must exist before the getInstance() calls in onPause, onResume and
		// onPageFinished.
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
		// Points database storage at the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings need API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all five zoom settings; display controls stay hidden, so zooming is by
		// gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download first tries ACTION_VIEW with the URL and its MIME type; if no app accepts
		// that, IntentHelper.openUrl gets the bare URL, and only if that also throws
		// ActivityNotFoundException is a toast shown.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, final String ua, final String contentDisposition,
					final String mimetype, long size) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (final ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Check to see if the activity is being launched from another local activity
		String navPage = "";
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// Absent extras come back as null, which is handled the same as an empty string below.
			navPage = launchIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		
		// A recreated activity restores its saved state; on a fresh start a navigation extra is
		// loaded, and the default content only without one.
		if (savedInstanceState != null || (navPage == null) || (navPage.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html95086_webview_content));
			}
		}
		else {
			String navUrl = "file:///android_asset/Html95086" + navPage;
			webView.loadUrl(navUrl);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			result = true;
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse it; it stays null until the menu
		// exists, hence their null checks.
		refreshItem = menu.findItem(R.id.refresh);
		
		// A load that started before the menu existed found refreshItem null, so the indicator is
		// applied here instead.
		if (loading) {
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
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
	protected void onPause() {
		super.onPause();
		// Called by name through reflection; if the method is missing or fails, the call does
		// nothing.
		callWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and only leaves the activity once there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this state with restoreState and then skips loading any URL.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
				// Starts true only when results exist, so an empty array counts as denial; for
				// results {GRANTED, DENIED} the loop sets it false.
				boolean allGranted = grantResults.length > 0;
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
				// The false third argument tells the WebView not to retain the decision, so the
				// page can prompt again later.
				pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
				// Cleared so a later result with code 1 cannot invoke the same callback twice.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;
			}
			// Without a pending geolocation request, fall through to the default handling

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//  ----------------------------------------------------------
	// Custom methods for this Activity
	//  ----------------------------------------------------------
	protected final void showLoadingIndicator() {

		if (refreshItem != null) {
			// An expanded refresh action view serves as the loading indicator; onPageFinished
			// collapses it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	private void callWebViewMethod(final String name) {
		if (webView != null) {
			try {
				// Looks up a public no-argument method of that name; all three reflection
				// exceptions are ignored.
				final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (final NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}

	/**
	 * lastUrl records the most recent URL routed through handleUri so that an about:blank
	 * navigation can be redirected to it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Returns true once the activity starts and false on any exception; a failResponse of 0
		 * suppresses the toast.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int failResponse) {

			lastUrl = uri.toString();
			
			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)  {

				if (failResponse != 0) {
					Toast.makeText(getApplicationContext(), failResponse, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Unlike launchIntent, a failure here always shows the generic toast.
		 */
		private boolean openUriWithIntent(final Uri uri, final String type) {

			lastUrl = uri.toString();
			
			try {
				final Intent intent = IntentHelper.createIntent(uri, type);
				startActivity(intent);
				return true;
			} catch (Exception e) { }

			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}

		/**
		 * Follows the shouldOverrideUrlLoading contract: true means the WebView does not load the
		 * URI itself. Checks run in order: app links, tel, sms/smsto, mailto, geo, market,
		 * vnd.youtube, the external-handler mode, the webkit asset page, about:blank, then
		 * everything else.
		 */
		private boolean handleUri(WebView view, Uri uri) {

			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				boolean loadResult = IntentHelper.openAppLink(Html95086.this, uri);
				if (!loadResult) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// tel links are converted to a dial URI and opened with ACTION_DIAL; true is
				// returned even when no dialer exists.
				final Uri newUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
				return true;
			}

			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				final Uri newUri = IntentFactory.prepareUri(uri, 5432);
				openUriWithIntent(newUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				final Uri newUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				final Uri newUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				final Uri newUri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				final Uri newUri = IntentFactory.prepareUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode a URL either loads in the WebView or is converted and handed to another
			// app; any exception along the way falls through to the toast below, which always ends
			// with true.
			if (useExternalHandler) {
				Uri newUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						// Let the WebView load this link itself
						lastUrl = urlString;
						return false;
					}

					newUri = IntentFactory.toExternalUri(uri);
					try {
						IntentHelper.openUrl(view.getContext(), newUri.toString());
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUri.toString();
					return true;
				} catch (final Exception e) { }

				// Chooses which URI the failure toast names: the original when it qualifies for
				// in-view loading, else the converted one if conversion got that far, else the
				// original.
				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUri.toString();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
				}
				return true;
			}

			// The webkit asset page loads normally and leaves lastUrl unchanged.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// Redirect to the last known link, if any.
				String audioSchemeString;
				// Because launchIntent and openUriWithIntent record lastUrl before starting an
				// intent, it still names the last external link here.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					audioSchemeString = lastUri.getScheme();
				} else {
					audioSchemeString = "";
				}
				boolean isAudioUri = ("andromo".equals(audioSchemeString) ||
					 "tel".equals(audioSchemeString) ||
					 "mailto".equals(audioSchemeString) ||
					 "geo".equals(audioSchemeString) ||
					 "market".equals(audioSchemeString) ||
					 "vnd.youtube".equals(audioSchemeString) ||
					 "sms".equals(audioSchemeString) ||
					 "smsto".equals(audioSchemeString));
				if (isAudioUri) {
					handleUri(view, lastUri);					
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			else {
				// Any other URL is recorded and left for the WebView to load.
				lastUrl = urlString;
				return false;
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUri(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Null or empty URLs are consumed without loading anything.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			else {
				Uri uri = Uri.parse(url);
				return handleUri(view, uri);
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies gathered during the page load to storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grant double the estimated size.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With permissions already held the origin is granted at once; otherwise the callback
			// is parked, a rationale dialog is shown if the system asks for one, and OK requests
			// permissions with code 1 while Cancel or dismissal denies.
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Html95086.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Html95086.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// Not retained, so the page is asked again on later requests.
					callback.invoke(origin, true, false);
				}
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95086.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95086.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html95086.this, LOCATION_PERMISSIONS, 1);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95086.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(onCancelListener);
						builder.create().show();
					}
					else {
						// No explanation needed; request the permission
						ActivityCompat.requestPermissions(Html95086.this, LOCATION_PERMISSIONS, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
}
