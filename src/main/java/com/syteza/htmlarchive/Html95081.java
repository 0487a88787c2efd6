/*
 * Hosts a WebView that shows bundled HTML asset pages or a default page, with a toolbar, ads and a
 * refresh menu item. onCreate sets up the WebView and a download listener that hands files to
 * other apps. It then chooses what to load: the saved history on recreation, an asset page named
 * by the intent extra, or the default content string. NavigationClient decides for each link
 * whether the WebView loads it or an external app opens it, and keeps the last handled URL so a
 * later about:blank can return to it. ChromeClient parks geolocation prompts in fields until
 * onRequestPermissionsResult answers request code 1.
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

public class Html95081 extends AndromoActivity {
	/**
	 * Both location permissions are requested together under request code 1, and a prompt is
	 * allowed at once only when both are already held.
	 */
	private final static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Shared by every instance of the activity; isParentReachable queries it with the "material"
	 * key.
	 */
	private static ParentChecker helper = new ParentChecker();
	int defaultIndex = -1;
	private int pendingIndex = -1;
	/**
	 * When false, sms/smsto links go to an external app and unmatched links load in the WebView
	 * with about:blank handling. When true, UriUtils.shouldLoadInWebView decides between the
	 * WebView and an external app.
	 */
	private boolean customUrlHandling = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Read once in onCreate to set five zoom and viewport settings together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Together with pendingOrigin, holds a geolocation prompt that is waiting on the permission
	 * dialog. onRequestPermissionsResult clears both after answering.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	MenuItem refreshItem;
	WebView webView;

	/**
	 * Decodes percent escapes first, so an encoded ".." is caught, then splits on both slash
	 * kinds. Any segment equal to ".." rejects the path: "/a/../b.html" gives false,
	 * "/docs/page.html" gives true.
	 */
	private static boolean isAssetPagePath(String index) {
		String decoded = Uri.decode(index);
		for (String segment : decoded.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup, access and
	 * invocation failures are swallowed, so the call becomes a no-op wherever the method is
	 * unavailable.
	 */
	private void invokeWebViewMethod(String methodName) {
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
	 * Does nothing before the menu is inflated, which is why onCreateOptionsMenu checks the
	 * loading flag again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95081_activity_title);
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
		// Parent class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// WebView history is handled earlier, in onKeyDown, so this runs only after the page
		// history is exhausted.
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95081_activity_title);

		// Must run before the getInstance calls in onPause, onResume and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new NavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Lets HTTPS pages load some HTTP subresources; this and third-party cookies need API
			// 21 or higher.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads first go to an app registered for the URL and MIME type. If none exists, it
		// falls back to IntentHelper.openUrl, and if that also fails, it shows a toast.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String index = "";

		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, and the check below covers
			// that.
			index = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// A recreated activity, or a missing or empty page extra, restores the saved WebView
		// history, or loads the default content on a fresh start.
		if (savedInstanceState != null || index == null || index.equals("")) {
			// If this Activity was restarted, then we can restore our state
			// from the savedInstanceState buffer
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95081_webview_content));
			}
		} else if (isAssetPagePath(index)) {
			// The intent names the asset page to load
			String url = "file:///android_asset/Html95081" + index;
			webView.loadUrl(url);
		} else {
			// A path containing a ".." segment falls back to the default content.
			webView.loadUrl(getString(R.string.Html95081_webview_content));
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// If onPageStarted ran before the menu existed, loading is already true, so the animation
		// starts here instead.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null)
				webView.reload();
			// The item counts as consumed even when webView is null.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView through the reflected call and stops cookie syncing; onResume
		// reverses both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked prompt is handled here; every other result goes to the
		// superclass.
		if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
			// An empty grantResults array, from an interrupted request, counts as denied.
			boolean allGranted = false;
			if (grantResults.length > 0) {
				allGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}

			// Passing retain=false means the WebView asks again next time. Clearing the fields
			// means a later result cannot answer an already-used callback.
			pendingCallback.invoke(pendingOrigin, allGranted, false);
			pendingCallback = null;
			pendingOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The saved history is what onCreate restores when the activity is recreated.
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
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// With geolocation off, every prompt is denied on the spot, without asking the
				// user.
				callback.invoke(origin, false, false);
				return;
			}

			if (ContextCompat.checkSelfPermission(Html95081.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html95081.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
			} else {
				// The callback is parked so the dialog listeners or onRequestPermissionsResult can
				// answer it later.
				pendingCallback = callback;
				pendingOrigin = origin;

				// If the system says an explanation is due, a dialog comes first. OK starts the
				// request, and Cancel or dismissing the dialog denies the prompt.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html95081.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html95081.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingCallback.invoke(pendingOrigin, false, false);
						}
					};

					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html95081.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingCallback.invoke(pendingOrigin, false, false);
								break;
							}
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Html95081.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
				} else {
					ActivityCompat.requestPermissions(Html95081.this, locationPermissions, 1);
				}
			}
		}
	}

	private final class NavigationClient extends WebViewClient {
		/**
		 * Starts empty; holds the last URL that was handled or allowed, and the about:blank branch
		 * replays it.
		 */
		String lastUrl = "";

		private boolean startIntentForUri(Uri uri, String scheme) {
			// Recorded before the launch, so even a failed launch is remembered.
			lastUrl = uri.toString();

			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load. The
		 * checks run in order: app links, tel, sms (only without custom handling), mailto, geo,
		 * market, vnd.youtube, then the custom or default branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			Uri originalUri = uri;

			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95081.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening the app link failed.
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// Opens the dialer via ACTION_DIAL with the number filled in, rather than placing
				// the call.
				launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (customUrlHandling == false
					&& ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				startIntentForUri(smsUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Every path in this branch sets lastUrl, and only a URI that shouldLoadInWebView
			// accepts is left to the WebView.
			if ((customUrlHandling)) {
				Uri customUri = null;
				String customUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(originalUri)) {
						lastUrl = url;
						return false;
					} else {
						customUri = IntentFactory.toExternalUri(uri);
						customUrl = customUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), customUrl);
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = customUrl;
						return true;
					}
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(originalUri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(originalUri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else if (customUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(customUri)), Toast.LENGTH_SHORT).show();
						lastUrl = customUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(originalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			} else {

				// The webkit asset URL loads without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// Go back to the last handled url instead of showing a blank page
					Uri lastUri = Uri.parse(lastUrl);

					boolean specialProtocol;
					if (lastUri == null) {
						specialProtocol = false;
					} else {
						String lastScheme = lastUri.getScheme();
						specialProtocol = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}

					if (specialProtocol) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// An ordinary URL is recorded and the WebView loads it.
					lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * Records the URI before launching; an errorMessageId of 0 suppresses the failure toast,
		 * and false is returned on failure.
		 */
		private boolean launchActivity(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag and stops the refresh animation, then flushes cookies to storage.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting the flag first lets a menu created later start the animation too.
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and its load is blocked.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			} else {
				lastUrl = url;
				return true;
			}
		}

	}
}
