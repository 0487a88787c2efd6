/*
 * An Android activity that shows HTML content in a WebView, either a bundled asset page named by
 * an intent extra, a restored session, or a URL from a string resource. Its WebViewClient sends
 * each link through handleUrlLoading, which opens dial, SMS, mail, map, store and video links in
 * other apps through intents and lets ordinary pages load in place. Its WebChromeClient answers
 * page geolocation prompts and, when runtime location permission is missing, parks the WebView
 * callback in two fields until onRequestPermissionsResult completes it. Page start and finish
 * toggle a refresh spinner in the toolbar menu, and the lifecycle methods pause, resume and save
 * the WebView along with cookie syncing.
 */
package com.syteza.htmlarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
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

public class Html95026 extends AndromoActivity {
	WebView webView = null;
	MenuItem refreshItem = null;
	
	int defaultIndex = -1;
	
	private int fallbackIndex = -1;
	/**
	 * When false, sms and smsto links go to their own intent branch, and unrecognised schemes are
	 * left to the WebView. When true, those links instead reach the generic branch, which opens
	 * non-web URIs in other apps.
	 */
	private boolean useExternalHandlers = false;
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handling; while false,
	 * every page geolocation request is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	
	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem, which is why that method starts
	 * the animation again when a page is already loading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	/**
	 * Index 0 is fine and index 1 is coarse location; the prompt handler grants only when both are
	 * held.
	 */
	private final static String[] locationPermissions = new String[] { 
			Manifest.permission.ACCESS_FINE_LOCATION, 
			Manifest.permission.ACCESS_COARSE_LOCATION 
		};
	/**
	 * Callback and origin wait here between the permission request and onRequestPermissionsResult
	 * (request code 1), which invokes and then clears them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	
	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html95026.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED && 
					ContextCompat.checkSelfPermission(Html95026.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
					// The third argument, false, tells the WebView not to retain the decision, so
					// the next prompt asks again.
					callback.invoke(origin, true, false);
				}
				else {
					// Stored before requesting because the system answer arrives asynchronously in
					// onRequestPermissionsResult, not in this call.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95026.this, locationPermissions[0]) || 
						ActivityCompat.shouldShowRequestPermissionRationale(Html95026.this, locationPermissions[1])) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the same request code 1 that
										// onRequestPermissionsResult matches to find the pending
										// callback.
										ActivityCompat.requestPermissions(Html95026.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Refusing denies at once; the pending fields stay set
										// until a later permission result clears them.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelClickListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without choosing, for example with back,
								// counts as a denial.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html95026.this);
						builder.setMessage(message)
							.setPositiveButton(android.R.string.ok, dialogClickListener)
							.setNegativeButton(android.R.string.cancel, dialogClickListener)
							.setOnCancelListener(cancelClickListener)
							.create()
							.show();
					}
					else {
						ActivityCompat.requestPermissions(Html95026.this, locationPermissions, 1);
					}
				}
			}
			else
				callback.invoke(origin, false, false);
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
				long currentQuota, long estimatedSize, 
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Double necessary db quota for every call
			quotaUpdater.updateQuota(estimatedSize*2);
		}
	}
	
	
	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last URL loaded or handed off, used to recover when the WebView is sent to about:blank.
		 */
		String lastUrl = "";
		
	    /**
	     * Records lastUrl before trying, so it is updated even on failure. Any exception shows the
	     * given message unless the resource id is 0 and returns false; the callers here ignore the
	     * result.
	     */
	    private boolean startActivityWithFallback(String action, Uri uri, int errorMessageResource) {
            lastUrl = uri.toString();
    		try {
	            Intent intent = new Intent(action, uri);
	            startActivity(intent);
	            return true;
    		}
    		catch (Exception e) {
	            if (errorMessageResource != 0)
	            	Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
    		}
    		return false;
	    }
	    
	    /**
	     * The intent is built by IntentHelper from the URI and scheme; any failure shows a generic
	     * no-app message.
	     */
	    private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
            	Intent intent = IntentHelper.createIntent(uri, scheme);
        		startActivity(intent);
        		return true;
            } 
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            	return false;
            }
	    }
	    
	    /**
	     * Returns true when the WebView must not load the URI itself and false when it should.
	     * Checks run in order: app links, tel, sms or smsto only while external handlers are off,
	     * mailto, geo, market, vnd.youtube, then everything else.
	     */
	    private boolean handleUrlLoading(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95026.this, uri)) {
	                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				startActivityWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
            	return true;
			}
			else if ("mailto".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				startActivityWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else {
				// Try to handle content urls with intents
				if (useExternalHandlers) {
					// Declared outside the try so the catch can tell whether conversion to an
					// external URI had already succeeded.
					Uri secondUri = null;
					try {
						if (UriUtils.shouldLoadInWebView(uri)) {
							lastUrl = url;
			    			// Let the WebView load web URIs itself
							return false;
						}

						secondUri = IntentFactory.toExternalUri(uri);
		    			Context ctx = view.getContext();
		    			String urlToOpen = secondUri.toString();
			            // Only a missing handler is caught here, so the method still returns true;
			            // any other exception goes to the outer catch.
			            try {
		    				IntentHelper.openUrl(ctx, urlToOpen);
			            }
		    			catch (ActivityNotFoundException anf) {
			                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    			}
		                lastUrl = urlToOpen;
		                return true;
					}
					catch (Exception e) {
						// Web URIs report the original address; otherwise, if conversion
						// succeeded, the converted URI is reported and kept as lastUrl, and if
						// not, the original is reported.
						if (UriUtils.shouldLoadInWebView(uri))
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						else if (secondUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(secondUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = secondUri.toString();
                            return true;
						}
						else
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
				else {
					// Every URL outside these two special cases is recorded in lastUrl and loaded
					// by the WebView.
					if ("file:///android_asset/webkit/".equals(url)) {
						// Always allow loading of the list of installed plugins
						return false;
					}
					else if ("about:blank".equalsIgnoreCase(url)) {
						// A blank page: handle the last non-web URI again, otherwise reload the last URL
						Uri lastUri = Uri.parse(lastUrl);
						// For example lastUrl "tel:123" re-runs handleUrlLoading to open the
						// dialer again, while an https lastUrl falls through to loadUrl and
						// replaces the blank page.
						boolean isNonHttpUri = false;
						if (lastUri != null) {
							scheme = lastUri.getScheme();
							if ("andromo".equals(scheme) || 
				                    "tel".equals(scheme) || 
				                    "mailto".equals(scheme) ||
				                    "geo".equals(scheme) ||
				                    "market".equals(scheme) ||
				                    "vnd.youtube".equals(scheme) ||
				                    "sms".equals(scheme) ||
				                    "smsto".equals(scheme))
								isNonHttpUri = true;
						}
						if (isNonHttpUri) {
							handleUrlLoading(view, lastUri);
							return true;
						}
						// Loaded explicitly instead of returning false so the blank page is
						// replaced by the previous page.
						view.loadUrl(lastUrl);
						return true;
					}
					else {
						lastUrl = url;	
						return false;
					}
				}
			}
	    }

	    @SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked outright and recorded as the last URL.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
		}

		/**
		 * Newer-platform overload; the request URL goes through the same routing as the string
		 * form.
		 */
		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
	    }
		
		@SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// pageLoading lets onCreateOptionsMenu show the spinner if the menu is created
			// mid-load.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			// Flushes cookies to storage after each completed page; the instance exists because
			// onCreate creates it.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and invokes it, doing nothing when
	 * webView is null. A missing method or a failed call is swallowed.
	 */
	private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
        	try {
        		java.lang.reflect.Method m = WebView.class.getMethod(methodName);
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
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95026_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentChecker is static, so all instances of this activity share it.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so page start and finish can expand and collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null)
                    webView.reload();
                return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
		
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle b) {
		String navigationPage = "";

        super.onCreate(b);
        setToolbarTitle(R.string.Html95026_activity_title);
        
        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onResume or
        // onPause.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled)
	        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, e.g.
        // "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings exist only from Lollipop on, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { 
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to an app that views the URL with its MIME type; failing that, to
        // IntentHelper.openUrl, and only if both fail is a toast shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i;
                i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException anfe) {
                    // Fall back to opening the URL in a browser
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Intent urlIntent = this.getIntent();
        if (urlIntent != null)
        	navigationPage = urlIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        if (b == null && (navigationPage != null) && (!navigationPage.equals(""))) {
        	String indexBaseUrl = "file:///android_asset/Html95026";
        	webView.loadUrl(indexBaseUrl + navigationPage);
        }
        else if (b != null) {
        	webView.restoreState(b);
        }
        else {
        	// With no saved state and no extra, the start URL comes from a string resource.
        	webView.loadUrl(getString(R.string.Html95026_webview_content));
        }
        
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
			case 1: {
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
					// Starts false for an empty result array, and any non-granted entry clears it,
					// e.g. [GRANTED, DENIED] gives false.
					boolean geoPermissionsOk = grantResults.length > 0;
			        for (int permission: grantResults) {
			            if (permission != PackageManager.PERMISSION_GRANTED)
			            	geoPermissionsOk = false;
			        }
					pendingGeoCallback.invoke(pendingGeoOrigin, geoPermissionsOk, false);
					// Cleared so a later result cannot invoke the same callback twice.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The WebView is paused and resumed with the activity, and cookie syncing starts and stops
		// to match.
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
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:	{
				// Back first walks the WebView history; only with no history left does the key
				// reach the superclass, which leaves the activity.
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public void onSaveInstanceState(Bundle b) {
	    super.onSaveInstanceState(b);
	    // Paired with restoreState in onCreate, which runs whenever the bundle is non-null.
	    webView.saveState(b);		
	}
}
