/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether the WebView loads a URL
 * or another app opens it. UrlLoadClient sends each navigation through handleUrlOverride by URI
 * scheme and keeps lastUrl so that a later about:blank can replay it. ChromeEventClient answers
 * page geolocation prompts through the runtime-permission flow. It parks the page's callback and
 * origin in fields that onRequestPermissionsResult later completes. Lifecycle methods pause and
 * resume the WebView and cookie syncing, and pageLoading with refreshItem keeps the refresh
 * spinner in step with page loads.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

public class Html95189 extends AndromoActivity {
	/**
	 * Shared by every instance of this activity; isParentReachable hands it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new  AndromoActivity.ParentChecker();

	WebView webView;
	
	int state = -1;
	MenuItem refreshItem = null;
	private int showProgressDelay = -1;
	/**
	 * Starts false; while false, sms links take the sms branch and ordinary web links fall through
	 * to the WebView.
	 */
	private boolean externalHandling = false;
	 
	/**
	 * Requested together under request code 1; onRequestPermissionsResult grants only when every
	 * entry comes back granted.
	 */
	private static String [] locationPermissions = new String [] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	 
	/**
	 * Set true by onPageStarted and false by onPageFinished, so onCreateOptionsMenu can restart
	 * the spinner if the menu is built during a load.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and every page prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom-related settings in onCreate.
	 */
	private boolean zoomEnabled= true;
	 
	/**
	 * Holds the page's geolocation callback and origin between the prompt and the dialog choice or
	 * permission result that answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or a failed call is swallowed, so lifecycle callbacks carry on, and a null
	 * webView makes this a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method mm = WebView.class.getMethod(methodName);
				mm.invoke(webView);
			} catch (NoSuchMethodException ee) {

			} catch (IllegalAccessException ee) {

			} catch (InvocationTargetException ee) {

			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the refresh item.
	 */
	protected final void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Returning false lets the WebView load the URL itself; returning true means the app took
	 * over. lastUrl records the most recent URL seen, and the about:blank branch relies on it.
	 */
	private final class UrlLoadClient extends WebViewClient
	{
		String lastUrl = "";
		/**
		 * lastUrl is recorded before the launch, so a URI whose launch fails is still remembered;
		 * returns true only when startActivity did not throw.
		 */
		private boolean launchIntentForUri(Uri aUri, String aScheme) {
			lastUrl = aUri.toString();
			try {
				Intent aIntent = IntentHelper.createIntent(aUri, aScheme);
				startActivity(aIntent);
				return true;
			}
			catch (Exception ee) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;

		}

		/**
		 * Same pattern as launchIntentForUri, but a fail message of 0 suppresses the toast.
		 */
		private boolean launchActivity(String aAction, Uri aUri, int aFailMessage) {
			lastUrl = aUri.toString();
			try {
				Intent aIntent = new Intent(aAction, aUri);
				startActivity(aIntent);
				return true;
			} 
			catch (Exception ee) {
				if (aFailMessage != 0) {
					Toast.makeText(getApplicationContext(), aFailMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Branch order matters: app links first, then the fixed schemes, then external handling,
		 * then the special URLs. Every scheme branch returns true even if no app could open the
		 * URI. For example, mailto with no mail client shows a toast, yet the WebView still never
		 * tries to load it.
		 */
		private boolean handleUrlOverride(WebView aView, Uri aUri) {
			String scheme = aUri.getScheme();
			String url = aUri.toString();

			// A failed app-link open only shows a toast; the URL is still consumed.
			if (UriUtils.isAppLink(aUri)) {
				if (!IntentHelper.openAppLink(Html95189.this, aUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(aUri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = aUri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(aUri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.prepareUri(aUri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(aUri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(aUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(aUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(aUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalHandling) {
				String baseUrl = null;
				Uri aBaseUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(aUri)) {
						lastUrl = url;
						return false;
					}
					aBaseUri = IntentFactory.toExternalUri(aUri);
					baseUrl = aBaseUri.toString();
					try {
						IntentHelper.openUrl(aView.getContext(), baseUrl);
					}
					catch (ActivityNotFoundException ee) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = baseUrl;
					return true;
				}
				catch (Exception ee) {
					if (UriUtils.shouldLoadInWebView(aUri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(aUri))), Toast.LENGTH_SHORT).show();
					}
					else if (aBaseUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(aBaseUri)), Toast.LENGTH_SHORT).show();
						lastUrl = baseUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(aUri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				Uri aLastUri = Uri.parse(lastUrl);
				boolean aAppScheme = false;
				if (aLastUri != null) {
					String aScheme = aLastUri.getScheme();
					aAppScheme = "andromo".equals(aScheme);
					aAppScheme = aAppScheme || "tel".equals(aScheme);
					aAppScheme = aAppScheme || "mailto".equals(aScheme);
					aAppScheme = aAppScheme || "geo".equals(aScheme);
					aAppScheme = aAppScheme || "market".equals(aScheme);
					aAppScheme = aAppScheme || "vnd.youtube".equals(aScheme);
					aAppScheme = aAppScheme || "sms".equals(aScheme);
					aAppScheme = aAppScheme || "smsto".equals(aScheme);
				}
				if (aAppScheme) {
					handleUrlOverride(aView, aLastUri);
					return true;
				}
				aView.loadUrl(lastUrl);	
				return true;
			}
			// Any other URL, such as http, is recorded and loaded by the WebView.
			lastUrl = url;
			return false;
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so that nothing loads.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrlOverride(view, Uri.parse(url));
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri u = request.getUrl();
			return handleUrlOverride(view, u);
		}
		
		@Override
		public final void onReceivedError(WebView aView, int errorCode, String description, String failingUrl) {

		}

		@Override
		public final void onPageFinished(WebView aView, String aUrl) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted (WebView aView, String aUrl, Bitmap favicon) {
			// The flag is set before the spinner starts, so a menu created later still sees the
			// load in progress.
			pageLoading = true;
			startRefreshSpinner();
		}

		@Override
		public final void onLoadResource(WebView view, String url) {

		}
	}

	private final class ChromeEventClient extends WebChromeClient {
		
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95189.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (android.support.v4.content.ContextCompat.checkSelfPermission(Html95189.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) )
			{
				callback.invoke(origin, true, false);		
				return;
			}
			// Stored before any dialog or request, because those paths answer the page only
			// through these fields.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html95189.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html95189.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String aMsg = getString(R.string.location_permission_request); 
				
				// OK goes on to the system permission request, while Cancel denies the page. The
				// cancel listener below also denies when the dialog is dismissed without a button.
				OnClickListener aList = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						    switch (whichButton){
						        case DialogInterface.BUTTON_POSITIVE:
						        	android.support.v4.app.ActivityCompat.requestPermissions(Html95189.this, locationPermissions, 1);
						            break;
						        case DialogInterface.BUTTON_NEGATIVE:
						        	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						            break;
						    }
						}

				};
				
				OnCancelListener aCancel = new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}

				};
				
				android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(Html95189.this).setMessage(aMsg).setPositiveButton(android.R.string.ok, aList).setNegativeButton(android.R.string.cancel, aList).setOnCancelListener(aCancel);
				ad.create().show();
				return;
			}
			else
			{
				// With no rationale needed, the system permission request is shown directly.
				android.support.v4.app.ActivityCompat.requestPermissions(Html95189.this, locationPermissions, 1);
				return;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95189_activity_title);
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
					break;
				}
				boolean granted = true;
				if (grantResults.length > 0) {
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED){
							granted = false;
							break;
						}
					}
				}
				else {
					granted = false;
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; the activity handles it only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing until onResume starts
		// both again.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95189_activity_title);

		// The sync manager must exist before getInstance is called in onResume, onPause or
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		// Both clients are set before any URL loads, so the first navigation is already routed.
		webView.setWebChromeClient(new ChromeEventClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlLoadClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);	
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from this app's package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Lollipop and later allow mixed content in compatibility mode and accept third-party
		// cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works, the on-screen zoom buttons stay hidden, and
        // pages are fitted to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that views its URL with the given MIME type. Failing
		// that, it falls back to opening the URL, and a toast shows only if both attempts fail.
		webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
				{
					Intent aIntent = new Intent(Intent.ACTION_VIEW);
					aIntent.setDataAndType(Uri.parse(url), mimetype);
					try
					{
			            startActivity(aIntent);
					}
					catch (ActivityNotFoundException e) {
						try {
							IntentHelper.openUrl(webView.getContext(), url);
						}
						catch (ActivityNotFoundException ee) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
					}
				}  
				

			}); 
			

		
		String aUrl = null;
		Intent aIntent = getIntent();
		if (aIntent != null) {
			aUrl = aIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		// A recreated activity restores its saved history; on a fresh start a navigation extra is
		// loaded, and the default page loads only without one.
		if (savedInstanceState != null || (aUrl == null) || (aUrl.equals(""))) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html95189_webview_content));
			}
		}
		else {
			aUrl = "file:///android_asset/Html95189" + aUrl;
			webView.loadUrl(aUrl);
		}
		// Loads the ad into the content layout; onDelayedAdLoad repeats this same call.
		LinearLayout aLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, aLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, so a recreated activity gets its WebView history
		// back.
		webView.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater aInflater = getMenuInflater();
		aInflater.inflate(R.menu.webview_options_menu, menu);
		// The item is kept so the page-load callbacks can expand and collapse its spinner. If a
		// load is already running, the spinner starts at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshSpinner();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items other than refresh go to super. Refresh returns true even when webView is null, so
		// the item is always consumed.
		if (!(itemId == R.id.refresh)) {
			return super.onOptionsItemSelected(item);
		}
		else if (webView != null) {
			webView.reload();
			return true;
		}
		else {
			return true;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad again after the delay, into the same layout that onCreate uses.
		LinearLayout aLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, aLayout, AdConfig.AdPlacement.DEFAULT);
	}


}
