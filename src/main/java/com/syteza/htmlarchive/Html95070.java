/*
 * Shows web pages in a WebView that starts on a bundled asset page, a restored history or a
 * default content URL, with JavaScript, storage, zoom and cookie settings applied in onCreate. The
 * activity owns the WebView and the refresh menu item. The nested view client sets and clears the
 * shared loading flag as pages start and finish, and that flag drives the refresh animation. Link
 * clicks pass through handleUrlOverride, which either hands special schemes to other apps as
 * intents or returns false so the WebView loads the URL itself. When a page asks for geolocation,
 * the request is answered at once or after a runtime permission request. In the second case the
 * callback and origin wait in fields until onRequestPermissionsResult uses them.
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

public class Html95070 extends AndromoActivity
{	
 	int selectedIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	
	private int pendingIndex = -1;
    
	/**
	 * When true, sms and smsto links lose their own branch in handleUrlOverride, and every URL not
	 * matched by an earlier branch goes through the generic external-URI branch.
	 */
	private boolean customSchemeHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the refresh animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer in
     * onGeolocationPermissionsShowPrompt; while false, every page prompt is answered with a
     * denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One value drives zoom support, built-in zoom gestures, overview mode and the wide viewport
     * in onCreate.
     */
    private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's geolocation callback while a permission request or rationale dialog is
	 * open; onRequestPermissionsResult invokes it and then resets both fields to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Always requested with request code 1, the code that onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
	/**
	 * Looks up a public no-argument WebView method by name and calls it, so onPause and onResume
	 * can forward lifecycle calls. A missing method, an access failure or an exception thrown
	 * inside the method is swallowed, and a null webView makes the call do nothing.
	 */
	private void invokeWebViewMethod(String method)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(method).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    
	/**
	 * Expands the refresh item's action view to act as the loading indicator; does nothing until
	 * onCreateOptionsMenu has stored the item.
	 */
	protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = getString(R.string.Html95070_activity_title);
		
		return title;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		String type = "HTML Archive";
		
		return type;
	}
 	
	@Override
	protected boolean getHandleCustomWindowColor()
	{	
		boolean handle = false;
		
		return handle;
	}
	

	@Override
	public String[] getParentClassNamesArray()
  	{
  	    return getResources().getStringArray(com.syteza.htmlarchive.R.array.activity_000_classes);
  	}

	@Override
	protected boolean isDetailActivity()
	{		
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{		
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{		
		return true;
	}
	

	@Override 
    public void onBackPressed() 
    {		
		super.onBackPressed();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{				
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95070_activity_title);
		
		// The CookieSyncManager instance must exist before getInstance is called in onPause,
		// onResume and onPageFinished.
		CookieSyncManager.createInstance(this);
 	
		webView = (WebView)findViewById(com.syteza.htmlarchive.R.id.webView1);
			
		// Both clients are attached before any URL is loaded, so quota, geolocation and link
		// handling already apply to the first page.
		webView.setWebChromeClient(new HtmlChromeClient());
		
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new HtmlViewClient());
	  	webView.getSettings().setJavaScriptEnabled(true);
	  	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	  	webView.getSettings().setLightTouchEnabled(true);
	  	webView.getSettings().setDatabaseEnabled(true);
	  	// The path is built from the package name; for example, package "a.b" gives
	  	// "/data/data/a.b/databases/".
	  	webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	  	webView.getSettings().setDomStorageEnabled(true);
	  	
        // From Lollipop on, compatibility mode lets the WebView decide which insecure subresources
        // an HTTPS page may load, and this WebView accepts third-party cookies.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
        	webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
  	    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
  	    {
  	  	    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
  	    }
  	    
  	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
  	    // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always hidden.
  	    webView.getSettings().setDisplayZoomControls(false);
  	    webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
  	    webView.getSettings().setUseWideViewPort(zoomEnabled);
  	    
	    // Downloads are handed to another app and the WebView saves nothing. An ACTION_VIEW intent
	    // typed with the server's MIME type is tried first, then IntentHelper.openUrl with the
	    // bare URL, and a toast appears only if both throw ActivityNotFoundException.
	    webView.setDownloadListener(new DownloadListener()
	    {
	    	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	    	{
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setDataAndType(Uri.parse(url), mimetype);
	    		try
	    		{
	    			startActivity(intent);
	    		}
	    		catch(ActivityNotFoundException anf)
	    		{
	    			try
	    			{
	    				IntentHelper.openUrl(webView.getContext(), url);
	    			}
	    			catch(ActivityNotFoundException anf2)
	    			{
	    				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    			}
	    		}
	    	}  
	    });
	    
		// Startup source, in priority order: saved WebView state on recreation, then the navigation
		// extra, then the default content string. A null or empty extra counts as absent.
		String viewUrlToLoadOnStartup = "";
		
		// The variable named bundle holds the launching Intent. getStringExtra returns null when
		// the extra is absent, so the startup value may be null after this step.
		Intent bundle = getIntent();
		if (bundle != null)
		{
			viewUrlToLoadOnStartup = bundle.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
	  
		if (savedInstanceState == null && viewUrlToLoadOnStartup != null && !viewUrlToLoadOnStartup.equals(""))
		{
			viewUrlToLoadOnStartup = "file:///android_asset/Html95070" + viewUrlToLoadOnStartup;
			webView.loadUrl(viewUrlToLoadOnStartup);
		}
		else if (savedInstanceState != null)
		{
			// On recreation the saved history is restored even when the navigation extra is
			// present, because the first branch requires savedInstanceState to be null.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			// The string resource is passed to loadUrl, so it must hold a loadable URL.
			webView.loadUrl(getString(R.string.Html95070_webview_content));
		}
		
		LinearLayout adLayout = (LinearLayout)findViewById(com.syteza.htmlarchive.R.id.contentAdLayout);
		
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);  
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so that the page callbacks can expand and collapse the item; it stays null until
		// the menu exists.
		refreshItem = menu.findItem(R.id.refresh);
		
		// A page may have started loading before the menu was built, so the animation is started
		// here from the flag and not only from onPageStarted.
		if (loading)
		{
			startRefreshAnimation();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(com.syteza.htmlarchive.R.id.contentAdLayout);
		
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
	    // The back key first moves back through the WebView history; only when no history is left
	    // does it fall through to the default key handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
		boolean done = true;
		
		int id = item.getItemId();
		if (id == R.id.refresh)
		{
			if (webView != null)
			{
				// Reloading fires onPageStarted again, which restarts the refresh animation.
				webView.reload();
			}
		}
		else
		{
			done = super.onOptionsItemSelected(item);
		}
		
		return done;
	}
	


	@Override
	protected void onPause()
	{	
		super.onPause();
		
		// The WebView is paused through reflection, and cookie syncing stops until onResume starts
		// it again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only a result for request code 1 that arrives while a geolocation callback is waiting is
		// handled here; every other result goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
		    // An empty result array counts as denied. Otherwise every entry must be granted; for
		    // example, fine location granted but coarse denied gives false.
		    boolean allGranted = false;
		    if (grantResults.length > 0)
		    {
		        allGranted = true;
		        for (int r : grantResults)
		        {
		            if (r != PackageManager.PERMISSION_GRANTED)
		            {
		                allGranted = false;
		                break;
		            }
		        }
		    }

		    // The false third argument tells the WebView not to remember the decision. Clearing
		    // both fields afterwards sends any later code-1 result with no waiting prompt to the
		    // superclass.
		    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		    pendingGeoCallback = null;
		    pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
	public void onSaveInstanceState(Bundle outState)
	{		
		super.onSaveInstanceState(outState);
		// Stores WebView history so that onCreate can restore it when the activity is recreated.
		webView.saveState(outState);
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
	
	
	private final class HtmlChromeClient extends WebChromeClient
	{	
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	    {	
	    	// Grants twice the estimated size whatever the current quota is; for example, an
	    	// estimate of 5 MB allows 10 MB.
	    	quotaUpdater.updateQuota(estimatedSize * 2);
	    }

	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
	    {
	    	if (geolocationEnabled)
	    	{
	    		// The prompt is answered at once only when both fine and coarse location are
	    		// already granted.
	    		if (ContextCompat.checkSelfPermission(Html95070.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                	ContextCompat.checkSelfPermission(Html95070.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	    		{
	    			callback.invoke(origin, true, false);
	    		}
	    		else
	    		{
	    			// The callback and origin are stored before the request or dialog so that the
	    			// result handler and dialog listeners can reach them.
	    			pendingGeoCallback = callback;
	    			pendingGeoOrigin = origin;
	    			
	    	        // If no rationale is needed for either permission, the system request is made
	    	        // directly. Otherwise an explanatory dialog comes first, and only its positive
	    	        // button sends the request.
	    	        if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95070.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
	    	        	!ActivityCompat.shouldShowRequestPermissionRationale(Html95070.this, Manifest.permission.ACCESS_COARSE_LOCATION))
	    	        {
	    	            ActivityCompat.requestPermissions(Html95070.this, locationPermissions, 1);
	    	        }
	    	        else
	    	        {
	    	        	String message = Html95070.this.getString(R.string.location_permission_request);
	    			    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
	    			    {
	    			        @Override
	    			        public void onClick(DialogInterface dialog, int which)
	    			        {
	    			            switch (which)
	    			            {
	    			                case DialogInterface.BUTTON_POSITIVE:
	    			                    ActivityCompat.requestPermissions(Html95070.this, locationPermissions, 1);
	    			                    break;

	    			                case DialogInterface.BUTTON_NEGATIVE:
	    			                	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	    			                    break;
	    			            }
	    			        }
	    			    };

	    			    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
	    			    {
	    			        @Override
	    			        public void onCancel(DialogInterface dialog)
	    			        {	    			            	
	    			        	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	    			        }
	    			    };

	    			    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95070.this);
	    			    builder
	    			        .setMessage(message)
	    			        .setPositiveButton(android.R.string.ok, onClickListener)
	    			        .setNegativeButton(android.R.string.cancel, onClickListener)
	    			        .setOnCancelListener(onCancelListener)
	    			        .create()
	    			        .show();
	    	        }
	    		}
	    	}
	    	else
	    	{
	    		callback.invoke(origin, false, false);
	    	}
	    }
	    
	}

	
	private final class HtmlViewClient extends WebViewClient
	{

		/**
		 * Records the last URL this client dispatched or let load; the about:blank branch uses it
		 * to repeat that navigation.
		 */
		String lastUrl = "";

		/**
		 * Starts an activity for the given action and URI. Any exception makes it return false
		 * and, when the message id is nonzero, show that toast. lastUrl is updated before the
		 * attempt, so failed launches are still recorded.
		 */
		private boolean startIntentWithFallback(String intent, Uri url, int fallbackMessageId)
		{
			boolean returnValue = true;

			lastUrl = url.toString();

			try
			{
				Intent it = new Intent(intent, url);
				startActivity(it);
			}
			catch (Exception e)
			{
				if (fallbackMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}
				returnValue = false;
			}

			return returnValue;
		}

		/**
		 * Works like startIntentWithFallback, but IntentHelper builds the intent from the URI and
		 * scheme, and a failure always shows the generic no-app message.
		 */
		private boolean openIntentForUri(Uri url, String scheme)
		{
			boolean returnValue = true;

			lastUrl = url.toString();

			try
			{
				Intent it = IntentHelper.createIntent(url, scheme);
				startActivity(it);
			}
			catch (Exception e)
			{
				returnValue = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return returnValue;
		}

		/**
		 * Returns true when the URL was consumed and false to let the WebView load it. A URL
		 * counts as consumed when it was launched externally, reported with a toast or replayed.
		 * Branch order matters: app links come first, then the fixed schemes, and the
		 * customSchemeHandling branch takes every remaining URL. So the asset, about:blank and
		 * default branches run only while that flag is off.
		 */
		private boolean handleUrlOverride(WebView view, Uri url)
		{
			boolean handled = false;

			String scheme = url.getScheme();
			String urlString = url.toString();
			
			if (UriUtils.isAppLink(url))
			{
				if (!IntentHelper.openAppLink(Html95070.this, url))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}
				handled = true;
				lastUrl = url.toString();
			}
			else if ("tel".equals(scheme))
			{
				// tel links become dial URIs opened with ACTION_DIAL, which brings up the dialer
				// without placing the call.
				Uri destinationUri = IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432);
				startIntentWithFallback(Intent.ACTION_DIAL, destinationUri, R.string.dialer_not_available);
				handled = true;
			}
			else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri destinationUri = IntentFactory.prepareUri(url, 5432);
				openIntentForUri(destinationUri, scheme);
				handled = true;
			}
			else if ("mailto".equals(scheme))
			{
				Uri destinationUri = IntentFactory.prepareUri(url, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, destinationUri, R.string.no_email_clients_configured);
				handled = true;
			}
			else if ("geo".equals(scheme))
			{
				Uri destinationUri = IntentFactory.prepareUri(url, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, destinationUri, R.string.no_app_found_to_open_map_location);
				handled = true;
			}
			else if ("market".equals(scheme))
			{
				Uri destinationUri = IntentFactory.prepareUri(url, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, destinationUri, R.string.no_app_found_to_open_market_link);
				handled = true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				Uri destinationUri = IntentFactory.prepareUri(url, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, destinationUri, R.string.no_app_found_to_open_url);
				handled = true;
			}
			else if (customSchemeHandling)
			{
				boolean failure = false;
				Uri destinationUri = null;
				String destinationUriStr = null;

				try
				{
					if (UriUtils.shouldLoadInWebView(url))
					{
						lastUrl = urlString;
						// This early return skips the failure handling and sends false straight
						// back to the WebView.
						return false; // Let the browser handle the URL
					}
					else
					{
						destinationUri = IntentFactory.toExternalUri(url);
						destinationUriStr = destinationUri.toString();

						try
						{
							// A missing handler here only shows a toast and still counts as
							// handled; any other exception from the conversion or the open goes to
							// the failure block below.
							IntentHelper.openUrl(view.getContext(), destinationUriStr);
						}
						catch(ActivityNotFoundException anf)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						handled = true;
						lastUrl = destinationUriStr;
					}
				}
				catch (Exception e)
				{
					failure = true;
				}

				// The failure message names the original URL if it is WebView-loadable, the
				// converted destination if conversion succeeded, and otherwise the original. All
				// three cases consume the navigation.
				if (failure)
				{
					if (UriUtils.shouldLoadInWebView(url))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
						handled = true;
						lastUrl = urlString;
					}
					else if (destinationUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(destinationUri)), Toast.LENGTH_SHORT).show();
						handled = true;
						lastUrl = destinationUriStr;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
						handled = true;
						lastUrl = urlString;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				handled = false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
			    Uri loginUrl = Uri.parse(lastUrl);
			    boolean urlsHandledByPlugin = false;
			    if (loginUrl != null)
			    {
			        String loginUrlScheme = loginUrl.getScheme();
			        urlsHandledByPlugin =
			            "andromo".equals(loginUrlScheme) ||
			            "tel".equals(loginUrlScheme) || "mailto".equals(loginUrlScheme) || "geo".equals(loginUrlScheme) || "market".equals(loginUrlScheme) || "vnd.youtube".equals(loginUrlScheme) ||
			        	"sms".equals(loginUrlScheme) || "smsto".equals(loginUrlScheme);
			    }
			    if (urlsHandledByPlugin)
			    {
			        handleUrlOverride(view, loginUrl);
			    }
			    else
			    {
			        view.loadUrl(lastUrl);
			    }
			    handled = true;
			}
			else
			{
				// Every other URL loads in the WebView and becomes lastUrl.
				handled = false;
				lastUrl = urlString;
			}

			return handled;
		}


		/**
		 * API 24 and later pass a request object; both overloads go through handleUrlOverride, so
		 * link handling is the same on all versions.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri url = request.getUrl();
			
			return handleUrlOverride(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean handled;
			
			// A null or empty URL is consumed so nothing loads, and it is still recorded as
			// lastUrl.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				handled = true;
			}
			else
			{
				Uri uri = Uri.parse(url);
				handled = handleUrlOverride(view, uri);
			}

			return handled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{		
			// The flag is set before the animation starts so that a menu created later in this
			// load still picks it up.
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

	    @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	    {
	        WebResourceResponse resource = super.shouldInterceptRequest(view, url);

	        return resource;
	    }

		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
            if (refreshItem != null)
            {
            	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Forces the cookie store to sync after every finished page instead of waiting for the
            // periodic sync started in onResume.
            CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		
	}
	
}
