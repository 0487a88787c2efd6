/*
 * Shows HTML content in a WebView and decides which links stay in the page and which are handed to
 * other apps. onCreate configures the WebView, attaches the two inner clients, then loads an asset
 * page named by an intent extra, the default content, or the saved state. Each navigation goes
 * through ArchiveViewClient.handleUrl, which launches intents for special schemes and records
 * lastUrl so an about:blank page can be replaced. Geolocation prompts from ArchiveChromeClient are
 * answered at once or parked in pendingCallback and pendingOrigin until the permission dialog or
 * onRequestPermissionsResult completes them. The lifecycle methods pause and resume the WebView
 * and cookie sync in matching pairs.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * Displays an HTML page from the Android assets folder.
 */
public class Html95010 extends AndromoActivity {
	/**
	 * Filled with getPackageName() in onCreate to build the directory passed to setDatabasePath.
	 */
	private static final String DB_PATH_PATTERN = "/data/data/%s/databases/";

	/**
	 * Answers storage-quota and geolocation requests from pages, sharing the pending geolocation
	 * fields with the enclosing activity.
	 */
	private class ArchiveChromeClient extends WebChromeClient {
		@SuppressLint("NewApi")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentSize, long estimatedSize, long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's own estimate, so an estimate of 5 MB yields a quota of 10
			// MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The last argument false means the answer is not remembered, so the page is asked
			// again on its next request.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Allows immediately only when both fine and coarse location are already granted; if
			// either is missing, the request path below runs.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95010.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html95010.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Save the callback for when we re-enter
			pendingCallback = callback;
			// Kept in fields because the answer arrives later in another callback; a second prompt
			// before that overwrites the first one.
			pendingOrigin = origin;

			if (ActivityCompat.shouldShowRequestPermissionRationale(Html95010.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html95010.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// Provide an explanation of why we need location permissions
				String explanation = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK starts the system request, whose result is delivered to
						// onRequestPermissionsResult; Cancel denies straight away.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingCallback.invoke(pendingOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html95010.this, locationPermissions, REQUEST_CODE_LOCATION);
								break;
						}
					}
				};
				// Dismissing the dialog without a button also denies, so the page always receives
				// an answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingCallback.invoke(pendingOrigin, false, false);
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Html95010.this).setMessage(explanation).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Html95010.this, locationPermissions, REQUEST_CODE_LOCATION);
			}
		}
	}

	/**
	 * Decides for each navigation whether the WebView loads it. lastUrl holds the most recent URL
	 * that was handled and is used to recover when a page navigates to about:blank.
	 */
	private class ArchiveViewClient extends WebViewClient {
		String lastUrl = "";

		/**
		 * lastUrl is set before the attempt, so it is recorded even when no app can open the URI
		 * and false is returned.
		 */
		private boolean launchExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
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
		 * Returns true when the WebView must not load the URI itself. App links are checked first,
		 * then the fixed schemes. When externalAppsEnabled is true, every other URI goes to the
		 * general external branch, so the asset and about:blank branches run only when it is
		 * false.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			boolean consumed = false;
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				consumed = true;
				if (!IntentHelper.openAppLink(Html95010.this, uri)) {
					// Error message since URL was not opened
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return consumed;
			}

			if ("tel".equals(scheme)) {
				consumed = true;
				// ACTION_DIAL opens the dialer with the number filled in instead of placing the
				// call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			} else if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				consumed = true;
				// This branch applies only when external apps are disabled; otherwise sms and
				// smsto fall through to the general external branch.
				launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				consumed = true;
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				consumed = true;
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				consumed = true;
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				consumed = true;
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (externalAppsEnabled) {
				// Open everything not handled above in an external app
				consumed = true;
				// Declared outside the try so the catch can show the converted URI whenever
				// conversion succeeded before the failure.
				Uri newUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						// Web-loadable URIs are left to the WebView even in external mode.
						consumed = false;
						lastUrl = url;
					} else {
						newUri = IntentFactory.toExternalUri(uri);
						url = newUri.toString();
						try {
							// A missing handler only shows a toast; lastUrl is still updated
							// below.
							IntentHelper.openUrl(webView.getContext(), url);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
					}
				} catch (Exception e) {
					// Picks which URI to show in the error: the formatted original if it was
					// web-loadable, else the converted one if it exists, else the original.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
								UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load its internal page
				consumed = false;
			} else if (BLANK.equalsIgnoreCase(url)) {
				// Try returning to the last URL before going "blank"
				Uri lastUri = Uri.parse(lastUrl);
				// Replays the previous URI only if it was one that launched an intent. For
				// example, lastUrl "tel:123" followed by about:blank reopens the dialer, while an
				// http lastUrl is simply reloaded in the WebView.
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					consumed = "andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}

				if (consumed) {
					// Handle restore of URI after intent was launched
					handleUrl(webView, lastUri);
					// The recursive result is ignored, so the blank load is always suppressed on
					// this path.
					consumed = true;
				} else {
					// Reload the URI in the web view
					webView.loadUrl(lastUrl);
					consumed = true;
				}
			} else {
				// Ordinary URLs load in the WebView and become the new lastUrl.
				consumed = false;
				lastUrl = url;
			}
			return consumed;
		}

		/**
		 * A msgId of 0 suppresses the failure toast; the return value reports whether an activity
		 * was started.
		 */
		private boolean launchIntent(String action, Uri uri, int msgId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (msgId != 0) {
					Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading flag, stops the refresh spinner and flushes cookies once a page
		 * completes.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag lets onCreateOptionsMenu restart the spinner if the menu is created after
			// loading began.
			loading = true;
			startRefreshSpin();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Request-based variant used on newer platforms; it routes to the same handleUrl as the
		 * String variant.
		 */
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean consumed = false;
			// A null or empty URL is consumed with nothing loaded, and lastUrl takes that value.
			if (url == null || "".equals(url)) {
				lastUrl = url;
				consumed = true;
			} else {
				Uri uri = Uri.parse(url);
				consumed = handleUrl(view, uri);
			}
			return consumed;
		}
	}
	
	/**
	 * Compared case-insensitively in handleUrl.
	 */
	private static final String BLANK = "about:blank";
	/**
	 * Both entries are requested together, and onRequestPermissionsResult allows geolocation only
	 * if every result is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	/**
	 * Lets onRequestPermissionsResult recognise the geolocation request and complete the pending
	 * callback.
	 */
	private static final int REQUEST_CODE_LOCATION = 1;
	WebView webView;
	MenuItem refreshItem;
	
	int pendingIndex = -1;
	private int lastIndex = -1;
	
	/**
	 * Chooses between per-scheme handling and sending every non-web URI to external apps in
	 * handleUrl.
	 */
	private boolean externalAppsEnabled = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling in
	 * ArchiveChromeClient.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Non-null only between a geolocation prompt and its answer; onRequestPermissionsResult clears
	 * them after invoking.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	
	/**
	 * Rejects any path containing a ".." segment after decoding. For example, "/a/%2E%2E/b.html?x"
	 * is cut at '?', decoded to "/a/../b.html", and split into "", "a", "..", "b.html", so it
	 * returns false. An empty path returns true.
	 */
	private static boolean isArchivePath(String path) {
		int end = path.length();
		int query = path.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = path.indexOf('#');
		// The fragment cuts the path only when it comes before the query, so "/x#a?b" is cut to
		// "/x".
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		String decoded = Uri.decode(path.substring(0, end));
		// Splits on both forward and back slashes, and trims each segment so padded dots are
		// caught too.
		for (String segment : decoded.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing or failing
	 * method is silently ignored.
	 */
	private void invokeWebView(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void startRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95010_activity_title);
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
		// Reachability is decided by the shared static checker for this activity.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95010_activity_title);

		// Create cookies session
		CookieSyncManager.createInstance(this);

		// The view comes from the layout set in setContentView.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());

		if (geolocationEnabled) {
			// Retrieve position information for the page.
			webView.getSettings().setGeolocationEnabled(true);
		}
		// All clients and settings are applied before any loadUrl below, so the first page already
		// uses them.
		webView.setWebViewClient(new ArchiveViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// For the package "com.syteza.twiy6" this gives
		// "/data/data/com.syteza.twiy6/databases/".
		String dbPath = String.format(DB_PATH_PATTERN, getPackageName());
		webView.getSettings().setDatabasePath(dbPath);
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on Lollipop and later, where
		// these APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps pinch zoom while hiding the on-screen zoom buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Tries an app that views the MIME type first, then a generic URL open, and shows a toast
		// only if both fail.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(android.net.Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (android.content.ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ex2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String selectedArchive = "";
		Intent intent = getIntent();
		if (intent != null) {
			// Becomes null when the extra is absent; the null check below covers that.
			selectedArchive = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && selectedArchive != null && !"".equals(selectedArchive) && isArchivePath(selectedArchive)) {
			// Open the requested page from the archive assets
			String url = "file:///android_asset/Html95010" + selectedArchive; 
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Restore saved state
			webView.restoreState(savedInstanceState);
		} else {
			// Open the default content
			webView.loadUrl(getString(R.string.Html95010_webview_content));
		}

		// Inflate new ad(s)
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	/**
	 * Keeps the refresh item for the spinner, and restarts the spinner if a page is already
	 * loading.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshSpin();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same layout used in onCreate after the base handling.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history; the activity handles it only when no
		// history remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh is reported as handled even when webView is null.
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, which restarts the WebView and cookie sync.
		invokeWebView("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a location result with a pending prompt is handled here; anything else goes to the
		// base class.
		if ((requestCode == REQUEST_CODE_LOCATION) &&
				(pendingCallback != null) &&
				(pendingOrigin != null)) {
			// Allowed only if every requested permission was granted
			boolean allowed = true;
			// An empty result array, as given when the request is interrupted, counts as a denial.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}

			// The prompt is answered once, then the fields are cleared so a stale callback is not
			// invoked again.
			pendingCallback.invoke(pendingOrigin, allowed, false);
			pendingCallback = null;
			pendingOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved WebView state is restored in onCreate when the activity is recreated.
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the same bundle that onCreate passes to restoreState.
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
}
