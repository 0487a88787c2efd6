/*
 * Hosts a WebView that shows the app's HTML content. Each link is either loaded in place or handed
 * to another app, depending on its scheme. WebView geolocation prompts are bridged to Android
 * runtime permissions. onCreate configures the WebView, attaches the two client classes and picks
 * the start page from the launch intent, the saved state or a string resource. The web client and
 * the options menu share pageLoading and refreshMenuItem, so the refresh action shows progress
 * even when the menu is built after loading has begun. A geolocation prompt parks its callback and
 * origin in fields until a dialog button, a cancel or a request-code-1 permission result answers
 * it.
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
import com.syteza.htmlarchive.*;

public class Html95019 extends AndromoActivity {
	WebView webView;
	MenuItem refreshMenuItem;
	int lastErrorCode = -1;
	
	/**
	 * Fine and coarse location are always requested together under request code 1, the code that
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
	private int pendingRequestCode = -1;
	/**
	 * When true, links that are not app links or fixed schemes go to the external branch of
	 * handleUrlOverride, and sms or smsto links go there too. Nothing in this class sets it to
	 * true.
	 */
	private boolean externalLinkHandling = false;
	/**
	 * Set and cleared by the web client's page callbacks and read by onCreateOptionsMenu to
	 * restore the loading indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the answer given in
	 * onGeolocationPermissionsShowPrompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives the built-in zoom, zoom support, overview mode and wide viewport settings
	 * together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation prompt that is waiting on the permission flow;
	 * onRequestPermissionsResult answers it and then clears it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	// Calls a WebView lifecycle method by reflection; failures are ignored
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, declared or inherited, that take no
				// arguments.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view stands for "loading"; onPageFinished collapses it.
	 * Before the options menu exists the item is null, so nothing is shown until
	 * onCreateOptionsMenu repeats this call.
	 */
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Decides where each navigation goes. lastUrl records the last URL routed anywhere, so an
	 * about:blank navigation can replay it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Cleared before collapsing, so an options menu created after this point does not show
			// the indicator again.
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later this overload receives the request; it forwards the request URI
			// to the same handler the string overload uses.
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            if (urlString == null || urlString.equals("")) {
                // empty URL: consume it
                lastUrl = urlString;
                return true;
            }
			
            // A non-empty string is parsed and sent through the shared routing.
            Uri uri = Uri.parse(urlString);
			return handleUrlOverride(view, uri);
		}
        
		/**
		 * Returns true when the WebView must not load the URI because it was handled elsewhere, or
		 * deliberately dropped; returns false to let the WebView load it. Checks run in order: app
		 * links, then fixed schemes, then external handling, then local rules.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Tested first, so app links win over every scheme rule below.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95019.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				// allow this behavior even when external link handling is enabled
				lastUrl = uri.toString();
				return true;
			}

			// A tel URI becomes a dial URI and opens with ACTION_DIAL, which fills in the dialer
			// rather than placing a call.
			if ("tel".equals(scheme)) {
				// Phone number
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				// The helper's result is ignored: the link is consumed whether or not an app
				// opened, so the WebView never tries to load it. The same holds for each
				// fixed-scheme branch below.
				return true;
			} else if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS
				openUriWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				// Reached only when external handling is off; with it on, sms and smsto links fall
				// through to the external branch instead.
				return true;
			} else if ("mailto".equals(scheme)) {
				// Email Address
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Map location
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// App market link
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// YouTube app
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinkHandling) {
				// Becomes true only if both the WebView check and the conversion to an external
				// URI finish without throwing.
				boolean bPrepared = false;
				String normalizedUrl = null;
				Uri normalizedUri = null;
				
				try {
					// Content that must stay local is loaded by the WebView even when external
					// handling is on.
					if (UriUtils.shouldLoadInWebView(uri)) {
						// local content stays in the WebView
						lastUrl = urlString;
						return false;
					}
					normalizedUri = IntentFactory.toExternalUri(uri);
					normalizedUrl = normalizedUri.toString();
					bPrepared = true;
				} catch (Exception ex) {
					// fall through to the error message below
				}
				
				// A missing handler app only raises a toast; the link is still consumed and
				// recorded in its converted form. Any other exception falls to the messages below.
				if (bPrepared) {
					try {
						try {
							IntentHelper.openUrl(view.getContext(), normalizedUrl);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = normalizedUrl;
						return true;
					} catch (Exception ex) {
						// fall through to the error message below
					}
				}

				// Picks what the failure toast shows: the formatted local URI, else the converted
				// URI if conversion succeeded, else the original.
				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (normalizedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(normalizedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = normalizedUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				// Every failure path here still consumes the link, so the WebView never loads it.
				lastUrl = urlString;
				return true;
			}

			// If we get here, handle it locally.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				// This exact asset URL is loaded in place without being recorded in lastUrl.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// On about:blank, handle the last special link again, otherwise reload the last URL
				Uri lastLoadedUri = Uri.parse(lastUrl);
				boolean bIsSpecial = false;
				
				if (lastLoadedUri != null) {
					String lastLoadedUrlScheme = lastLoadedUri.getScheme();
					// The special schemes are the ones routed outside the WebView, plus andromo.
					// sms and smsto are included whatever the external-handling setting.
					bIsSpecial =
						"andromo".equals(lastLoadedUrlScheme) ||
						"tel".equals(lastLoadedUrlScheme) || 
						"mailto".equals(lastLoadedUrlScheme) ||
						"geo".equals(lastLoadedUrlScheme) ||
						"market".equals(lastLoadedUrlScheme) ||
						"vnd.youtube".equals(lastLoadedUrlScheme) ||
						"sms".equals(lastLoadedUrlScheme) ||
						"smsto".equals(lastLoadedUrlScheme);
				}

				// For example, if lastUrl is "tel:123", an about:blank navigation opens the dialer
				// again and blank is never shown. The nested call handles tel directly, so it does
				// not come back here.
				if (bIsSpecial) {
					handleUrlOverride(view, lastLoadedUri);
					return true;
				} else {
					// Otherwise the previous URL is loaded again in place of about:blank.
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				// normal processing
				lastUrl = urlString;
				// Ordinary URLs such as http are recorded and left to the WebView.
				return false;
			}
		}
		
		/**
		 * Records the URI before trying, so a failed attempt still counts as the last URL. Any
		 * exception shows a toast and yields false.
		 */
		private boolean openUriWithIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}
		
		/**
		 * A fallbackMessageId of 0 makes a failure silent. Like openUriWithIntent, it records
		 * lastUrl first.
		 */
		private boolean startIntentWithFallback(String strAction, Uri uri, int fallbackMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(strAction, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Doubles the page's size estimate without looking at the current quota; a 5 MB
			// estimate, for example, gets a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is disabled, every prompt is denied with retain set to false.
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html95019.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95019.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Both permissions must already be held; retain is false, so the WebView asks
					// again on later requests.
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog or system request, because the answer arrives later
					// in another callback.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// A rationale dialog is shown first if the system advises it for either
					// permission.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95019.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95019.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msg = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// OK hands over to the system request; its result arrives
										// in onRequestPermissionsResult under code 1.
										ActivityCompat.requestPermissions(Html95019.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies at once; the pending fields keep their
										// values.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button counts as a denial.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95019.this);
						builder.setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
						builder.create().show();
					} else {
						ActivityCompat.requestPermissions(Html95019.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html95019_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);

		// Enable onGeolocationPermissionsShowPrompt in WebView
		webView.setWebChromeClient(new ArchiveChromeClient());

		// Enable Geolocation
		if (geolocationEnabled) {
			// Needed in addition to the chrome client, which also checks the same flag before
			// granting.
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Allow link navigation, such as clicking <a> links
		webView.setWebViewClient(new ArchiveWebViewClient());

		// Enable javascript
		webView.getSettings().setJavaScriptEnabled(true);

		// Enable window.open
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// Enable touch mode focus
		webView.getSettings().setLightTouchEnabled(true);

		// Enable Database storage
		webView.getSettings().setDatabaseEnabled(true);
		// Places web databases under the app's own data directory, built from its package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		// Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);

		// Enable allow mixed content and third-party cookies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content and third-party cookies are set only on Lollipop and later, where
			// these calls exist.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when zoom is on, so only pinch zoom is offered.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Enable downloads
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// A download is first offered to any app that views this URL and MIME type. If
				// none exists, the plain URL is opened. Only if that also fails is a toast shown.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ex2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Open a URL
		String strExtraParams = "";

		Intent intent = getIntent();
		if (intent != null) {
			// May be null; the checks below then fall back to saved state or the default page.
			strExtraParams = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && strExtraParams != null && !strExtraParams.equals("")) {
			String urlString = "file:///android_asset/Html95019" + strExtraParams;
			webView.loadUrl(urlString);

		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95019_webview_content));
		}

		// Display the ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
    }

	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is none does the activity get the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			// Supports back navigation in the WebView
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95019_activity_title);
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
		// The parent class names come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Captured here because pages can start loading before the menu exists.
		refreshMenuItem = menu.findItem(R.id.refresh);

		// Restores the indicator if a load began before the menu was built.
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// The reload triggers onPageStarted, which expands the indicator again.
					webView.reload();
				}
				return true;

			default:
                return super.onOptionsItemSelected(item);
        }
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@SuppressWarnings({"NullableProblems", "SuspiciousNameCombination"})
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only request code 1 while a prompt is pending; any other result goes to the base
		// class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean bGranted = false;

			// An empty result, as from an interrupted request, counts as denied; otherwise every
			// entry must be granted.
			if (grantResults.length > 0) {
				boolean bAllowed = true;

				for (int val : grantResults) {
					if (val != PackageManager.PERMISSION_GRANTED) {
						bAllowed = false;
						break;
					}
				}

				bGranted = bAllowed;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, bGranted, false);
			// Cleared so that a later result cannot answer the same prompt twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Puts the WebView history into the same bundle that onCreate passes to restoreState.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);

        // Display the ad again
        AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses and resumes the WebView through reflection, so a missing method is simply
        // skipped. Cookie syncing stops while paused and restarts on resume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
	}
}
