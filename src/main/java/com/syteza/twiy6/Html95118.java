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
import com.syteza.htmlarchive.*;

/**
 * Shows bundled HTML content in a WebView and routes non-web links such as tel, mailto and geo to
 * other apps.
 */
public class Html95118 extends AndromoActivity
{
	WebView webView;
	MenuItem refreshItem;
	
	int defaultIndex = -1;
	
	private int unusedIndex = -1;
	private boolean externalHandling = false;
	
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Requested together under code 1; every entry must be granted for geolocation to be allowed.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Decides whether the parent activity can be reached
	static private AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Calls a WebView method by name only when webView exists. Any reflection failure is ignored.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				// Looks up a public no-argument WebView method by name. If it is missing or fails,
				// the call does nothing.
				WebView.class.getMethod(methodName).invoke(webView);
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
	
	protected final void showLoadingIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95118_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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
		return helper.isReachable(this, "material");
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
		
		// Set the action bar title 
		setToolbarTitle(R.string.Html95118_activity_title);

		// CookieSyncManager.getInstance() throws unless createInstance() has run first. It must
		// come before onPause, onResume and onPageFinished use it.
		CookieSyncManager.createInstance(this);
		
		// Initialize the WebView for Chrome things
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		
		// Enable geolocation if specified in settings		
		if (this.geolocationEnabled)
		{
			// Enable geolocation api
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all four zoom and viewport settings together.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Handle file downloads
		webView.setDownloadListener(new DownloadListener()
		{
			// Hand the download to an app registered for its MIME type. If there is none, open the
			// URL in a browser.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					// Launch external browser
					try
					{
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException activityNotFound)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Try to load the page that we navigated to if specified
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// Get the navigation page
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// A navigation page from the intent is loaded on a fresh start; a recreated activity
		// restores its saved state. The page is appended directly to the asset base path.
		if (savedInstanceState == null && (navigationPage != null) && (!navigationPage.equals("")))
		{
			// Load the content from the specified navigation page instead of the default
			String url = "file:///android_asset/Html95118" + navigationPage;
			webView.loadUrl(url);

		}
		else
		{
			// Restore the saved state if there is one, otherwise load the default web content
			if (savedInstanceState != null)
			{
				// Saved state is used when the activity is recreated.
				webView.restoreState(savedInstanceState);
			}
			else
			{
				// No saved state, load up the main webview content
				String url = getString(R.string.Html95118_webview_content);
				webView.loadUrl(url);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		
		// The menu may be built after a page has already started loading, so restore the indicator
		// from the loading flag.
		if (this.loading)
		{
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		// Do nothing
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		// Call the onPause method for the WebView object while we're hidden
		super.onPause();
		// Pause the WebView together with the activity, and stop cookie syncing while hidden.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// Request code 1 can arrive with no pending geolocation prompt. Such results go to
				// the superclass instead.
				if ((this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					break;
				}
				
				// If request is cancelled or denied, the result arrays are empty
				boolean enabled = false;
				// An empty result array means the request was cancelled, so location stays denied.
				if ((grantResults.length > 0))
				{
					// Only allow geolocation if all grant results are granted
					enabled = true;
					for (int result : grantResults)
					{
						if (result != PackageManager.PERMISSION_GRANTED)
						{
							enabled = false;
							break;
						}
					}
				}
				// Invoke the pending callback
				this.pendingGeoCallback.invoke(this.pendingGeoOrigin, enabled, false);
				// Clear the pending request so a later result cannot invoke the same callback
				// again.
				this.pendingGeoCallback = null;
				this.pendingGeoOrigin = null;
				
				break;
			}
			default:
			{
				 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		// Call the onResume method for the WebView object when we're shown again
		super.onResume();
		// Resume the WebView and restart cookie syncing when the activity is shown again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Save the WebView state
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
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	/**
	 * This class extends the supplied default WebView Client and will handle
	 * every navigation event from the web view.
	 */
	private final class ArchiveWebViewClient extends WebViewClient
	{
		String lastUrl = "";
		
		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Return the loading state to false, and remove the progress animation
			Html95118.this.loading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Persist cookies after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Set the loading state to true and show the progress bar
			Html95118.this.loading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override  
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri urlUri = request.getUrl();
			// Newer platforms pass a request object; both overloads share handleUrl.
			return handleUrl(view, urlUri);
	    }

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed. lastUrl takes that same value.
			if ((url == null) || (url.equals("")))
			{
				lastUrl = url;
				return true;
			}
			
			Uri urlUri = Uri.parse(url);
			return handleUrl(view, urlUri);
		}
		
		private final boolean launchIntentWithFallback(String action, Uri uri, int fallbackStringResId)
		{
			// lastUrl is updated before the launch, so it is set even when no app can handle the
			// intent.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
                return true;
			}
			catch (Exception e)
			{
				// A resource id of 0 means fail silently, with no toast.
				if (fallbackStringResId != 0)
				{
					Toast.makeText(getApplicationContext(), fallbackStringResId, Toast.LENGTH_SHORT).show();
				}
                return false;
			}
		}
		
		private final boolean launchUriIntent(Uri uri, String action)
		{
			// lastUrl is set even if the message intent cannot be started.
			lastUrl = uri.toString();
			try
			{
		        Intent webIntent = IntentHelper.createIntent(uri, action);
		        startActivity(webIntent);
                return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
			}
		}
		
		private final boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme(); 
			String url = uri.toString();
			
			// Check if this an application link
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Html95118.this, uri))
				{
                	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if ((!externalHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
			{
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				// Every scheme branch above returns true whether or not an app was found, so the
				// WebView never tries to load these links itself.
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalHandling)
			{
				Uri browserUri = null;
				try
				{
					// Try opening off device if the URI is not an internal asset link
					if (!UriUtils.shouldLoadInWebView(uri))
					{
						browserUri = IntentFactory.toExternalUri(uri);
					}
					else
					{
						// Local asset links stay in this WebView; returning false lets it load
						// them.
						lastUrl = url;
						return false;
					}
					try
					{
						// A missing browser only shows a toast. The link still counts as handled.
						IntentHelper.openUrl(view.getContext(), browserUri.toString());
					}
					catch (ActivityNotFoundException activityNotFound)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = browserUri.toString();
					return true;
				}
				catch (Exception e)
				{
					if (UriUtils.shouldLoadInWebView(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else
					{
						// If the failure came after the external URI was built, report that URI
						// and remember it as the last URL.
						if (browserUri != null)
						{
	                    	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
	                    	lastUrl = browserUri.toString();
	                    	return true;
						}
						else
						{
	                    	Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				// If the URL is about blank, try to resolve the last URL loaded instead
				Uri lastUri = Uri.parse(this.lastUrl);
				boolean willTryExternalLoad = false;
				if (lastUri != null)
				{
					scheme = lastUri.getScheme();
					// If the last URI had one of the handled non-HTTP schemes, repeat that operation (such as launching external apps)
					willTryExternalLoad = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
				}
				
				if (willTryExternalLoad)
				{
					// Process the intent action
					handleUrl(view, lastUri);
				}
				else
				{
					// Load the last URL again instead of the blank page
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Record the URL before letting the WebView load it, so that a later about:blank can
			// fall back to it.
			lastUrl = url;
			return false;
		}
	}

	/**
	 * This class extends the supplied default WebChrome client and exists for
	 * things which the user interface needs to handle, such as database quotas
	 * and geolocation permissions
	 */
	private final class ArchiveChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grant double the estimated size, e.g. 3 MB estimated gives a 6 MB quota. This leaves
			// room before the next quota callback.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// Geolocation is only allowed if configured for it
			if (Html95118.this.geolocationEnabled)
			{
				// Check whether both location permissions are already granted
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95118.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html95118.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					// Permissions already granted, allow directly
					callback.invoke(origin, true, false);
				}
				else
				{
					// Remember the request until the permission result arrives
					Html95118.this.pendingGeoCallback = callback;
					Html95118.this.pendingGeoOrigin = origin;
					// Show the rationale dialog only when the system says an explanation is due
					// for either permission.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95118.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95118.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						// Explain to the user why the permission is needed before asking again
						String message = Html95118.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 must match the case handled in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html95118.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Html95118.this.pendingGeoCallback.invoke(Html95118.this.pendingGeoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};
						android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html95118.this);
						alertBuilder
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogListener)
							.setNegativeButton(android.R.string.cancel, dialogListener)
							.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									Html95118.this.pendingGeoCallback.invoke(Html95118.this.pendingGeoOrigin, false, false);
								}
							})
							.create()
							.show();
					}
					else
					{
						// No explanation needed, ask for the permissions right away
						ActivityCompat.requestPermissions(Html95118.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Geolocation is disabled, reject the origin
				callback.invoke(origin, false, false);
			}
		}
	}
}
