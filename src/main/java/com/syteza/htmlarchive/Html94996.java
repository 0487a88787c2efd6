package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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

/**
 * Activity that displays HTML content in a WebView.
 */
public class Html94996 extends AndromoActivity {
	
	// ================================================================================================================
	// Variables
	// ================================================================================================================
	
	/** View in which this activity's web content is displayed. */
	WebView webView;
	
	/** Menu item for refreshing the web page. */
	MenuItem refreshItem;
	
	int pageIndex = -1;
	
	private int lastIndex = -1;
	
	/** True if non-standard URI schemes are handled by the custom scheme handling below. */
	private boolean customSchemeHandling = false;
	
	/** True if the WebView is currently loading a web page. */
	private boolean loading = false;
	
	/** True if the WebView is allowed to enable the navigator.geolocation API. */
	private boolean geolocationEnabled = false;
	
	/** True if zooming is enabled for this WebView. */
	private boolean zoomEnabled = true;
	
	/** Callback used when an origin requests location access. */
	private GeolocationPermissions.Callback geoCallback = null;
	
	/** Origin that initially requested location access. */
	private String geoOrigin = null;
	
	/** Helper class for checking the parent activities hierarchy. */
	private static ParentChecker helper = new ParentChecker();
	
	private static String[] permissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	
	// ================================================================================================================
	// Methods
	// ================================================================================================================


	
	/**
	 * Invokes a method belonging to the WebView class, using reflection.
	 * @param methodName name of the method to invoke.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod with no parameter types finds only a public no-argument method. Any
				// lookup or invocation failure is swallowed, so the call does nothing where the
				// method is absent.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException ex) {
			} catch (IllegalAccessException ex) {
			} catch (InvocationTargetException ex) {
			}
		}
	}
	
	/**
	 * Displays the loading animation, if the refresh menu item exists.
	 */
	protected final void showLoading()
	{
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Html94996_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}
	

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return this.helper.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setToolbarTitle(R.string.Html94996_activity_title);
		
		// Set up cookie synchronization for the WebView.
		CookieSyncManager.createInstance(this);
		
		this.webView = (WebView)this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new PageChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new PageWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, so for package p it becomes
		// "/data/data/p/databases/".
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		// Allow mixed content in compatibility mode and third-party cookies (Android 5.0+).
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives zoom, overview mode and the wide viewport together. The on-screen
		// controls stay hidden, leaving pinch zoom only.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(
				String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Downloads are handed to another app by URL and MIME type. If no activity
				// matches, the URL is opened through IntentHelper instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(Html94996.this.webView.getContext(), url);
					} catch (ActivityNotFoundException ex2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String webPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			String navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
			// An empty extra is treated the same as a missing one.
			if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
				webPage = navigationPage;
			}
		}

		// A navigation page from the intent is used only on a fresh start. A recreated activity
		// restores its saved WebView state, and the default content resource loads only on a fresh
		// start without a page.
		if (webPage == null || webPage.equals("")) {
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				webPage = this.getString(R.string.Html94996_webview_content);
				this.webView.loadUrl(webPage);
			}
		} else {
			webPage = "file:///android_asset/Html94996" + webPage;
			this.webView.loadUrl(webPage);
		}
		
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    // The item is kept so the page callbacks can toggle the animation. A page may start
	    // loading before the menu exists, so the loading flag is replayed here.
	    this.refreshItem = menu.findItem(R.id.refresh);
	    
	    // If we're in the middle of loading a page, display the loading animation.
	    if (this.loading) {
	    	this.showLoading();
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
    protected void onDestroy()
	{
    	super.onDestroy();
	}

	/**
	 * Handles back keypresses on the WebView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back first steps through the WebView history. The activity handles the key only when no
	    // earlier page remains.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
	    	this.webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		if (id != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		
		if (this.webView != null) {
			this.webView.reload();
		}
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		this.invokeWebViewMethod("onPause");
		// CookieSyncManager.getInstance depends on createInstance having run in onCreate. Syncing
		// stops while the activity is paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
		// Request code 1 matches the code passed to every requestPermissions call in this class.
		// Both geo fields are set only while a page's location prompt is waiting, so any other
		// result goes to the superclass. An empty grantResults array counts as a denial. Every
		// entry must be granted, because both location permissions are required.
		if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			this.geoCallback.invoke(this.geoOrigin, granted, false);
			// Clearing the pending callback and origin means a later result with code 1 cannot
			// answer the same page twice.
			this.geoCallback = null;
			this.geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();

		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saves the back/forward history that onCreate restores when the activity is
		// recreated.
		this.webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.webview_main);
	}


	// ================================================================================================================
	// Private Classes
	// ================================================================================================================


	/**
	 * Handles actions performed within the WebView's web content.
	 */
	private final class PageWebViewClient extends WebViewClient
	{
		/** Last partially-loaded URL. */
		String lastUrl = "";
		
		/**
		 * Launches an activity to handle a specified URI.
		 * @param uri URI to open.
		 * @param scheme name of the URI's scheme.
		 * @return True if a suitable activity was found, otherwise False.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			// The URL is recorded before launching, as in startActivityForUri.
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html94996.this.startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Handles processing of a URI format that expects to be opened
		 * by another application, such as maps, mail, phone, and so on.
		 * @param view WebView that's handling the URI.
		 * @param uri URI to be processed.
		 * @return True if the URI was handled, otherwise False.
		 */
		private boolean routeUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Handle internal app links first.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html94996.this, uri)) {
					String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}
			
			// Handle dials
			if ("tel".equals(scheme)) {
				// The return value of startActivityForUri is ignored, so tel links are consumed
				// even when no dialer exists.
				this.startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			
			// Handle SMS links, unless a custom scheme handler is in use
			if (!Html94996.this.customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				this.launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			
			// Handle mailto links
			if ("mailto".equals(scheme)) {
				this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			// Handle geolocation links
			if ("geo".equals(scheme)) {
				this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			// Handle market links
			if ("market".equals(scheme)) {
				this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// Handle YouTube links
			if ("vnd.youtube".equals(scheme)) {
				this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Handle custom URI schemes
			if (Html94996.this.customSchemeHandling) {
				Uri externalUri = null;
				String uriString = null;
				try {					
					// If it's a native scheme, don't override
					if (UriUtils.shouldLoadInWebView(uri)) {
						this.lastUrl = url;
						return false;
					}

					// Convert the URI before opening it.
					externalUri = IntentFactory.toExternalUri(uri);
					uriString = externalUri.toString();
					
					try {
						IntentHelper.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					this.lastUrl = uriString;
					return true;
				} catch (Exception ex) { }
				
				// If we make it this far, we failed to load the original or altered URI - try to display the reason.
				String message;
				if (UriUtils.shouldLoadInWebView(uri)) {
					// Display the native URI scheme in the error message.
					scheme = UriUtils.toDisplayString(uri);
					message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(scheme));
				} else if (externalUri != null) {
					// The original URI was converted, but couldn't be opened.
					message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri));
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					this.lastUrl = uriString;
					return true;
				} else {
					// Display the original URI in the error message.
					message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
				}
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				this.lastUrl = url;
				return true;
			} else {
				// Let the WebView load this asset URL itself.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}

				// When "about:blank" is loaded, route the last URL again if its scheme is handled here,
				// otherwise reload it.
				if ("about:blank".equalsIgnoreCase(url)) {
					boolean shouldHandle = false;
					Uri orguri = Uri.parse(this.lastUrl);
					if (orguri != null) {
						scheme = orguri.getScheme();
						if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) ||
							"market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) ||
							"smsto".equals(scheme)) {
							shouldHandle = true;
						}
					}

					if (shouldHandle) {
						this.routeUrl(view, orguri);
					} else {
						view.loadUrl(this.lastUrl);
					}
					return true;
				}
			}

			// Let the WebView load the URL itself.
			this.lastUrl = url;
			return false;
		}
		
		/**
		 * Starts an activity that's configured to handle the specified URI.
		 * @param action name of the Intent action to pass.
		 * @param uri URI to pass to the launched activity.
		 * @param errorResId resource ID of the error message to display, if no activities can handle the URI.
		 * Pass in zero if no error message should be displayed.
		 * @return True if the activity was launched successfully, otherwise False.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorResId) {
			// The URL is recorded before the attempt, so an about:blank replay repeats it even
			// after a failure. An errorResId of zero suppresses the toast.
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html94996.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorResId != 0) {
					Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Hide the loading animation
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Display the loading animation
			loading = true;
			// showLoading does nothing until onCreateOptionsMenu has set refreshItem.
			showLoading();
		}
		
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// This API 24+ overload shares routing with the String overload. Returning true
			// consumes the URL, and false lets the WebView load it.
			return this.routeUrl(view, request.getUrl());
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// An empty URL is consumed without loading anything.
			if (url == null || url.equals("")) {
				// lastUrl takes the null or empty value as it is.
				this.lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return this.routeUrl(view, uri);
		}
    }
    
    /**
     * Handles customized client-side web content events.
     */
    private final class PageChromeClient extends WebChromeClient
	{
        /**
         * Increases the quota of a database, if it exceeds the current limit.
         * @param url URL of the web site.
         * @param databaseIdentifier path to the database file.
         * @param currentQuota current size of the database, in bytes.
         * @param estimatedSize estimated size to which the database must be expanded.
         * @param totalQuota current total quota of all databases used by the origin site.
         * @param quotaUpdater callback to execute, allowing the quota of the database to be increased.
         */
		@Override
		public void onExceededDatabaseQuota(			 
			 String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
            // The quota is set to twice the estimated size, leaving room to grow. For example, an
            // estimate of 1,000,000 bytes grants 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		/**
		 * Handles location access requests by the application.
		 * This is only called when the geolocation API is active.
		 * @param origin URI that's requesting location access.
		 * @param callback object that can receive the user's location access response.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// The chrome client checks the same flag that enables the WebView geolocation setting
			// in onCreate. When the flag is off, the page is refused without any permission
			// prompt.
			if (Html94996.this.geolocationEnabled) {
				// Both fine and coarse location must already be granted to answer the page at
				// once.
				if (ContextCompat.checkSelfPermission(Html94996.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html94996.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The app already has the correct permissions.
					callback.invoke(origin, true, false);
				} else {
					// The app needs to request additional permissions.
					Html94996.this.geoCallback = callback;
					Html94996.this.geoOrigin = origin;

					// Show an explanation to the user asynchronously, if necessary.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html94996.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html94996.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String prompt = getString(R.string.location_permission_request);
						// A single listener serves both buttons and switches on which one was
						// pressed. Any other button value does nothing.
						DialogInterface.OnClickListener onClick = (DialogInterface dialog, int which) -> {
							switch (which){
							case Dialog.BUTTON_POSITIVE:
								 // The request code must stay 1 to match the check in
								 // onRequestPermissionsResult.
								 ActivityCompat.requestPermissions(Html94996.this, permissions, 1);
								 break;
                            case Dialog.BUTTON_NEGATIVE:
								 // Choosing the negative button or cancelling the dialog denies
								 // the page without asking the system. The false third argument
								 // means the WebView does not remember the choice, so the origin
								 // asks again next time.
								 Html94996.this.geoCallback.invoke(Html94996.this.geoOrigin, false, false);
								 break;
							}
						};
						DialogInterface.OnCancelListener onCancel = (DialogInterface dialog) -> {
							Html94996.this.geoCallback.invoke(Html94996.this.geoOrigin, false, false);
						};
						new android.support.v7.app.AlertDialog.Builder(Html94996.this)
							.setMessage(prompt)
							.setPositiveButton(android.R.string.ok, onClick)
							.setNegativeButton(android.R.string.cancel, onClick)
							.setOnCancelListener(onCancel)
							.create()
							.show();
					} else {
						ActivityCompat.requestPermissions(Html94996.this, permissions, 1);
					}
				}
			} else {
				// Geolocation is disabled; deny the request.
				callback.invoke(origin, false, false);
			}
		}
		
	}

}
