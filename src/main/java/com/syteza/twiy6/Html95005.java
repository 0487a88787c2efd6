/*
 * Hosts one WebView that shows either a bundled asset page, a saved history, or default content,
 * and routes link taps, downloads and geolocation prompts out of it. onCreate configures the
 * WebView and attaches WebViewLinkClient and WebChromeClientImpl. WebViewLinkClient.handleUrl
 * decides for each navigation whether the WebView loads it or another app is started through an
 * intent. A geolocation prompt that needs runtime permission is parked in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it for request code 1. The pageLoading flag
 * and refreshItem are shared by the page callbacks and the options menu so the refresh item
 * reflects loading.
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
import com.syteza.htmlarchive.*;

public class Html95005 extends AndromoActivity
{
	/**
	 * Assigned in onCreate from the layout; the key, menu and save-state handlers use it without a
	 * null check, so they rely on onCreate having run.
	 */
	WebView webView;

	int pageIndex = -1;
	private int pendingCode = -1;
	/**
	 * When true, sms and smsto links skip their own branch in handleUrl, and every URL not meant
	 * for the WebView is passed to an outside app.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can still show the refresh item as busy.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why every use of it is null-checked.
	 */
	MenuItem refreshItem;
	/**
	 * Both location permissions are always requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] permissionLocation =  { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Holds a prompt that is still waiting for the permission result; onRequestPermissionsResult
	 * clears both fields after answering it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method, an
	 * access failure or an exception thrown inside the call is ignored, and a null webView makes
	 * this a no-op.
	 */
	private void invokeWebViewMethod(String name)
	{
		try
		{
			if (webView != null)
			{
				WebView.class.getMethod(name).invoke(webView);
			}
		}
		catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e)
		{
		}
	}

	/**
	 * Expanding the action view marks the refresh item as busy; onPageFinished collapses it again.
	 */
	protected final void updateRefreshState()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95005_activity_title);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static helper shared by all instances of this activity.
		return helper.isReachable(this, "material");
	}

	private static ParentChecker helper = new ParentChecker();

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95005_activity_title);
		// The sync manager has to exist before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance( this );
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeClientImpl());
		// geolocationEnabled starts as false, so this setting stays at its default unless the
		// field is changed before this point.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebViewLinkClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name: for com.syteza.twiy6 it becomes
		// "/data/data/com.syteza.twiy6/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are only set on Lollipop and later, where
		// these calls are available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons are always hidden.
		// Overview mode and the wide viewport follow the same flag.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download first goes to any app that views the URL with its MIME type. If none exists,
		// IntentHelper.openUrl is tried, and if that also finds no app a toast is shown.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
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

		// Saved state wins on recreation; otherwise the navigation-page extra wins over the default
		// content.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && (navigationPage != null) && (!navigationPage.equals("")))
		{
			String pageUrl = "file:///android_asset/Html95005" + navigationPage;
			webView.loadUrl(pageUrl);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html95005_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page callbacks can expand or collapse it later.
		refreshItem = menu.findItem(R.id.refresh);
		// A load that began before the menu existed is shown on the newly created item.
		if (pageLoading)
		{
			updateRefreshState();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; the activity only handles it once there is no page
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack()))
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The refresh item counts as handled and returns true even when webView is null.
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				webView.reload();
			}
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection, and stops cookie syncing to pair with startSync
		// in onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a result for request code 1 with a pending prompt is handled here; any other result
		// goes to the superclass.
		if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null))
		{
			boolean granted = true;
			// An empty grantResults counts as denied. Any entry other than PERMISSION_GRANTED
			// denies the whole request, so both location permissions must be granted.
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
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
			// The retain argument is false, so the WebView does not remember the decision and the
			// next request for the origin prompts again.
			geoCallback.invoke(geoOrigin, granted, false);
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
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView history goes into the bundle. onCreate restores it when the activity is
		// recreated.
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

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * lastUrl records the most recent URL that was handled or loaded, so a later about:blank
	 * navigation can repeat it.
	 */
	private final class WebViewLinkClient
			extends WebViewClient {
		String lastUrl = "";

		private WebViewLinkClient() {
		}

		/**
		 * Records the URI and starts an intent with the given action. Any exception shows
		 * errorMessage, unless it is 0, and returns false; the callers ignore the result.
		 */
		private boolean startIntentAction(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Like startIntentAction, but the intent comes from IntentHelper.createIntent using the
		 * scheme, and a failure always shows the generic toast.
		 */
		private boolean startIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the WebView must not load the URL itself, and false when it should.
		 * The checks run in order, so app links win over every scheme test and the special schemes
		 * are handled before openExternally is looked at.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriUtils.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Html95005.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// tel links always open the dialer with a converted URI, whatever openExternally
				// says.
				startIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// With openExternally true, sms and smsto skip this branch and are handled by the
			// external branch below.
			if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
			{
				startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Local URLs stay in the WebView; everything else is handed to an outside app
			if (openExternally)
			{
				// wrappedUri stays null until toExternalUri succeeds, which lets the catch block
				// tell which step failed.
				Uri wrappedUri = null;
				String wrappedUrlString = null;
				try
				{
					// URLs that belong in the WebView are still loaded there even in external
					// mode.
					if (UriUtils.shouldLoadInWebView(uri))
					{
						lastUrl = urlString;

						return false;
					}
					wrappedUri = IntentFactory.toExternalUri(uri);
					wrappedUrlString = wrappedUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), wrappedUrlString);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = wrappedUrlString;
					return true;
				}
				catch (Exception e)
				{
					// A failure shows the local URI for WebView URLs, the wrapped URI if wrapping
					// had succeeded, or else the original URI; in every case the navigation is
					// consumed.
					if (UriUtils.shouldLoadInWebView(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
					}
					else if (wrappedUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(wrappedUri) }), Toast.LENGTH_SHORT).show();
						lastUrl = wrappedUrlString;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
				}
				return true;
			}
			// This asset URL loads in the WebView without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}
			// A blank page after a special link: handle or reload the last URL again
			if ("about:blank".equalsIgnoreCase(urlString))
			{
				boolean handledLastUrl = false;
				Uri parsedLastUrl = Uri.parse(lastUrl);
				if (parsedLastUrl != null)
				{
					String lastScheme = parsedLastUrl.getScheme();
					// Example: after "tel:123" the page goes blank, so handleUrl runs again on
					// "tel:123" and the dialer reopens. For any other last scheme, lastUrl is
					// simply reloaded.
					handledLastUrl = (("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)));
				}
				if (handledLastUrl)
				{
					handleUrl(view, parsedLastUrl);
				}
				else
				{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Any other URL is recorded and left to the WebView to load.
			lastUrl = urlString;
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Clears the loading state, collapses the refresh item, and flushes cookies to
			// storage.
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pageLoading = true;
			updateRefreshState();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// On API N and later the request already carries a parsed Uri; the older overload
			// below parses the string itself.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and blocked rather than parsed.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
	}

	private final class WebChromeClientImpl
			extends WebChromeClient
	{
		private WebChromeClientImpl() {}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater)
		{
			// Each overflow grants twice the estimated size, so an estimate of 5 MB raises the
			// quota to 10 MB.
			updater.updateQuota(estimatedSize * 2L);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// With both permissions already held, the origin is allowed at once without being
				// remembered.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95005.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html95005.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// The prompt is parked so that onRequestPermissionsResult or the dialog
					// listeners below can answer it.
					geoCallback = callback;
					geoOrigin = origin;
					// A rationale dialog is shown first if the system says either permission needs
					// one.
					if ((ActivityCompat.shouldShowRequestPermissionRationale(Html95005.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Html95005.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
					{
						String messageText = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int button)
							{
								// Only these two buttons are handled by this listener.
								switch (button)
								{
									// The positive button asks the system for both permissions.
									// The negative button denies the origin.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95005.this, permissionLocation, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Dismissing the dialog denies the origin just as the negative
								// button does.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95005.this).setMessage(messageText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else
					{
						// With no rationale needed, the system permission request is made at once.
						ActivityCompat.requestPermissions(Html95005.this, permissionLocation, 1);
					}
				}
			}
			else
			{
				// With geolocation turned off, every origin is denied.
				callback.invoke(origin, false, false);
			}
		}
	}
}
