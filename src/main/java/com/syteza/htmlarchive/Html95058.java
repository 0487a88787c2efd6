/*
 * Hosts a WebView that shows a bundled asset page or a configured start page, and sends
 * special-scheme links to other apps. onCreate configures the WebView with a ChromeClient, which
 * answers geolocation prompts and storage quota requests, and a UrlLoadingClient, which decides
 * for each link whether the WebView loads it or an intent opens it elsewhere. A geolocation prompt
 * that needs a runtime permission is stored in pendingGeoCallback and pendingGeoOrigin until the
 * dialog or onRequestPermissionsResult answers it. pageLoading, set by the page callbacks, drives
 * the refresh item's loading animation, and the lifecycle methods pause and resume the WebView and
 * cookie syncing.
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

public class Html95058 extends AndromoActivity {

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the location request.
	 */
	private static final int PERMISSIONS_REQUEST_LOCATION = 1;
	/**
	 * Both location permissions are requested together, and a prompt is allowed at once only when
	 * both are already granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	int menuGroupId = -1;
	
	private int pendingRequestCode = -1;
	/**
	 * When true, handleUrl skips the in-app sms handling and hands web links to another app unless
	 * UriUtils.shouldLoadInWebView keeps them in the WebView.
	 */
	private boolean openExternally = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
	 * menu created during a load still shows the animation.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Only one prompt is held at a time; a newer prompt replaces the stored callback and origin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	private final class ChromeClient extends WebChromeClient {
		
		/**
		 * There are three outcomes: allow at once when both permissions are held, deny at once
		 * when geolocation is off, otherwise store the callback and ask the user. The last
		 * argument of invoke is false, so the WebView does not retain the decision.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if ((ContextCompat.checkSelfPermission(Html95058.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Html95058.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any request is made, so that the dialog listeners or
					// onRequestPermissionsResult can answer the prompt later.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95058.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html95058.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						// One listener serves both buttons: positive starts the system permission
						// request, negative denies the stored prompt.
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html95058.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or an outside touch counts as a denial,
						// so the page's request gets an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html95058.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						ActivityCompat.requestPermissions(Html95058.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size whatever the current or total quota, e.g. an
			// estimatedSize of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
	}
	
	private final class UrlLoadingClient extends WebViewClient {
	
		/**
		 * URL handled most recently; the about:blank case reads it to reopen an external link or
		 * reload the page.
		 */
		String lastUrl = "";
	
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Html95058.this.pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies to persistent storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Html95058.this.pageLoading = true;
			startRefreshAnimation();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Records the URI before trying, so lastUrl is set even if starting the activity fails.
		 * Any exception shows the toast unless the resource id is 0; handleUrl ignores the boolean
		 * result.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorMessageResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Same pattern, but the intent comes from IntentHelper.createIntent with the scheme, and
		 * failure always shows the no-app toast.
		 */
		private boolean openIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the link was handled here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: app links, tel, sms unless openExternally,
		 * mailto, geo, market, vnd.youtube, the external branch, the asset URL, about:blank, then
		 * plain loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			// The app link is consumed even when opening fails; a toast reports the failure.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95058.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			// tel is tested before openExternally, so phone links always go to the dialer.
			if ("tel".equals(scheme)) {
				startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// With openExternally set, sms and smsto links skip this and reach the external branch
			// below.
			if (!openExternally) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					openIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
					return true;
				}
			}
			if ("mailto".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} 
			if ("geo".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// Links that UriUtils keeps in the WebView return false; others are converted and
			// passed to IntentHelper.openUrl. A missing app only shows a toast and still consumes
			// the link, while any other exception falls through to the messages below.
			if (openExternally) {
				String openUrl = null;
				Uri updatedUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}
					updatedUri = IntentFactory.toExternalUri(uri);
					openUrl = updatedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), openUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = openUrl;
					return true;
				} catch (Exception e) {
					// the link could not be opened externally; report it below
				}
				
				// Picks which URI the failure toast shows: the formatted original if it belongs in
				// the WebView, the converted one if conversion succeeded, else the original. Each
				// path returns true.
				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (updatedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(updatedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = openUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
				
			}
			
			// This asset URL is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			
			// If the previous link used one of these schemes, it is dispatched again instead of
			// showing a blank page. Example: after a mailto link, lastUrl holds the prepared
			// mailto URI, so a following about:blank sends it to the email app again; otherwise
			// lastUrl is reloaded.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme)) {
						handleUrl(view, lastUri);
						return true;
					}
				}
				view.loadUrl(lastUrl);
				return true;
			}
			
			// Ordinary link: remembered, then loaded by the WebView itself.
			lastUrl = urlString;
			return false;
			
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Request-based callback used on API 24 and later.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed, so nothing loads, and it is recorded as lastUrl.
			if ((urlString == null) || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			return handleUrl(view, Uri.parse(urlString));
		}
		
	}
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it;
	 * missing, inaccessible or throwing methods are ignored, and a null webView makes this a
	 * no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// we don't care this method isn't available
			} catch (IllegalAccessException e) {
				// we don't care this method isn't accessible
			} catch (InvocationTargetException e) {
				// we don't care this method couldn't be invoked
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view acts as the loading indicator; onPageFinished
	 * collapses it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95058_activity_title);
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
		return Html95058.appHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95058_activity_title);

		// Creates the cookie sync singleton that the page callbacks, onPause and onResume later
		// fetch with getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlLoadingClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode and third-party cookies are set only on Lollipop and later, where
			// these settings exist.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled switches built-in zoom, overview mode and wide viewport together; the
		// on-screen controls stay hidden, leaving pinch zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are first offered to an app viewing the URL with its MIME type, then to
        // IntentHelper.openUrl, and only when both fail does a toast appear.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
		String urlToLoad = "";
		Intent intent = getIntent();
		if (intent != null) {
		    urlToLoad = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && (urlToLoad != null) && !urlToLoad.equals("")) {
			String url = "file:///android_asset/Html95058" + urlToLoad;
		    webView.loadUrl(url);
		} else if (savedInstanceState != null) {
		    webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95058_webview_content));
		}

		// Loads the ad into contentAdLayout; onDelayedAdLoad repeats this call.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Cached for the animation; if a load started before the menu existed, onPageStarted found
		// no item, so the animation starts here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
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
		// Back walks the WebView history first; only when there is nothing to go back to does the
		// activity handle the key.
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
				if (webView != null) {
					// Reloading fires onPageStarted again, which restarts the refresh animation.
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume undoes both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Location is allowed only when the results are non-empty and every entry is granted. An
		// empty array, as from an interrupted request, denies.
		if (requestCode == PERMISSIONS_REQUEST_LOCATION) {
			// A result is used here only while a prompt is pending; otherwise the superclass gets
			// it.
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				boolean allow = false;
				if (grantResults.length > 0) {
					allow = true;
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							allow = false;
							break;
						}
					}
				}
				pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
				// Cleared so that a later result cannot reuse an already answered callback.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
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
		// Stores the WebView history in the same bundle that onCreate passes to restoreState.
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
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

}
