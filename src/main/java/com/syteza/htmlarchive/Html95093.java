/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity, sends some links to other apps,
 * and turns page location prompts into runtime permission requests. onCreate configures the
 * WebView and installs HtmlWebViewClient and HtmlChromeClient. It then loads an asset path from
 * the launching intent, the saved WebView state, or a default URL from a string resource.
 * HtmlWebViewClient decides per link whether the WebView loads it or an intent is started,
 * remembering the last handled address in lastUrl. A location prompt keeps its callback and origin
 * in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it.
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

/**
 * Activity that hosts one WebView and overrides the AndromoActivity hooks for layout, parent
 * navigation, toolbar, custom window colour and analytics labels.
 */
public class Html95093 extends AndromoActivity{

	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult grants the page access only if every returned result is granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	/**
	 * Shared by every instance; isParentReachable asks it whether one of the activity classes
	 * listed in the resource array can serve as the Up target.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	WebView webView;
	MenuItem refreshItem;
	int adLoadAttempts = -1;
	
	private int initialIndex = -1;
	/**
	 * Switches link handling in handleUrlLoading: when true, any link that
	 * UriUtils.shouldLoadInWebView rejects becomes an external intent; when false, only the listed
	 * schemes leave the WebView and sms links go through openExternalUri.
	 */
	private boolean useExternalIntents = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the refresh progress.
	 */
	private boolean pageLoading = false;
	/**
	 * Read in onCreate to turn on WebView geolocation and in onGeolocationPermissionsShowPrompt;
	 * when false every page request for location is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Applied in onCreate to built-in zoom, zoom support, overview mode and wide viewport
	 * together; the on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Held while a runtime permission request or rationale dialog is open so the answer reaches
	 * the page that asked; onRequestPermissionsResult clears both after invoking the callback.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	protected boolean isParentReachable() {
		// check if parent is reachable to show the "Up" navigation button
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// get the array of possible parent activity class names for the above ParentChecker
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
  
	@Override
	protected void setContentView() {
		// set the custom layout from webview_main
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set the action bar title from the string resource for this activity
    		setToolbarTitle(R.string.Html95093_activity_title);
    		
    		// The sync manager instance has to exist before onPause, onResume and onPageFinished
    		// call CookieSyncManager.getInstance().
    		CookieSyncManager.createInstance(Html95093.this);
    		
    		//**********************************************************
    		// set listeners and options for the WebView
    		//**********************************************************
    		
    		webView = (WebView)findViewById(R.id.webView1);
    		webView.setWebChromeClient( new HtmlChromeClient() );
    		if (geolocationEnabled) {
    			webView.getSettings().setGeolocationEnabled(true);
    		}
    		webView.setWebViewClient( new HtmlWebViewClient() );
    		// Pages may run scripts, open windows without a user gesture, and keep data in Web SQL
    		// and DOM storage under the app's databases folder.
    		webView.getSettings().setJavaScriptEnabled(true);
    		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    		webView.getSettings().setLightTouchEnabled(true);
    		webView.getSettings().setDatabaseEnabled(true);
    		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    		webView.getSettings().setDomStorageEnabled(true);
    		
    		// Mixed content mode and third-party cookie control exist only from API 21;
    		// compatibility mode lets a secure page load some insecure subresources.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    		}
    		
    		// Plugin state is only set on API levels above 7.
    		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
        		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    		
    		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    		webView.getSettings().setDisplayZoomControls(false);
    		webView.getSettings().setSupportZoom(zoomEnabled);
    		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    		webView.getSettings().setUseWideViewPort(zoomEnabled);
    		
    		// Downloads are handed to another app: first an ACTION_VIEW intent typed with the
    		// server's MIME type, then IntentHelper.openUrl on the bare URL if no app takes that
    		// type, and a toast if both fail.
    		webView.setDownloadListener(new DownloadListener() {
    		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    		    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		    		intent.setDataAndType(Uri.parse(url), mimetype);
    		    		try {
	    		        startActivity(intent);
	    		    } catch (ActivityNotFoundException ex) {
	    		    		try {
	    		    			IntentHelper.openUrl(webView.getContext(), url);
	    		    		} catch (ActivityNotFoundException e2) {
	    		    			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    		    		}
	    		    }
    		    }
    		});
    		
    		//**********************************************************
    		// handle the passed initial page or saved state
    		//**********************************************************
    		
    		String html = "";
    		Intent intent = getIntent();
    		if( intent != null )
	    		html = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
	    	
	    		// On a fresh start the intent extra takes precedence over the default page; a
	    		// recreated activity restores its saved state. A missing extra leaves html null.
	    		if( savedInstanceState == null && html != null && !html.equals("") ) {
	    			String url = "file:///android_asset/Html95093" + html;
	    			webView.loadUrl(url);
    		} else if( savedInstanceState != null ) {
	    		// Restored state wins over the extra, so a recreated activity keeps its current
	    		// page and history instead of reloading the start page.
	    		webView.restoreState(savedInstanceState);
    		}
    		else
    			webView.loadUrl( getString(R.string.Html95093_webview_content) );
    		
    		//**********************************************************
    		// show the content ad
    		//**********************************************************
    		
    		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    		// The content ad goes into the contentAdLayout container; onDelayedAdLoad repeats the
    		// same call.
    		AdLoader.loadAd( this, layout, AdConfig.AdPlacement.DEFAULT );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the options menu with the "refresh" item
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand and collapse it as a progress indicator; it stays
		// null until the menu is created, which is why showRefreshProgress and onPageFinished
		// check it.
		refreshItem = menu.findItem(R.id.refresh);
		if( pageLoading )
			showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// respond to the "refresh" action by reloading the WebView
		int id = item.getItemId();
		if (id == R.id.refresh) {
			if( webView != null )
				webView.reload();
			// Refresh always consumes the event, even when there is no WebView to reload.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward list in the bundle that onCreate later passes to
		// restoreState.
		webView.saveState(outState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView's history first; the activity's own back handling runs
		// only when there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type label and the activity title are reported for analytics.
		return "HTML Archive";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95093_activity_title);
	}
	
	/**
	 * Routes every navigation through handleUrlLoading, where true means the app handled the link
	 * and the WebView stays on its page, and false lets the WebView load it.
	 */
	private final class HtmlWebViewClient extends WebViewClient {
		
		/**
		 * Last address handled or allowed to load; an about:blank navigation uses it to replay or
		 * reload the previous target.
		 */
		String lastUrl = "";
		
		/**
		 * Starts an intent with the given action and URI and reports whether an activity started;
		 * any failure shows errorString as a toast unless it is 0. lastUrl is set before the
		 * attempt, so it records the target even when no app opens it.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorString) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if( errorString != 0 )
					Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		/**
		 * Follows the same pattern as startActivityForUri, but IntentHelper.createIntent builds
		 * the intent for the scheme, and every failure shows the generic no-app message.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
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
		
		private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// App links are checked before the scheme list and always consumed, with a toast
			// naming the link if it could not be opened.
			if( UriUtils.isAppLink(uri) ) {
				if( !IntentHelper.openAppLink(Html95093.this, uri) )
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
				
			// Each listed scheme starts its own intent and returns true whether or not an app was
			// found, so the WebView does not load it; the action, the prepared URI and the error
			// message differ per scheme.
			if( "tel".equals(scheme) ) {
				startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if( !useExternalIntents && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if( "mailto".equals(scheme) ) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if( "geo".equals(scheme) ) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if( "market".equals(scheme) ) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if( "vnd.youtube".equals(scheme) ) {
				startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// In external mode, any link that shouldLoadInWebView rejects is converted to an
			// intent URI and opened elsewhere; every path after that check returns true.
			if (useExternalIntents) {
				Uri intentUri = null;
				String intentString = null;
				boolean converted = false;
				try {
					
					// never intercept local page loading
					if( UriUtils.shouldLoadInWebView(uri) ) {
						lastUrl = url;
						return false;
					}
					
					// convert the URI to an intent
					intentUri = IntentFactory.toExternalUri(uri);
					intentString = intentUri.toString();
					converted = true;
				} catch (Exception e) {
					// conversion failed, reported below
				}
				
				// converted stays false when the check or toExternalUri threw, and those cases go
				// straight to the failure toast.
				if( converted ) {
					try {
						try {
							// A missing app is reported here and the link still counts as handled;
							// other exceptions fall through to the failure message below.
							IntentHelper.openUrl(view.getContext(), intentString);
						} catch (ActivityNotFoundException e2) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = intentString;
						return true;
					} catch (Exception e) {
						// opening failed, reported below
					}
				}
				
				// the URI could not be opened, so tell the user
				if( UriUtils.shouldLoadInWebView(uri) ) {
					// The failure toast names the original URI here; the branches below name the
					// converted intent URI when conversion got that far, or the original
					// otherwise, and lastUrl follows the same choice.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				else if( intentUri != null ) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentString;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			} else {
				
				// An exact match of this asset folder URL is left to the WebView without updating
				// lastUrl.
				if( "file:///android_asset/webkit/".equals(url) )
					return false;
				
				if( "about:blank".equalsIgnoreCase(url) ) {
					// on a blank page, handle the last app link again or reload the last url
					Uri lastUri = Uri.parse(lastUrl);
					// When the previous target used one of the intent-handled schemes it is
					// dispatched again through handleUrlLoading; otherwise lastUrl is loaded in
					// the WebView, so after visiting an http page a blank navigation reloads that
					// page.
					boolean isCustomLoaded = false;
					if( lastUri != null ) {
						String lastScheme = lastUri.getScheme();
						isCustomLoaded = ( "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme) );
					}
					if( isCustomLoaded ) {
						handleUrlLoading(view, lastUri);
						return true;
					}
					view.loadUrl( lastUrl );
					return true;
				}
				// Any other link loads in the WebView and becomes the new lastUrl.
				lastUrl = url;
				return false;
			}
		}
		
		/**
		 * Request-based overload; both overloads end in handleUrlLoading.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest rq) {
			return handleUrlLoading(view, rq.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// A null or empty address is consumed without loading anything, and lastUrl takes that
			// value.
			if( url == null || url.equals("") ) {
				lastUrl = url;
				return true;
			}
			
			return handleUrlLoading(view, Uri.parse(url));
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing pageLoading and collapsing the refresh item ends the progress started in
			// onPageStarted; cookies are then synced to storage.
			pageLoading = false;
			if( refreshItem != null )
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set even before the menu exists, so onCreateOptionsMenu can show the
			// progress later.
			pageLoading = true;
			showRefreshProgress();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
	}

	/**
	 * Grows Web SQL quotas on demand and turns page location prompts into runtime permission
	 * checks.
	 */
	private final class HtmlChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the page's estimate, so an estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize*2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted for an immediate yes; the
				// false third argument means the answer is not retained for the origin.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95093.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html95093.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// permission granted in the app and in OS settings, don't need again
					callback.invoke(origin, true, false);
				} else {
					// permission denied in the app or not enabled in OS settings
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// The rationale check covers either permission; if neither needs an
					// explanation the system request starts at once, otherwise an OK/Cancel
					// explanation dialog comes first.
					boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95093.this, Manifest.permission.ACCESS_FINE_LOCATION);
					needsRationale |= ActivityCompat.shouldShowRequestPermissionRationale(Html95093.this, Manifest.permission.ACCESS_COARSE_LOCATION);
					if (!needsRationale) {
						// never been asked/requested, request now
						ActivityCompat.requestPermissions(Html95093.this, locationPermissions, 1);
					} else {
						// have asked, was denied in the app, or OS settings are disabled, explain why we need location, then return to request if the user presses continue
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// return to location request when continue is pressed
										ActivityCompat.requestPermissions(Html95093.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// deny
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without pressing a button denies the page just as
						// Cancel does.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95093.this);
						builder
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
				}
			} else {
				// geolocation isn't enabled for this app, deny
				callback.invoke(origin, false, false);
			}
		}
		
	}

	/**
	 * Invokes a public no-argument WebView method by name through reflection; it does nothing when
	 * webView is null, and a missing method or a failed call is caught without effect.
	 */
	private void callWebViewMethod(String methodName) {
		if( webView != null ) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e2) {
			} catch (IllegalAccessException e2) {
			} catch (InvocationTargetException e2) {
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		callWebViewMethod("onPause"); // stops media from playing outside the WebView
		
		// Cookie syncing stops while paused and restarts in onResume, alongside the WebView's own
		// pause and resume.
		CookieSyncManager.getInstance().stopSync();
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout;
		layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Repeats the content ad load from onCreate into the same container.
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void onResume() {
		super.onResume();
		
		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
	}
	
	/**
	 * Loading progress is shown by expanding the refresh item's action view; nothing happens
	 * before the menu exists.
	 */
	protected final void showRefreshProgress() {
		if( refreshItem != null )
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a stored prompt is answered here; every other result goes to
		// the superclass.
		if (requestCode == 1
				&& pendingGeoCallback != null && pendingGeoOrigin != null) {
			// got a response to our permission request for geolocation
			boolean permissionGranted = true;
			// An empty result array counts as denied, which Android returns when the request is
			// interrupted; results of {granted, denied} also deny.
			if (grantResults.length > 0) {
				// return true if all permissions are granted, false otherwise
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
						break;
					}
				}
			} else {
				// no results, treat as denied
				permissionGranted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
			// Clearing both fields after answering sends any later result for code 1 to the
			// superclass instead of to a callback that was already used.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
}
