/*
 * Shows bundled HTML content in a WebView and routes tapped links by scheme, either letting the
 * WebView load them or handing them to other apps through intents. onCreate configures the
 * WebView, installs the chrome client and the link-routing client, and then picks a start page.
 * The link client's handleUrl returns false to let the WebView load a URL and true when it has
 * dealt with the URL itself. It records the last URL in lastUrl, so a later about:blank navigation
 * can replay that URL. Page start and finish callbacks toggle pageLoading and the refresh item's
 * action view, which the options menu re-applies if it is created mid-load. Location prompts from
 * pages park their callback in two fields, ask for permissions with request code 1, and are
 * answered in onRequestPermissionsResult.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.syteza.htmlarchive.*;

/**
 * The fields below are shared between the activity and its two inner client classes, which read
 * and write them directly.
 */
public class Html95102 extends AndromoActivity {
	
	/**
	 * One checker instance is shared by all instances of this activity and is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
		
	/**
	 * Passed to requestPermissions with request code 1, the same code onRequestPermissionsResult
	 * matches on.
	 */
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	WebView webView;
	MenuItem refreshItem;

	int menuIndex = -1;

	private int pageIndex = -1;

	/**
	 * No code in this class assigns this field, so handleUrl always takes the sms branch and skips
	 * the external-open block.
	 */
	private boolean openExternally = false;

	/**
	 * Kept because the options menu can be inflated after a page load has already begun.
	 */
	private boolean pageLoading = false;
	
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * location prompt at once.
	 */
	private boolean geolocationEnabled = false;
	
	/**
	 * A single flag drives the zoom, overview and wide-viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Holds the WebView's answer callback between the permission request and its result; cleared
	 * once answered.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	
	private String pendingLocationOrigin = null;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup or invocation
	 * failures are swallowed so lifecycle callbacks continue, and nothing happens while webView is
	 * still null.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {		  
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// do nothing
			} catch (IllegalAccessException e) {
				// do nothing
			} catch (InvocationTargetException e) {
				// do nothing
			}
		}
	}

	/**
	 * Expanding the refresh item's action view serves as the loading indicator. Before the menu
	 * exists, refreshItem is null and this does nothing, which is why onCreateOptionsMenu calls it
	 * again.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	private final class ArchiveChromeClient extends WebChromeClient {
	
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
		  // Grants twice the estimated size; for example, an estimate of 1,000,000 bytes sets the
		  // quota to 2,000,000.
		  quotaUpdater.updateQuota(estimatedDatabaseSize*2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {			
			// There are three outcomes: the feature is off, so deny; either location permission is
			// missing, so ask first; or both are granted, so allow. The last argument of false
			// means the WebView does not retain the answer.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else if (ContextCompat.checkSelfPermission(Html95102.this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Html95102.this, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {			
				// Stored so the dialog listeners and onRequestPermissionsResult can answer later.
				// A second prompt arriving before the result replaces the first one.
				pendingLocationCallback = callback;
				pendingLocationOrigin = origin;
				// When the system advises a rationale, a dialog explains first. OK requests the
				// permissions, while Cancel or dismissing the dialog denies them.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html95102.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95102.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String rationale = getString(R.string.location_permission_request);
					OnClickListener dialogListener = new OnClickListener() {
						@Override
			        	public void onClick(DialogInterface dialog, int selection) {
			        		switch (selection) {
			        		case DialogInterface.BUTTON_NEGATIVE:
			        			// Reads the pending fields at click time rather than the captured
			        			// parameters.
			        			pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
			        			break;
			        		case DialogInterface.BUTTON_POSITIVE:
			        			// Request the permissions
								ActivityCompat.requestPermissions(Html95102.this, LOCATION_PERMISSIONS, 1);
			        			break;
			        		}						
			        	}
					};
					OnCancelListener cancelListener = new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
					};
					(new AlertDialog.Builder(Html95102.this)).setMessage(rationale).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
				} else {
					// Request the permissions
					ActivityCompat.requestPermissions(Html95102.this, LOCATION_PERMISSIONS, 1);
				}
			} else
				callback.invoke(origin, true, false);
		}
	}
	
	private final class ArchiveWebViewClient extends WebViewClient {
		
		String lastUrl = "";
		
		/**
		 * Records the URI as lastUrl before trying, so an about:blank navigation can replay it.
		 * Returns true if an activity was started. On any exception it shows the messageId toast,
		 * unless messageId is 0, and returns false; callers in handleUrl ignore the result.
		 */
		private boolean startIntentAction(String intentAction, Uri uri, int messageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(intentAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		/**
		 * Follows the same pattern as startIntentAction, but IntentHelper builds the intent from
		 * the URI and its scheme, and a failure always shows the same toast.
		 */
		private boolean openUriWithApp(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception exc) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				// There are no apps configured to open this URL
			}
			return false;
		}
		
		/**
		 * Checks run in a fixed order: app link, tel, sms/smsto, mailto, geo, market, vnd.youtube,
		 * the external-open block, and then the asset and about:blank special cases. The first
		 * match decides the result.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			// App links are checked before any scheme test, so they take precedence over all of
			// them. A failed open only shows a toast and still returns true.
			if (UriUtils.isAppLink(uri)) {
				// Ok - let's try to start the app using the site URL
				if (!IntentHelper.openAppLink(Html95102.this, uri)) { 
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				startIntentAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// SMS links are handed to an app here unless links are opened externally
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithApp(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
            // Reached only for URLs that no scheme rule above has claimed.
            if (openExternally) {
				Uri webUri = null;
				String webUrlString = null;
				try { 
					if (UriUtils.shouldLoadInWebView(uri)) { // Let the WebView load this URL
						lastUrl = uriString;
						return false;
					} else {
						webUri = IntentFactory.toExternalUri(uri);
						webUrlString = webUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), webUrlString);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = webUrlString;
						return true;
					}
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					} else {
						if (webUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(webUri)), Toast.LENGTH_SHORT).show();
							lastUrl = webUrlString;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = uriString;
							return true;
						}
					}
				}
			}
			// Exact match only, and lastUrl is left untouched.
			if ("file:///android_asset/webkit/".equals(uriString)) { // Let's allow this URL
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Let's try to restore the last URL that was loaded
				boolean restoreLast = false;
				// If lastUrl is still "", the parsed URI has no scheme, so restoreLast stays false
				// and loadUrl("") follows.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// For example, after a tel link lastUrl starts with "tel:", so about:blank
					// sends it back through handleUrl and reopens the dialer instead of loading it
					// in the WebView.
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						restoreLast = true;
					}
				}
				if (restoreLast) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			// Let's allow loading everything else
			lastUrl = uriString;
			return false;
		}
				
	    /**
	     * This request-based overload is used on Android 7.0 and later. Both overloads feed
	     * handleUrl, so routing is identical.
	     */
	    @TargetApi(Build.VERSION_CODES.N)
		@Override
	    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	        Uri uri = request.getUrl();
	        return handleUrl(view, uri);
	    }

	    @Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// A null or empty URL is consumed with true, and lastUrl takes that value.
	    	if (url == null || url.equals("")) {
	    		// We have no URL to deal with
	    		lastUrl = url;
	    		return true;
	    	}
			Uri uri = Uri.parse(url);
	        return handleUrl(view, uri);
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {
			// empty - do not need to do anything
		}
	
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The default implementation returns null, which lets the WebView fetch the resource
			// itself.
			return super.shouldInterceptRequest(view, url);
		}
	
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sets the flag so a menu created during the load still shows the indicator.
			pageLoading = true;
			showLoadingIndicator();
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
		}
	
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95102_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume, which throw if no instance was created.
		CookieSyncManager.createInstance(this);
		
		// onKeyDown and onSaveInstanceState use webView without a null check, so they rely on this
		// assignment having run.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// Allow JavaScript to open new windows
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Plugin settings are only available on newer API levels
			webView.getSettings().setPluginState(PluginState.ON);
		}
        // Allows pinch zoom without showing the on-screen zoom buttons.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads first try a view intent with the URL and its MIME type, then fall back to
		// IntentHelper.openUrl. A toast appears only when neither finds an activity.
		webView.setDownloadListener(new DownloadListener() {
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
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
			}
		    });
		
		// Load order: saved state on recreation wins over a navigation extra, which wins over the
		// default URL from resources.
		page_loading: {
			// Check for content URL
			String uri = "";
			Intent receivedIntent = getIntent();
			if (receivedIntent != null) {
				uri = receivedIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
				if (uri == null) uri = "";
			}
			if (savedInstanceState == null && !uri.equals("")) {
				uri = "file:///android_asset/" + "Html95102" + uri;
				webView.loadUrl(uri);
				break page_loading;
			}
			// Check for saved state
			if (savedInstanceState != null) {
				// Restores the back/forward history that onSaveInstanceState wrote into the same
				// bundle.
				webView.restoreState(savedInstanceState);
				break page_loading;
			}
			// Load content URL from resources
			webView.loadUrl(this.getString(R.string.Html95102_webview_content));
		}
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// This is the first point where refreshItem is set; until then the loading indicator calls
		// do nothing.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key steps through WebView history first and reaches the superclass only when
	    // there is nothing to go back to.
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
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Forwarded by reflection and paired with the cookie sync stop; onResume reverses both
		// steps.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
	    // Handles only request code 1 while a location prompt is pending; every other result goes
	    // to the superclass.
	    if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {   	
	    	boolean grantPermissions = false;
	    	// An empty results array, as happens when the request is interrupted, means deny.
	    	// Otherwise every entry must be granted; for example, [GRANTED, DENIED] gives false.
	    	if (grantedResults.length > 0) {
		    	grantPermissions = true;
		    	for (int r : grantedResults) {
		    		if (r != PackageManager.PERMISSION_GRANTED) {
		    			grantPermissions = false;
		    			break;
		    		}	    			
		    	}	    		
	    	}
	    	// The callback is answered first and then cleared, so a later result cannot invoke a
	    	// stale callback.
	    	pendingLocationCallback.invoke(pendingLocationOrigin, grantPermissions, false);
	    	pendingLocationCallback = null;
	    	pendingLocationOrigin = null;	    	
		} else {
			// Pass the parameters to the superclass
			super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes WebView history into the bundle that onCreate passes to restoreState on
		// recreation.
		webView.saveState(outState);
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
	protected void setContentView() {
		// The layout must contain webView1 and contentAdLayout, both of which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95102_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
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
	protected boolean isParentReachable() {
		// Delegates to the shared parentChecker with the fixed argument "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the parent class names from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
