/*
 * Shows one web page in a WebView with a toolbar, a refresh menu item and an ad area, and sends
 * link clicks either into the view or out to other apps. onCreate configures the WebView, attaches
 * ChromeClient and PageClient, and picks the first page: a bundled asset named by an intent extra,
 * the saved WebView state, or a page named in a string resource. PageClient.handleUrl decides for
 * each URL whether the WebView loads it (false) or an intent is launched (true), recording the
 * outcome in lastUrl so a later about:blank can be replayed. pageLoading, set by PageClient, and
 * refreshItem, set when the menu is built, drive the loading indicator in whichever order they
 * arrive. Geolocation prompts from pages are held in geoCallback and geoOrigin until the runtime
 * permission result arrives in onRequestPermissionsResult.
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

public class Html95079 extends AndromoActivity {
	/**
	 * Requested together under request code 1; onRequestPermissionsResult treats the request as
	 * granted only when every entry is granted.
	 */
	private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one checker is shared by every instance; isParentReachable is its only use here.
	 */
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;

	int defaultIndex = -1;
	private int savedIndex = -1;
	/**
	 * When false, sms and smsto links go to launchIntentForUri and unmatched URLs stay in the
	 * WebView; when true, those links fall through to the branch that opens anything not meant for
	 * the WebView in another app.
	 */
	private boolean customHandling = false;
	/**
	 * Read in onCreateOptionsMenu so that a page load that started before the menu existed still
	 * shows the indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every page
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95079_activity_title);
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished, which fail if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie control exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cm = android.webkit.CookieManager.getInstance();
			cm.setAcceptThirdPartyCookies(webView, true);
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
		// A download first goes to any app that handles the URL with its MIME type; if none exists
		// it falls back to IntentHelper.openUrl, and only if that also finds no app is a toast
		// shown.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException anfe) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// getStringExtra gives null when the extra is absent, so the check below tests for both
		// null and empty.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && navigationPage != null && (!navigationPage.equals(""))) {
			String fileName = "file:///android_asset/" + "Html95079" + navigationPage;
			webView.loadUrl(fileName);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95079_webview_content));
		}

		/*
		** Ad initialization using the wrapper api.
		*/
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing, inaccessible or throws, the call is silently skipped, and nothing happens while
	 * webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignored when the method cannot be invoked.
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		/*
		** Ad loading after a delay using the wrapper api.
		*/
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so startLoadingIndicator and onPageFinished can expand and collapse the item's
		// action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first; only with no history left does it fall
		// through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This state is restored in onCreate when the activity is recreated.
		webView.saveState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing while the activity is hidden; onResume restarts
		// both in the same order.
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
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95079_activity_title);
	}

	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	protected boolean isDetailActivity() {
		return false;
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
			long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, so an estimated 5 MB database gets a 10 MB
			// quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		/**
		 * This callback allows a web view to share the geolocation location information.
		 * @param origin the origin of the web page requesting location information
		 * @param callback an interface for sharing the position information
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Prompts are answered in this order: denied if the feature is off, granted if both
			// location permissions are already held, otherwise deferred until the user decides.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if ((ContextCompat.checkSelfPermission(Html95079.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(Html95079.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				callback.invoke(origin, true, false);
				return;
			}

			// Stored on the activity because the dialog listeners and onRequestPermissionsResult
			// answer the prompt later, outside this call.
			geoCallback = callback;
			geoOrigin = origin;

			// With no rationale to show, the system request goes out directly; otherwise an
			// explanation dialog comes first, and cancelling or declining it denies the page.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95079.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(Html95079.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html95079.this, locationPermissions, 1);
			} else {
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Html95079.this, locationPermissions, 1);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								geoCallback.invoke(geoOrigin, false, false);
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html95079.this).setMessage(message)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setNegativeButton(android.R.string.cancel, clickListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();
			}
		}
	}

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with any other code, or with no prompt waiting, go to the default handling.
		if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean permissionGranted = true;

		// An empty result array, as from an interrupted request, counts as denial, and so does any
		// single entry that was not granted.
		if (grantResults.length > 0) {
			for (int i : grantResults) {
				if (i != PackageManager.PERMISSION_GRANTED) {
					permissionGranted = false;
					break;
				}
			}
		} else {
			permissionGranted = false;
		}

		geoCallback.invoke(geoOrigin, permissionGranted, false);
		// Cleared so a later code-1 result goes to the default handling instead of answering the
		// same prompt twice.
		geoCallback = null;
		geoOrigin = null;
	}

	private final class PageClient extends WebViewClient {
		/**
		 * The last URL this client loaded or sent elsewhere; handleUrl replays it when a page then
		 * navigates to about:blank.
		 */
		String lastUrl = "";

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from navigating to a null or empty URL.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String uriStr = uri.toString();

			// App links are checked before any scheme and always stay out of the WebView, with a
			// toast if no app accepts them.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95079.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Intents.
			else if ("tel".equals(scheme)) {
				// Phone links open the dialer rather than placing a call.
				launchAction(Intent.ACTION_DIAL,
					IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!customHandling &&
					("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Reached only when customHandling is false; otherwise sms links drop to the
				// generic external branch below.
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// The rest of the supported schemes.
			if (customHandling) {
				// Declared outside the try so the catch can tell how far the conversion got before
				// the failure.
				Uri newUri = null;
				String urlToOpen = null;
				try {
					// URLs meant for the WebView return false so the view loads them itself.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = uriStr;
						return false;
					}

					newUri = IntentFactory.toExternalUri(uri);
					urlToOpen = newUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), urlToOpen);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlToOpen;
					return true;
				} catch (Exception e) {
					String errorMessage;
					// The error message depends on the stage that failed: a WebView URL gets a
					// formatted display form, a converted external URI is reported and kept as
					// lastUrl, and otherwise the original URI is shown.
					if (UriUtils.shouldLoadInWebView(uri)) {
						errorMessage = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
					} else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlToOpen;
						return true;
					} else {
						errorMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					}
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
					lastUrl = uriStr;
					return true;
				}
			} else {
				// This asset URL is always loaded in the view, before the about:blank check.
				if ("file:///android_asset/webkit/".equals(uriStr)) return false;

				// A navigation to about:blank replays lastUrl: if its scheme is one that handleUrl
				// sends to another app, the link is routed again; otherwise, for example after an
				// ordinary web page, that page is reloaded in the view.
				if ("about:blank".equalsIgnoreCase(uriStr)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean handledAlready = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						handledAlready = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}

					if (handledAlready) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}

				// Any other URL is recorded and left for the WebView to load.
				lastUrl = uriStr;
				return false;
			}
		}

		/**
		 * lastUrl is set before launching so an about:blank replay works even if the launch fails;
		 * an id of 0 suppresses the toast, and the callers in handleUrl return true either way.
		 */
		private boolean launchAction(String action, Uri url, int errorMessageId) {
			lastUrl = url.toString();
			try {
				Intent intent = new Intent(action, url);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Same pattern as launchAction, but the intent is built from the scheme by IntentHelper
		 * and a failure always shows the generic toast.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting the flag lets a menu built later start the indicator too.
			pageLoading = true;
			startLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// After each page the indicator is collapsed and cookies are flushed to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem; that method calls it again if
	 * a load is already running.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
