/*
 * Shows one web page in a WebView inside a toolbar activity. The first page comes from saved
 * state, from a bundled asset named by an intent extra, or from a default content URL.
 * ChromeClient answers WebView geolocation prompts by requesting runtime location permissions, and
 * parks the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it. PageViewClient drives the refresh menu item as a loading
 * indicator and sends tel, sms, mailto, geo, market and YouTube links to other apps, keeping
 * lastUrl so an about:blank navigation can replay the last routed link. Lifecycle callbacks pause
 * and resume the WebView and cookie syncing together.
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

public class Html95071 extends AndromoActivity {
	/**
	 * Both permissions are requested together with request code 1, which is the code
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	
	WebView webView = null;
	MenuItem refreshItem = null;
	int navigationState = -1;
	private int unusedState = -1;
	/**
	 * Private and only ever false in this class, so handleUrl routes sms links through
	 * startSmsIntent and never takes its external-open branch.
	 */
	private boolean openExternally = false;
	/**
	 * Set and cleared by PageViewClient; onCreateOptionsMenu reads it because a page can start
	 * loading before the menu exists.
	 */
	private boolean pageLoading = false;
	/**
	 * Private and only ever false here, so onCreate leaves WebView geolocation off and
	 * ChromeClient denies every prompt it gets.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set together when a geolocation prompt must wait for a permission result, and cleared
	 * together once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Looks the method up by name at run time, so nothing happens when webView is null or this
	 * WebView has no such public no-argument method.
	 */
	private void callWebViewMethod(String name){
		if (webView != null){
			// invokes a no-argument WebView method by name, ignoring any failure
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * The refresh item's expanded action view serves as the loading indicator; this does nothing
	 * until onCreateOptionsMenu has stored the item.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Html95071_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics(){
		return "HTML Archive";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity(){
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Html95071.helper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95071_activity_title);
		
		// The sync manager must exist before getInstance() is called in onPause, onResume and
		// onPageFinished, so it is created here first.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own data directory, built from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// zoomEnabled switches pinch zoom, overview mode and wide viewport together, while the
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no app
		// takes it, IntentHelper.openUrl tries the plain URL, and a toast shows if that fails too.
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException e2){
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// getStringExtra returns null when the extra is absent, and the null check below sends
		// that case to the default URL.
		String url = "";
		Intent intent = getIntent();
		if (intent != null)
			url = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		
		// Precedence is the saved WebView state on recreation, then the page extra, then the
		// default content URL.
		if (savedInstanceState == null && url != null && !url.equals("")) {
			url = "file:///android_asset/Html95071" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else {
			webView.loadUrl(getString(R.string.Html95071_webview_content));
		}
		
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so page callbacks can expand or collapse it; if a page is already loading, the
		// indicator starts at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startLoadingIndicator();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and reaches the activity only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case R.id.refresh:
        	if (webView != null)
        		webView.reload();
            return true;
        default:
            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Paired with onResume: the WebView and cookie syncing stop while the activity is in the
		// background and restart when it returns.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a code-1 result with a parked prompt is handled here; every other result goes to
		// the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null){
			boolean granted = false;
			// The permission counts as granted only if every entry is granted, so an empty result
			// array means denied.
			if (grantResults.length > 0){
				granted = true;
				for (int grantResult : grantResults){
					if (grantResult != PackageManager.PERMISSION_GRANTED){
						granted = false;
						break;
					}
				}
			}
			// The false third argument asks the WebView not to remember the decision; the fields
			// are then cleared so a later code-1 result goes to the superclass.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes WebView history into the same bundle that onCreate passes to restoreState on
		// recreation.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	protected void setContentView(){
		// This layout must provide webView1 and contentAdLayout, which onCreate and
		// onDelayedAdLoad look up.
		setContentView(R.layout.webview_main);
	}
	
	private final class ChromeClient extends WebChromeClient{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback){
			if (geolocationEnabled){
				// A prompt is parked only if either location permission is missing; with both
				// held, the origin is allowed at once.
				if (ContextCompat.checkSelfPermission(Html95071.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(Html95071.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
					
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					// With no rationale due, permissions are requested directly; otherwise a
					// dialog explains first and asks again only after OK.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95071.this, Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html95071.this, Manifest.permission.ACCESS_COARSE_LOCATION))
						ActivityCompat.requestPermissions(Html95071.this, LOCATION_PERMISSIONS, 1);
					else {
						String message = getString(R.string.location_permission_request);
						
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which){
								// Cancel denies the parked origin at once; OK requests the
								// permissions, and the answer arrives later in
								// onRequestPermissionsResult.
								switch (which){
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95071.this, LOCATION_PERMISSIONS, 1);
										break;
								}
							}
							
						};
						
						// Dismissing the dialog without a button also denies the origin.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

							@Override
							public void onCancel(DialogInterface dialog){
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
							
						};
						
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95071.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, okListener)
								.setNegativeButton(android.R.string.cancel, okListener)
								.setOnCancelListener(cancelListener);
						
						builder.create().show();
					}
				} else
					callback.invoke(origin, true, false);
			} else
				callback.invoke(origin, false, false);
		}
		
	}
	
	private final class PageViewClient extends WebViewClient {
		/**
		 * Holds the last URL routed or loaded; handleUrl replays it when asked to load
		 * about:blank.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			// After each page the flag is cleared, the indicator collapses and cookies are flushed
			// to storage.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon){
			pageLoading = true;
			startLoadingIndicator();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is stored in lastUrl and its load is suppressed by returning
			// true.
			if (url == null || url.equals(""))
				lastUrl = url;
			else
				return handleUrl(view, Uri.parse(url));
			return true;
		}
		
		/**
		 * Returns true when the WebView must not load the URL itself. Checks run in order: app
		 * links, then special schemes, then the external branch, then in-WebView loading. For
		 * example, "mailto:x@y" opens an ACTION_VIEW and returns true, while an http URL with
		 * openExternally false returns false and is remembered.
		 */
		private boolean handleUrl(WebView view, Uri uri){
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			boolean handled = false;
			
			// app-specific links are consumed even when no activity could be started
			if (UriUtils.isAppLink(uri)){
				if (!IntentHelper.openAppLink(Html95071.this, uri)){
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				handled = true;
			} else if ("tel".equals(scheme)){
				// The number is converted to a dial URI and opened with ACTION_DIAL, which shows
				// the dialer without placing the call.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				handled = true;
			}else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))){
				startSmsIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				handled = true;
			} else if ("mailto".equals(scheme)){
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				handled = true;
			} else if ("geo".equals(scheme)){
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				handled = true;
			} else if ("market".equals(scheme)){
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				handled = true;
			} else if ("vnd.youtube".equals(scheme)){
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				handled = true;
			} else if (openExternally){
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)){
						lastUrl = url;
						return false;
					} else {
						intentUri = IntentFactory.toExternalUri(uri);
						intentUrl = intentUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), intentUrl);
						} catch (ActivityNotFoundException e){
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = intentUrl;
						handled = true;
					}
				} catch (Exception e){
					if (UriUtils.shouldLoadInWebView(uri)){
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						handled = true;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						handled = true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						handled = true;
					}
				}
			} else {
				// The WebView asset directory loads normally without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(url)){
					handled = false; 
				} else if ("about:blank".equalsIgnoreCase(url)){
					// On about:blank the last URL is replayed: a scheme handled above, such as
					// "tel:123", runs through handleUrl again and reopens the dialer, while
					// anything else is reloaded in the WebView.
					uri = Uri.parse(lastUrl);
					boolean appLinkReRequested = false;
					if (uri != null){
						scheme = uri.getScheme();
						appLinkReRequested = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
					}
					
					if (appLinkReRequested){
						handleUrl(view, uri);
						handled = true;
					} else {
						view.loadUrl(lastUrl);
						handled = true;
					}
				} else {
					// Any other URL is loaded by the WebView and remembered for replay.
					handled = false;
					lastUrl = url;
				}
			}
						
			return handled;
		}
		
		/**
		 * Records the URI in lastUrl before launching so about:blank can replay it; IntentHelper
		 * builds the intent from the URI and scheme, and any failure shows a toast.
		 */
		private boolean startSmsIntent(Uri smsUri, String scheme){
			boolean handled = false;
			lastUrl = smsUri.toString();
			try {
				Intent intent = IntentHelper.createIntent(smsUri, scheme);
				Html95071.this.startActivity(intent);
				handled = true;
			} catch (Exception e){
				handled = false;
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}
		
		/**
		 * Same pattern with the given action; a resId of 0 suppresses the failure toast.
		 */
		private boolean startIntentWithFallback(String action, Uri altUri, int resId){
			boolean handled = false;
			lastUrl = altUri.toString();
			try {
				Intent intent = new Intent(action, altUri);
				Html95071.this.startActivity(intent);
				handled = true; 
			} catch (Exception e){
				handled = false;
				if (resId != 0)
					Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}
		
	}

}
