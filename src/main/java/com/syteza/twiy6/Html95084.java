/*
 * An activity that shows bundled HTML content in a WebView under a toolbar, with a refresh menu
 * item and an ad area. onCreate configures the WebView and either restores saved history, loads a
 * default content URL, or loads an asset page named by the launching intent. ArchiveViewClient
 * decides for each navigation whether the WebView loads it or an outside app gets an intent, and
 * it records the last URL so about:blank can replay it. ArchiveChromeClient answers database quota
 * and geolocation prompts. A geolocation prompt may wait in two fields until a dialog or
 * onRequestPermissionsResult resolves it.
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
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95084 extends AndromoActivity
{
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why every use of it is guarded.
	 */
	MenuItem refreshItem;
	
	// Private objects
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private int lastIndex = -1;
	/**
	 * While false, sms and smsto get their own branch in handleUrl and the general external-URI
	 * branch is skipped.
	 */
	private boolean externalSchemesEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
	 * can still show the refresh item as busy.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
	 * viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Together with pendingGeoOrigin, holds a WebView geolocation request while the runtime
	 * permission flow runs; onRequestPermissionsResult answers it and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	int defaultIndex = -1;
	
	// Shared objects
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	// Protected methods
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title uses the same string resource that onCreate gives to the toolbar.
		return getString(R.string.Html95084_activity_title);
	}

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}
	
	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName)
	{
		if(webView != null)
		{
			try
			{
				// The method is looked up by name and called through reflection; any lookup or
				// call failure is swallowed, so the call just never reaches the WebView.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
			catch(NoSuchMethodException ignored)
			{
			}
			catch(IllegalAccessException ignored)
			{
			}
			catch(InvocationTargetException ignored)
			{
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	protected final void updateRefreshItem()
	{
		if(refreshItem != null)
		{
            // Expanding the refresh item marks a load in progress; onPageFinished collapses it
            // again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Pauses the WebView and then stops cookie syncing; onResume restarts both after calling
		// super.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(R.string.Html95084_activity_title);
		
		// Must run before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ArchiveChromeClient());
		if(geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new ArchiveViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, e.g. package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookies are only set from Lollipop, the API level
		// where these calls were added.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// Pinch zoom follows zoomEnabled, while setDisplayZoomControls(false) keeps the on-screen
		// zoom buttons hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download first tries an ACTION_VIEW intent with the URL and MIME type; if no activity
		// handles it, IntentHelper.openUrl is tried, and if that also finds no app a toast is
		// shown.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Open application based on MIME type...
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (final ActivityNotFoundException e)
                {
                    try
                    {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});
		
		String page = "";
		Intent intent = getIntent();
		if(intent != null)
			page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		// A recreated activity restores its saved history; a fresh start with no page requested
		// loads the default content URL.
		if(bundle != null || page == null || page.equals(""))
		{
			// If the saved state information exists, restore the view to it
			if(bundle != null)
				webView.restoreState(bundle);
			else
				webView.loadUrl(getString(R.string.Html95084_webview_content));
		}
		else
			webView.loadUrl("file:///android_asset/Html95084" + page);

		// The same ad load runs again in onDelayedAdLoad, into the same layout and placement.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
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

	// Menu methods
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// If a page began loading before the menu existed, onPageStarted found no item to expand,
		// so the busy state is applied here.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading)
			updateRefreshItem();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.refresh:
				// The item counts as handled even when there is no WebView to reload.
				if(webView != null)
					webView.reload();

				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Handle back button intercept
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back walks the WebView's history first; the activity only handles it when there is no
	    // page to go back to.
	    if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the ad load from onCreate after the base class's delayed-load handling.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
        super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private final class ArchiveViewClient extends WebViewClient
	{
		/**
		 * The last URL handled or handed off; the about:blank branch of handleUrl uses it to
		 * replay the previous navigation.
		 */
		String lastUrl = "";
		
		private boolean launchUriIntent(Uri uri, String scheme)
		{
			// Recorded before the attempt, so lastUrl changes even when no app can be started.
			lastUrl = uri.toString();
			try
			{
				// Any exception shows a toast; the true or false result says whether an activity
				// started, but handleUrl ignores it and consumes the navigation either way.
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception ignored)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		private boolean launchActionIntent(String action, Uri uri, int noAppErrorId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception ignored)
			{
				// A message id of zero means a failure shows no toast.
				if(noAppErrorId != 0)
					Toast.makeText(getApplicationContext(), noAppErrorId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		private boolean handleUrl(final WebView view, final Uri uri)
		{
			String scheme = uri.getScheme();
			String urlStr = uri.toString();
			
			// App links are tested before any scheme check; a failed open shows a toast, but the
			// navigation is still consumed.
			if(UriUtils.isAppLink(uri))
			{
				if(!IntentHelper.openAppLink(Html95084.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in; the user still has to
				// place the call.
				launchActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if(!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme))
			{
				Uri mailUri = IntentFactory.prepareUri(uri, 5418);
				launchActionIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme))
			{
				launchActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			if(externalSchemesEnabled)
			{
				Uri unescapedUri = null;
				String unescapedUrl = null;
				try
				{
					// A URI the WebView can load is given back to it by returning false; any other
					// URI is converted and opened in an outside app.
					if(UriUtils.shouldLoadInWebView(uri))
					{
						lastUrl = urlStr;
						return false;
					}
					else
					{
						unescapedUri = IntentFactory.toExternalUri(uri);
						unescapedUrl = unescapedUri.toString();
						try
						{
							IntentHelper.openUrl(view.getContext(), unescapedUrl);
						}
						catch(ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = unescapedUrl;
						return true;
					}
				}
				catch(Exception e)
				{
					// The toast depends on how far the try got: a WebView-loadable URI shows its
					// formatted display string, a converted URI shows its converted form, and
					// anything else shows the raw display string. Each case consumes the
					// navigation.
					if(UriUtils.shouldLoadInWebView(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if(unescapedUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(unescapedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = unescapedUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlStr;
					return true;
				}
			}
			else if("file:///android_asset/webkit/".equals(urlStr))
				return false;
			else if("about:blank".equalsIgnoreCase(urlStr))
			{
				// For a listed scheme, the previous URL is routed through handleUrl again, e.g. a
				// lastUrl of tel:123 reopens the dialer; any other scheme is reloaded into the
				// WebView. Either way about:blank itself is never shown.
				Uri lastUri = Uri.parse(lastUrl);
				if(lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					if("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
							|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
					{
						handleUrl(view, lastUri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			}
			else
			{
				// Any other URL is remembered and left for the WebView to load.
				lastUrl = urlStr;
				return false;
			}
		}
		
		@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlStr)
		{
			// A null or empty URL is consumed, so nothing loads.
			if(urlStr == null || urlStr.equals(""))
			{
				lastUrl = urlStr;
				return true;
			}
			return handleUrl(view, Uri.parse(urlStr));
		}
		
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The Android N and later overload takes the Uri straight from the request, while the
            // older overload parses the string; both end in handleUrl.
            return handleUrl(view, request.getUrl());
        }
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView  view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public final void onLoadResource(WebView view, String url)
		{
			// No-op (but being aware of this, just in case....)
		}				
		
	    @Override
		public final void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
	    {
	    }
		
	    @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	// Sets the flag first so onCreateOptionsMenu can see it if the menu is built later.
        	loading = true;
        	updateRefreshItem();
        }
	    
        @Override
	    public final void onPageFinished(WebView view, String url)
        {
        	loading = false;
        	if(refreshItem != null)
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        	// Flushes cookies once each page finishes loading.
        	CookieSyncManager.getInstance().sync();
        }
	}
	
	private final class ArchiveChromeClient extends WebChromeClient
	{
	    @Override
	    public final void onExceededDatabaseQuota(String url, String dbName, long currentQuota, long estimatedQuota, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	    {
	        // Grants twice the estimated need, e.g. an estimate of 5 MB gives a quota of 10 MB.
	        quotaUpdater.updateQuota(estimatedQuota * 2);
	    }

	    @Override
	    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback cb)
	    {
    		if(geolocationEnabled)
    		{
				// Both fine and coarse location must already be granted before the origin is
				// allowed; the false retain flag means the WebView asks again next time.
				boolean fine = (ContextCompat.checkSelfPermission(Html95084.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
				boolean coarse = (ContextCompat.checkSelfPermission(Html95084.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

				if(fine && coarse)
					cb.invoke(origin, true, false);
				else
				{
					// Stored so the dialog listeners or onRequestPermissionsResult can answer the
					// WebView later, after asynchronous user input.
					pendingGeoCallback = cb;
					pendingGeoOrigin = origin;
					
					boolean rationaleNeededFine = ActivityCompat.shouldShowRequestPermissionRationale(Html95084.this, Manifest.permission.ACCESS_FINE_LOCATION);
					boolean rationaleNeededCoarse = ActivityCompat.shouldShowRequestPermissionRationale(Html95084.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					
					// With no rationale needed, permissions are requested right away under request
					// code 1. Otherwise a dialog explains first: OK makes the same request, while
					// Cancel or dismissing the dialog denies the origin.
					if(!rationaleNeededFine && !rationaleNeededCoarse)
						ActivityCompat.requestPermissions(Html95084.this, locationPermissions, 1);
					else
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95084.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95084.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					}
				}
    		}
    		else
    			cb.invoke(origin, false, false);
	    }
	}

	// Handle dangerous permissions.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Stays false when the request code or the pending state doesn't match, and then the base
		// class handles the result.
		boolean processed = false;
		
		// Request code 1 is the location permission request
		if(requestCode == 1)
		{
			if(pendingGeoCallback != null && pendingGeoOrigin != null)
			{
				// If one or more are asked for and they all come back with a grant result of PERMISSION_GRANTED, then return true. If none are asked
				// for, then return false.
				boolean granted = false;
				// An empty result array counts as a denial, and one non-granted entry denies the
				// whole request.
				if(grantResults.length > 0)
				{
			        granted = true;
					for(int result : grantResults)
					{
						if(result != PackageManager.PERMISSION_GRANTED)
						{
							granted = false;
							break;
						}
					}
				}
				// Answers the WebView and then clears the pending pair, so the same callback is
				// not answered a second time.
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				processed = true;
			}
		}
		
		if(!processed)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Stores the WebView's history in the same bundle after super; onCreate restores from it
		// instead of loading a URL.
		webView.saveState(bundle);
	}
}
