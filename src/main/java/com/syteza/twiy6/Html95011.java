/*
 * Hosts one WebView screen that shows a bundled HTML asset page, a restored history or a
 * configured start URL, and sends links with special schemes to other apps. onCreate sets up the
 * WebView and installs a chrome client, a view client and a download listener, while lifecycle
 * callbacks pause and resume the WebView and start or stop cookie syncing. The view client decides
 * for each link whether the WebView loads it or an Intent is fired, and records the last handled
 * URL in lastUrl so an about:blank navigation can replay it. The chrome client and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin to finish a geolocation
 * prompt once the runtime permission result arrives. The refresh menu item doubles as a loading
 * spinner driven by onPageStarted and onPageFinished.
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

public class Html95011 extends AndromoActivity {
	
	/**
	 * Assigned in onCreate; onSaveInstanceState and onKeyDown dereference it without a null check,
	 * so they rely on onCreate having run.
	 */
	WebView webView;
	
	/**
	 * Null until onCreateOptionsMenu runs, and a page can start loading before that, which is why
	 * every use is null-guarded.
	 */
	MenuItem refreshItem;
	
	/**
	 * Expanding the refresh item's action view shows the spinner; before the menu is inflated this
	 * does nothing, and onCreateOptionsMenu catches up later.
	 */
	protected final void startRefreshSpinner() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	
	int pendingPage = -1;
	private int pendingIndex = -1;
	
	/**
	 * While false, sms and smsto links go through launchIntentForUri; when true that branch is
	 * skipped and every scheme not matched earlier goes through the external-open branch of
	 * handleUrlScheme.
	 */
	private boolean handleSmsExternally = false;
	
	/**
	 * Written by onPageStarted and onPageFinished and read by onCreateOptionsMenu, so a menu
	 * created mid-load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, onCreate leaves geolocation off and every prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Matched in onRequestPermissionsResult; both location permissions in LOCATION_PERMISSIONS are
	 * always requested together.
	 */
	private static final int GEOLOCATION_PERMISSION_REQUEST_CODE = 1;
	private static String[] LOCATION_PERMISSIONS = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Set only while a permission request or rationale dialog is pending, so the answer can be
	 * delivered once the user decides.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	private void callWebViewMethod(String name) {
		// invoke the named no-argument WebView method by reflection; failures are ignored
		if ( webView != null ) {
			try {
				// getMethod finds only a public no-argument method, and invoke runs it on this
				// WebView.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			}
			catch (NoSuchMethodException e) {
			}
			catch (IllegalAccessException e) {
			}
			catch (InvocationTargetException e) {
			}
		}
	}
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html95011_activity_title);
		
		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished, since getInstance fails if no instance was created.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if ( geolocationEnabled ) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name; for a package "a.b" this yields
		// "/data/data/a.b/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control exist only from Lollipop on, hence the
		// version guard.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if ( android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1 ) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons always stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is handed to an app that views the URL with its MIME type; if none exists,
		// IntentHelper.openUrl is tried, and a toast appears only when that fails too.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				}
				catch ( ActivityNotFoundException e ) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		String page = "";
		Intent intent = getIntent();
		if ( intent != null ) {
			// getStringExtra gives null when the extra is absent, which the null check below
			// covers.
			page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		
		if ( savedInstanceState == null && page != null && ! page.equals("") ) {
			String url = "file:///android_asset/Html95011" + page;
			webView.loadUrl(url);
		}
		else if ( savedInstanceState != null ) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html95011_webview_content));
		}

		AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95011_activity_title);
	}
	
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The WebView resumes after the activity, and cookie syncing restarts with it; onPause
		// mirrors this order.
		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		callWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    // Captured here because onPageStarted may already have fired while this was null;
	    // pageLoading lets the spinner start late.
	    refreshItem = menu.findItem(R.id.refresh);
	    if ( pageLoading ) {
	    	startRefreshSpinner();
	    }
	    return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.refresh) {
			if ( webView != null ) {
				// Reloading fires onPageStarted again, which shows the spinner.
				webView.reload();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outData) {
		// Saving the WebView state after the base state lets onCreate restore the WebView history.
		super.onSaveInstanceState(outData);
		// The saved WebView history is what onCreate restores when the activity is recreated.
		webView.saveState(outData);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when there is none does the key reach the
		// base class.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch ( requestCode ) {
			case GEOLOCATION_PERMISSION_REQUEST_CODE:
				// Only a request started by the chrome client leaves a pending callback; without
				// one the result goes to the base class.
				if ( pendingGeoCallback != null && pendingGeoOrigin != null ) {
					boolean allowed = false;
					// Location is allowed only if there is at least one result and all of them are
					// granted: {GRANTED, DENIED} gives false, and an empty array, as when the
					// request is interrupted, also gives false.
					if ( grantResults.length > 0 ) {
						boolean failed = false;
						for ( int r: grantResults ) {
							if ( r != PackageManager.PERMISSION_GRANTED ) {
								failed = true;
								break;
							}
						}
						if ( ! failed ) {
							allowed = true;
						}
					}
					// The last argument false means the WebView does not retain the decision;
					// clearing the fields afterwards stops a later result from reusing this
					// origin.
					pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				}
				else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	
	private final class HtmlChromeClient extends WebChromeClient {
		
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if ( geolocationEnabled ) {
				// If both permissions are already granted the origin is allowed at once; otherwise
				// the callback is parked and the user is asked.
				if ( ContextCompat.checkSelfPermission(Html95011.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html95011.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
					callback.invoke(origin, true, false);
				}
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95011.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95011.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
					// With a rationale the user first sees a dialog: OK starts the permission
					// request, while Cancel or dismissing the dialog denies the origin straight
					// away.
					if ( showRationale ) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch ( button ) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95011.this,
												LOCATION_PERMISSIONS,
												GEOLOCATION_PERMISSION_REQUEST_CODE);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95011.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								})
								.create()
								.show();
					}
					else {    // request the permission
						ActivityCompat.requestPermissions(Html95011.this,
								LOCATION_PERMISSIONS,
								GEOLOCATION_PERMISSION_REQUEST_CODE);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
		
	}
	
	
	private final class HtmlViewClient extends WebViewClient {
		
		/**
		 * Every branch of handleUrlScheme that records a URL writes it here, and the about:blank
		 * branch reads it back.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true once the activity starts; on any failure it shows messageId as a toast,
		 * unless messageId is 0.
		 */
		private boolean startActivityWithAction(String action, Uri uri, int messageId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);

				return true;
			}
			catch (Exception e) {
				if ( messageId != 0 ) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Builds the Intent through IntentHelper.createIntent with the link's scheme and shows a
		 * generic toast when no app can take it.
		 */
		private boolean launchIntentForUri(Uri uri, String originalScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, originalScheme);
				startActivity(intent);

				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

				return false;
			}
		}
		
		/**
		 * Returns true when the link was handled here and the WebView must not load it, and false
		 * to let the WebView load it. The checks run in order: app links, tel, sms, mailto, geo,
		 * market, vnd.youtube, the external branch, the asset URL, about:blank, and finally
		 * anything else.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if ( UriUtils.isAppLink(uri) ) {
				if ( ! IntentHelper.openAppLink(Html95011.this, uri) ) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ( "tel".equals(scheme) ) {
				// tel links open the dialer through ACTION_DIAL, so nothing is dialed without the
				// user.
				startActivityWithAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if ( ! handleSmsExternally && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ( "mailto".equals(scheme) ) {
				startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ( "geo".equals(scheme) ) {
				startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ( "market".equals(scheme) ) {
				startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ( "vnd.youtube".equals(scheme) ) {
				startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if ( handleSmsExternally ) {
				// Declared outside the try so the catch block can tell whether conversion
				// succeeded before the failure.
				String newUrl = null;
				Uri newUri = null;
				try {
					if ( UriUtils.shouldLoadInWebView(uri) ) {
						lastUrl = url;
						return false;     // let the WebView load this URL itself
					}
					newUri = IntentFactory.toExternalUri(uri);
					newUrl = newUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), newUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				}
				catch (Exception e) {
					// The toast names the link that was being opened: the original URI when it was
					// meant for the WebView, otherwise the converted one if conversion got that
					// far.
					if ( UriUtils.shouldLoadInWebView(uri) ) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else {
						if ( newUri != null ) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
							lastUrl = newUrl;
							return true;
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						}
					}
					lastUrl = url;
					return true;
				}
			}
			else if ( "file:///android_asset/webkit/".equals(url) ) {
				return false;
			}
			else if ( "about:blank".equalsIgnoreCase(url) ) {
				// re-handle the previous URL instead of showing a blank page
				Uri last = Uri.parse(lastUrl);
				// Covers the schemes handled above plus "andromo"; for example, if lastUrl was
				// "tel:123", an about:blank navigation opens the dialer again.
				boolean lastUriSpecal = last != null &&
						( "andromo".equals(last.getScheme()) ||
						"tel".equals(last.getScheme()) ||
						"mailto".equals(last.getScheme()) ||
						"geo".equals(last.getScheme()) ||
						"market".equals(last.getScheme()) ||
						"vnd.youtube".equals(last.getScheme()) ||
						"sms".equals(last.getScheme()) ||
						"smsto".equals(last.getScheme()) );
				if ( lastUriSpecal ) {
					handleUrlScheme(view, last);
					return true;
				}
				else {
					// The previous ordinary URL is reloaded, and true stops the blank page from
					// loading.
					view.loadUrl(lastUrl);
					return true;
				}
			}
			else {
				lastUrl = url;
				return false;
			}
		}
		
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is swallowed by returning true, and lastUrl stores that value.
			if ( urlString != null && ! urlString.equals("") ) {
				Uri uri = Uri.parse(urlString);
				return handleUrlScheme(view, uri);
			}
			else {
				lastUrl = urlString;
				return true;
			}
		}
		
		
		/**
		 * Called on API 24 and later with a request object; older releases call the String
		 * overload above.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}
		
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		
		@Override
		public final void onLoadResource(WebView view, String url) {
			// do nothing
		}
		
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;    // done loading, so stop the spinner
			if ( refreshItem != null ) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Writes cookies to storage after each finished page instead of waiting for the
			// periodic sync.
			CookieSyncManager.getInstance().sync();
		}
		
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before starting the spinner so a menu created later during this load still shows
			// it.
			pageLoading = true;
			startRefreshSpinner();
		}
		
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// do nothing
		}

	}
	
}
