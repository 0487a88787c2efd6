/*
 * Shows bundled HTML pages in a WebView, hands links with non-web schemes to other apps through
 * intents, and answers page geolocation requests after checking runtime location permissions.
 * onCreate configures the WebView, installs ChromeClient and UrlClient, and picks the first page
 * from an intent extra, saved state or a string resource. UrlClient.handleUrl decides for each
 * link whether the WebView loads it or another app gets it, and records the result in lastUrl. The
 * loading flag and refreshItem link UrlClient's page callbacks to the options menu, which may be
 * created before or after a load starts. ChromeClient parks a geolocation request in
 * pendingCallback and pendingOrigin, and onRequestPermissionsResult answers it under request code
 * 1.
 */
package com.syteza.htmlarchive;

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
import android.support.v4.view.MenuItemCompat;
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

public class Html95114 extends AndromoActivity {
	/**
	 * Assigned only when the options menu is inflated and null before that, so every use checks
	 * for null; its expanded action view marks a page load in progress.
	 */
	MenuItem refreshItem;

	WebView webView;

	int initialIndex = -1;
	private int savedIndex = -1;

	/**
	 * When true, sms links and every web link that UriUtils does not keep in the WebView go
	 * through the external-open path in handleUrl.
	 */
	private boolean openExternally = false;

	/**
	 * True from onPageStarted until onPageFinished, so a menu inflated mid-load can still show the
	 * loading indicator.
	 */
	private boolean loading = false;
	/**
	 * When false, every geolocation prompt is denied at once and the WebView geolocation setting
	 * is never turned on.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Hold the WebView's geolocation request while the rationale dialog or the system permission
	 * request is open; a null value tells onRequestPermissionsResult that a code 1 result did not
	 * come from a page prompt.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a method that is
	 * missing, not accessible or that throws is skipped silently, and nothing happens while
	 * webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method.. let's move on
			} catch (IllegalAccessException e) {
				// Couldn't access it, let's move on
			} catch (InvocationTargetException e) {
				// Invocation failed, let's move on
			}
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Ignores the current and total quotas and grants twice the estimate, e.g. an
			// estimated 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!Html95114.this.geolocationEnabled) {
				// The third argument false means the WebView does not remember the denial for this
				// origin.
				callback.invoke(origin, false, false);
				return;
			}

			String fineLocation = android.Manifest.permission.ACCESS_FINE_LOCATION;
			String coarseLocation = android.Manifest.permission.ACCESS_COARSE_LOCATION;
			// Both the fine and the coarse permission must already be granted before the page gets
			// location without asking.
			boolean allow = android.support.v4.content.ContextCompat.checkSelfPermission(Html95114.this, fineLocation) == PackageManager.PERMISSION_GRANTED
					&& android.support.v4.content.ContextCompat.checkSelfPermission(Html95114.this, coarseLocation) == PackageManager.PERMISSION_GRANTED;
			if (allow) {
				callback.invoke(origin, true, false);
			} else {     // ask the user for permission
				// Stored before any request starts, because the answer arrives later in a separate
				// callback.
				pendingCallback = callback;
				pendingOrigin = origin;
				boolean showFineRationale = ActivityCompat.shouldShowRequestPermissionRationale
						(Html95114.this, fineLocation);
				boolean showCoarseRationale = ActivityCompat.shouldShowRequestPermissionRationale
						(Html95114.this, coarseLocation);
				// A rationale is wanted after an earlier denial, so an explanation dialog comes
				// first: OK starts the system request, while Cancel or dismissing the dialog
				// denies the page.
				if (showFineRationale || showCoarseRationale) {
					String alertMessage =
							Html95114.this.getString(R.string.location_permission_request);
					DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// ask the user for permission
									ActivityCompat.requestPermissions(Html95114.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingCallback.invoke(pendingOrigin, false, false);
						}
					};
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95114.this)
							.setMessage(alertMessage)
							.setPositiveButton(android.R.string.ok, dialogOnClickListener)
							.setNegativeButton(android.R.string.cancel, dialogOnClickListener)
							.setOnCancelListener(onCancelListener);
					builder.create().show();
				} else {
					// No rationale needed, so the system prompt opens directly and its result
					// arrives in onRequestPermissionsResult with code 1.
					ActivityCompat.requestPermissions(Html95114.this, locationPermissions, 1);
				}
			}
		}
	}

	private static String[] locationPermissions =
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((pendingCallback == null) || (pendingOrigin == null)) {
					// In this case, the permission request was initiated from somewhere other
					// than onGeolocationPermissionsShowPrompt()
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				} else {
					boolean allow = false;
					// An empty result array, as when the request is interrupted, counts as a
					// denial; otherwise every entry must be granted, e.g. [GRANTED, DENIED] gives
					// false.
					if (grantResults.length > 0) {
						allow = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					pendingCallback.invoke(pendingOrigin, allow, false);
					// Cleared so a later code 1 result is not routed to a stale callback.
					pendingCallback = null;
					pendingOrigin = null;
				}
				return;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Tracks page loads for the refresh indicator and decides where each link goes.
	 */
	private final class UrlClient extends WebViewClient {
		/**
		 * Last URL loaded or handed off; the about:blank branch revisits it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies to persistent storage after every finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favIcon) {
			loading = true;
			startRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webView, String request) {
			return super.shouldInterceptRequest(webView, request);
		}

		/**
		 * Records data as lastUrl before trying, so it is kept even if no app accepts the intent;
		 * any exception from starting the activity shows the toast unless toastId is 0, and the
		 * return value tells whether an activity started.
		 */
		private boolean startIntentWithToast(String action, Uri data, int toastId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (toastId != 0) {
					Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Like startIntentWithToast, but IntentHelper builds the intent from the scheme name and a
		 * failure always shows the generic no-app toast.
		 */
		private boolean launchUriIntent(Uri data, String schemeName) {
			lastUrl = data.toString();
			try {
				Intent intent = IntentHelper.createIntent(data, schemeName);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load. The
		 * checks run in order: app link, tel, sms when not external, mailto, geo, market,
		 * vnd.youtube, external mode, asset root, about:blank, then an ordinary load.
		 */
		private boolean handleUrl(WebView view, Uri data) {
			String scheme = data.getScheme();
			String href = data.toString();

			if (UriUtils.isAppLink(data)) {
				if (!IntentHelper.openAppLink(Html95114.this, data)) {
					Toast.makeText(getApplicationContext(), Html95114.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = data.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The URI is rewritten with UriUtils.toDialUri and sent with ACTION_DIAL, which
				// opens the dialer without placing the call.
				startIntentWithToast(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(data), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(IntentFactory.prepareUri(data, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Set only once the external form is built; the fallback below reads them to pick
				// its message.
				Uri failureUri = null;
				String externalHref = null;
				// leave this block when the external form of the url can't be built
				open:
				{
					try {
						if (UriUtils.shouldLoadInWebView(data)) {
							lastUrl = href;
							return false;
						}
						failureUri = IntentFactory.toExternalUri(data);
						externalHref = failureUri.toString();
					} catch (Exception e) {
						break open;
					}

					// Only a missing browser activity is turned into a toast here. Any other
					// failure drops to the fallback with failureUri set, so that toast names the
					// external form and lastUrl becomes externalHref.
					try {
						try {
							IntentHelper.openUrl(view.getContext(), externalHref);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = externalHref;
						return true;
					} catch (Exception e) {
					}
				}

				// The fallback chooses the toast text from what was reached; only when an external
				// form exists does lastUrl take it, otherwise lastUrl is the original href. Either
				// way true stops the WebView from loading the link.
				if (UriUtils.shouldLoadInWebView(data)) {
					Toast.makeText(getApplicationContext(), Html95114.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
				} else if (failureUri != null) {
					Toast.makeText(getApplicationContext(), Html95114.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(failureUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalHref;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), Html95114.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = href;
				return true;
			}

			// The asset folder root goes straight to the WebView, ahead of the about:blank check
			// and without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(href)) {
				return false;
			}

			// about:blank is never loaded; lastUrl is revisited instead. If its scheme is one of
			// those listed, handleUrl dispatches it again, e.g. lastUrl "tel:123" reopens the
			// dialer; any other lastUrl is reloaded in the WebView.
			if ("about:blank".equalsIgnoreCase(href)) {
				Uri uri = Uri.parse(lastUrl);
				boolean isExternalUrl = false;
				if (uri != null) {
					scheme = uri.getScheme();
					if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
						isExternalUrl = true;
					}
				}
				if (isExternalUrl) {
					handleUrl(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// Ordinary link: remember it and let the WebView load it.
			lastUrl = href;
			return false;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and later pass a request object; both overloads end in handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95114_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume, which fail if no instance has been created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are installed before any page loads, so the first load's callbacks and
		// geolocation prompts reach them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// API 21 and later: mixed content runs in compatibility mode and this WebView accepts
		// third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// zoomEnabled drives zoom gestures, zoom support, overview mode and the wide viewport
		// together; the on-screen zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download first tries an app for the URL with the server's MIME type, then
		// IntentHelper.openUrl, and shows a toast only if both find no activity.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}

		});

		// See if an initial page is specified for this webview.  If so, we'll load that url
		// instead as the initial page here.
		String initialUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			// The extra may be absent, giving null, which the next check handles.
			initialUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && initialUrl != null && !initialUrl.equals("")) {
			initialUrl = "file:///android_asset/Html95114" + initialUrl;
			webView.loadUrl(initialUrl);
		} else {
			// Saved history is restored when the activity is recreated. An explicit start page is
			// loaded only on a fresh start.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				String navPageUrl = getString(R.string.Html95114_webview_content);
				webView.loadUrl(navPageUrl);
			}
		}


		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(Html95114.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The page may have started before the menu existed, so the indicator is restored from the
		// loading flag.
		if (loading) {
			startRefreshing();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(Html95114.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; the activity handles it only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}

		if (webView != null) {
			// Reloading fires onPageStarted, which expands the refresh indicator again.
			webView.reload();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused through reflection and cookie syncing stops while the activity is
		// paused; onResume restarts both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreate later passes to
		// restoreState.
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

	/**
	 * Expands the refresh item's action view as the loading indicator; does nothing until the menu
	 * exists.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95114_activity_title);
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
		// Parent class names come from a string array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);

	}
	
	/**
	 * Static and shared by every instance of this activity; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
}
