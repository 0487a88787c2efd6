/*
 * Hosts a screen that shows HTML in a WebView: a bundled asset page named by an intent extra, a
 * restored browsing state, or a default page from resources. Navigation passes through
 * ArchiveWebViewClient, which hands special schemes (tel, mailto, geo, market, sms, app links) to
 * other apps, lets ordinary URLs load in place, and remembers the last URL it saw.
 * ArchiveChromeClient answers storage-quota and geolocation prompts. A geolocation prompt that
 * needs a runtime permission is parked in two fields until onRequestPermissionsResult completes
 * it. Page-load events drive the refresh menu item as a progress indicator, and the lifecycle
 * methods pause, resume, save and restore the WebView along with the activity.
 */
package com.syteza.twiy6;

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

public class Html95039 extends AndromoActivity
{
	WebView webView;
	MenuItem refreshItem;
	int unusedCounter = -1;
	private int unusedIndex = -1;

	/**
	 * When true, links the helper says should not load in the WebView go to external apps instead,
	 * and sms links take that external path rather than the sms branch.
	 */
	private boolean externalLinksOnly = false;
	/**
	 * True between onPageStarted and onPageFinished; it is read when the menu is built, so a load
	 * that began before the menu existed still shows the refresh indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Checked when configuring the WebView and on each geolocation prompt; when false, every
	 * prompt is denied without asking for permission.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom-related settings in onCreate, so built-in zoom, zoom support, overview
	 * mode and wide viewport switch together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Hold a geolocation prompt that is waiting on a runtime permission request;
	 * onRequestPermissionsResult answers it and resets both fields to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static ParentChecker reachabilityChecker = new ParentChecker();

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95039_activity_title);

		// The sync manager must exist before getInstance is called in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		// Set up the web view
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// On Lollipop and later, compatibility mode lets HTTPS pages load some HTTP
			// subresources, and third-party cookies are accepted for this WebView.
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

		// The WebView does not save downloads; the URL goes to another app, first as an
		// ACTION_VIEW intent typed with the MIME type, then through the generic URL opener if
		// nothing matches, and a toast appears only if both fail.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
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
					catch (ActivityNotFoundException err)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// getStringExtra returns null when the extra is absent, and the checks below treat that
		// the same as an empty page.
		String navPage = "";
		final Intent intent = getIntent();
		if (intent != null)
		{
			navPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && navPage != null && !navPage.equals(""))
		{
			webView.loadUrl("file:///android_asset/Html95039" + navPage);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html95039_webview_content));
		}

		// Ads go into the content ad layout at creation; onDelayedAdLoad repeats the same call
		// later.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.DEFAULT);
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private final class ArchiveChromeClient extends WebChromeClient
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page asked for, e.g. an estimate of 5 MB yields a 10 MB
			// quota, which leaves headroom before the next quota request.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
			}
			else
			{
				// Both fine and coarse location must already be granted for the page to get access
				// at once; the final false tells the WebView not to retain the decision.
				if (ContextCompat.checkSelfPermission(Html95039.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html95039.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// The prompt is stored in fields because the answer arrives later, from a
					// dialog button or from onRequestPermissionsResult.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// If Android says a rationale should be shown for either permission, a dialog
					// explains first. OK asks the system, while Cancel or dismissing the dialog
					// denies the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95039.this,
							android.Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html95039.this,
								android.Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95039.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// The listeners read the fields rather than the captured
										// callback, so they answer whichever prompt is pending
										// when the button is pressed.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html95039.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						// Request code 1 is what onRequestPermissionsResult matches to recognise
						// this geolocation request.
						ActivityCompat.requestPermissions(Html95039.this, locationPermissions, 1);
					}
				}
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client handled or let through; it is used to replay navigation when
		 * the page is sent to about:blank.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the navigation is consumed here and false when the WebView should load
		 * it itself. Schemes are tested in order, so app links win over everything, and the
		 * externalLinksOnly branch only sees URIs that no earlier branch took.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentHelper.openAppLink(Html95039.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded even when opening fails, so an about:blank replay retries the same
				// link.
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_DIAL,
						IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			else if (!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Reached only when externalLinksOnly is false; otherwise sms links fall through
				// to the external-link branch.
				startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				startActivityForAction(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinksOnly)
			{
				boolean hasOpenedUrl = false;
				Uri externalUri = null;
				String externalUrl = null;
				// Any exception from the helpers is swallowed, and the fallback chain below then
				// picks a message; hasOpenedUrl stays false when the exception comes before the
				// open attempt finishes.
				try
				{
					if (UriUtils.shouldLoadInWebView(uri))
					{
						lastUrl = url;
						return false;
					}

					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();

					try
					{
						IntentHelper.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException err)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					// Set even when no app was found, because that case has already shown its own
					// toast.
					hasOpenedUrl = true;
				}
				catch (Exception err)
				{
				}

				// The fallbacks choose the toast text and the URL to remember: the original URI if
				// it was meant for the WebView, then the converted external URI if conversion
				// succeeded, else the original.
				if (hasOpenedUrl)
				{
					lastUrl = externalUrl;
				}
				else if (UriUtils.shouldLoadInWebView(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				else if (externalUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			}
			else
			{
				// This asset URL loads in place and is not recorded in lastUrl.
				if ("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// Re-handle the last URL if it was one of the specially handled schemes
					Uri lastLocalUri = Uri.parse(lastUrl);
					String lastScheme = null;
					boolean isLastUrlOverridable = false;
					if (lastLocalUri != null)
					{
						lastScheme = lastLocalUri.getScheme();
						isLastUrlOverridable = "andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme);
					}

					// A special scheme is dispatched again through this method, while any other
					// last URL is reloaded in the WebView; either way the about:blank load itself
					// is cancelled.
					if (isLastUrlOverridable)
					{
						handleUrlOverride(view, lastLocalUri);
					}
					else
					{
						view.loadUrl(lastUrl);
					}
					return true;
				}
				else
				{
					// Ordinary URLs are remembered and left to the WebView to load.
					lastUrl = url;
					return false;
				}
			}
		}

		/**
		 * Sets lastUrl before trying, so the URI is remembered even on failure, and an error id of
		 * zero suppresses the toast. Returns whether an activity was started, though the callers
		 * here ignore the result.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorMessageId)
		{
			Intent nextIntent = null;
			lastUrl = uri.toString();

			try
			{
				nextIntent = new Intent(action, uri);

				startActivity(nextIntent);
				return true;
			}
			catch (Exception err)
			{
				if (errorMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like startActivityForAction, but builds the intent from the scheme through the helper
		 * and always shows the generic no-app toast on failure.
		 */
		private boolean startIntentForUri(Uri uri, String scheme)
		{
			Intent nextIntent = null;
			lastUrl = uri.toString();

			try
			{
				nextIntent = IntentHelper.createIntent(uri, scheme);

				startActivity(nextIntent);
				return true;
			}
			catch (Exception err)
			{
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The request-based overload and the string overload both funnel into
			// handleUrlOverride, so routing is the same at every platform level.
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Null or empty URLs are consumed so nothing loads, and lastUrl takes that value too.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Expands the refresh item's action view as a loading indicator, provided the menu
			// already exists.
			pageLoading = true;
			animateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Kept so that page events can expand or collapse it later.
		refreshItem = menu.findItem(R.id.refresh);

		if (pageLoading)
		{
			animateRefreshItem();
		}

		return (super.onCreateOptionsMenu(menu));
	}

	protected final void animateRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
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
		}

		return (super.onOptionsItemSelected(item));
    }

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The WebView's own onResume and onPause are looked up by name and invoked, so the WebView
		// is resumed and paused together with the activity.
		callWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		callWebViewMethod("onPause");

		// Cookie syncing runs only while the activity is in the foreground.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	// Invokes a no-argument WebView method by name, ignoring it if unavailable
	private void callWebViewMethod(String name)
	{
		if (webView != null)
		{
			try
			{
				// Lookup failures and exceptions thrown by the invoked method are all ignored, so
				// an unavailable method simply skips the call.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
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

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The saved history is what restoreState reads back in onCreate when the activity is
		// recreated.
		webView.saveState(outState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95039_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Both permissions are requested together, matching the pair checked in the geolocation prompt
	 * handler.
	 */
	private static String[] locationPermissions = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results with any other code, or results that arrive with no prompt pending, go to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			// Granted only if at least one result was returned and all were granted
			boolean allGranted = false;
			if (grantResults.length > 0)
			{
				allGranted = true;
				// E.g. results [GRANTED, DENIED] give false, and an empty array, as when the
				// request is interrupted, also gives false.
				for (int grantResult : grantResults)
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED)
					{
						allGranted = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			// Clearing the fields means a repeated result cannot answer the same prompt twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; the activity handles it only when there is no page
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
}
