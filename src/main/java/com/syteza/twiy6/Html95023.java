/*
 * Shows pages bundled in the app's asset folder inside a WebView in a toolbar activity, and hands
 * taps on non-web links to other apps through intents. onCreate sets up the WebView and attaches
 * two clients: a chrome client for storage quota and geolocation prompts, and a view client that
 * decides for each URL whether to load it in place or hand it off. It then loads a page taken from
 * the launching intent, the saved state or a string resource. Page start and finish callbacks
 * toggle the pageLoading flag and the refresh action view, which onCreateOptionsMenu also reads
 * because the menu can be built after loading began. A geolocation request keeps its callback and
 * origin in fields until onRequestPermissionsResult answers it under request code 1.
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

public class Html95023 extends AndromoActivity
{

	//
	// Private methods
	//
	private void invokeWebViewMethod(String name)
	{
		// Looks up a public no-argument WebView method by name through reflection and calls it on
		// the current view. A missing method or a failed call is ignored, so onPause and onResume
		// carry on either way.
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			
			catch (NoSuchMethodException e) { }
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }
		}
	}

	private static boolean staysInDirectory(String url)
	{
		String path = Uri.parse(url).getPath();
		if (path == null) { return false; }
		for (String segment : path.split("[/\\\\]"))
		{
			if ("..".equals(segment.trim())) { return false; }
		}
		return true;
	}

	protected final void startRefreshAnimation()
	{
		// Does nothing until onCreateOptionsMenu has stored the item. That is why that method
		// replays this call when a page is already loading.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Html95023_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//
	// Public methods
	//
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95023_activity_title);
		// The sync manager is created here because onResume, onPause and onPageFinished all reach
		// it through getInstance, which needs this instance to exist first.
		CookieSyncManager.createInstance(this);
		this.webView = (WebView)this.findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ArchiveWebChromeClient());
		// The chrome client checks the same flag before granting any origin, so the setting and
		// the prompt handler stay in step.
		if (this.geolocationEnabled) { this.webView.getSettings().setGeolocationEnabled(true); }
		this.webView.setWebViewClient(new ArchiveWebViewClient());

		// Enable JavaScript
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);  
		// Enable database storage
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data folder, built from the package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// Enable mixed HTTP and HTTPS by default
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode and third-party cookies are set only on API 21 and later, where
			// these calls exist.
			this.webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(this.webView, true);
		}

		// Enable plugins if supported
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { this.webView.getSettings().setPluginState(WebSettings.PluginState.ON); }

		// Enable zooming in/out (optional)
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden. With zoom
		// on, pages also honour a wide viewport and start zoomed out to fit.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Enable downloads
		this.webView.setDownloadListener(new DownloadListener() {
		   @Override
		   public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		      // A download is first offered to any app that views the URL with the reported MIME
		      // type. If none exists, IntentHelper opens the bare URL, and the toast appears only
		      // when that also finds no app.
		      Intent i = new Intent(Intent.ACTION_VIEW);
		      i.setDataAndType(Uri.parse(url), mimetype);
		      try
		      {
		    	  Html95023.this.startActivity(i);
		      }
		      
		      catch (ActivityNotFoundException e)
		      {
		    	  // Open the URL by way of an intent
		    	  try
		    	  {
		    	      IntentHelper.openUrl(Html95023.this.webView.getContext(), url);
		    	  }
		    	  catch (ActivityNotFoundException e2)
		    	  {
		    	      Toast.makeText(Html95023.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    	  }
		      }
		   }
		});

		// getStringExtra yields null when the extra is absent, so the checks below treat both null
		// and empty as no request.
		String pageToLoad = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			pageToLoad = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		
		// Check if we have a selected page
		String baseDirectory = "file:///android_asset/" + "Html95023";
		if (savedInstanceState == null && pageToLoad != null && !pageToLoad.equals("") && staysInDirectory(baseDirectory + pageToLoad))
		{
			// Load page relative to the base directory
			this.webView.loadUrl(baseDirectory + pageToLoad);
		}
		
		// Check we have data previously saved
		else if (savedInstanceState != null)
		{
			// Runs whenever the activity is recreated. It restores the history written by
			// onSaveInstanceState.
			this.webView.restoreState(savedInstanceState);
		}
		
		// Otherwise load the main page
		else
		{
			// Load the main page
			this.webView.loadUrl(this.getString(R.string.Html95023_webview_content));
		}

		// Ad Display
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept for the page callbacks, which skip expanding or collapsing it while it
		// is still null.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) { startRefreshAnimation(); }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		// Uses the same container and placement as onCreate, so a delayed load fills the same
		// slot.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back first walks the WebView's history. The key reaches the base class only when there
	    // is no earlier page.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.refresh) {
			// Returning true marks the refresh item as handled even when there is no WebView.
			if (webView != null) { webView.reload(); }
			return true;
		}

        return super.onOptionsItemSelected(item);
    }

	@Override
    protected void onPause()
    {
    	super.onPause();
		
		// Pauses the WebView along with the activity; onResume reverses this.
		invokeWebViewMethod("onPause");
		
		// Cookie syncing stops while the activity is in the background and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 1 is the code the chrome client uses for its location request. Results for code
			// 1 with no pending callback still go to the base class.
			case 1: // geolocation permission request
				if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
					// An empty result array counts as denied, so a location grant needs at least
					// one result and every result granted.
					boolean allPermissionsGranted = grantResults.length > 0;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							allPermissionsGranted = false;
							break;
						}
					}
					// The third argument false means the WebView does not retain the answer for
					// later visits. Clearing the pair afterwards stops a later result from
					// answering the same prompt twice.
					this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allPermissionsGranted, false);
					this.pendingGeoCallback = null;
					this.pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
    protected void onResume()
    {
		super.onResume();
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
    }
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Writes the back/forward history into the bundle. onCreate restores it from there instead
		// of loading a page.
		this.webView.saveState(bundle);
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
		setContentView(R.layout.webview_main);
	}

	//
	// Protected data members
	//
	WebView webView;
	MenuItem refreshMenuItem;
	int unusedCounter = -1;

	/**
	 * Fine and coarse location are always requested together, matching the check that both are
	 * held.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ParentChecker andromoHelper = new ParentChecker();

	private int pendingRequestCode = -1;

	// If true, tapped links other than http ones are opened by way of an intent
	// instead of inside the WebView.
	private boolean handleExternally = false;

	/**
	 * Set in onPageStarted and cleared in onPageFinished. A menu created mid-load uses it to start
	 * the refresh animation.
	 */
	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Pending geolocation callback - used for permissions
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Set together with pendingGeoCallback while a permission request or its rationale dialog is
	 * open.
	 */
	private String pendingGeoOrigin = null;

	private final class ArchiveWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		                                    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimated size whatever the current or total use; for
			// example, an estimate of 5 MB yields a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// When the feature is on, an origin is granted at once only if the app already holds
			// both location permissions. Otherwise the callback is parked and permission is asked
			// for, with a rationale dialog first when the system says one is due.
			if (Html95023.this.geolocationEnabled) {
				// Check if the appropriate permissions have been granted to the app
				if (ContextCompat.checkSelfPermission(Html95023.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html95023.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Set-up a callback so we can use it later
					Html95023.this.pendingGeoCallback = callback;
					Html95023.this.pendingGeoOrigin = origin;

					// Check if we should show a reason for the permission
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95023.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95023.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = Html95023.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 is the value onRequestPermissionsResult
										// matches to answer the parked callback.
										ActivityCompat.requestPermissions(Html95023.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining in the dialog refuses the origin without
										// asking the system for permission.
										Html95023.this.pendingGeoCallback.invoke(Html95023.this.pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog any other way refuses the origin, the same
								// as the cancel button.
								Html95023.this.pendingGeoCallback.invoke(Html95023.this.pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95023.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html95023.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation off, every origin is refused and the answer is not retained.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Returns false from a navigation to let the WebView load it and true to claim it. It records
	 * the last URL so that an about:blank load following a handed-off link can be replayed.
	 */
	private final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * Holds the most recent URL seen by handleUrl or its helpers. Its scheme is read when
		 * about:blank arrives.
		 */
		String lastUrl = "";

		// Private methods
		private boolean launchIntent(String action, Uri uri, int errorMessageId)
		{
			// The URL is recorded before launching so that a following about:blank sees it even if
			// the launch fails. A failure shows the given message unless the id is 0, and returns
			// false.
			this.lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				Html95023.this.startActivity( intent );
				return true;
			}

			catch (Exception e)
			{
				if (errorMessageId != 0)
				{
					Toast.makeText(Html95023.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		private boolean launchUriIntent(Uri uri, String scheme)
		{
			// Unlike launchIntent, the intent comes from IntentHelper.createIntent with the
			// scheme, and failures always show the generic no-app message.
			this.lastUrl = uri.toString();
			try
			{
				Intent intent =  IntentHelper.createIntent(uri, scheme);
				Html95023.this.startActivity( intent );
				return true;
			}

			catch (Exception e)
			{
				Toast.makeText(Html95023.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		/**
		 * The branch order decides the outcome. App links come first, then phone, SMS, mail, map,
		 * market and video schemes, then the external catch-all, the asset webkit URL,
		 * about:blank, and finally everything else, which loads in place. Each hand-off branch
		 * returns true even if the launch failed.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			// Check for sms (or maybe other) URI schemes
			String scheme = uri.getScheme();

			// Look at the URI in string form
			String uriString = uri.toString();

			boolean reroutedUrl = false;
			// Andromo links are opened by the app itself
			if (UriUtils.isAppLink(uri))
			{
				if ( ! IntentHelper.openAppLink(Html95023.this, uri) )
				{
					Toast.makeText(Html95023.this.getApplicationContext(), Html95023.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}

			// Phone links open the dialer
			else if ("tel".equals(scheme))
			{
				// A phone link is turned into a dial URI for ACTION_DIAL, which opens the dialer
				// with the number rather than placing the call.
				Uri dialerUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432 );
				launchIntent(Intent.ACTION_DIAL, dialerUri, R.string.dialer_not_available);
				return true;
			}
			else if ( (! Html95023.this.handleExternally) && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// This branch is reached only while handleExternally is false; otherwise SMS links
				// fall through to the external catch-all below.
				Uri smsUri = IntentFactory.prepareUri(uri, 5432 );
				this.launchUriIntent(smsUri, scheme);
				return true;
			}
			
			else if ("mailto".equals(scheme))
			{
				Uri mailUri = IntentFactory.prepareUri(uri, 5418 );
				launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}

			else if ("geo".equals(scheme))
			{
				Uri mapUri = IntentFactory.prepareUri(uri, 5418 );
				launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			else if ("market".equals(scheme))
			{
				Uri marketUri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri( uri, 5383 ), R.string.no_app_found_to_open_url);
				return true;
			}

			else if (Html95023.this.handleExternally)
			{
				// URIs that UriUtils.shouldLoadInWebView accepts still load in place. Anything
				// else is converted by IntentFactory.toExternalUri and opened by intent. If
				// another exception escapes, the toast names the converted URI when one exists and
				// the original otherwise, and every path except loading in place returns true.
				Uri newUri = null;
				String newUriString = null;
				try
				{
					// Check we don't just have a normal http/https URI
					if (UriUtils.shouldLoadInWebView(uri)) { lastUrl = uriString; return false; }
					newUri = IntentFactory.toExternalUri(uri);
					newUriString = newUri.toString();
					// Open by way of intent
					try { IntentHelper.openUrl(view.getContext(), newUriString); }
					
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(Html95023.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = newUriString;
					return true;
				}

				catch (Exception e)
				{
					if (UriUtils.shouldLoadInWebView(uri))
					{
						Toast.makeText(
								Html95023.this.getApplicationContext(),
								Html95023.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						// Do we have a valid URI?
						if (newUri != null)
						{
							Toast.makeText(Html95023.this.getApplicationContext(), Html95023.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUriString;
							return true;
						}
						
						// Treat as a normal URI
						else
						{
							Toast.makeText(
									Html95023.this.getApplicationContext(),
									Html95023.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				lastUrl = uriString;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(uriString))
			{
				// This exact asset URL is always left for the WebView to load.
				return false;
			}
			else if("about:blank".equalsIgnoreCase(uriString))
			{
				// Parse the former URL to determine the scheme
				Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					// A blank page right after a handed-off link with one of these schemes replays
					// that link through handleUrl. After any other link, lastUrl is reloaded
					// instead, so the blank page itself never loads.
					if ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme))
					{
						reroutedUrl = true;
					}
				}

				// about:blank following a link with one of the schemes above: handle that link
				// again instead of loading it into the WebView.
				if (reroutedUrl)
				{
					this.handleUrl(view, lastUri);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			else
			{
				// Any other URL is remembered and left for the WebView to load.
				lastUrl = uriString;
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
			// Do nothing for this implementation
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); }

			// Flushes cookies to storage once each page completes, after the refresh view is
			// collapsed.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			// Shows the loading animation at once if the menu exists. Otherwise pageLoading lets
			// onCreateOptionsMenu start it later.
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@SuppressWarnings("deprecation")
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later the request-based overload is called and forwards the request's
			// URL. Earlier versions call the string overload below.
			return this.handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			if( (url != null) && ( ! url.equals("") ) )
			{
				// Only non-empty URLs reach handleUrl. A null or empty URL is claimed with true,
				// so nothing loads, and is still recorded as lastUrl.
				return this.handleUrl(view, Uri.parse(url));
			}
			
			lastUrl = url;

			return true;
		}
	}

}
