/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether a URL loads in place or
 * goes to another app. onCreate wires up a chrome client that handles storage quota and
 * geolocation prompts, a WebViewClient that routes URLs, and a download listener. It then opens a
 * page named by the launching intent, restores saved state, or loads the configured content URL.
 * Page start and finish callbacks share the loading flag and refreshMenuItem to drive a refresh
 * spinner. Geolocation prompts park their callback in fields until onRequestPermissionsResult
 * answers them, and the lifecycle methods pause and resume the WebView and cookie syncing.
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
import com.syteza.htmlarchive.*;

public class Html95140 extends AndromoActivity {

		
	WebView webView;
	private int lastErrorCode = -1;
	/**
	 * When true, links not handled by a scheme branch are sent to other apps unless
	 * UriUtils.shouldLoadInWebView accepts them, and sms/smsto links skip their own branch.
	 */
	private boolean openExternally = false;	
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every site prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Null until the options menu is inflated. Its action view is expanded while a page loads and
	 * collapsed when it finishes.
	 */
	MenuItem refreshMenuItem;
	int pendingMenuId = -1;

	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
	/**
	 * Location is granted to a page only when both the fine and the coarse permission are held.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};	
	/**
	 * Together with pendingGeoOrigin, holds an open WebView geolocation prompt while the
	 * permission dialog or system request is outstanding.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static ParentChecker parentChecker = new ParentChecker();

	private final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimated need, so an estimate of 1 MB yields a 2 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Denies without remembering the choice (retain false), so the WebView asks again on
			// the next request.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Both permissions already held, so the origin is allowed straight away without any
			// dialog.
			if (ContextCompat.checkSelfPermission(Html95140.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && 
					ContextCompat.checkSelfPermission(Html95140.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// Stored first because the system delivers the answer later, to the activity's
			// onRequestPermissionsResult, which needs both values.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// The explanatory dialog appears only when the system says a rationale should be
			// shown. OK starts the real request, while Cancel or dismissing the dialog denies the
			// origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html95140.this, locationPermissions[0]) || 
					ActivityCompat.shouldShowRequestPermissionRationale(Html95140.this, locationPermissions[1])) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html95140.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}

				};
				DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}

				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95140.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogOnClickListener)
				.setNegativeButton(android.R.string.cancel, dialogOnClickListener)
				.setOnCancelListener(dialogOnCancelListener);
				builder.create().show();
			} else {
				ActivityCompat.requestPermissions(Html95140.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
			}
		}

	}
	
	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or handed off. An about:blank navigation replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)	{

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag, stops the spinner and flushes cookies to storage once the
			// page is done.
			loading = false;
			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}		

		/**
		 * API 24+ overload. Both overloads feed the same routing method, so behaviour matches
		 * across versions.
		 */
		@SuppressWarnings("unused")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}

		/**
		 * Returns true only if an activity started. Any exception shows the given message unless
		 * the id is 0. lastUrl is recorded before the attempt so an about:blank replay can retry
		 * it.
		 */
		private boolean launchIntent(String action, Uri uri, int notFoundResourceId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (notFoundResourceId != 0)
					Toast.makeText(getApplicationContext(), notFoundResourceId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Builds a scheme-specific intent via IntentHelper. On failure it shows a generic "no app
		 * found" message and returns false.
		 */
		private boolean openIntentUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {					
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Follows the WebViewClient contract: true means the navigation was handled here and the
		 * WebView will not load it, false lets the WebView load it. Checks run in order: app
		 * links, special schemes, external mode, the asset root, about:blank, then the default.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{		
			String scheme = uri.getScheme();
			String uriStr = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95140.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();		    			
				return true;
			}

			if ("tel".equals(scheme)) {
				// Always returns true even if no dialer exists. The toast inside launchIntent is
				// the only feedback.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Reached by every URL not matched above, such as http links. Each one either stays in
			// the WebView or is converted and opened elsewhere, and all failures still return true
			// so the WebView never loads it.
			if (openExternally) {
				String newUrl = null;
				Uri newUri = null;

				try {

					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = uriStr;
						return false;
					}

					newUri = IntentFactory.toExternalUri(uri);
					newUrl = newUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), newUrl);
					} catch (ActivityNotFoundException exception) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = newUrl;
					return true;

				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriStr;
						return true;
					}

					if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

					lastUrl = uriStr;
					return true;
				}
			}

			// The asset folder root loads in place and does not replace lastUrl.
			if ("file:///android_asset/webkit/".equals(uriStr)) {
				return false;
			}

			if ("about:blank".equalsIgnoreCase(uriStr)) {
				Uri lastUri = Uri.parse(lastUrl);

				String lastScheme = "";
				if (lastUri != null)
					lastScheme = lastUri.getScheme();

				if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
					handleUrlOverride(view, lastUri);
					return true;
				}
				view.loadUrl(lastUrl);
				return true;		    		
			}

			// Default case: remember the URL and let the WebView load it.
			lastUrl = uriStr;
			return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed with true, so the WebView does nothing, and lastUrl
			// takes that value.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}
	}
	

	/**
	 * Downloads are first offered to any app that views the MIME type. If none exists, the URL is
	 * opened through IntentHelper, and a toast shows if that also finds no app.
	 */
	private final class MyWebViewDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), mimetype);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				try {
					IntentHelper.openUrl(webView.getContext(), url);
				} catch (ActivityNotFoundException exception) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. Reflection failures
	 * are swallowed, so a missing method is a no-op, and a null webView does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) return;
		try {
			java.lang.reflect.Method m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException nse) {	    		
		} catch (IllegalAccessException iae) {	    		
		} catch (java.lang.reflect.InvocationTargetException www) {
		}	    	
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Expands the refresh item's action view as a busy indicator. It does nothing before the menu
	 * exists, which is why onCreateOptionsMenu re-checks loading.
	 */
	protected final void showLoadingIndicator()	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95140_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95140_activity_title);

		// The sync manager must exist before the getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);	    	
		webView.getSettings().setDatabaseEnabled(true);	    	
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// API 21+ only: allows mixed HTTP/HTTPS content in compatibility mode and accepts
		// third-party cookies for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Built-in zoom with hidden on-screen controls leaves pinch zoom as the only way to zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);			
		webView.setDownloadListener(new MyWebViewDownloadListener());

		String pageURL = getString(R.string.Html95140_webview_content);

		String page = "";	    	
		Intent launchIntent = getIntent();
		if (launchIntent != null)
			page = launchIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		if (savedInstanceState == null && page != null && !page.equals("")) {
			pageURL = "file:///android_asset/Html95140" + page;
			webView.loadUrl(pageURL);
		} else if (savedInstanceState != null)	{
			webView.restoreState(savedInstanceState);	    		
		} else {	    		
			webView.loadUrl(pageURL);
		}

		// Puts an ad in the content layout's default placement. onDelayedAdLoad repeats the same
		// call.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);				
		// If a page began loading before the menu existed, onPageStarted found no item, so the
		// indicator is shown here instead.
		if (loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {	    		    	
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when no history
		// remains.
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
		// Pauses the WebView and cookie syncing while in the background. onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case LOCATION_PERMISSION_REQUEST_CODE:
			// Ignores results that have no open prompt waiting for them.
			if (pendingGeoCallback == null || pendingGeoOrigin == null) break;
			boolean allowed = true;
			// Allowed only if results exist and every one is granted. For example [GRANTED,
			// DENIED] gives false, and an empty array, as from an interrupted request, also
			// denies.
			if (grantResults.length > 0) {		    			
				for(int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;		    				
					}
				}
			} else {
				allowed = false;
			}		    		

			// Answers the WebView, then clears both fields so a later result cannot answer the
			// same prompt twice.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
			return;
		}		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}	

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Checks through the shared static parentChecker, passing "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		// Saves WebView history for restoreState in onCreate after recreation.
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
        // The layout must provide webView1 and contentAdLayout, which onCreate and the ad loader
        // look up.
        setContentView(R.layout.webview_main);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	

}
