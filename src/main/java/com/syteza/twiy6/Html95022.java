/*
 * Shows bundled HTML pages in a WebView and sends links it cannot or should not load to other
 * apps. onCreate sets up the WebView with JavaScript, storage, zoom, cookies and a download
 * handler, then loads either an asset page named in the launch intent, the default content, or the
 * saved history. The nested HtmlViewClient sorts each navigation by scheme into an external intent
 * or a normal load, and keeps lastUrl so a later about:blank load can replay the previous target.
 * HtmlChromeClient grows the storage quota and answers geolocation prompts; when a runtime request
 * is needed, the callback and origin wait in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or the rationale dialog answers them. The refresh menu item animates
 * from onPageStarted until onPageFinished, and lifecycle hooks pause and resume the WebView and
 * cookie syncing.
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

public class Html95022 extends AndromoActivity {

	/**
	 * Assigned in onCreate; onSaveInstanceState and onKeyDown use it without a null check, so they
	 * rely on onCreate having run first.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why startRefreshAnimation and onPageFinished
	 * check it before use.
	 */
	MenuItem refreshMenuItem;
	int currentIndex = -1;
	private int savedIndex = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; only isParentReachable
	 * reads it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95022_activity_title);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * These flags are set only here: externalIntentsEnabled changes how handleUrl treats sms links
	 * and unknown schemes, geolocationEnabled gates both the WebView setting and the prompt
	 * handler, and zoomEnabled drives four zoom settings in onCreate.
	 */
	private boolean externalIntentsEnabled = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Set together when a location permission request must be made, and read back by
	 * onRequestPermissionsResult or the rationale dialog.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	// Calls a no-argument WebView method by reflection, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		// Returns quietly when the WebView does not exist yet or the named method cannot be found
		// or called.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the back/forward list into the same bundle that onCreate hands to restoreState.
		webView.saveState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95022_activity_title);
		
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause; getInstance throws if no instance was created.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlViewClient() );
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/"+Html95022.this.getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from API 21, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Built-in zoom stays on for pinch gestures while the on-screen zoom buttons are hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener() {
			  public void onDownloadStart(String url, String userAgent,
			          String contentDisposition, String mimetype,
			          long contentLength) {
			    // Offers the download to any app that views this URL and MIME type, falls back to
			    // IntentHelper.openUrl, and shows a toast only if both attempts find no app.
			    Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setDataAndType(Uri.parse(url), mimetype);
			    try {
			    	Html95022.this.startActivity(i);
			    }
			    catch (ActivityNotFoundException anfe) {
			    	try {
			    		IntentHelper.openUrl(webView.getContext(), url);
			    	}
			    	catch (ActivityNotFoundException anfe2) {
			    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			    	}
			    }			  
			  }
			});
		
		// getStringExtra returns null when the extra is absent, so the check below must reject
		// null as well as the empty string.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
				
		if ( savedInstanceState == null && ( navPage != null ) && ( ! navPage.equals("") ) ) {
			String loadUrl = "file:///android_asset/" + "Html95022" + navPage;
			webView.loadUrl(loadUrl);
		} else if (savedInstanceState == null) {
			webView.loadUrl(getString(R.string.Html95022_webview_content));
		} else {
			// Reached whenever the activity is recreated, so a rotation keeps the WebView's
			// back/forward history.
			webView.restoreState(savedInstanceState);
		}
		
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
				
	}

	/**
	 * Returning true from its URL hooks means the app dealt with the URL and the WebView must not
	 * load it; false lets the WebView load it.
	 */
	private final class HtmlViewClient extends WebViewClient {

		/**
		 * Starts empty and is overwritten by every branch of handleUrl; the about:blank branch
		 * reads it to decide what to replay.
		 */
		String lastUrl = "";
				
		/**
		 * The scheme is passed through to IntentHelper.createIntent; any exception becomes a
		 * toast, and callers ignore the boolean result.
		 */
		private boolean openExternalUri(Uri uri, String showToastForScheme) {
			String url = uri.toString();
			lastUrl = url;
			try {
		        Intent intent = IntentHelper.createIntent(uri, showToastForScheme);
		        startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Passing 0 as toastIdIfFailed suppresses the failure toast; lastUrl is updated even when
		 * no activity can be started.
		 */
		private boolean startIntentForUri(String action, Uri uri, int toastIdIfFailed) {
			lastUrl = uri.toString();
			try {
		        Intent intent = new Intent(action, uri);
		        startActivity(intent);
				return true;
			} catch (Exception e) {
				if (toastIdIfFailed != 0) {
					Toast.makeText(getApplicationContext(), toastIdIfFailed, Toast.LENGTH_SHORT).show();
				}
				return false;
			}			
		}
		
		/**
		 * Checks run in a fixed order and the first match wins: app links, then fixed schemes,
		 * then the generic external branch, then the webkit and about:blank special cases, and
		 * finally a plain WebView load.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if ( UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95022.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			if ("tel".equals(scheme)) {
		        // ACTION_DIAL opens the dialer with the number filled in but does not place the
		        // call.
		        startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
		        return true;
			}
			
			// When externalIntentsEnabled is true, sms and smsto skip this branch and reach the
			// generic external handling below.
			if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			
			if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// URIs that UriUtils says belong in the WebView return false and load normally; all
			// others are converted and opened outside the app, and every exception path still
			// returns true, so the WebView never loads them.
			if (externalIntentsEnabled) {
				Uri definiteIntentUri = null;
				String definiteIntentUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;						
					}					
					definiteIntentUri = IntentFactory.toExternalUri(uri);
					definiteIntentUrl = definiteIntentUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), definiteIntentUrl);
					}
					catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = definiteIntentUrl;
					return true;
				}
				catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
					else if (definiteIntentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(definiteIntentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = definiteIntentUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;						
					}
				}			
			
			}
			
			// Left to the WebView, and lastUrl is deliberately left unchanged for this URL.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			
			// Replays the previous target: a lastUrl with one of the listed schemes is routed
			// through handleUrl again, and any other value is loaded into the WebView; an empty
			// lastUrl parses with a null scheme and takes the load path.
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUrl2 = Uri.parse(lastUrl);
				boolean isExternalLink = false;
				if (lastUrl2 != null) {
					String lastScheme = lastUrl2.getScheme();
					isExternalLink = (	("andromo".equals(lastScheme)) ||
										("tel".equals(lastScheme)) ||
										("mailto".equals(lastScheme)) ||
										("geo".equals(lastScheme)) ||
										("market".equals(lastScheme)) ||
										("vnd.youtube".equals(lastScheme)) ||
										("sms".equals(lastScheme)) ||
										("smsto".equals(lastScheme)) );

				}
											 
				if (isExternalLink) {
					handleUrl(view, lastUrl2);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}

			// Any URL that reaches this point is recorded and loaded by the WebView itself.
			lastUrl = url;
			return false;
		}

		/**
		 * On API 24 and above the request-based overload is used; both overloads end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
        }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed with true, so nothing is loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state started in onPageStarted, stops the refresh animation and
			// saves cookies to storage.
			pageLoading = false;
			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Recorded so that a menu created in the middle of a load can still start the
			// animation in onCreateOptionsMenu.
			pageLoading = true;
			Html95022.this.startRefreshAnimation();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	}

	private final class HtmlChromeClient extends WebChromeClient {
		@Override
	    public void onExceededDatabaseQuota(
	    		String url, 
	    		String databaseIdentifier, 
	    		long quota, 
	    		long estimatedDatabaseSize, 
	    		long totalQuota, 
	    		WebStorage.QuotaUpdater quotaUpdater) {
			
			// Doubles the total quota on every overflow, so 5 MB becomes 10 MB and then 20 MB on
			// the next overflow.
			quotaUpdater.updateQuota(totalQuota * 2);
	    }
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			// The final false on each invoke means the answer is not remembered, so the page can
			// be asked again.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			if (ContextCompat.checkSelfPermission(Html95022.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html95022.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			
			// Parked before any request or dialog, since the answer arrives later in a separate
			// callback.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			
			// Without a rationale the request is made directly; request code 1 is the code that
			// onRequestPermissionsResult checks for.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95022.this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(Html95022.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html95022.this, locationPermissions, 1);
				return;
			}
			
			// With a rationale the user first sees a dialog: OK makes the request, while Cancel or
			// dismissing the dialog denies the page's request.
			String message = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Html95022.this, locationPermissions, 1);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						break;
					default:
						break;
					}
				}
				
			};
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95022.this).setMessage(message);
			builder.setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			}).create().show();
		}
	}

	/**
	 * Both permissions are requested together, and the grant requires both.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a parked callback and origin is handled here; everything else
		// goes to the superclass.
		if ( ( requestCode != 1 ) || ( pendingGeoCallback == null ) || ( pendingGeoOrigin == null )) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// An empty result array, as happens when the request is interrupted, counts as a denial;
		// results {granted, denied} also give false.
		boolean allGranted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		// Cleared so that a later result does not reuse a callback that has already been answered.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item is captured here because onPageStarted may already have run before the
		// menu existed.
		this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Expanding the item's action view shows the animation; onPageFinished collapses it again.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Returns true even when there is no WebView to reload, so the menu item is always treated
		// as handled.
		case R.id.refresh:
			if (webView != null)
				webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key moves through the WebView history first and leaves the activity only when
		// no history is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The WebView's onResume and cookie sync start mirror the onPause and stopSync calls in
		// onPause.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected boolean isParentReachable() {
		// The string "material" is passed as given to the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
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
}
