/*
 * Shows HTML pages from the app's assets in a WebView inside a toolbar activity. On a fresh launch
 * it loads the page named by the launching intent or a default URL from a string resource; on
 * recreation it restores the saved WebView state. A WebViewClient routes each navigation: tel,
 * mailto, geo, market, sms and app links go to other apps through intents, and most other URLs
 * load in the view, with lastUrl remembering the last target so an about:blank load can be
 * replayed. A WebChromeClient answers geolocation prompts, holding the callback and origin until
 * onRequestPermissionsResult with request code 1 settles them. Page start and finish flags drive
 * the refresh item's animation, and lifecycle callbacks pause, resume and sync the WebView and its
 * cookies.
 */
package com.syteza.twiy6;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Html95046 extends AndromoActivity
{
	WebView webView;
	MenuItem refreshItem;
	int lastNavigationIndex = -1;
	private int savedIndex = -1;
	private boolean useExternalHandler = false;
	private boolean isPageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult grants location only
	 * if every returned result is granted.
	 */
	private static String[] locationPermissions = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
	/**
	 * Set when a geolocation prompt must wait for the system permission dialog or the rationale
	 * dialog, and cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Static, so one checker is shared by all instances of this activity; isParentReachable
	 * delegates to it.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
	
	private final class ArchiveChromeClient extends WebChromeClient
	{
    	/**
    	 * For example, an estimated size of 5 MB updates the quota to 10 MB.
    	 */
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
    		long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    	{
    		/* Grant twice the estimated size */
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    	{
    		// With geolocation off the page is denied at once; the third argument false means the
    		// answer is not remembered, so the page may ask again.
    		if(!geolocationEnabled) {
    			callback.invoke(origin, false, false);
    			return;
    		}

    		int finePermission = ContextCompat.checkSelfPermission(Html95046.this, ACCESS_FINE_LOCATION);
    		int coarsePermission = ContextCompat.checkSelfPermission(Html95046.this, ACCESS_COARSE_LOCATION);
    		
    		// Both fine and coarse permission must already be granted to answer immediately
    		// without any dialog.
    		if(finePermission == PERMISSION_GRANTED && coarsePermission == PERMISSION_GRANTED) {
    			callback.invoke(origin, true, false);
    			return;
    		}
    		
    		// Kept in fields because the answer arrives later, from the dialog listeners below or
    		// from onRequestPermissionsResult.
    		pendingGeoCallback = callback;
    		pendingGeoOrigin = origin;

    		// When no rationale is needed, the system permission dialog is shown directly with
    		// request code 1, the code onRequestPermissionsResult checks.
    		boolean showRationale = (ActivityCompat.shouldShowRequestPermissionRationale(Html95046.this, ACCESS_FINE_LOCATION)
    				|| ActivityCompat.shouldShowRequestPermissionRationale(Html95046.this, ACCESS_COARSE_LOCATION));

    		if(!showRationale) {
    			ActivityCompat.requestPermissions(Html95046.this, locationPermissions, 1);
    			return;
    		}

    		final String msg = getString(R.string.location_permission_request);
    		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which)
    			{
    				// Only positive and negative buttons are set on the dialog, so these are the
    				// two cases that can arrive.
    				switch(which) {
	    				case DialogInterface.BUTTON_POSITIVE:
	    	    			ActivityCompat.requestPermissions(Html95046.this, locationPermissions, 1);
	    					break;
	    				case DialogInterface.BUTTON_NEGATIVE:
	    					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	    					break;	
    				}
    			}
    		};
    		
    		// Dismissing the dialog with back or an outside tap counts as a denial.
    		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog)
    			{
    				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
    			}
    		};
    		
    		new android.support.v7.app.AlertDialog.Builder(Html95046.this)
    			.setMessage(msg)
    			.setPositiveButton(android.R.string.ok, clickListener)
    			.setNegativeButton(android.R.string.cancel, clickListener)
    			.setOnCancelListener(cancelListener)
    			.create().show();
    	}
	}

	private final class ArchiveWebViewClient extends WebViewClient
    {
    	/**
    	 * Target of the most recently routed navigation; the about:blank branch of handleUrl reads
    	 * it to decide what to replay.
    	 */
    	String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// The flag is also read by onCreateOptionsMenu when the menu is created after loading
			// has begun.
			isPageLoading = false;
			if(refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes the cookies set by the finished page to persistent storage.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			isPageLoading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
		
		/**
		 * Starts an activity for the given action and uri. Shows the failure message (if any) when no
		 * activity can handle it.
		 */
		private boolean openUri(final String action, final Uri uri, final int failureMessage)
		{
			// Recorded before the launch is tried, so even a failed launch is what a later
			// about:blank replays.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// A failureMessage of 0 means the caller wants no toast on failure.
				if(failureMessage != 0) {
					Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
				}
			}
			
			return false;
		}
		
		/**
		 * Starts an intent built from the provided uri and its scheme
		 */
		private boolean openUriWithPackage(Uri uri, final String scheme)
		{
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				// No activity found
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Handles a URL that is about to be loaded. Returns false to let the WebView load it itself.
		 */
		private boolean handleUrl(WebView view, Uri hrefUri)
		{
			// Returning true consumes the navigation and false lets the WebView load it. Branches
			// are tried in order and the first match wins, so a tel link is dialed even when
			// useExternalHandler is set.
			String uriScheme = hrefUri.getScheme();
			String url = hrefUri.toString();

			/* for some schemes we want to use our own handlers */
			if(UriUtils.isAppLink(hrefUri)) {
				if(!IntentHelper.openAppLink(Html95046.this, hrefUri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(hrefUri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = hrefUri.toString();
				return true;
			} else if("tel".equals(uriScheme)) {
				openUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(hrefUri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!useExternalHandler && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
				Uri smsUri = IntentFactory.prepareUri(hrefUri, 5432);
				openUriWithPackage(smsUri, uriScheme);
				return true;
			} else if("mailto".equals(uriScheme)) {
				openUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(hrefUri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(uriScheme)) {
				openUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(hrefUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(uriScheme)) {
				openUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(hrefUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(uriScheme)) {
				openUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(hrefUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(useExternalHandler) {
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if(UriUtils.shouldLoadInWebView(hrefUri)) {
						lastUrl = url;
						return false;
					}
					intentUri = IntentFactory.toExternalUri(hrefUri);
					intentUrl = intentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), intentUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				} catch (Exception e) {
				}
				
				// Reached only when an exception escaped the block above. If intentUri was built,
				// the toast names it and the navigation counts as handled; otherwise the original
				// link is named.
				if(UriUtils.shouldLoadInWebView(hrefUri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(hrefUri))),
							Toast.LENGTH_SHORT).show();
				} else {
					if(intentUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					}
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(hrefUri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				Uri previousUrl = Uri.parse(lastUrl);
				String scheme = previousUrl != null ? previousUrl.getScheme() : null;
				boolean internal = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
						|| "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
						|| "sms".equals(scheme) || "smsto".equals(scheme);
				if(internal) {
					handleUrl(view, previousUrl);
				} else {
					view.loadUrl(lastUrl);
				}
				// about:blank itself is never loaded.
				return true;
			} else {
				// Ordinary page: record it and let the WebView load it.
				lastUrl = url;
				return false;
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * On API 24 and later WebView calls this overload, which passes the request's Uri straight
		 * to handleUrl; older versions use the String overload below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is cancelled rather than parsed.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri hrefUri = Uri.parse(url);

			return handleUrl(view, hrefUri);
		}
		
		private ArchiveWebViewClient() {
			super();
		}
    }
	
    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. Lookup and
     * invocation failures are swallowed so the lifecycle callback still completes, and nothing
     * happens before webView is set.
     */
    private void invokeWebViewMethod(String mName)
    {
    	if(webView != null) {
    		try {
    			Method m = WebView.class.getMethod(mName);
    			m.invoke(webView);
    		} catch (NoSuchMethodException e) {
    		} catch (IllegalAccessException e) {
    		} catch (InvocationTargetException e) {
    		}
    	}
    }
    
    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * refreshItem stays null until the options menu is inflated, so calls before then do nothing;
	 * onCreateOptionsMenu catches up through isPageLoading.
	 */
	protected final void startRefreshAnimation()
	{
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95046_activity_title);
		
		/* Setting up the web view */
		CookieSyncManager.createInstance(this);
		// The CookieSyncManager instance created just above must exist before onPageFinished,
		// onPause and onResume call getInstance.
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl below, so even the first navigation is
		// routed through them.
		webView.setWebChromeClient(new ArchiveChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name and lies inside the app's own data
		// directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets an https page load some http content. Third-party cookies
			// are accepted only where this API exists.
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Every zoom-related setting follows zoomEnabled; the on-screen zoom buttons stay hidden
		// while pinch zoom works.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
	    webView.setDownloadListener(new DownloadListener() {  
	        // First tries any app that views the URL with its MIME type, then falls back to
	        // IntentHelper.openUrl with the bare URL, and shows a toast only if both fail.
	        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {  
	            Intent i = new Intent(Intent.ACTION_VIEW);  
	            i.setDataAndType(Uri.parse(url), mimetype);
	            try {
	            	startActivity(i);
	            } catch(ActivityNotFoundException e) {
	            	try {
	            		IntentHelper.openUrl(webView.getContext(), url);
	            	} catch (android.content.ActivityNotFoundException e2) {
	            		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	            	}
	            }
	        }  
	    });  
					
		String url = "";
		Intent i = getIntent();
		if(i != null) {

			// The extra may be absent, in which case url is null and the default page is used.
			url = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if(savedInstanceState == null && url != null && !url.equals("")) {
			/* File based navigation */
			url = "file:///android_asset/Html95046" + url;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			/* Restoring the saved WebView state */
			webView.restoreState(savedInstanceState);
		} else {
			/* Load url */
			url = this.getString(R.string.Html95046_webview_content);
			webView.loadUrl(url);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
		// The page may have started loading before the menu existed, so the animation is started
		// here if a load is still running.
		refreshItem = menu.findItem(R.id.refresh);		
		if(isPageLoading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.refresh:
            	if(webView != null) {
            		// The reload fires onPageStarted, which starts the refresh animation again.
            		webView.reload();
            	}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
		webView.goBack();
		return true;
	}
	return super.onKeyDown(keyCode, event);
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
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView while the activity is not in the foreground, and stops periodic
		// cookie syncing until onResume.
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
	
	/**
	 * Saves the webview's state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The saved state is what onCreate restores when the activity is recreated.
		webView.saveState(outState);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 matches the requests made by the chrome client; other codes, or results
		// with no pending prompt, go to the superclass.
		if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean success = false;
			// An empty grantResults, as from an interrupted request, counts as a denial. For
			// example, results of granted and denied give false.
			if(grantResults.length > 0) {
				success = true;
				for(int i : grantResults) {
					if(i != PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
			// Cleared so a later result with code 1 does not answer an already settled prompt.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;

			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95046_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad into the same layout that onCreate uses once the superclass triggers
		// delayed loading.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

}
