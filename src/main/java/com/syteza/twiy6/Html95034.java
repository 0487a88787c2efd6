/*
 * Shows bundled HTML content in a WebView inside an activity, sends special link schemes to other
 * apps, answers geolocation prompts from pages, and keeps the WebView in step with the activity
 * lifecycle. onCreate configures the WebView and attaches two clients. The chrome client handles
 * storage quota and geolocation. The view client routes each navigation, remembers the last routed
 * URL in lastUrl and drives the loading flag. A geolocation prompt that needs a runtime permission
 * parks its callback and origin in fields until the rationale dialog or onRequestPermissionsResult
 * answers it. The loading flag and refreshItem let the refresh menu item show loading whether the
 * menu or the page comes first.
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

public class Html95034 extends AndromoActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why showLoadingIndicator and onPageFinished
	 * check it first.
	 */
	MenuItem refreshItem;
	
	// Calls a no-argument WebView method by reflection; a missing method is ignored.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods with no parameters. An exception thrown by
				// the invoked method itself arrives as InvocationTargetException and is dropped as
				// well.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) { // If there never was such a method, do nothing.
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	int savedIndex = -1;
	/**
	 * Answers page requests for database storage quota and for geolocation access.
	 */
	private final class ChromeWebViewClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Allow 2x what the content requests,
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// The field starts false, so with that value every prompt is refused here. The last
			// argument false means the answer is not remembered for the origin.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Both location permissions must already be granted; if either is missing, the prompt
			// waits for a runtime request.
			if (    (android.support.v4.content.ContextCompat.checkSelfPermission(Html95034.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html95034.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				// Kept so the dialog listeners or onRequestPermissionsResult can answer later; a
				// second prompt before the first is answered overwrites both fields.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// The explanation dialog appears only when the system says a rationale should be
				// shown; otherwise the system request is made at once.
				if (    ActivityCompat.shouldShowRequestPermissionRationale(Html95034.this,  Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html95034.this,  Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String message = getString(R.string.location_permission_request);

					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 is the case onRequestPermissionsResult checks
									// to answer the pending prompt.
									ActivityCompat.requestPermissions(Html95034.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					
					// Dismissing the dialog without a button counts as a refusal, so the page is
					// still answered.
					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					
					new android.support.v7.app.AlertDialog.Builder(Html95034.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
				} else {
					ActivityCompat.requestPermissions(Html95034.this, locationPermissions, 1);
				}					
				return;
			}
			
			// Permissions are already held: grant for this request only, without retaining it.
			callback.invoke(origin, true, false);
		}
	}

	/**
	 * Decides for each navigation whether the WebView loads it (false) or it is handled outside
	 * the page (true).
	 */
	private final class LinkWebViewClient extends WebViewClient {
		/**
		 * Updated by each routing decision and read back when an about:blank load needs to
		 * recover.
		 */
		String lastUrl = "";

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// On API 24 and later the request already carries a Uri; older versions use the String
			// overload below.
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is recorded and swallowed: returning true stops the WebView from
			// loading anything.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, java.lang.String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Here the second argument is the scheme string, passed on to IntentHelper. Any failure
		 * shows a generic toast and returns false, though handleUrl ignores the result.
		 */
		private boolean launchUriIntent(Uri uri, String errorMessageID) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, errorMessageID);
				startActivity(i);
				return true;
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorMessageID of 0 starts the intent but shows no toast if it fails.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageID) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action,uri);
				startActivity(i);
				return true;
			}
			catch(Exception e)
			{
				if (errorMessageID != 0)
					Toast.makeText(getApplicationContext(), errorMessageID, Toast.LENGTH_SHORT).show();
				return false;
			}

		}

		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				boolean handled = IntentHelper.openAppLink(Html95034.this, uri);
				lastUrl = uri.toString();
				if (!handled)
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				return true;
			}

			// Checked before useExternalHandler, so tel links go to the dialer in both modes.
			if ("tel".equals(scheme)) {
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With useExternalHandler true, sms and smsto links skip this branch and are decided
			// by the external-handler branch below.
			if (!useExternalHandler) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// These are opened in the external app.
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode the WebView loads only what UriUtils.shouldLoadInWebView accepts;
			// everything else is converted and handed to another app.
			if (useExternalHandler) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Is the scheme something we should handle
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}

					// If this conversion throws, externalUri stays null, and the catch below uses
					// that to choose which URI to name in the message.
					externalUri = IntentFactory.toExternalUri(uri);
					
					externalUrl = externalUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException ignored) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = externalUrl;
					return true;
				}
				catch(Exception e)
				{
					// In every failure case the link is reported in a toast and consumed. lastUrl
					// becomes the converted URL when one exists, otherwise the original.
					if (UriUtils.shouldLoadInWebView(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();

					lastUrl = urlString;
					return true;
				}
			}

			// This asset URL is loaded by the WebView without updating lastUrl.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString)) {
				// A blank page after a special link: handle that link again, otherwise reload the last page.
				Uri lastLinkUri = Uri.parse(lastUrl);
				
				boolean handleLast = false;
				if (lastLinkUri != null) {
					String lastScheme = lastLinkUri.getScheme();
					handleLast = "andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme);
				}
				if (handleLast)
					handleUrl(view, lastLinkUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			else {
				// Ordinary pages are recorded and left to the WebView to load.
				lastUrl = urlString;
				return false;
			}
		}

		@Override
		public final void onLoadResource(WebView view, java.lang.String url) {

		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Clears the loading state and collapses the refresh item. It also flushes cookies to
			// storage so they outlive the session.
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Set before the menu may exist, so onCreateOptionsMenu can still show the indicator
			// for a load already in progress.
			loading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, java.lang.String failingUrl)
		{
		}
	}

	private int pendingRequestCode = -1;
	/**
	 * Chooses between the two routing modes in handleUrl; false by this initializer.
	 */
	private boolean useExternalHandler = false;
	private boolean loading = false;
	/**
	 * Static and shared by every instance; used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker utils = new AndromoActivity.ParentChecker();
	/**
	 * Controls both the WebView geolocation setting in onCreate and the answer to each geolocation
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the four zoom-related settings in onCreate; on-screen zoom buttons stay hidden either
	 * way.
	 */
	private boolean zoomEnabled = true;
	
	protected final void showLoadingIndicator()
	{
		// Expanding the refresh item's action view serves as the loading indicator.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95034_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}
	
	protected boolean isParentReachable() {
		return utils.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
			
		setToolbarTitle(R.string.Html95034_activity_title);
		// Must come before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume, which throw if no instance was created.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);

		// Both clients are attached before any URL is loaded, so the first page already goes
		// through the routing and loading logic.
		webView.setWebChromeClient(new ChromeWebViewClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new LinkWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, for example /data/data/com.syteza.twiy6/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// These settings exist only from Lollipop onward.
		if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)){
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to an app for its MIME type, then opened as a plain URL, and
		// only then reported as unopenable.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ignored) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
	    });

		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && (startPage != null) && !startPage.equals("")) {
			startPage = "file:///android_asset/Html95034" + startPage;

			webView.loadUrl(startPage);
		}
		else if (savedInstanceState != null) { 
		    webView.restoreState(savedInstanceState);  
		 }
		else
			webView.loadUrl(getString(R.string.Html95034_webview_content));

	// Shows an ad in the content ad area; onDelayedAdLoad repeats this call.
	AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

	}
	
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Only request code 1 is handled here, and only while a geolocation prompt is pending; all
	 * other results go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((pendingGeoCallback == null) || (pendingGeoOrigin == null))
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				else {			    
					boolean wasAllowed = false;
				    // Access is allowed only if results exist and every one is granted; an empty
				    // array or fine granted with coarse denied both give false.
				    if (grantResults.length > 0) {
				        wasAllowed = true;
				        for (int grantResult : grantResults) {
				            if (grantResult != PackageManager.PERMISSION_GRANTED) {
				            	wasAllowed = false;
				                break;
				            }
				        }
				    }
				    
				    pendingGeoCallback.invoke(pendingGeoOrigin, wasAllowed, false);
					// Cleared after answering so a later result with code 1 and nothing pending
					// goes to the superclass.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				}
			}
			break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Looked up again each time the menu is built, and expanded at once if a page is already
		// loading.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history before the activity handles it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pauses the WebView through reflection and stops periodic cookie syncing; onResume
		// reverses both.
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
	public void onSaveInstanceState(Bundle outState)   
	{  
	    super.onSaveInstanceState(outState);
	    // Stores WebView history in the same bundle that onCreate passes to restoreState.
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
	protected void setContentView() {
		// This layout must contain the webView1 and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
