/*
 * Shows HTML pages from the app's asset folder in a WebView and hands links with special schemes
 * to other apps through intents. onCreate sets up the WebView, attaches the two inner clients and
 * a download listener, then picks the first page from the launching intent, the saved state or a
 * string resource. UrlHandlingWebViewClient decides for each navigation whether the WebView loads
 * it or an intent is started, and keeps the last URL in lastUrl. GeoChromeClient answers
 * geolocation prompts and holds the callback and origin in fields until onRequestPermissionsResult
 * can reply. The page callbacks set the pageLoading flag, which lets the options menu show the
 * refresh indicator even when the menu is built after loading began.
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

public class Html95175 extends AndromoActivity
{

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches to answer a pending geolocation prompt.
	 */
	private static String []						locationPermissions				= { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker	parentChecker					= new AndromoActivity.ParentChecker();

	WebView											webView;
	MenuItem										refreshMenuItem;
	int												defaultIndex					= -1;
	private int										pendingIndex					= -1;
	private boolean									externalLinksOnly				= false;
	private boolean									pageLoading						= false;
	/**
	 * onCreate reads this to turn on WebView geolocation, and GeoChromeClient reads it to decide
	 * whether a page may get location at all; while it is false every prompt is refused.
	 */
	private boolean									geolocationEnabled				= false;
	/**
	 * onCreate applies this to all the zoom and viewport settings at once; the on-screen zoom
	 * buttons stay hidden either way.
	 */
	private boolean									zoomEnabled						= true;
	/**
	 * Holds a WebView prompt that is waiting for the runtime permission answer; it is set together
	 * with geoOrigin and cleared together with it after the reply.
	 */
	private GeolocationPermissions.Callback			geoCallback						= null;
	private String									geoOrigin						= null;

	/**
	 * Calls a public WebView method that takes no arguments, found by name through reflection. If
	 * the method is missing, inaccessible or throws, the failure is ignored, and with no WebView
	 * nothing happens.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(this.webView);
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

	private static boolean isWithinAssetFolder(String pageUrl)
	{
		Uri parsed = Uri.parse(pageUrl);
		if (parsed == null || !"file".equalsIgnoreCase(parsed.getScheme()) || parsed.getPath() == null)
		{
			return false;
		}
		for (String segment : parsed.getPathSegments())
		{
			if ("..".equals(segment) || segment.contains("\\"))
			{
				return false;
			}
		}
		return parsed.getPath().startsWith("/android_asset/Html95175");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Expanding the refresh item's action view shows the loading indicator. Before the menu exists
	 * refreshMenuItem is null and this does nothing, which is why onCreateOptionsMenu checks
	 * pageLoading.
	 */
	protected final void showRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95175_activity_title);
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
		setToolbarTitle(R.string.Html95175_activity_title);
		// The cookie sync manager must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new UrlHandlingWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored in the app's private databases directory, whose path is built
		// from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// The mixed content and third-party cookie settings exist only from Lollipop on, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to another app. The listener first tries a view intent with the
		// reported MIME type, then a plain URL open, and shows a toast if neither finds an app.
		webView.setDownloadListener(new DownloadListener()
		{

			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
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
		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			// The extra may be absent, which leaves page null; the check below treats that like an
			// empty string and falls back to saved state or the default content.
			page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// On a fresh start a navigation page from the intent is loaded, on recreation the saved
		// state is restored, and otherwise the default content. The page is appended to the asset
		// folder URL and is loaded only if it stays inside that folder.
		if (savedInstanceState == null && (page != null) && (!page.equals("")) && isWithinAssetFolder("file:///android_asset/Html95175" + page))
		{
			String pageUrl = "file:///android_asset/Html95175" + page;
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null)
		{
			// Restores the WebView state saved by onSaveInstanceState instead of loading a page
			// from the start.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html95175_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so that the page callbacks can expand or collapse the indicator later. If a page is
		// already loading when the menu is built, the indicator is shown at once.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			showRefreshIndicator();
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
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the WebView history first and leaves the activity only when there is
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
		{
			if (webView != null)
			{
				webView.reload();
			}
			return true;
		}
		default:
		{
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView along with the activity and stops cookie sync; onResume reverses both
		// steps.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a waiting prompt is handled here; other results go to the
		// superclass. An empty grantResults array, or any entry that is not granted, counts as
		// refusal, so both location permissions must be granted. The callback and origin are
		// cleared afterwards so that a later result cannot answer the same prompt twice.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null))
		{
			boolean granted = true;
			int length = grantResults.length;
			if (length > 0)
			{
				for (int i = 0; i < length; i++)
				{
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			else
			{
				granted = false;
			}
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

	private final class GeoChromeClient extends WebChromeClient
	{

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page asked for; for example, an estimate of 5 MB yields a
			// 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// If both permissions are already held, the prompt is answered at once. Otherwise the
			// prompt is stored and the permissions are requested, either directly or, when the
			// system says a rationale should be shown, after an explanation dialog.
			if (geolocationEnabled)
			{
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95175.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (android.support.v4.content.ContextCompat.checkSelfPermission(Html95175.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					geoCallback = callback;
					geoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95175.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html95175.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						ActivityCompat.requestPermissions(Html95175.this, locationPermissions, 1);
					}
					else
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{

							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Cancel answers the waiting prompt with a refusal. OK asks for
								// the permissions and leaves the answer to
								// onRequestPermissionsResult.
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Html95175.this, locationPermissions, 1);
									break;
								}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{

							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Dismissing the dialog without pressing a button also refuses
								// location to the page.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95175.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class UrlHandlingWebViewClient extends WebViewClient
	{
		/**
		 * The last URL seen or handed to an app; when the WebView navigates to about:blank, this
		 * is used to repeat that step.
		 */
		String	lastUrl	= "";

		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, and
		 * false to let the WebView load it. The checks run in order: app links first; then tel,
		 * sms/smsto, mailto, geo, market and vnd.youtube, each of which opens an intent; then the
		 * external-links-only rules; then the webkit asset folder and about:blank. Anything else
		 * loads in the WebView. Because the scheme checks come first, those schemes go to intents
		 * even in external-links-only mode, except sms, which that mode sends to its own branch.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			boolean handled = false;
			String scheme = uri.getScheme();
			String urlStr = uri.toString();
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Html95175.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				handled = true;
				lastUrl = uri.toString();
			}
			else if ("tel".equals(scheme))
			{
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				startViewIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				handled = true;
			}
			else if (!externalLinksOnly && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
			{
				Uri intentUri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(intentUri, scheme);
				handled = true;
			}
			else if ("mailto".equals(scheme))
			{
				Uri intentUri = IntentFactory.prepareUri(uri, 5418);
				startViewIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				handled = true;
			}
			else if ("geo".equals(scheme))
			{
				Uri intentUri = IntentFactory.prepareUri(uri, 5418);
				startViewIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				handled = true;
			}
			else if ("market".equals(scheme))
			{
				Uri intentUri = IntentFactory.prepareUri(uri, 5432);
				startViewIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				handled = true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				Uri intentUri = IntentFactory.prepareUri(uri, 5383);
				startViewIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				handled = true;
			}
			else if (externalLinksOnly)
			{
				// URLs that the WebView should show stay inside it, and every other URL is
				// converted and opened outside. If anything throws, the URL still counts as
				// handled and a toast names it, using the converted form only when conversion
				// succeeded and the original URL is not one for the WebView.
				Uri intentUri = null;
				String intentUrlStr = null;
				boolean failed = false;
				try
				{
					if (UriUtils.shouldLoadInWebView(uri))
					{
						// stays inside the WebView
						lastUrl = urlStr;
						handled = false;
					}
					else
					{
						intentUri = IntentFactory.toExternalUri(uri);
						intentUrlStr = intentUri.toString();
						try
						{
							try
							{
								IntentHelper.openUrl(view.getContext(), intentUrlStr);
							}
							catch (ActivityNotFoundException e)
							{
								// A missing app only shows a toast. The URL still counts as
								// handled, so the WebView does not try to load it.
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							lastUrl = intentUrlStr;
							handled = true;
						}
						catch (Exception e)
						{
							failed = true;
						}
					}
				}
				catch (Exception e1)
				{
					failed = true;
				}
				if (failed)
				{
					if (UriUtils.shouldLoadInWebView(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
						handled = true;
					}
					else if (intentUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT)
								.show();
						lastUrl = intentUrlStr;
						handled = true;

					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlStr;
						handled = true;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(urlStr))
			{
				//
				// the WebView loads this asset folder itself.
				//
				handled = false;
			}
			else if ("about:blank".equalsIgnoreCase(urlStr))
			{
				//
				// handle the last URL again if it used one of the intercepted schemes, otherwise reload it
				//
				Uri uriTemp = Uri.parse(lastUrl);
				if (uriTemp != null)
				{
					String lastScheme = uriTemp.getScheme();
					// The list matches the intercepted schemes above plus andromo. Such a URL is
					// passed to handleUrlLoading again, so it opens its app instead of loading in
					// the WebView.
					boolean match = "andromo".equals(lastScheme);
					match = match || "tel".equals(lastScheme);
					match = match || "mailto".equals(lastScheme);
					match = match || "geo".equals(lastScheme);
					match = match || "market".equals(lastScheme);
					match = match || "vnd.youtube".equals(lastScheme);
					match = match || "sms".equals(lastScheme);
					match = match || "smsto".equals(lastScheme);

					if (match)
					{
						handleUrlLoading(view, uriTemp);
						handled = true;
					}
					else
					{
						// Any other last URL is loaded again, so the blank page is replaced by the
						// last page.
						view.loadUrl(lastUrl);
						handled = true;
					}
				}
				else
				{
					view.loadUrl(lastUrl);
					handled = true;
				}
			}
			else
			{
				lastUrl = urlStr;
				handled = false;
			}
			return handled;
		}

		private boolean launchIntent(Uri urlUri, String schemeStr)
		{
			// The URL is recorded before the launch, so lastUrl names it even when no app handles
			// it.
			lastUrl = urlUri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(urlUri, schemeStr);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Starts an activity for the given action and URI and returns true on success. On any
		 * exception it shows the given toast, or none when the resource id is 0, and returns
		 * false.
		 */
		private boolean startViewIntent(String action, Uri dataUri, int errorToastResId)
		{
			lastUrl = dataUri.toString();
			try
			{
				Intent intent = new Intent(action, dataUri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorToastResId != 0)
				{
					Toast.makeText(getApplicationContext(), errorToastResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Clears the loading state that onPageStarted began and collapses the indicator;
			// cookies are synced once the page has finished.
			pageLoading = false;
			if (refreshMenuItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			showRefreshIndicator();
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

		/**
		 * Used on API 24 and later, while older releases call the String overload below; both go
		 * through handleUrlLoading.
		 */
		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			return handleUrlLoading(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlStr)
		{
			boolean handled = false;
			if ((urlStr != null) && (!urlStr.equals("")))
			{
				Uri uri = Uri.parse(urlStr);
				handled = handleUrlLoading(view, uri);
			}
			else
			{
				//
				// a null or empty URL is remembered and reported as handled.
				//
				lastUrl = urlStr;
				handled = true;
			}
			return handled;
		}
	}
}
