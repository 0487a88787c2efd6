/*
 * An activity shows HTML content in a WebView and loads one of three sources: an asset page named
 * by an extra on the launching intent, the state saved before a rebuild, or a default URL from a
 * string resource. onCreate sets up the WebView and attaches ViewClient for navigation,
 * ChromeClient for database quota and geolocation prompts, and a listener that passes downloads to
 * other apps. ViewClient routes clicked links by scheme to outside activities and stores the
 * result in lastUrl, so that a later about:blank load can replay it. The isLoading flag is set by
 * ViewClient's page callbacks and read by onCreateOptionsMenu to drive the refresh item. A
 * geolocation prompt that needs a runtime permission parks its callback and origin in the pending
 * fields, and onRequestPermissionsResult answers them under request code 1.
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

/**
 * Displays fixed HTML content.
 */
public class Html95181 extends AndromoActivity {
	/**
	 * Both permissions are requested together under request code 1, and geolocation is allowed
	 * only when both are granted.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	int selectedTab = -1;
	private int previousTab = -1;
	/**
	 * False here, so handleUrl launches sms and smsto links itself and sends every other URL
	 * through its in-WebView branch.
	 */
	private boolean handleSchemesExternally = false;
	private boolean isLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * These are set only while a permission request or rationale dialog is outstanding, and
	 * onRequestPermissionsResult clears them after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds public methods by name, inherited ones included. On a platform
				// without the method, the NoSuchMethodException is swallowed and nothing happens.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}
	/**
	 * refreshItem stays null until the options menu exists, so onCreateOptionsMenu repeats this
	 * call when a page is already loading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95181_activity_title);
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
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95181_activity_title);
		// This instance must exist before the CookieSyncManager.getInstance calls in onPause,
		// onResume and onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name; com.syteza.twiy6 gives
		// /data/data/com.syteza.twiy6/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled true, pinch zoom works but the on-screen buttons are hidden, and pages
		// lay out in a wide viewport zoomed out to fit the screen.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

            	// The download is offered to any app that views this URL and MIME type. If none
            	// exists, the URL goes to IntentHelper.openUrl, and a toast appears if that throws
            	// too.
            	Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// Open in web browser instead
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
            }
        });	
		// getStringExtra returns null when the extra is missing, so path can be "", null or a real
		// value by the time it is checked.
		String path = "";
		Intent launchingIntent = getIntent();
		if (launchingIntent != null) {
			path = launchingIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && path != null && !path.equals("")) {
			String url = "file:///android_asset/Html95181" + path;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// Rebuilds the back/forward history that onSaveInstanceState wrote into the same
			// bundle.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95181_webview_content));
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (isLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first, and the activity handles the key only when
		// no page is left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// A reload fires onPageStarted, which starts the refresh animation again.
				webView.reload();
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// steps in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a parked callback is handled here. The grant counts only if at least
		// one result exists and every result is granted, so {GRANTED, DENIED} gives false and an
		// empty array, as from a cancelled request, also gives false.
		if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
			boolean permissionGranted = false;
    		if (grantResults.length > 0) {
	            permissionGranted = true;
	            for (int grant : grantResults) {
	                if (grant != PackageManager.PERMISSION_GRANTED) {
	                    permissionGranted = false;
	                    break;
	                }
	            }
	        }
    		pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
    		// Clearing the fields keeps one answered prompt from being answered again by a later
    		// result.
    		pendingGeoCallback = null;
    		pendingGeoOrigin = null;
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This runs after super so the WebView state is added to the same bundle that onCreate
		// later restores.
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
	private final class ViewClient extends WebViewClient {
		/**
		 * This is the last URL loaded or handed off, and about:blank replays it. It starts empty.
		 */
		String lastUrl = "";
		private ViewClient() {
		}
		/**
		 * Records the URI and launches the intent from IntentHelper.createIntent. Any exception
		 * becomes a toast and a false return.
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
		/**
		 * Returns true when the link is consumed here and false when the WebView should load it
		 * itself. The checks run in order: app links, tel, sms, mailto, geo, market, vnd.youtube,
		 * and then the handleSchemesExternally branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();		
			// Handle internal references within the app.
			if (UriUtils.isAppLink(uri)) {
				// Even when the app link fails, true is returned so the WebView never tries to
				// load it.
				if (!IntentHelper.openAppLink(Html95181.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// Handle all telephone link clicks
			if ("tel".equals(scheme)) {
				// Dial links open the dialer with a converted URI instead of calling directly, and
				// a failure shows the given message.
				launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// Handle all sms link clicks
			if (!handleSchemesExternally && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				// With handleSchemesExternally true this check is skipped, so sms links reach the
				// external branch below.
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			// Handle all mail link clicks
			if ("mailto".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			// Handle all geo location clicks
			if ("geo".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			// Handle all market clicks
			if ("market".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			// Handle all YouTube clicks
			if ("vnd.youtube".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// URLs that UriUtils keeps in the WebView return false. All others are converted and
			// opened outside, and lastUrl then holds the converted string.
			if (handleSchemesExternally) {
				Uri wu = null;
				String wuurl = null;
				try {
					// Some URLs are still loaded in the WebView.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					wu = IntentFactory.toExternalUri(uri);
					wuurl = wu.toString();
					try {
						IntentHelper.openUrl(view.getContext(), wuurl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = wuurl;
					return true;
				} catch (Exception e) {
					// The URL could not be opened; report it.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();								
						lastUrl = url;
						return true;
					}
					// wu is non-null only if toExternalUri succeeded, so the message names the
					// converted address; otherwise it falls back to the original. Every path in
					// this handler returns true, so the failing URL is never loaded.
					if (wu != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(wu)), Toast.LENGTH_SHORT).show();
						lastUrl = wuurl;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			} else {
				// This asset URL goes straight to the WebView without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}
				// On about:blank, re-open the last known URL.
				if ("about:blank".equalsIgnoreCase(url)) {
					// On about:blank the last URL is replayed. One of the listed hand-off schemes
					// re-runs handleUrl, so lastUrl "tel:123" opens the dialer again; any other
					// scheme reloads lastUrl in the WebView. Both paths return true so the blank
					// page never shows.
					Uri lastUri = Uri.parse(lastUrl);
					boolean schemeOK = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						// We are only interested in specific URLs, such as those from requests to launch other apps or files.
						schemeOK = "andromo".equals(lastScheme)
										|| "tel".equals(lastScheme) 
										|| "mailto".equals(lastScheme)
										|| "geo".equals(lastScheme)
										|| "market".equals(lastScheme) 
										|| "vnd.youtube".equals(lastScheme)
										|| "sms".equals(lastScheme)
										|| "smsto".equals(lastScheme);
					}
					if (schemeOK) {
						//	Open link again using last known URL
						handleUrl(view, lastUri);
						return true;
					} else {
						// Load URL in WebView
						view.loadUrl(lastUrl);
					}
					return true;
				}
				//		OK to open URL in WebView
				lastUrl = url;
				return false;
			}		
		}
		/**
		 * lastUrl is set before the launch, so an about:blank load replays even a failed launch.
		 * An errorMessageId of 0 suppresses the toast.
		 */
		private boolean launchActivityForUri(String action, Uri uri, int errorMessageId) {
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
		public final void onLoadResource(final WebView view, final String url) {
		}
		/**
		 * Clears the loading flag, collapses the refresh item and flushes cookies to storage once
		 * each page finishes.
		 */
		public final void onPageFinished(final WebView view, final String url) {
			isLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// Setting the flag first lets a menu created later in the load start the animation
			// too.
			isLoading = true;
			startRefreshAnimation();
		}
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		}
		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}
		/**
		 * API 24 and later pass a WebResourceRequest, and older platforms call the String overload
		 * below. Both paths reach handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed so that nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}
	private final class ChromeClient extends WebChromeClient {
		private ChromeClient() {
		}
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB is given a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If both permissions are already held, the origin is allowed right away and the
				// choice is not retained.
				if ((ContextCompat.checkSelfPermission(Html95181.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(Html95181.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// The callback is stored before asking, so onRequestPermissionsResult or the
					// dialog can answer it later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system advises explaining the request, a dialog appears first: OK
					// asks for both permissions under code 1, while Cancel or dismissing the
					// dialog denies the origin.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(Html95181.this, Manifest.permission.ACCESS_FINE_LOCATION))
						|| (ActivityCompat.shouldShowRequestPermissionRationale(Html95181.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
						String request = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
					            switch (which){
					                case DialogInterface.BUTTON_POSITIVE:
					                	ActivityCompat.requestPermissions(Html95181.this, locationPermissions, 1);
					                    break;
					                case DialogInterface.BUTTON_NEGATIVE:
					                	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					                    break;
					            }
							}
					    };
					    new android.support.v7.app.AlertDialog.Builder(Html95181.this)
					        .setMessage(request)
					        .setPositiveButton(android.R.string.ok, listener)
					        .setNegativeButton(android.R.string.cancel, listener)
					        .setOnCancelListener(new DialogInterface.OnCancelListener() {
					        	public void onCancel(DialogInterface dialog) {
					        		pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					        	}
					        })
					        .create()
					        .show();
					} else {
						// With no explanation needed, the permissions are requested directly and
						// onRequestPermissionsResult answers the parked callback.
						ActivityCompat.requestPermissions(Html95181.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation disabled, every origin is denied at once and the denial is not
				// retained.
				callback.invoke(origin, false, false);
			}
		}
	}
}
