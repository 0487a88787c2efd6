/*
 * Hosts a single WebView that shows either a bundled asset page chosen by an intent extra or a
 * default content URL, and restores its own history when the activity is recreated. onCreate
 * configures the WebView settings, attaches the two inner clients and sets a download handler.
 * Every link navigation goes through ArchiveWebViewClient.handleUri, which either hands special
 * schemes to other apps or lets the WebView load the page, and records the last URL so an
 * about:blank navigation can replay it. The pageLoading flag and refreshItem are shared between
 * the page callbacks and the options menu so the refresh indicator stays correct whichever happens
 * first. Geolocation prompts from pages wait on a runtime permission request: the pending callback
 * and origin are stored, and onRequestPermissionsResult completes them for request code 1.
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
import com.syteza.htmlarchive.*;

@SuppressWarnings("unused")
public class Html95110 extends AndromoActivity {

	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is created, which is why the loading-indicator code checks
	 * it before use.
	 */
	MenuItem refreshItem;
	int historyIndex = -1;

	private int pendingRequestCode = -1;
	/**
	 * When true, ordinary links leave the WebView, and sms/smsto links skip their own branch and
	 * go through the external-open path instead.
	 */
	private boolean openExternally = false;
	/**
	 * Set true when a page starts loading and false when it finishes, so a menu created during a
	 * load can still show the indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the handling of page geolocation
	 * prompts.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all zoom-related settings together: pinch zoom, zoom support, overview mode
	 * and wide viewport.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Both permissions are requested together with request code 1, the same code
	 * onRequestPermissionsResult checks for.
	 */
	private final static String[] locationPermissions =
		{
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		};

	/**
	 * Holds the WebView's geolocation request while a permission request or rationale dialog is
	 * open; both fields must be set for the result to be delivered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. Any
	 * lookup or invocation failure is swallowed, so a missing method becomes a no-op.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95110_activity_title);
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

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95110_activity_title);

		// The sync manager instance has to exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, giving a databases folder inside this
		// app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on, so they
		// are version-guarded.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type. If none is
		// found, the URL is opened through IntentHelper, and if that also fails a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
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

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// The navigation page is used only on a fresh start. On recreation the saved WebView state
		// wins even if the extra is present, and getStringExtra may return null, which is checked.
		if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
			String internalPageUrl = "file:///android_asset/Html95110" + navigationPage;
			webView.loadUrl(internalPageUrl);
		} else {
			// Saved state is restored when the activity is recreated. The default content URL is
			// loaded only on a fresh start without a navigation page.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95110_webview_content));
			}
		}

        LinearLayout contentAdLayout = (LinearLayout) this
                .findViewById(R.id.contentAdLayout);
		// The same placement is loaded again in onDelayedAdLoad.
		AdLoader.loadAd(this, contentAdLayout,
                AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may have started loading before the menu existed, so the indicator is shown here
		// to catch up.
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this
                .findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout,
                AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is nothing to go back to does the
		// activity handle the key.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			// The item is consumed even when there is no WebView to reload.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission is granted only if there is at least one result and every entry is granted.
		// An empty array counts as denied, and [GRANTED, DENIED] gives false. The last argument
		// false means the WebView does not remember the decision.
		if ((requestCode == 1) &&
				(pendingGeoCallback != null) &&
				(pendingGeoOrigin != null)) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int i : grantResults) {
					if (i != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so that a later result cannot reach a callback that has already been
			// answered.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else {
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state saved here is what onCreate restores when the activity is recreated.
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
	 * Expands the refresh item's action view as the busy indicator; onPageFinished collapses it.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * lastUrl records the URL most recently loaded or handed off, so that an about:blank
	 * navigation can repeat it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Each finished page flushes cookies to storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload and the string overload both funnel into handleUri, so
			// scheme handling lives in one place.
			return handleUri(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is not parsed, and returning true cancels the navigation.
			if (url != null && !url.equals("")) {
				return handleUri(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
		}

		/**
		 * The URI scheme is passed as the intent type. Any exception shows a toast and returns
		 * false, and lastUrl is updated before the attempt, so it changes even on failure.
		 */
		private boolean startUriIntent(Uri uri, String type) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, type);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * A msg of 0 suppresses the failure toast; otherwise the given string resource is shown
		 * when the activity cannot start.
		 */
		private boolean startActivityForAction(String action, Uri uri, int msg) {
			lastUrl = uri.toString();
			boolean success = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				success = false;
			}

			if (!success) {
				if (msg != 0) {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			}

			return success;
		}

		/**
		 * Returns true when the navigation was handled here and the WebView must not load it, and
		 * false to let the WebView load it. Checks run in order, so app links take priority over
		 * every scheme test.
		 */
		private boolean handleUri(WebView view, Uri uri) {
			final String scheme = uri.getScheme();

			String uriString = uri.toString();

			if(UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95110.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// tel links are converted by UriUtils.toDialUri and opened with ACTION_DIAL, which
				// opens the dialer without placing the call.
				startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else {
				// URIs that UriUtils says belong in the WebView are still loaded there. Everything
				// else is converted and opened outside, and a missing handler only shows a toast.
				if (openExternally) {
					// Open all other urls in an external browser
					Uri tempUri = null;
					String tempUriString = null;
					try {
						if(UriUtils.shouldLoadInWebView(uri)) {
							lastUrl = uriString;
							return false;
						}

						tempUri = IntentFactory.toExternalUri(uri);
						tempUriString = tempUri.toString();
						
						try {
							IntentHelper.openUrl(view.getContext(), tempUriString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = tempUriString;
						return true;
					} catch (Exception e) {
						// The toast shows the most specific URI available: the original if it
						// belongs in the WebView, otherwise the converted URI if conversion got
						// that far, otherwise the original.
						if(UriUtils.shouldLoadInWebView(uri)) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
							lastUrl = uriString;
						} else if(tempUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(tempUri)), Toast.LENGTH_SHORT).show();
							lastUrl = tempUriString;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = uriString;
						}
						return true;
					}
				}
				// This asset URL is loaded directly and leaves lastUrl unchanged.
				if ("file:///android_asset/webkit/".equals(uriString)) {
					return false;
				}
				// about:blank replays lastUrl. If the last scheme is one of the handed-off schemes
				// listed, handleUri runs again so the other app is reopened, for example "mailto:"
				// reopens the mail client; otherwise lastUrl is reloaded in the WebView.
				if ("about:blank".equalsIgnoreCase(uriString)) {
					boolean used = false;
					Uri lastUri = Uri.parse(lastUrl);
					if (lastUri != null) {
						String lastUriScheme = lastUri.getScheme();
						used = ("andromo".equals(lastUriScheme) ||
								"tel".equals(lastUriScheme) ||
								"mailto".equals(lastUriScheme) ||
								"geo".equals(lastUriScheme) ||
								"market".equals(lastUriScheme) ||
								"vnd.youtube".equals(lastUriScheme) ||
								"sms".equals(lastUriScheme) ||
								"smsto".equals(lastUriScheme));
					}

					if (used) {
						handleUri(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} 

				// Any other URL is recorded and loaded by the WebView itself.
				lastUrl = uriString;
				return false;
			}
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is raised to twice the page's estimate, so an estimate of 5 MB is granted
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// If both permissions are already granted, the request is allowed at once; otherwise
			// the callback is stored and either a rationale dialog or a direct permission request
			// follows.
			if (geolocationEnabled)	{
				if (ContextCompat.checkSelfPermission(Html95110.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html95110.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// We have permission
					callback.invoke(origin, true, false);
				} else {
					// Stored before requesting because the answer arrives later, in
					// onRequestPermissionsResult.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Need to request users permission to access geolocation
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95110.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95110.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// User has previously denied access

						// Show a dialog describing why we need location services
						String rationale = getString(R.string.location_permission_request);

						// OK starts the real permission request with code 1; Cancel denies at once
						// without asking the system.
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95110.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or a touch outside is treated the same
						// as Cancel.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95110.this).setMessage(rationale)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else {
						// First time requesting access for geolocation
						ActivityCompat.requestPermissions(Html95110.this, locationPermissions, 1);
					}
				}
			}
			else {
				// Geolocation is disabled, reject the request
				callback.invoke(origin, false, false);
			}
		}
	}
}
