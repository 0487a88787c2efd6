/*
 * Hosts a WebView that shows bundled HTML asset pages and sends links with non-web schemes to
 * other apps. onCreate configures the WebView, attaches PageWebViewClient for link routing and
 * load tracking and PageChromeClient for storage quota and geolocation prompts, then loads a page
 * chosen from an intent extra, saved state or a string resource. The fields pageLoading and
 * refreshItem connect page-load callbacks to the menu's loading indicator. A geolocation prompt is
 * parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
 * Lifecycle methods pause and resume the WebView and cookie syncing together.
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

public class Html95002 extends AndromoActivity {

	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult grants access only if every entry comes back granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	WebView webView;
	int defaultIndex = -1;
	private int savedIndex = -1;

	/**
	 * When true, sms links are no longer routed through openIntentUri, and URLs that UriUtils says
	 * should not load in the WebView are opened in an external app.
	 */
	private boolean useExternalHandler = false;

	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
	 * menu can be created after a load has already started.
	 */
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting in onCreate and the prompt handler, which
	 * refuses every request while this is false.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied to built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Holds a geolocation prompt between requestPermissions and onRequestPermissionsResult, which
	 * answers it and then nulls both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView; a lookup or
	 * invocation failure is swallowed, so the call simply does nothing, and a null webView is
	 * skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
			}
		}
	}

	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;

	/**
	 * Expands the refresh item's action view to show loading; before the menu exists this does
	 * nothing, and onCreateOptionsMenu catches up later.
	 */
	protected final void showLoadingIndicator() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95002_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	/**
	 * Decides for each navigation whether the WebView loads the URL (return false) or the app
	 * handles it (return true), and records in lastUrl the last URL acted on so an about:blank
	 * navigation can replay it.
	 */
	private final class PageWebViewClient extends WebViewClient {
		
		String lastUrl = "";

		/**
		 * Records the URI and starts an activity for it; any exception shows the fallback toast
		 * unless the id is 0. The result tells whether an activity started, although the callers
		 * here report the link as handled either way.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int fallbackStringId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				if(fallbackStringId != 0) {
					Toast.makeText(getApplicationContext(), fallbackStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * The URI passed in has already been rewritten by prepareUri, so the scheme from before
		 * the rewrite is passed along for IntentHelper to build the intent.
		 */
		private boolean openIntentUri(Uri uri, String originalScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, originalScheme);
				startActivity(intent);
				return true;
			} catch (Exception ignored) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			boolean isAppUri = UriUtils.isAppLink(uri);
			if(isAppUri) {
				if(!IntentHelper.openAppLink(Html95002.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// lastUrl is updated even if the app link failed to open.
				lastUrl = uri.toString();
				return true;
			}
			
			// Rebuilds the URI from the extracted number; ACTION_DIAL opens the dialer with the
			// number filled in but does not place the call.
			if("tel".equals(scheme)) {
				String phoneNumber = UriUtils.getPhoneNumber(uri);
				uri = IntentFactory.prepareUri(phoneNumber, 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			}
			
			if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = IntentFactory.prepareUri(uri, 5432);
				openIntentUri(uri, scheme);
				return true;
			}
			
			if("mailto".equals(scheme)) {
				uri = IntentFactory.prepareUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				uri = IntentFactory.prepareUri(uri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				uri = IntentFactory.prepareUri(uri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				uri = IntentFactory.prepareUri(uri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			} else if(useExternalHandler) {
				Uri directUri = null;
				try {
					if(UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}
					
					directUri = IntentFactory.toExternalUri(uri);
					urlString = directUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), urlString);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
					
				} catch (Exception ignored) {
					// Any other failure in conversion or opening lands here. The toast shows the
					// formatted original if the URI belongs in the WebView, the converted URI if
					// conversion succeeded, otherwise the original; every path returns true, so
					// the WebView never loads the failed link.
					if(UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					} else if(directUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(directUri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}
				}
			}
			
			// A blank page reopens the last URL, handing app schemes off again
			if("file:///android_asset/webkit/".equals(urlString)) {
				// Returning false lets the WebView load this asset directory itself and leaves
				// lastUrl unchanged.
				return false;
			} else if("about:blank".equalsIgnoreCase(urlString)) {
				// Reparses the remembered URL so its scheme decides whether it is routed back
				// through this method or loaded directly.
				uri = Uri.parse(lastUrl);
				if(uri != null) {
					scheme = uri.getScheme();
					// If parsing gives null, isAppUri keeps the value computed for about:blank at
					// the top of the method.
					isAppUri = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
				}
				if(isAppUri) {
					handleUrlOverride(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}
				// True stops the WebView from actually going to about:blank.
				return true;
			}
			
			// Ordinary URLs are recorded and loaded by the WebView itself.
			lastUrl = urlString;
			return false;
		}
		
		/**
		 * Used on API 24 and later, where the request already carries a parsed Uri; older devices
		 * call the String variant below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
			// A null or empty URL is consumed without loading anything, and lastUrl takes that
			// value.
			if(overrideUrl == null || overrideUrl.equals("")) {
				lastUrl = overrideUrl;
				return true;
			}
			Uri uri = Uri.parse(overrideUrl);
			return handleUrlOverride(view, uri);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (Html95002.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(Html95002.this.refreshItem);
			}
			// Writes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
	}
	
	/**
	 * Handles Web SQL storage quota requests and geolocation prompts for pages in the WebView.
	 */
	private final class PageChromeClient extends WebChromeClient {
		
		
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Answers with retain false, so the WebView does not remember the decision and asks again.
		 * With both permissions already granted it allows at once; otherwise it parks the callback
		 * and either requests the permissions directly or first shows a rationale dialog.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if(!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			final int hasFineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html95002.this, Manifest.permission.ACCESS_FINE_LOCATION);
			final int hasCoarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html95002.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			
			if(hasFineLocation == PackageManager.PERMISSION_GRANTED && hasCoarseLocation == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// With no rationale needed for either permission, the system request is made straight
			// away; its answer arrives in onRequestPermissionsResult.
			if(!ActivityCompat.shouldShowRequestPermissionRationale(Html95002.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95002.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Html95002.this, locationPermissions, 1);
				return;
			}
			
			String explanation = getString(R.string.location_permission_request);

			// OK starts the system request, whose result is handled in onRequestPermissionsResult;
			// Cancel denies the parked prompt.
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html95002.this, locationPermissions, 1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;

					}
				}
			};
			// Dismissing the dialog by back or outside touch also counts as a denial, so the page
			// is not left waiting for an answer.
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};
			new android.support.v7.app.AlertDialog.Builder(Html95002.this).setMessage(explanation)
					.setPositiveButton(android.R.string.ok, onClickListener)
					.setNegativeButton(android.R.string.cancel, onClickListener)
					.setOnCancelListener(onCancelListener)
					.create().show();
		}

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
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 *  Override to set custom class names for the parent activities of this activity.
	 */
	public String[] getParentClassNamesArray() { 
		// Reads the parent class names from a string-array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * One static ParentChecker is shared by every instance of this activity.
	 */
	private static ParentChecker activityHelper = new ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	} 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95002_activity_title);
		// Must run before onResume and onPageFinished call CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points database storage at the app's private databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content uses compatibility mode and third-party cookies are
		// accepted; earlier versions keep the WebView defaults.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Plugins are switched on only above API 7 (ECLAIR_MR1).
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is first offered to any app that views the URL with its MIME type; if none
		// exists it falls back to IntentHelper.openUrl with the URL alone, and if that also fails
		// a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Determine which page should be loaded
		String nav = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, which the check below handles.
			nav = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// Load the content into the webview
		if (savedInstanceState == null && nav != null && !nav.equals("")) {
			String url = "file:///android_asset/Html95002" + nav;
			webView.loadUrl(url);
		} else {
			// Saved WebView state is used when the activity is recreated; on a fresh start the
			// extra takes precedence.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// With no extra and no saved state, the start page comes from a string resource.
				webView.loadUrl(getString(R.string.Html95002_webview_content));
			}
		}

		// Setup the Ad Layout
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a load started before the menu existed, the indicator missed onPageStarted and is
		// shown here instead.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad(); 
		// Repeats the ad load from onCreate when the base class signals a delayed load.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; only at the first page does the key reach the
	    // base handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (webView.canGoBack()) {
	            webView.goBack();
	            return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if(webView != null) {
				// Reloading fires onPageStarted again, which shows the loading indicator.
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
		// Pauses the WebView and stops cookie syncing; onResume undoes both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a result for request code 1 with a parked prompt is handled here; anything else
		// goes to the base class.
		if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result array (an interrupted request) counts as denied, and one denial among
		// the results denies the whole prompt, e.g. {GRANTED, DENIED} gives false.
		boolean allGranted = false;
		if(grantResults.length > 0) {
			allGranted = true;
			for(int permissionResult : grantResults) {
				if(permissionResult != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}
		// Answers the parked prompt and then clears it, so a later result with nothing parked
		// falls through to the base class.
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView history so onCreate can restore it when the activity is recreated.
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

}
