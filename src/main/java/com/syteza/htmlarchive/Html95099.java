/*
 * Shows bundled HTML pages in a WebView inside an activity with a toolbar, a refresh menu item and
 * a content ad. onCreate sets up the WebView and chooses what to load: a page named in the start
 * intent inside the asset folder, saved state, or the default content string. ArchiveWebViewClient
 * sends each navigation through handleUrl, which passes phone, SMS, mail, map, market, video and
 * app links to other apps and lets other URLs load in place. handleUrl records the last handled
 * URL in lastUrl, so a later about:blank navigation can repeat it. ArchiveChromeClient answers
 * geolocation prompts, keeping the callback and origin in activity fields until
 * onRequestPermissionsResult settles them, and the pageLoading flag set by page start and finish
 * drives the refresh animation.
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

public class Html95099 extends AndromoActivity {
	/**
	 * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, which can be after a page has started loading, so
	 * every use checks for null.
	 */
	MenuItem refreshItem;
	
	@SuppressWarnings("rawtypes")
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Class webViewClass = WebView.class;
				Method method = webViewClass.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}
	
	/**
	 * If the menu does not exist yet this does nothing, and onCreateOptionsMenu starts the
	 * animation later from pageLoading.
	 */
	final protected void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
		
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95099_activity_title);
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
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * One static checker serves every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {		
		super.onBackPressed();		
	}

	int statusCode = -1;
	private int lastErrorCode = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95099_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());

		// ArchiveChromeClient reads the same flag to decide between asking for location permission
		// and denying the prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps WebView databases under this app's own data directory.
		webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie control exist only from Lollipop, hence the
		// version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(
					WebSettings.PluginState.ON);
		}

		// The four zoom and viewport settings all follow zoomEnabled together, while the on-screen
		// zoom buttons stay hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				// Hand the download to an app that can view it, or open the URL otherwise

				Intent i = new Intent(Intent.ACTION_VIEW);
				// Passing the server's MIME type lets the system pick a viewer for that type; if
				// none exists the URL is opened through IntentHelper, and a toast is shown if that
				// fails too.
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (android.content.ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		Intent startIntent = getIntent();
		String page = "";
		if (startIntent != null) {
			page = startIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		// On a fresh start a navigation page from the intent is loaded. It is appended to the asset
		// folder prefix, so it is only loaded if that combined URL passes the ".." check. A
		// recreated activity, or a missing or empty extra, falls through to saved state, then to
		// the default content.
		if (savedInstanceState == null && page != null && !page.equals("")
				&& isWithinAssetFolder("file:///android_asset/Html95099" + page)) {
			webView.loadUrl("file:///android_asset/Html95099" + page);
		} else if (savedInstanceState != null) {
			// Restores the WebView's back/forward history written by onSaveInstanceState instead
			// of loading a page again.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95099_webview_content));
		}
		
		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);			
	}
	
	private static boolean isWithinAssetFolder(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so that page start and finish callbacks can animate the item later.
		refreshItem = menu.findItem(R.id.refresh);
		
		// Start refresh animation at creation time as needed
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the ad again into the same layout used by onCreate.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's own history first and leaves the activity only when
		// there is nothing to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			// The refresh item counts as handled even when there is no WebView to reload.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the calls in onResume: the WebView is paused and cookie syncing stops while
		// the activity is not visible.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * When true, handleUrl passes sms and any unmatched scheme to the generic external-open branch
	 * instead of loading it in the WebView.
	 */
	private boolean customSchemeHandling = false;
	private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geolocationOrigin, holds a pending prompt between the permission request and
	 * its answer; both are cleared once it is answered.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any other request code, or a result that arrives with no pending prompt, goes to the
		// superclass.
		if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
			boolean granted = false;
			// Access is granted only if the results are non-empty and every entry is granted, so
			// an empty array counts as denied. The false third argument tells the WebView not to
			// remember the decision.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			geolocationCallback.invoke(geolocationOrigin, granted, false);
			geolocationCallback = null;
			geolocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		this.setContentView(R.layout.webview_main);
	}
	
	private final class ArchiveChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the page's estimate; for example, an estimatedSize of 5 MB sets the
	        // quota to 10 MB.
	        long size = estimatedSize * 2;
	        quotaUpdater.updateQuota(size);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Check if the permission is already granted
				if (ContextCompat.checkSelfPermission(Html95099.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
						&& ContextCompat.checkSelfPermission(Html95099.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) {
					// When both permissions are already held the prompt is allowed at once, and
					// nothing is stored.
					callback.invoke(origin, true, false);
					return;
				}
				
				// Kept so that the dialog buttons, the cancel listener or
				// onRequestPermissionsResult can answer the prompt later.
				geolocationCallback = callback;
				geolocationOrigin = origin;
				
				// Explain the request first if the user has denied it before, otherwise ask directly
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html95099.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95099.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// Show a message explaining why the location permission is needed.
					final CharSequence message = getString(R.string.location_permission_request);
				    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		            	@Override
		            	public void onClick(DialogInterface dialog, int which) {
							// OK goes on to the system permission request, Cancel denies the
							// prompt, and any other button does nothing.
							switch (which) {
			                case DialogInterface.BUTTON_POSITIVE: {
			   					ActivityCompat.requestPermissions(Html95099.this, locationPermissions, 1);
			   					break;
			                }
	
			                case DialogInterface.BUTTON_NEGATIVE: {
			                	geolocationCallback.invoke(geolocationOrigin, false, false);
			                	break;
			                }

			                default:
			                	break;
			            }
			        }
			    };
			    
			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
			        	// Dismissing the dialog without a button also denies the prompt.
			        	geolocationCallback.invoke(geolocationOrigin, false, false);
			        }
			    };
			    			    
			    new android.support.v7.app.AlertDialog.Builder(Html95099.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				} else {
					ActivityCompat.requestPermissions(Html95099.this, locationPermissions, 1);
				}
			} else {
				// With geolocation disabled, every prompt is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * The last URL handed off or allowed to load. It starts empty, and the string overload of
		 * shouldOverrideUrlLoading can set it to null.
		 */
		String lastUrl = "";
		
		/**
		 * The URI is recorded before the launch is tried, so a failed launch still becomes
		 * lastUrl. Any exception, not just a missing activity, shows a toast and returns false.
		 */
		private boolean launchIntent(Uri uri, String urlOverride) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, urlOverride);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
    	}
		
        /**
         * An errorMessage of 0 suppresses the toast. Callers in handleUrl ignore the return value.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessage) {
        	lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
    	}
				
		/**
		 * Returns true when the navigation has been handled here and the WebView must not load it,
		 * and false to let the WebView load it. The checks run in order, so an app link wins over
		 * any scheme match. sms and smsto use launchIntent only while customSchemeHandling is off;
		 * with it on they fall through to the generic external branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
        	String scheme = uri.getScheme();
        	String url = uri.toString();

        	if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95099.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
            	return true;
	    	} else if ("tel".equals(scheme)) {
        		startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
	    		return true;
	    	} else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	    		launchIntent(IntentFactory.prepareUri(uri, 5432), scheme);
	    		return true;
	    	} else if ("mailto".equals(scheme)) {
        		startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
	    		return true;
	    	} else if ("geo".equals(scheme)) {
        		startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
	    		return true;
	    	} else if ("market".equals(scheme)) {
        		startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
	    		return true;
	    	} else if ("vnd.youtube".equals(scheme)) {
        		startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
	    		return true;
	    	} else if (customSchemeHandling) {
				// Open the link in an external app unless the web view should load it.
				Uri pUri = null;
				String pUrl = null;
				try {
					// URIs the WebView should load are let through unchanged; anything else is
					// converted with IntentFactory.toExternalUri and opened externally.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					
	    			pUri = IntentFactory.toExternalUri(uri);
					pUrl = pUri.toString();
	    			
	    			try {
						IntentHelper.openUrl(view.getContext(), pUrl);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = pUrl;
	    			return true;
	    			
    			} catch (Exception e) {
    				// If the link can't be converted or opened, show a warning message.
    				if (UriUtils.shouldLoadInWebView(uri)) {
    					// The toast depends on how far the try block got: the formatted original
    					// for a WebView URI, the converted URI if conversion succeeded, otherwise
    					// the original. Every path returns true, so a failed link is never loaded.
    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
    				} else if (pUri != null) {
    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(pUri)), Toast.LENGTH_SHORT).show();    					
    					lastUrl = pUrl;
        				return true;
    				} else {
    					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();    					
    				}
    				lastUrl = url;
    				return true;
    			}
	    	} else if ("file:///android_asset/webkit/".equals(url)) {
	    		// The asset webkit folder URL always loads in the WebView.
	    		return false;
	    	} else if ("about:blank".equalsIgnoreCase(url)) {
	    		// Replays lastUrl: schemes that were handed to other apps go through handleUrl
	    		// again, and anything else is loaded in the WebView. Example: after a mailto link,
	    		// about:blank reopens the mail app; after an https page, it loads that page again.
	    		Uri lastLaunchUri = Uri.parse(lastUrl);
	    		boolean shouldResend = (lastLaunchUri == null) ? false : 
	    			("andromo".equals(lastLaunchUri.getScheme()) || "tel".equals(lastLaunchUri.getScheme()) 
	    	    			|| "mailto".equals(lastLaunchUri.getScheme()) || "geo".equals(lastLaunchUri.getScheme()) 
	    	    			|| "market".equals(lastLaunchUri.getScheme()) || "vnd.youtube".equals(lastLaunchUri.getScheme())
	    	    			|| "sms".equals(lastLaunchUri.getScheme()) || "smsto".equals(lastLaunchUri.getScheme()));
	    		if (shouldResend) {
	    			// Resend the last link that was handed to an external app
	        		handleUrl(view, lastLaunchUri);
	        		return true;
	    		} else {
	    			view.loadUrl(lastUrl);
	    			return true;
	    		}
	    	} else {
	    		lastUrl = url;
	    		return false;
	    	}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        	// Path for API 24 and later, which receives a parsed request URL and uses the same
        	// routing as the string overload.
        	return handleUrl(view, req.getUrl());
        }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL cancels the load and is stored as lastUrl.
        	if (url == null || url.equals("")) {
        		lastUrl = url;
        		return true;
        	}
        	
        	return handleUrl(view, Uri.parse(url));
        }
		
		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        WebResourceResponse response = super.shouldInterceptRequest(view, url);
	        return response;
	    }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Setting the flag first lets a menu that is created during the load start the
			// animation.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			// Writes cookies to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
	}
}
