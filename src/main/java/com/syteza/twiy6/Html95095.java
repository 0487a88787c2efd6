/*
 * Shows bundled HTML content in a WebView inside a toolbar activity, and sends links the page
 * follows either into the WebView or out to other apps. onCreate sets up the WebView, attaches a
 * chrome client that answers storage-quota and geolocation prompts and a view client that
 * intercepts URL loads, then picks the first page. That first page comes from the launching
 * intent, from saved state, or from default content. A geolocation prompt that needs a runtime
 * permission keeps its callback in pendingGeoCallback and pendingGeoOrigin until a dialog or
 * onRequestPermissionsResult answers it. pageLoading is set by the page start and finish
 * callbacks, so onCreateOptionsMenu can show the loading indicator even when the menu is built
 * after loading began.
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
import com.syteza.htmlarchive.*;

public class Html95095 extends AndromoActivity
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	int pageIndex = -1;

	private int requestCode = -1;
	/**
	 * When true, handleUrlLoading treats any link with none of the schemes it handles first as
	 * external, and sms/smsto links skip their own handler and take that external path.
	 */
	private boolean openExternally = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the chrome client's prompt
	 * handling; while false, every page request for location is refused.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the four zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	static private String[] locationPermissions;
	/**
	 * Holds a geolocation prompt that is still unanswered, because the permission result arrives
	 * later in onRequestPermissionsResult or a dialog listener.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	static
	{
		locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95095_activity_title);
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
		return navigationHelper.isReachable(this, "material");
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

	private final class ArchiveChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page estimates it needs, so a 5 MB estimate gets a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if(geolocationEnabled)
			{
				// Only when both permissions are already granted is the origin allowed at once;
				// the final false asks the WebView not to keep the decision beyond the current
				// page.
				if(ContextCompat.checkSelfPermission(Html95095.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html95095.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Stored before any request is made, because the answer comes back
					// asynchronously and the listeners below read these fields.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// If the system recommends a rationale for either permission, an explanatory
					// dialog is shown first; otherwise the system request is made directly.
					boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95095.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95095.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					if(!shouldShowRationale)
					{
						ActivityCompat.requestPermissions(Html95095.this, locationPermissions, 1);
					}
					else
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								// OK re-issues the permission request, whose outcome is then
								// delivered to onRequestPermissionsResult. Cancel refuses the
								// origin. Any other button does nothing.
								switch(which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95095.this, locationPermissions, 1);
										break;
								}
							}
						};
						// Dismissing the dialog with back or an outside tap refuses the origin as
						// well, so the page is not left waiting for an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95095.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					}
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * Last URL the client handled or let load; the about:blank branch of handleUrlLoading uses
		 * it to re-dispatch or reload.
		 */
		String lastUrl = "";

		/**
		 * Records the URI before trying to start it, so lastUrl changes even on failure. Any
		 * exception from building or starting the intent shows a toast and returns false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returning true means the load was consumed here; false lets the WebView load it. The
		 * scheme checks run before the openExternally block, so tel, mailto, geo, market and
		 * vnd.youtube links always go to other apps, while sms and smsto do so only when
		 * openExternally is false.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			//Handle URLs formatted as Andromo Branded URLs
			if(UriUtils.isAppLink(uri))
			{
				if(!IntentHelper.openAppLink(Html95095.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			//If it's a call URI, we need launch the dialer app
			if("tel".equals(scheme))
			{
				// The tel URI is converted to a dial URI and opened with ACTION_DIAL, so the user
				// sees the dialer with the number filled in rather than placing a call.
				startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			//Handle text messages
			if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			//Handle compose emails
			if("mailto".equals(scheme))
			{
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			//Handle location maps
			if("geo".equals(scheme))
			{
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			//Handle market linking
			if("market".equals(scheme))
			{
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			//Handle YouTube URLs
			if("vnd.youtube".equals(scheme))
			{
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			//All URIs behave the same way if this WebView has been set to only open externally if possible
			if(openExternally)
			{
				// Stays null if the conversion below throws; the failure branches use that to pick
				// which URI to show in the toast.
				Uri overrideUri = null;
				try
				{
					//URIs that stay inside the WebView are loaded normally; anything else is converted and opened externally.
					if(UriUtils.shouldLoadInWebView(uri))
					{
						lastUrl = url;
						return false;
					}
					else
					{
						overrideUri = IntentFactory.toExternalUri(uri);

						//Now try to open the resulting URL, only updating lastUrl if it succeeds without exceptions
						try
						{
							try
							{
								// An ActivityNotFoundException is caught here, so the link still
								// counts as handled. Other exceptions skip the two lines below and
								// reach the failure handling.
								IntentHelper.openUrl(view.getContext(), overrideUri.toString());
							}
							catch(ActivityNotFoundException e)
							{
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}

							lastUrl = overrideUri.toString();
							return true;
						}
						catch(Exception e)
						{
							//Fall through to the failure handling below
						}
					}
				}
				catch(Exception e)
				{
					//The conversion failed; fall through to the failure handling below
				}

				//If we get to this point, it's because we were unable to redirect the URL, so show a Toast alert.
				if(UriUtils.shouldLoadInWebView(uri))
				{
					// The failure toast shows the URI that was being opened at the stage that
					// failed: the original one, or the converted one if conversion succeeded.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else if(overrideUri != null)
				{
					// Conversion worked but opening it threw, so the converted URI is recorded and
					// the load is still consumed.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(overrideUri)), Toast.LENGTH_SHORT).show();
					lastUrl = overrideUri.toString();
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				//Remember the requested URL and consume the load
				lastUrl = url;
				// Every path through the external block consumes the load, so a failed redirect
				// never falls back to loading inside the WebView.
				return true;
			}
			else if("file:///android_asset/webkit/".equals(url))
			{
				//Leave this internal URL to the WebView
				return false;
			}
			else if("about:blank".equalsIgnoreCase(url))
			{
				//If the last URL used one of the natively handled schemes, dispatch it again; otherwise reload it.
				Uri lastUri = Uri.parse(lastUrl);
				// A page that navigates to about:blank often follows a link this client passed to
				// another app. If lastUrl used one of the schemes listed below, that link is
				// dispatched again; otherwise lastUrl is reloaded in place of the blank page.
				boolean uriHandled = false;
				if(lastUri != null)
				{
					final String lastUriScheme = lastUri.getScheme();
					if("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) ||
							"sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
					{
						uriHandled = true;
					}
				}

				if(uriHandled)
				{
					// The recursive call's result is ignored; the blank load is consumed either
					// way.
					handleUrlLoading(view, lastUri);
					return true;
				}
				else
				{
					//If we shouldn't visit about:blank, instead we will reload our last page
					view.loadUrl(lastUrl);
					return true;
				}
			}
			else
			{
				//Normal page load, update the lastUrl variable and return false
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Like launchIntentForUri but with an explicit action. A toastMessageId of 0 makes a
		 * failure silent; the method returns true only when startActivity did not throw.
		 */
		private boolean startActivityForUri(String action, Uri uri, int toastMessageId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				if(toastMessageId != 0)
				{
					Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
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
			// Ends the loading state begun in onPageStarted and collapses the refresh item's
			// action view that showLoadingIndicator expanded.
			pageLoading = false;
			if(refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Pushes the cookies gathered during this page load to persistent storage right away
			// instead of waiting for the periodic sync.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The flag lets onCreateOptionsMenu re-show the indicator if the menu is created after
			// loading started.
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl)
		{
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used on API 24 and later; it forwards the request's URL to the same routing as the
		 * string overload below.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			//Consume loads without a URL
			if(url == null || url.equals(""))
			{
				// A null or empty URL is consumed without loading, and lastUrl takes that value.
				lastUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can expand and collapse this item's action view as the
		// loading indicator.
		refreshItem = menu.findItem(R.id.refresh);
		if(pageLoading)
		{
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem.
	 */
	protected final void showLoadingIndicator()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95095_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Points WebSQL database storage at this app's private databases directory under its
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		//In Android 5.0+, HTTP and HTTPS WebResources don't load with each other. So they must be enabled specifically.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Compatibility mode lets an HTTPS page load some HTTP subresources instead of
			// blocking them all.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			//Allow third party cookies in Android 5.0+
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//Zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available through the built-in controls, but their on-screen buttons
		// are hidden.
		webView.getSettings().setDisplayZoomControls(false);

		//Enable zooming
		webView.getSettings().setSupportZoom(zoomEnabled);

		//Zoom out to show the whole page
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

		//Use a wide viewport for the page
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		//This WebView can handle downloads
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
			{
				//Just handle it as a normal link and let the system handle it
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Passing the MIME type lets the system choose an app that handles that content
				// type.
				intent.setDataAndType(Uri.parse(url), mimeType);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException ex)
				{
					//If there is no handler, open the URL another way
					try
					{
						// Fallback when no app accepts the typed intent; if that also fails, only
						// a toast is shown.
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch(ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if(intent != null)
		{
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if(savedInstanceState == null && navigationPage != null && !navigationPage.equals(""))
		{
			String navigationUrl = "file:///android_asset/Html95095" + navigationPage;
			webView.loadUrl(navigationUrl);
		}
		else if(savedInstanceState != null)
		{
			//Restore the web page if previously recorded, otherwise go to main
			webView.restoreState(savedInstanceState);
		}
		else
		{
			//Load the default content
			webView.loadUrl(getString(R.string.Html95095_webview_content));
		}

		// Loads the content ad into the layout's ad container at the default placement.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onDelayedAdLoad()
	{
		//Load the content ad
		super.onDelayedAdLoad();

		// Repeats the same ad load once the base class triggers the delayed ad load.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView's history; only when no page is left to go back to does the
		// activity's usual back handling run.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.refresh:
				// Guarded because webView is only assigned in onCreate.
				if(webView != null)
				{
					webView.reload();
				}

				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name via reflection and calls it; a missing
	 * method or a failed call is ignored, and nothing happens before webView is set.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if(webView != null)
		{
			//Invoke the desired method
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
				//Exception? no problem...ignore
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView's own processing together with the activity, and stops cookie syncing
		// below until onResume.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		//If it's the location permission request for a pending geolocation prompt, process it here.
		if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean granted = true;

			// Every result must be granted, so fine denied with coarse granted gives false; an
			// empty result array, as when the request is interrupted, also counts as refused.
			if(grantResults.length > 0)
			{
				for(int result : grantResults)
				{
					if(result != PackageManager.PERMISSION_GRANTED)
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

			//Notify the webview of the decision then clear our local variable
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so a later result with code 1 and no pending prompt falls through to the
			// base class.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			//This is not our request, so handle the results normally
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");

		// Resumes the WebView and cookie syncing stopped in onPause.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView history that onCreate restores when the activity is recreated.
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
		// Layout supplying the webView1 and contentAdLayout views that onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.webview_main);
	}
}
