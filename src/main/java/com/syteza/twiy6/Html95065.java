/*
 * Shows HTML pages bundled in the app's asset folder, or a configured start page, in a WebView. It
 * sends links, downloads and location requests to other apps or to the user. onCreate sets up the
 * WebView and picks the first page from an intent extra, a string resource or restored history.
 * ArchiveWebViewClient decides for each URL whether the WebView loads it or an external intent
 * takes it, and remembers the last URL so a blank page can be retried. ArchiveChromeClient asks
 * for location permission and keeps the WebView's callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers request code 1.
 */
package com.syteza.twiy6;

import android.annotation.TargetApi;
import android.content.Context;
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
import com.syteza.htmlarchive.*;

public class Html95065 extends AndromoActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use of it checks for null.
	 */
	MenuItem refreshMenuItem;
	int navigationIndex = -1;
	private int pendingCode = -1;
	
	/**
	 * While false, handleUrl sends sms and smsto links to openWithApp and never enters its
	 * custom-handling branch.
	 */
	private boolean useCustomUrlHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built during a load can still
	 * show the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, the WebView's geolocation setting stays off and every location prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate
	 * together.
	 */
	private boolean zoomControlsEnabled = true;

	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	protected void setContentView() {
		setContentView( R.layout.webview_main );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95065_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it through reflection. A
	 * missing method or a failed call is silently skipped, and nothing happens while webView is
	 * null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	/**
	 * Calls before the options menu exists do nothing; onCreateOptionsMenu uses pageLoading to
	 * start the animation later.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95065_activity_title);

		// Creates the sync manager before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById( R.id.webView1 );
		webView.setWebChromeClient( new ArchiveChromeClient() );
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient( new ArchiveWebViewClient() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled( true );
		
		webView.getSettings().setDatabaseEnabled(true);
		// Puts web databases in the app's private databases folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie control exist only from API 21, so older
		// devices skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
		}

		// Rendering plugin
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState( WebSettings.PluginState.ON );
		}

		// zoom
		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		// Keeps the on-screen zoom buttons hidden while pinch zoom still follows
		// zoomControlsEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

		// begin downloading
		webView.setDownloadListener(new DownloadListener() {
			// Tries three routes in turn: an ACTION_VIEW intent with the URL and MIME type, then
			// IntentHelper.openUrl, then a toast once both find no app.
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Let's try to send the download to an app instead of the
				// webview
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent); // try to open the file with an app
				} catch (android.content.ActivityNotFoundException e) {
					// no app found, load it in browser instead
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (android.content.ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// begin loading
		String navigationUrl = "";
		Intent myIntent = getIntent();
		if (myIntent != null) {
			// getStringExtra returns null when the extra is missing, which is why the check below
			// tests for null before testing for empty.
			navigationUrl = myIntent.getStringExtra( "com.syteza.twiy6.NAVIGATION_PAGE" );
		}

		// The intent extra is used only on a fresh start, when it is non-empty and stays inside the
		// asset folder; otherwise the default page is loaded on first creation, or the saved
		// history is restored on recreation.
		if (savedInstanceState == null && navigationUrl != null && !navigationUrl.equals( "" ) && isWithinAssetFolder( navigationUrl )) {
			navigationUrl = "file:///android_asset/Html95065" + navigationUrl;
			webView.loadUrl( navigationUrl );
		} else if (savedInstanceState == null) {
			webView.loadUrl( getString(R.string.Html95065_webview_content) );
		} else {
			webView.restoreState( savedInstanceState );
		}

        // The ad is loaded after the content; onDelayedAdLoad repeats the same load.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	/**
	 * Builds the same asset URL that onCreate would load, takes its decoded path and turns
	 * backslashes into slashes. It rejects the path if any segment is exactly "..".
	 * "/docs/index.html" passes, while "/a/../../x.html" fails, and so does "/%2E%2E/x" because
	 * Uri.getPath decodes it. A path that does not parse to a path returns false.
	 */
	private static boolean isWithinAssetFolder(String navigationPath) {
		String path = Uri.parse("file:///android_asset/Html95065" + navigationPath).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.webview_options_menu, menu );
		// The refresh item is cached here so page callbacks can expand or collapse its action
		// view.
		refreshMenuItem = menu.findItem( R.id.refresh );
		if (pageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Refresh reloads the current page and returns true to consume the event; any other item
		// goes to the superclass.
		switch (menuItem.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; only on the first page does the key reach the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView history so that onCreate can hand it to restoreState when the activity
		// is recreated.
		webView.saveState(outState);
	}

	/**
	 * Fine and coarse location are requested together under request code 1, which is the case
	 * onRequestPermissionsResult handles.
	 */
	private static String locationPermissions[] = {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Set when a location prompt has to wait for a permission answer; the dialog listeners and
	 * onRequestPermissionsResult read these fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean permissionsGranted;

		switch (requestCode) {

			case 1:
				if (pendingGeoCallback == null || pendingGeoOrigin == null) {
					// This shouldn't happen
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}

				// Access is granted only if at least one result came back and every result is
				// granted. An empty array, as from a cancelled request, counts as denied, and
				// [GRANTED, DENIED] gives false.
				permissionsGranted = grantResults.length > 0;

				for (int g : grantResults) {
					if (g != PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = false;
						break;
					}
				}

				// Passing false as the last argument tells the WebView not to remember the answer,
				// so the origin is asked again next time.
				pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
				// Clearing both fields sends any later result with code 1 down the superclass
				// path.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // end switch
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Answers at once when geolocation is off or both permissions are already held. Otherwise
		 * it stores the callback and either shows a rationale dialog or requests the permissions
		 * directly, and the answer comes back later through onRequestPermissionsResult.
		 */
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95065.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html95065.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
					return;
				}

				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				if (ActivityCompat.shouldShowRequestPermissionRationale(Html95065.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html95065.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and dismissing the dialog both deny the origin; OK
									// asks the system for permission, which ends in
									// onRequestPermissionsResult.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html95065.this, locationPermissions, 1);
									break;
							} // end switch
						}
					};

					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html95065.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();
					return;
				} else {
					ActivityCompat.requestPermissions(Html95065.this, locationPermissions, 1);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * The last URL that was routed; when about:blank loads, handleUrl uses it to retry that
		 * URL.
		 */
		String lastUrl = "";

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A non-empty URL is parsed and routed; a null or empty one is consumed with true so
			// the WebView does not load it.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			} else {
				lastUrl = url;
				return true;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		/**
		 * Records the URI and starts an activity for it. Any exception leads to a toast (unless
		 * errorString is 0) and a false return, which handleUrl's callers ignore.
		 */
		private boolean startActivityWithFallback(String action, Uri uri, int errorString) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;   // url was loaded
			} catch (Exception e) {
			}

			if (errorString != 0) {
				Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns false and shows a toast when IntentHelper's intent cannot be started.
		 */
		private boolean openWithApp(Uri uri, String appSchemeName) {
			lastUrl = uri.toString();
			boolean returnValue = true;
			try {
				Intent intent = IntentHelper.createIntent(uri, appSchemeName);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				returnValue = false;
			}
			return returnValue;
		}

		/**
		 * Returns true when the app has dealt with the URL and false to let the WebView load it.
		 * It checks in this order: app links, fixed special schemes, custom handling, the webkit
		 * asset URL, about:blank, and finally regular URLs.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			Context context;

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95065.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// special schemes are handed to other apps; the url counts as handled either way
			if ("tel".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openWithApp(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useCustomUrlHandling) {
				// When enabled, URLs that UriUtils says belong in the WebView load there, and all
				// others are converted and opened outside. The catch block uses fallbackUri to
				// tell whether conversion succeeded and picks which URL to show in the toast.
				Uri fallbackUri = null;
				String fallbackUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), fallbackUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						context = getApplicationContext();
						Toast.makeText(context, getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						context = getApplicationContext();
						if (fallbackUri != null) {
							Toast.makeText(context, getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
							lastUrl = fallbackUrl;
							return true;
						} else {
							Toast.makeText(context, getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
							return true;
						}
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// don't do anything for these
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Re-runs the previous URL instead of showing a blank page. If lastUrl was
				// "tel:123", it goes back through handleUrl to the dialer branch; a plain web URL
				// is loaded in the WebView again.
				Uri urlToReload = Uri.parse(lastUrl);
				boolean retried = false;
				if (urlToReload != null) {
					scheme = urlToReload.getScheme();
					if ("andromo".equals(scheme) || "tel".equals(scheme)
							|| "mailto".equals(scheme) || "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme) || "smsto".equals(scheme))
						retried = true;
				}
				if (retried)
					handleUrl(view, urlToReload);
				else
					view.loadUrl(lastUrl); // regular url, reload the same one
											// on "about:blank"
				return true;
			} else { // regular url
				// Recorded so a later about:blank load can reload this page.
				lastUrl = url;
				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// pageLoading is set before the animation so that a menu created later in the load
			// also animates.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
			}

			// Writes cookies out after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// No interception; every request gets the default handling.
			return super.shouldInterceptRequest(view, url);
		}
	}
}
