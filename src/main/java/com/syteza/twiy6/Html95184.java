/*
 * An Android activity that shows bundled HTML pages or a configured start URL in a WebView, hands
 * special links to other apps, and answers web geolocation prompts. onCreate configures the
 * WebView and attaches a chrome client and a web view client. It then loads from saved state, from
 * an intent extra naming an asset page, or from a default string resource. Every navigation goes
 * through handleUrlLoading, which records the last URL in lastUrl so that a later about:blank can
 * replay it. pageLoading and refreshItem are shared by the client callbacks and the options menu,
 * which keeps the refresh spinner in step with loading. A geolocation prompt that needs a runtime
 * permission is parked in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it.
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

public class Html95184 extends AndromoActivity
{

	WebView webView;
	MenuItem refreshItem;
	int lastIndex = -1;
	private int pendingIndex = -1;
	/**
	 * When true, handleUrlLoading tries to open ordinary links outside the WebView and skips the
	 * dedicated sms branch, so sms links take that external path instead.
	 */
	private boolean externalHandling = false;
	private boolean pageLoading = false;
	/**
	 * Controls both the WebView geolocation setting and the chrome client's prompt handling; while
	 * false, every page request for location is denied without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives pinch zoom, the built-in zoom gestures, overview mode and the wide
	 * viewport together.
	 */
	private boolean zoomEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95184_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker(); 

	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95184_activity_title);

        // Creates the CookieSyncManager singleton that onPageFinished, onResume and onPause later
        // fetch with getInstance, so it has to run before any page loads.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlArchiveChromeClient());
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's private data directory for its package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookies are set only on API 21 and above, where these
		// settings exist.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while leaving pinch zoom active whenever zoomEnabled is
        // true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to another app and never saved here: first an ACTION_VIEW with the
		// reported MIME type, then IntentHelper.openUrl with the bare URL, and only if both find
		// no app is a toast shown.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException notfoundException) {
						Toast.makeText(Html95184.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

        Intent i = getIntent();
        String filename = "";
        if (i != null) {
        	// getStringExtra returns null when the extra is absent, and the condition below treats
        	// that like an empty name.
        	filename = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        
    	// A recreated activity, or a missing or empty extra, restores saved state if there is any,
    	// else loads the default content. An explicit page is loaded only on a fresh start.
    	if (savedInstanceState != null || filename == null || filename.equals("")) {
    		if (savedInstanceState != null) {
    			webView.restoreState(savedInstanceState);
    		} else {
    			webView.loadUrl(getString(R.string.Html95184_webview_content));
    		}
    	} else {
    		filename = "file:///android_asset/Html95184" + filename;
    		webView.loadUrl(filename);
    	}
    	
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);

    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after a page has started loading, when onPageStarted found no
        // item to expand, so the spinner is started here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
   		switch (item.getItemId()) {
   		case R.id.refresh:
   			if (webView != null) {
   				// The null check protects against a menu tap arriving before onCreate has assigned
   				// the WebView.
   				webView.reload();
   			}
   			return true;
   		default:
   			return super.onOptionsItemSelected(item);
   		}
   	}

	/**
	 * Expanding the refresh item's action view shows the loading indicator; onPageFinished
	 * collapses it again.
	 */
	protected final void showRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looking the method up at runtime means a WebView that lacks it is skipped and
				// does not crash the lifecycle callback.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// method not available on this WebView
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	private final class HtmlArchiveChromeClient extends WebChromeClient 
    {
    	@Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
    			long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
    	    // Grants twice the size the page estimated it needs; for example, an estimate of 1 MB
    	    // is granted 2 MB.
    	    quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
    		if (geolocationEnabled) {
    			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95184.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html95184.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The final false tells the WebView not to remember the decision, so the
					// origin is asked again on its next request.
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are parked because the permission answer arrives
					// later in onRequestPermissionsResult or in the dialog listeners.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// If the system needs no rationale for either permission, the request is made
					// directly; otherwise an explanatory dialog comes first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95184.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html95184.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request code 1 is the code onRequestPermissionsResult checks before
						// resolving the parked callback.
						ActivityCompat.requestPermissions(Html95184.this, LOCATION_PERMISSIONS, 1);
					} else {

						final String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95184.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Only the negative button answers the page at once; the
										// positive button starts a permission request whose result
										// resolves the callback later.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}

							}
						};

						// Dismissing the dialog with back or an outside tap also denies, so the
						// page does not wait for an answer that never comes.
						DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html95184.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, ocl)
								.setNegativeButton(android.R.string.cancel, ocl)
								.setOnCancelListener(cl)
								.create()
								.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
        }
    }
    
    private static String[] LOCATION_PERMISSIONS = new String[] {
		    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

	/**
	 * Only one prompt can be pending; a second prompt before the first resolves overwrites both
	 * fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// An empty result array, as when the request is interrupted, counts as denied; results
			// of [GRANTED, DENIED] also give false.
			boolean grantedFlag = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					grantedFlag = false;
					break;
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, grantedFlag, false);
			// Clearing both fields stops a later result with code 1 from invoking the same
			// callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    private final class HtmlArchiveWebViewClient extends WebViewClient 
   	{
    	/**
    	 * The last URL that was loaded, launched or swallowed; the about:blank branch of
    	 * handleUrlLoading reloads or re-dispatches it.
    	 */
    	String lastUrl = "";
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		pageLoading = true;
    		showRefreshProgress();
        }
        
    	@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies set by the finished page to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * The WebResourceRequest overload exists from API 24; both overloads funnel into
		 * handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri parsedUri = request.getUrl();
			return handleUrlLoading(view, parsedUri);
		}

		@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed by returning true, so the WebView loads nothing,
			// and is still recorded in lastUrl.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			final Uri parsedUri = Uri.parse(url);
			return handleUrlLoading(view, parsedUri);
    	}

		/**
		 * Returns true when the URL was handled here and the WebView must not load it, and false
		 * to let the WebView load it. The checks run in order: app links, then the fixed schemes,
		 * then the externalHandling branch.
		 */
		private boolean handleUrlLoading(WebView view, Uri parsedUri) {
			String scheme = parsedUri.getScheme();
			String theUrl = parsedUri.toString();
			
			if (UriUtils.isAppLink(parsedUri)) {
				if (!IntentHelper.openAppLink(Html95184.this, parsedUri)) {
					Toast.makeText(Html95184.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
				}
				// lastUrl is updated even when opening the app link failed.
				lastUrl = parsedUri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and places no call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(parsedUri), 5432), R.string.dialer_not_available);
				return true;
			}

			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalUri(IntentFactory.prepareUri(parsedUri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// A URL that shouldLoadInWebView stays in the WebView. Any other URL is converted by
			// toExternalUri and opened outside; an exception during conversion leaves opened false
			// and falls through to the error toasts.
			if (externalHandling) {
				boolean opened = false;
        		Uri parsedUri2 = null;
    			String newUrl = null;
				try {
					if (UriUtils.shouldLoadInWebView(parsedUri)) {
						lastUrl = theUrl;
						return false;
					}
					parsedUri2 = IntentFactory.toExternalUri(parsedUri);
					newUrl = parsedUri2.toString();
					opened = true;
	            } catch (Exception e) {
	            	// do nothing
	            }
	            if (opened) {
					try {
						try {
							IntentHelper.openUrl(view.getContext(), newUrl);
						} catch (ActivityNotFoundException notfoundException) {
							Toast.makeText(Html95184.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = newUrl;
		            	return true;
					} catch (Exception e) {
						// opening failed; reported below
					}
	            }
				// Reached only after conversion or opening threw, so each branch reports failure
				// using the most specific URI available.
				if (UriUtils.shouldLoadInWebView(parsedUri)) {
					Toast.makeText(Html95184.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(parsedUri))), Toast.LENGTH_SHORT).show();
				}
				else if (parsedUri2 != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri2)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
            		return true;
            	}
            	else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
            	}
				lastUrl = theUrl;
				return true;
			} else {
				// The webkit asset directory URL always loads in the WebView unchanged.
				if ("file:///android_asset/webkit/".equals(theUrl)) {
					return false;
				}
				// An about:blank navigation replays lastUrl. If lastUrl used a special scheme, it
				// is run through this method again, so after "tel:123" the dialer opens again;
				// otherwise lastUrl is loaded in the WebView.
				if ("about:blank".equalsIgnoreCase(theUrl)) {
					Uri lastParsedUri = Uri.parse(lastUrl);
					boolean processWithHandler = false;
					if (lastParsedUri != null) {
						String lastScheme = lastParsedUri.getScheme();
						if ("andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme)
								) {
							processWithHandler = true;
						}
					}
					if (processWithHandler) {
						handleUrlLoading(view, lastParsedUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				
				// An ordinary URL is recorded and left for the WebView to load.
				lastUrl = theUrl;
				return false;
			}
		}

		/**
		 * Records the URI before trying, and answers any launch exception with a toast and false;
		 * the callers here ignore the result and report the URL as handled.
		 */
		private boolean launchExternalUri(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent anIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(anIntent);
				return true;
			} catch (Exception e) {
			}
			// otherwise return false
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		/**
		 * A notFoundMessageId of 0 suppresses the toast when no activity can handle the intent.
		 */
		private boolean launchIntent(String action, Uri uri, int notFoundMessageId) {
			this.lastUrl = uri.toString();
			try {
				Intent anIntent = new Intent(action, uri);
				startActivity(anIntent);
				return true;
			} catch (Exception e) {
				if (notFoundMessageId != 0) {
					Toast.makeText(getApplicationContext(), notFoundMessageId,
							Toast.LENGTH_SHORT).show();
				}
			}
			// otherwise return false
			return false;
		}
    	
		 @Override
		 public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
		 }
		 
		 @Override
    	 public void onLoadResource (WebView view, String url) {
		 };
		 
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which runs when the activity is recreated.
        webView.saveState(outState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first; only when there is nothing to go back to
        // does the key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The WebView and cookie syncing are resumed with the activity, and onPause stops both
		// again.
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
}
