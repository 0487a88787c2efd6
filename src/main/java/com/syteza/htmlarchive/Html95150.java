/*
 * Shows HTML pages from the app's assets in a WebView, sends links with special schemes to other
 * apps, and handles location permission requests from page scripts. onCreate sets up the WebView
 * and chooses the first page from the launch intent extra, the saved state or a string resource.
 * HtmlWebViewClient decides for each link whether the WebView loads it or an intent is launched.
 * It records the last handled URL in lastUrl so that a following about:blank can be resolved.
 * HtmlChromeClient stores a pending geolocation callback and origin in activity fields, and
 * onRequestPermissionsResult later answers and clears them. The pageLoading flag and refreshItem
 * drive the refresh item's expanded action view while a page loads.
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

public class Html95150 extends AndromoActivity
{
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;

	/**
	 * Null until onCreateOptionsMenu runs, so the page start and finish callbacks skip the loading
	 * indicator until the menu exists.
	 */
	MenuItem refreshItem;

	int menuIndex = -1;
	private int pendingIndex = -1;
	/**
	 * While false, sms and smsto links go through handleShouldOverrideUrlLoading, and links with
	 * no special scheme reach the last branch of handleUrlLoading, which lets the WebView load
	 * them.
	 */
	private boolean externalAppsEnabled = false;
	/**
	 * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu show the loading
	 * state when the menu is created in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every page request for location is
	 * denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives built-in zoom, zoom support, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the pending geolocation answer between the prompt and the permission result, because
	 * that result arrives asynchronously.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	private final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * The last URL that was handled or passed to the WebView; read when about:blank arrives to
		 * decide what to retry.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(final WebView view, final String url) {

		}

		/**
		 * Collapsing the action view ends the loading indicator. The sync writes cookies from this
		 * page to persistent storage.
		 */
		@Override
		public final void onPageFinished(final WebView view, final String url)
		{
			pageLoading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			pageLoading = true;
			showLoadingState();
		}

		@Override
		public final void onReceivedError(final WebView view,
										  final int errorCode, final String description, final String failingUrl)
		{}

		/**
		 * Used on API 24 and later; forwards the request's Uri to the same handling as the string
		 * overload.
		 */
		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// A null or empty URL is recorded and the load is cancelled by returning true.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}

		private boolean handleUrlLoading(final WebView view, final Uri uri)
		{
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95150.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in; if no dialer exists,
				// launchIntent shows the toast.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				handleShouldOverrideUrlLoading(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalAppsEnabled) {
				Uri nonHttpUri = null;
				try
				{
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}
					nonHttpUri = IntentFactory.toExternalUri(uri);
					final String appButNonHttpUri = nonHttpUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), appButNonHttpUri);
					}
					catch (final ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					// Records the converted URI even when no app was found for it.
					lastUrl = appButNonHttpUri;
					return true;
				}
				catch (final Exception e)
				{
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					} else if (nonHttpUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(nonHttpUri)), Toast.LENGTH_SHORT).show();
						lastUrl = nonHttpUri.toString();
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
						return true;
					}
				}
			} else {
				// This asset URL loads without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(urlString)) return false;
				if ("about:blank".equalsIgnoreCase(urlString)) {
					// A blank page after a special link: retry that link or reload the last page
					final String lastScheme;
					final Uri lastUri = Uri.parse(lastUrl);
					if (lastUri == null) {
						lastScheme = null;
					} else {
						lastScheme = lastUri.getScheme();
					}
					// about:blank itself is never loaded; the method returns true on both paths.
					if ("andromo".equals(lastScheme)
						|| "tel".equals(lastScheme)
						|| "mailto".equals(lastScheme)
						|| "geo".equals(lastScheme)
						|| "market".equals(lastScheme)
						|| "vnd.youtube".equals(lastScheme)
						|| "sms".equals(lastScheme)
						|| "smsto".equals(lastScheme)
						) {
						handleUrlLoading(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Ordinary URLs are recorded and then loaded by the WebView through the false
					// return below.
					lastUrl = urlString;
				}
				return false;
			}
		}

		/**
		 * Delegates to the default, so every resource loads normally.
		 */
		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * lastUrl is set before the attempt, so a failed launch is still remembered. Any exception
		 * from building or starting the intent shows a toast and returns false. handleUrlLoading
		 * ignores this result and returns true anyway.
		 */
		private boolean handleShouldOverrideUrlLoading(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try
			{
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (final Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessage of 0 suppresses the toast. Callers ignore the boolean and always cancel
		 * the WebView load.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int errorMessage) {
			lastUrl = uri.toString();
			try
			{
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (final Exception e)
			{
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
	}

	private final class HtmlChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota,
												  final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// Access is granted at once when both permissions are already held. Otherwise the
			// callback is stored, and either a rationale dialog or the system request is shown.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html95150.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html95150.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					callback.invoke(origin, true, false);

				} else {

					// Stored in fields because the answer comes later, from the dialog listeners
					// or onRequestPermissionsResult.
					geolocationCallback = callback;
					geolocationOrigin = origin;

					boolean showPrompt = false;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95150.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						showPrompt = true;
					} else if (ActivityCompat.shouldShowRequestPermissionRationale(Html95150.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						showPrompt = true;
					}
					if (showPrompt) {
						final String message = getString(R.string.location_permission_request);
						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(final DialogInterface dialog, final int which)
							{
								// Positive starts the system request, answered in
								// onRequestPermissionsResult; negative denies location to the page
								// at once.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95150.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geolocationCallback.invoke(geolocationOrigin, false, false);
										break;
								}
							}
						};
						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(final DialogInterface dialogInterface)
							{
								// Dismissing the dialog with back or an outside tap counts as a
								// denial.
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95150.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();

					} else {
						ActivityCompat.requestPermissions(Html95150.this, locationPermissions, 1);
					}
				}
			} else {
				// Call the callback to deny geolocation support.
				callback.invoke(origin, false, false);
			}
		}
	}

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod (final String methodName) {
		// getMethod finds only public methods; reflection failures are swallowed, so a missing
		// method does nothing.
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (final NoSuchMethodException e) {
			} catch (final IllegalAccessException e) {
			} catch (final InvocationTargetException e) {
			}
		}
	}

	/**
	 * The expanded refresh item acts as the loading indicator; onPageFinished collapses it.
	 */
	protected final void showLoadingState() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Html95150_activity_title); }

    @Override
	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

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
		// Only delegates; stepping back through WebView history happens in onKeyDown.
		super.onBackPressed();

	}

	/* Standard Activity methods */
    @Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95150_activity_title);

		// The instance must exist before getInstance is called in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		// Enabled only when the flag is set, which it is not by default.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookies are set only on Lollipop and later, where
		// these APIs exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugins are turned on only above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works, but the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download first tries an ACTION_VIEW intent with the URL and MIME type. If no app
		// matches, it retries with the URL alone, and a toast follows only if that fails too.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public final void onDownloadStart(final String url, final String userAgent,
											  final String contentDisposition, final String mimetype, final long contentLength)
			{
				final Intent webIntent = new Intent(Intent.ACTION_VIEW);
				final Uri webUri = Uri.parse(url);
				webIntent.setDataAndType(webUri, mimetype);
				try {
					startActivity(webIntent);
				}
				catch (final ActivityNotFoundException e)
				{
					try
					{
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (final ActivityNotFoundException e2)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String html = "";
		final Intent myIntent = getIntent();
		if (myIntent != null)
			html = myIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		if (savedInstanceState == null && html != null && !html.equals("")) {
			html = "file:///android_asset/Html95150" + html;
			webView.loadUrl(html);
		} else {
			// Saved WebView state is restored when the activity is recreated.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95150_webview_content));
			}
		}

		// Fills the ad container from the layout set in setContentView.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Captured so the page callbacks can toggle it. onPageStarted may have fired before the
		// menu existed, so a load already in progress is shown here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingState();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the ad load into the same container when the delayed callback fires.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back walks the WebView history first; the activity handles the key only when there is no
		// history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.refresh:
			// Reloading fires onPageStarted again, which shows the loading state.
			if (webView != null) webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions, final int[] grantResults) {
		switch (requestCode)
		{
			// Code 1 matches the location request. Empty results, as on a cancelled request, count
			// as a denial, and one denied permission denies the whole request. The callback is
			// answered once and cleared; without a pending callback the result goes to the
			// superclass.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (geolocationCallback != null && geolocationOrigin != null) {
					boolean allGranted = true;
					if (grantResults.length > 0) {
						for (final int result : grantResults)
						{
							if (result != PackageManager.PERMISSION_GRANTED) {
								allGranted = false;
								break;
							}
						}
					} else {
						allGranted = false;
					}
					geolocationCallback.invoke(geolocationOrigin, allGranted, false);
					geolocationCallback = null;
					geolocationOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions,
							grantResults);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		// The superclass state and the WebView state are written to the bundle. onCreate restores
		// the WebView state when the activity is recreated.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// This layout supplies webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
