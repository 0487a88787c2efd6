/*
 * An activity that shows bundled HTML in a WebView and decides, for each navigation, whether the
 * page stays in the WebView or goes to another app. onCreate sets up the WebView with a UrlClient
 * for navigation and page-load events and a ChromeClient for storage quota and geolocation
 * prompts. It then loads the first page from an intent extra, from saved state, or from a string
 * resource. A geolocation prompt that needs a runtime permission keeps its callback and origin in
 * fields until onRequestPermissionsResult answers it under request code 1. The refresh menu item
 * animates while a page loads, and pageLoading covers the case where the menu is created mid-load.
 */
package com.syteza.htmlarchive;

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
import java.net.URI;
import java.net.URISyntaxException;

public class Html95047 extends AndromoActivity {
	
	/**
	 * Both location permissions are requested together, and the result counts as granted only when
	 * every returned entry is granted.
	 */
	private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

	WebView webView;
	int pendingRequestCode = -1;
	MenuItem refreshItem;
	private int defaultIndex = -1;
	/**
	 * When true, remaining URLs that UriUtils does not keep in the WebView open in an external
	 * app, and sms links fall into that branch; when false, sms links go through openExternalUri
	 * and other URLs load in the WebView.
	 */
	private boolean externalLinksEnabled = false;
	private boolean pageLoading = false;
	/**
	 * Nothing in this class sets this to true, so onCreate leaves WebView geolocation off and
	 * ChromeClient denies each prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt that is waiting on the runtime permission request;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private final class UrlClient extends WebViewClient {
		
		/**
		 * The last URL this client handled or passed on; the about:blank branch replays or reloads
		 * it.
		 */
		String lastUrl = "";
		
		/**
		 * Returns true when the app has dealt with the URL itself and false to let the WebView
		 * load it. Branch order matters: app links first, then fixed schemes, then the
		 * external-link policy, then the asset and about:blank special cases.
		 */
		private boolean handleUrlOverride(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95047.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                
                // Recorded even when opening failed, so an about:blank replay sees this link.
                lastUrl = uri.toString();
                return true;
			} else if ("tel".equals(scheme)) { 
				launchIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksEnabled) {
				String link = null;
				Uri newUri = null;
				
				try {
					// URLs that UriUtils keeps in the WebView return false so the WebView loads
					// them; all others are converted and handed to an external app.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					
					newUri = IntentFactory.toExternalUri(uri);
					link = newUri.toString();
					
					try {
                        IntentHelper.openUrl(view.getContext(), link);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = link;
					return true;
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
						// Do NOT pass control to the webview.
						lastUrl = link;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					
					// We don't want to pass control to the webview.
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				boolean handled = false;
				Uri tmpUri = Uri.parse(lastUrl);
				
				if (tmpUri != null) {
					String tmpScheme = tmpUri.getScheme();
					handled = "andromo".equals(tmpScheme) 
							|| "tel".equals(tmpScheme) 
							|| "mailto".equals(tmpScheme)
							|| "geo".equals(tmpScheme)
							|| "market".equals(tmpScheme)
							|| "vnd.youtube".equals(tmpScheme)
							|| "sms".equals(tmpScheme)
							|| "smsto".equals(tmpScheme);
				}

				if (handled) {
					handleUrlOverride(view, tmpUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			
			// Any other URL reaching here loads in the WebView and is remembered.
			lastUrl = url;
			return false;
		}
		
		/**
		 * Sets lastUrl before trying, so the about:blank replay works even if the launch fails.
		 * Any exception shows errorMessageId unless it is 0. Returns whether the activity started,
		 * though the callers here ignore the result.
		 */
		private boolean launchIntentForUri(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				
				return false;
			}
		}
		
		/**
		 * Works like launchIntentForUri, but the intent comes from IntentHelper.createIntent for
		 * the given scheme, and a failure always shows the generic no-app toast.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				
				return false;
			}
			
			return true;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed so nothing loads, and lastUrl takes that same value.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return handleUrlOverride(view, uri);
			} else {
				// Do NOT pass control to the webview.
				
				lastUrl = url;
				return true;
			}
		}
		
		/**
		 * API 24 and newer deliver the URL as a Uri; routing is the same, without the empty check.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override 
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// pageLoading lets onCreateOptionsMenu start the animation if the menu is inflated
			// after loading began.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			pageLoading = false;
			
			if (refreshItem != null) {
				// Collapsing the action view ends the refresh animation started in onPageStarted.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Writes cookies to storage once each page finishes; needs the instance created in
			// onCreate.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, 
				final String failingUrl) {
		}
		
		@Override
		public void onLoadResource(final WebView view, final String url) {
		}
	}
	
	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, 
				final long currentQuota, final long estimatedSize, final long totalUsedQuota,
				final WebStorage.QuotaUpdater quotaUpdater) {  
			// Grants twice the estimated size, whatever the current quota. For example, an
			// estimate of 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			String message;
			
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(
							Html95047.this, 
							android.Manifest.permission.ACCESS_FINE_LOCATION
						) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(
									Html95047.this, 
									android.Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {
					
					callback.invoke(origin, true, false);
					return;
				}
				
				// Stored before any request so onRequestPermissionsResult can answer this origin
				// later.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				
				// A direct request happens only when neither permission needs a rationale;
				// otherwise the dialog's OK button makes the same request.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95047.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Html95047.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
					ActivityCompat.requestPermissions(Html95047.this, locationPermissions, 1);
				} else {
					message = getString(R.string.location_permission_request);
					
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html95047.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining in the dialog, or cancelling it, denies the waiting
								// origin without a permission request.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							}
						}
					};
					
					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95047.this);
					
					builder.setMessage(message)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	};
	
	/**
	 * Expands the refresh item's action view to show loading; does nothing before the menu exists.
	 */
	protected void startRefreshAnimation()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Html95047_activity_title);
		
		// The sync manager must exist before getInstance is used in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + 
        	getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        
        // On API 21 and newer, this allows mixed content in compatibility mode and accepts
        // third-party cookies for this WebView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        // Plugins are switched on only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download first tries ACTION_VIEW with the URL and its MIME type. If no app handles
        // that, it falls back to IntentHelper.openUrl, and if that also fails it shows a toast.
        webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
					final String mimetype, final long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
				    Html95047.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
        
		// getStringExtra returns null when the extra is absent; the check below handles null and
		// empty.
		String urlSuffix = "";
		Intent intent = getIntent();
		
		if (intent != null)
			urlSuffix = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		
		// On a fresh start a navigation page from the intent is used if its normalized path stays
		// under /android_asset/. A recreated activity restores its saved state instead; otherwise
		// the default content is loaded.
		if (savedInstanceState == null && urlSuffix != null && !urlSuffix.equals("")
				&& isAssetUrl("file:///android_asset/Html95047" + urlSuffix)) {
			String url = "file:///android_asset/Html95047" + urlSuffix;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95047_webview_content));
		}
		
		// Puts ads in the content layout; onDelayedAdLoad repeats the same call.
		LinearLayout layoutContentAds = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layoutContentAds, AdConfig.AdPlacement.DEFAULT);
    }
	
	// Returns true if the url is a file url whose normalized path lies in the asset folder.
	private static boolean isAssetUrl(final String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		// Non-file URLs and URLs without a path are rejected.
		if (!"file".equals(uri.getScheme()) || path == null) {
			return false;
		}
		try {
			// Normalizing resolves dot segments before the prefix test. For example, the suffix
			// /page.html gives /android_asset/Html95047/page.html and passes, while /../../x gives
			// /x and fails.
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && normalized.startsWith("/android_asset/");
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, so a recreated activity shows the same history
		// instead of reloading the default page.
		webView.saveState(outState);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Cached so the page-load callbacks can start and stop its animation.
		refreshItem = menu.findItem(R.id.refresh);
		
		// Covers a load that started before the menu existed.
		if (pageLoading) {
			startRefreshAnimation();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading fires onPageStarted, which restarts the refresh animation.
					webView.reload();
				}

				return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	// Calls a no-argument WebView method by name via reflection.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// The method is looked up by name at run time. A lookup or invocation failure is
				// swallowed, so the lifecycle callbacks carry on.
				WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException nsme) {
            	// ignore
            } catch (IllegalAccessException iae) {
            	// ignore
            } catch (InvocationTargetException ite) {
            	// ignore
            }
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		// Cookie syncing runs only while the activity is resumed; onPause stops it.
		CookieSyncManager.getInstance().startSync();
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	};

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; the base activity handles it only when
        // there is no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
        		&& webView.canGoBack()) {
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
	protected void onStart() {
		super.onStart();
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout layoutContentAds = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layoutContentAds, AdConfig.AdPlacement.DEFAULT);
	}

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
    	// Only request code 1 with a waiting prompt is answered here; every other result goes to
    	// the base class.
    	if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
    		boolean granted = false;
    		
    		// An empty result, as when the request is interrupted, counts as denied. Otherwise
    		// every entry must be granted: [GRANTED, DENIED] gives false.
    		if (grantResults.length > 0) {
    			granted = true;
    			
        		for (int result: grantResults) {
        			if (result != PackageManager.PERMISSION_GRANTED) {
        				granted = false;
        				break;
        			}
        		}
    		}
    		
    		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    		// Cleared so that a later result cannot answer the same prompt twice.
    		pendingGeoCallback = null;
    		pendingGeoOrigin = null;
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95047_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the checker shared by all instances to test whether the parent screen can be
		// reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
