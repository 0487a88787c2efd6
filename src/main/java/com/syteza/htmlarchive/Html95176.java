/*
 * Shows a bundled HTML archive in a WebView and decides, for each navigation, whether the page
 * loads in the WebView or goes to another app. onCreate sets up the WebView and attaches two
 * clients: a chrome client for geolocation prompts and storage quota, and a view client for URL
 * routing. It then loads the page named by the launching intent, the saved WebView state, or a
 * default URL from resources. The view client keeps the last handled URL so that a later
 * about:blank navigation can replay a command link or reload the previous page. Page start and
 * finish set the loading flag and expand or collapse the refresh item's action view. Geolocation
 * prompts wait on a stored callback and origin until onRequestPermissionsResult answers them.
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
import java.lang.reflect.Method;

public class Html95176 extends AndromoActivity {

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why each use checks it first.
	 */
	MenuItem refreshItem;
	int unusedCount = -1;
	private int unusedIndex = -1;
	/**
	 * When true, sms/smsto links skip the dedicated intent path, and any scheme not matched
	 * earlier goes through the fallback branch of handleUrl; it starts false.
	 */
	private boolean useFallbackHandling = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu built mid-load can still start the
	 * indicator.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
	 * each site request is answered with a refusal.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held between asking for location permissions and receiving the answer, so the WebView's
	 * pending request can be completed later.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Both permissions are requested together, and onRequestPermissionsResult needs every returned
	 * entry granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95176_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	// Calls a no-argument WebView method by name, ignoring it if it is not available
	private void callWebViewMethod(String method)
	{
		try
		{
			if (webView != null)
			{
				// getMethod finds only public methods, including inherited ones; a missing method
				// or a failed call is swallowed, so pause and resume still complete.
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			}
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

	/**
	 * Answers the storage-quota and geolocation requests raised by pages.
	 */
	private final class HtmlChromeClient extends WebChromeClient
	{
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, e.g. an estimated 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Answers at once when geolocation is off or both permissions are already held. Otherwise
		 * it stores the callback and requests the permissions, first showing an explanation dialog
		 * if the system says a rationale is due. Retain is passed as false, so the WebView does
		 * not remember the answer for the origin.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html95176.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html95176.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Stored before any dialog or request so that the dialog listeners and
					// onRequestPermissionsResult answer the same pending prompt.
					geoCallback = callback;
					geoOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95176.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html95176.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Request code 1 is the value onRequestPermissionsResult
										// matches to resume this prompt.
										ActivityCompat.requestPermissions(Html95176.this, locationPermissions, 1);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									{
										geoCallback.invoke(geoOrigin, false, false);
										break;
									}
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								// Dismissing the dialog without a button counts as a refusal, so
								// the page's request is not left waiting.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95176.this);
						builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html95176.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Sends every navigation through handleUrl and drives the loading indicator and cookie sync
	 * from page events.
	 */
	private final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * Read when about:blank arrives, to decide whether to replay a command or reload the
		 * previous page.
		 */
		String lastUrl = "";

		/**
		 * The URI is recorded before launching so that an about:blank replay sees it even if the
		 * launch fails. handleUrl ignores the returned value and still returns true, so the
		 * WebView never loads these links itself.
		 */
		private boolean launchIntent(Uri uri, String messagePrefix)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, messagePrefix);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(),R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A defaultStringId of 0 suppresses the failure toast; any exception from startActivity
		 * leads to a false result.
		 */
		private boolean launchActivity(String action, Uri uri, int defaultStringId)
		{
			boolean success = false;

			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				success = true;
			}
			catch (Exception e)
			{
				if (defaultStringId != 0)
				{
					Toast.makeText(getApplicationContext(), defaultStringId, Toast.LENGTH_SHORT).show();
				}
			}

			return success;
		}

		/**
		 * Returns true when the link is consumed here and false when the WebView should load it.
		 * Checks run in this order: app links; then tel, sms/smsto (unless fallback handling is
		 * on), mailto, geo, market and vnd.youtube, all sent to external apps; then the fallback
		 * branch or, when it is off, the asset URL, about:blank, and finally anything else.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			boolean returnValue = true;

			String scheme = uri.getScheme();
			String url = uri.toString();

			// URIs that the app opens itself
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Html95176.this, uri))
				{
					Toast.makeText(getApplicationContext(),
								   getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
								   Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			}
			else
			{
				// Always launch tel:, mailto: and geo: links in external applications
				if ("tel".equals(scheme))
				{
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				}

                else if (!useFallbackHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
				{
					// The scheme itself ("sms" or "smsto") is passed on as messagePrefix to
					// IntentHelper.createIntent.
					launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				}
				
				else if ("mailto".equals(scheme))
				{
					launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				}

				else if ("geo".equals(scheme))
				{
					launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				}

				else if ("market".equals(scheme))
				{
					launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				}

				else if ("vnd.youtube".equals(scheme))
				{
					launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				}

				// Use fancy fallback error/scheme handling if we're told to
				else if (useFallbackHandling)
				{
					// Declared outside the try so the catch can tell whether conversion succeeded
					// and report the converted address.
					Uri fallbackUri = null;
					try
					{
						if (UriUtils.shouldLoadInWebView(uri))
						{
							// Let the WebView load the URL
							returnValue = false;

							// Remember that we want to keep the current URL
							lastUrl = url;
						}
						else
						{
							fallbackUri = IntentFactory.toExternalUri(uri);
							// url is replaced so that both the external open and lastUrl use the
							// converted address.
							url = fallbackUri.toString();

							try
							{
								IntentHelper.openUrl(view.getContext(), url);
							}
							catch (ActivityNotFoundException e)
							{
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = url;
						}
					}
					catch (Exception e)
					{
						// The toast names the address being handled when the exception occurred:
						// the original if it was meant for the WebView or was never converted,
						// otherwise the converted one.
						if (UriUtils.shouldLoadInWebView(uri))
						{
							Toast.makeText(getApplicationContext(),
										   getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
										   Toast.LENGTH_SHORT).show();
							lastUrl = uri.toString();
						}
						else if (fallbackUri != null)
						{
							Toast.makeText(getApplicationContext(),
										   getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)),
										   Toast.LENGTH_SHORT).show();
							lastUrl = fallbackUri.toString();
						}
						else
						{
							Toast.makeText(getApplicationContext(),
										   getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
										   Toast.LENGTH_SHORT).show();
							lastUrl = uri.toString();
						}
					}
				}
				else if ("file:///android_asset/webkit/".equals(url))
				{
					// This exact asset directory URL loads in the WebView without updating
					// lastUrl.
					returnValue = false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					Uri originalUri = Uri.parse(lastUrl);
					boolean isCommand = false;

					if (originalUri != null)
					{
						String lastScheme = originalUri.getScheme();

						if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme))
						{
							isCommand = true;
						}
					}

					// Handle again the command that led to the blank page
					if (isCommand)
					{
						// The recursive result is discarded; about:blank itself stays blocked
						// because returnValue is still true.
						handleUrl(view, originalUri);
					}
					else
					{
						// Load the URL which was loaded previously
						view.loadUrl(lastUrl);
					}
				}
				else
				{
					// Always allow types of URLs other than the ones above to load in the WebView
					lastUrl = url;


					returnValue = false;
				}
			}

			// Return what we determined
			return returnValue;
		}

		/**
		 * The string-based callback blocks null or empty URLs and stores that value in lastUrl;
		 * every other URL is parsed and routed.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String p_URL)
		{
			// Always make sure we were given a URL
			if ((p_URL == null) || p_URL.equals(""))
			{
				// If it was a blank URL then disallow the web-view from shifting its sails (changing locations)
				lastUrl = p_URL;
				return true;
			}
			else
			{
				return handleUrl(view, Uri.parse(p_URL));
			}
		}

		/**
		 * From API 24 the WebView passes a request object, and its URL takes the same handleUrl
		 * route.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Collapses the action view that onPageStarted expanded and pushes cookies to
			// persistent storage.
			loading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Marks loading before the indicator starts, so onCreateOptionsMenu can restart it if
			// the menu appears later.
			loading = true;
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
	}

	/**
	 * Expanding the refresh item's action view serves as the busy indicator; it does nothing
	 * before the menu exists.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95176_activity_title);

		// Create the cookie-syncing manager so that cookies in WebPages are saved persistently
		CookieSyncManager.createInstance(this);

		// Create and setup the web-view
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are attached before any page loads, so routing, quota and geolocation
		// handling apply from the first navigation.
		webView.setWebChromeClient(new HtmlChromeClient());

		// Only enable geolocation handling if requested (because it is a "dangerous" permission and we have to ask at runtime)
		if (geolocationEnabled)
		{
			// Turn on geolocation
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points to the databases folder under the app's own data directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Only allow mixing HTTP and HTTPS if necessary
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Sync 3rd party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// Plugin support is switched on only above API 7 (ECLAIR_MR1).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Set up the zoom properties for the web-view
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// zoomEnabled drives the four settings around this line together, while the on-screen zoom
		// buttons stay hidden either way, leaving pinch zoom.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an app that can view the URL with the server's MIME type; if none
		// matches, the plain URL is opened, and a toast appears only when both attempts fail.
		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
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

		// Assume the page to navigate to will be the intent's associated navigation page
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// getStringExtra returns null when the extra is absent, and the check below treats
			// that like an empty page.
			page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// Restore the saved state, if there is any, or navigate to the requested page
		if (savedInstanceState == null && page != null && !page.equals(""))
		{
			// We are going to navigate to an HTML page associated with the navigation item that was passed to us
			String url = "file:///android_asset/Html95176" + page;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Restore the state from the last icicle, if there is one
			webView.restoreState(savedInstanceState);
		}
		else
		{
			// Reached only on a fresh start with no page passed in.
			webView.loadUrl(getString(R.string.Html95176_webview_content));
		}

		// Always attempt to load the initial advertisements
		AdLoader.loadAd(Html95176.this,
				  (LinearLayout) findViewById(R.id.contentAdLayout),
				  AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Find the menu item which is used as the refresh button
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has started loading, so the flag restarts the
		// indicator that onPageStarted could not show.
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
		// Repeats onCreate's ad request into the same layout after the base class's delayed-load
		// handling has run.
		AdLoader.loadAd(Html95176.this,
				  (LinearLayout) findViewById(R.id.contentAdLayout),
				  AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		// We're done here--bye bye
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and reaches the default handling only when there is
		// no earlier page.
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
		switch (item.getItemId())
		{
			case R.id.refresh:
				// The refresh item is consumed even when webView is null.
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
		super.onPause();

		// Pauses the WebView through reflection, then halts cookie syncing while the activity is
		// in the background.
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,	String[] permissions, int[] grantResults)
	{
		// Handles only request code 1 with a pending prompt. The result counts as granted only
		// when the array is non-empty and every entry is granted, e.g. fine granted and coarse
		// denied gives false.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			boolean granted = false;

			if (grantResults.length > 0)
			{
				granted = true;

				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}

			geoCallback.invoke(geoOrigin, granted, false);
			// Cleared so that a later result with code 1 goes to the superclass instead of
			// answering the prompt twice.
			geoCallback = null;
			geoOrigin = null;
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

		// Mirrors onPause: resumes the WebView, then restarts cookie syncing.
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView history is saved too; onCreate restores it when the activity is recreated.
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

	// ================================================================================================
	// Default code for handling Parent Navigation and setting up the Content View
	// ================================================================================================
	public String[] getParentClassNamesArray()
	{
		// Reads the possible parent activity class names from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	protected boolean isDetailActivity()
	{
		return false;
	}
	protected boolean isParentReachable()
	{
		// The "material" argument is passed unchanged to the shared checker.
		return Html95176.parentChecker.isReachable(Html95176.this, "material");
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected void setContentView()
	{
		// Supplies the layout holding the webView1 and contentAdLayout views looked up in
		// onCreate.
		setContentView(R.layout.webview_main);

	}
}
