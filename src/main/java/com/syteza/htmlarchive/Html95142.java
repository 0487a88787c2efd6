/*
 * Hosts a WebView screen that shows bundled HTML asset pages and routes taps on special links to
 * other apps. onCreate configures the WebView and picks its first content from an intent extra,
 * from saved state, or from a string resource. WebClient decides for each navigation whether the
 * WebView loads it or an external app handles it, and records the last URL so an about:blank
 * navigation can replay it. ChromeClient turns web geolocation prompts into Android runtime
 * permission requests, parking the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it. pageLoading, set by the page callbacks and read by
 * onCreateOptionsMenu, keeps the refresh spinner right whichever of the two happens first.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

public class Html95142 extends AndromoActivity {
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to route
	 * the result back to the pending geolocation prompt.
	 */
	private static final int PERMISSION_HANDLE_LOCATION = 1;

	WebView webView;

	MenuItem refreshItem;

	/**
	 * Static, so one helper serves every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	int selectedIndex = -1;
	private int pendingCode = -1;
	/**
	 * Chooses the branch handleUrl takes for ordinary links: when true, sms links skip their own
	 * branch and other URLs are sorted by UriUtils.shouldLoadInWebView; when false, they load in
	 * place with the about:blank replay.
	 */
	private boolean useCustomUrlHandling = false;
	/**
	 * Set true by onPageStarted and false by onPageFinished, so a menu created mid-load can still
	 * show the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and ChromeClient's prompt handling;
	 * while false, every site prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom-related settings together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Set together when a geolocation prompt waits on the permission dialog, and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failed call is swallowed, so the call simply does nothing, as it also does when webView is
	 * null.
	 */
	private void invokeWebViewMethod(String name) {
		if(webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch(NoSuchMethodException ignored) {
			} catch(IllegalAccessException ignored) {
			} catch(InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Uses the refresh item's expanded action view as the loading indicator; before the menu
	 * exists this does nothing, which is why onCreateOptionsMenu checks pageLoading again.
	 */
	protected final void startRefreshSpinner() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95142_activity_title);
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
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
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

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Captured so the anonymous DownloadListener below can start activities on this activity.
		final Html95142 act = this;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95142_activity_title);

		// The shared CookieSyncManager must exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		//enable database
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		//enable Web Storage: localStorage, sessionStorage
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, pages may mix secure and insecure content in compatibility mode,
		// and the WebView accepts third-party cookies.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebSettings settings = webView.getSettings();
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Built-in zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden,
		// leaving only pinch gestures.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that views the URL with its MIME type; if none exists,
		// IntentHelper.openUrl is tried, and if that also fails the user gets a toast.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,	long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					act.startActivity(i);
				} catch(ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

        String url = "";

		Intent intent = getIntent();
		if(intent != null) {
			// The extra may be absent, giving null, which the check below treats like an empty
			// page name.
			url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if(savedInstanceState == null && url != null && !url.equals("")) {
			url = "file:///android_asset/Html95142" + url;
			webView.loadUrl(url);
		}
		else {
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html95142_webview_content));
			}
		}

		//Inflate banner ad and begin loading ad content
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can expand and collapse the spinner later; if a load began
		// before the menu existed, the spinner starts here.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			startRefreshSpinner();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		//Inflate banner ad and begin loading ad content
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; only when there is no earlier page does the
		// default back handling run.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch(itemId) {
			case R.id.refresh:
				if(webView != null) {
					// The spinner is not started here; onPageStarted starts it when the reload
					// begins.
					webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection, then stops cookie syncing until onResume restarts
		// it.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case PERMISSION_HANDLE_LOCATION:
				// A result with this code but no pending prompt goes to the superclass like any
				// other request.
				if((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					boolean allGranted = true;
					// An empty result array counts as a denial, and so does any single non-granted
					// entry, so [GRANTED, DENIED] gives false.
					if(grantResults.length > 0) {
						for(int result : grantResults) {
							if(result != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					}
					else {
						allGranted = false;
					}
					// The answer is not retained, so the WebView will ask again next time;
					// clearing the fields afterwards keeps a later result from reusing this
					// callback.
					pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				}
				else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// This state is what onCreate restores when the activity is recreated.
		webView.saveState(bundle);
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

	private final class ChromeClient extends WebChromeClient {

		@SuppressWarnings("unused")
		public final void onExceededDatabaseQuota(
			String url,
			String databaseIdentifier,
			long currentQuota,
			long estimatedSize,
			long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
				// Each quota request is granted twice the estimated size, so a 1,000,000-byte
				// estimate gives a 2,000,000-byte quota.
				quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
			// Both fine and coarse location must already be granted for the site to be allowed at
			// once.
			if(geolocationEnabled) {
				if(
					(ContextCompat.checkSelfPermission(Html95142.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Html95142.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				) {
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before any request or dialog so the permission result or dialog
					// buttons can answer the same callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If neither permission needs a rationale, the system dialog is shown
					// directly; otherwise an explanation comes first, where OK requests the
					// permissions and Cancel or dismissing the dialog denies the site.
					if(
						!ActivityCompat.shouldShowRequestPermissionRationale(Html95142.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						!ActivityCompat.shouldShowRequestPermissionRationale(Html95142.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						) {
						ActivityCompat.requestPermissions(Html95142.this, locationPermissions, PERMISSION_HANDLE_LOCATION);
					}
					else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95142.this, locationPermissions, PERMISSION_HANDLE_LOCATION);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										return;
								}
							}
						};
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(
							Html95142.this
						)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogListener)
							.setNegativeButton(android.R.string.cancel, dialogListener)
							.setOnCancelListener(onCancelListener);
						alertBuilder.create().show();
					}
				}
			}
			else {
				// With geolocation switched off, every origin is refused without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class WebClient extends WebViewClient {
		/**
		 * The last URL this client handled or let through; the about:blank branch of handleUrl
		 * replays it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the app dealt with the URL itself and the WebView must not load it,
		 * false to let the WebView load it. Checks run in order: app links, tel, sms and smsto
		 * (only without custom handling), mailto, geo, market, vnd.youtube, then custom or default
		 * handling.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// App links are always consumed; a failed open only shows a toast.
			if(UriUtils.isAppLink(uri)) {
				if(!IntentHelper.openAppLink(Html95142.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme)) {
				// tel links go to the dialer, not straight to a call; startActivityForUriSafely
				// records lastUrl.
				startActivityForUriSafely(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if(
				!useCustomUrlHandling &&
				("sms".equals(scheme) || "smsto".equals(scheme))
			) {
				launchIntentForUrl(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				startActivityForUriSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
				startActivityForUriSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) {
				startActivityForUriSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				startActivityForUriSafely(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if(useCustomUrlHandling) {
				// Custom handling: URLs UriUtils accepts load in the WebView, others are converted
				// and opened externally. An exception from either step sets failed, and the toast
				// then depends on how far the work got.
				boolean failed = false;
				Uri escapedUri = null;
				String escapedUrl = null;
				try {
					if(UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					else {
						escapedUri = IntentFactory.toExternalUri(uri);
						escapedUrl = escapedUri.toString();

						try {
							IntentHelper.openUrl(view.getContext(), escapedUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = escapedUrl;
						return true;
					}
				} catch (Exception e) {
					failed = true;
				}
				// For example, if conversion succeeded but opening threw something other than
				// ActivityNotFoundException, escapedUri is set and the toast shows the converted
				// form.
				if(failed) {
					if(UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if(escapedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(escapedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = escapedUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
				return false;
			}
			else {
				// In the default branch, the webkit asset directory URL always loads in the
				// WebView.
				if("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				else {
					// about:blank is never loaded itself. If lastUrl had one of the listed
					// schemes, it is dispatched again through handleUrl, so a previous "mailto:"
					// link reopens the mail app; otherwise the WebView reloads lastUrl.
					if("about:blank".equalsIgnoreCase(url)) {
						Uri last = Uri.parse(lastUrl);
						if(last != null) {
							String lastScheme = last.getScheme();
							boolean customScheme =
							(
								"andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme)
							);
							if(customScheme) {
								handleUrl(view, last);
								return true;
							}
						}
						view.loadUrl(lastUrl);
						return true;
					}
					else {
						// Any other URL is remembered and falls through to return false, so the
						// WebView loads it.
						lastUrl = url;
					}
				}
			}
			return false;
		}

		/**
		 * Sends the URI to an app through an intent built by IntentHelper; any exception shows a
		 * toast and returns false. handleUrl ignores the result and always consumes the link.
		 */
		private boolean launchIntentForUrl(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Records the URI as lastUrl even if no app can take it; an errorId of 0 suppresses the
		 * failure toast.
		 */
		private boolean startActivityForUriSafely(String action, Uri uri, int errorId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception ex) {
				if(errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading flag, collapses the spinner and flushes cookies to storage after each
		 * page.
		 */
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshSpinner();
		}

		@SuppressWarnings("deprecation")
		public final void onReceivedError(WebView view, int code, String description, String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * API 24 and later deliver a request object; older versions call the String overload
		 * below, and both end up in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@SuppressWarnings("deprecation")
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded as lastUrl and blocked, never loaded.
			if((url != null) && (!url.equals(""))) {
				return handleUrl(view, Uri.parse(url));
			}
			else {
				lastUrl = url;
				return true;
			}
		}
	}
}
