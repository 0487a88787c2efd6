/*
 * Hosts a WebView that shows either an asset page named by the launching intent or configured
 * content. It routes each link by scheme, either to other apps or back into the view, and it
 * connects page geolocation prompts to Android runtime location permissions. ArchiveWebViewClient
 * decides every navigation in handleUrl and records lastUrl. ArchiveChromeClient either answers a
 * geolocation prompt at once or stores its callback and origin, which requestLocationPermission
 * and onRequestPermissionsResult (request code 1) consume later. Lifecycle methods forward pause
 * and resume to the WebView and start or stop cookie sync, and the refresh menu item's action view
 * serves as the loading indicator.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import com.syteza.htmlarchive.*;

public class Html95162 extends AndromoActivity {
    /**
     * Shared by all instances; its only use here is isParentReachable.
     */
    private static ParentChecker helper = new ParentChecker();
    WebView webView;
    MenuItem refreshItem;
    int pendingRequestId = -1;
    private int pendingTarget = -1;

    /**
     * Requested together under request code 1, and onRequestPermissionsResult grants the page
     * location only if every returned result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * When true, sms and smsto links skip their dedicated branch in handleUrl, and every other
     * link that UriUtils does not keep in the WebView goes to an external app.
     */
    private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can re-show the
	 * indicator when the menu is built while a page is still loading.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and every page prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Set together with pendingGeoOrigin while a prompt waits for the permission result;
	 * onRequestPermissionsResult invokes the callback and clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;


	/**
	 * Routes every navigation through handleUrl and ties page start and finish to the loading
	 * indicator and cookie sync.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * The URL most recently handled or handed off; the about:blank branch re-dispatches or
		 * reloads it. It starts empty.
		 */
		String lastUrl = "";

		private ArchiveWebViewClient() {
		}

		/**
		 * Records the URI in lastUrl before trying, so a failed launch still updates it; any
		 * exception from building or starting the intent shows a toast and returns false.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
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
		 * Like launchUriIntent but with an explicit action; an errorMessageResource of 0
		 * suppresses the toast on failure.
		 */
		private boolean launchIntentForUri(String action, Uri uri, int errorMessageResource) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageResource != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the app consumed the navigation, so the WebView must not load it, and
		 * false to let the WebView load it. Branches are tested in order and the first match wins;
		 * for example "mailto:x@y" reaches the mailto branch and returns true even when no email
		 * app exists, after a toast.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uristr = uri.toString();

			// Handle intent URIs
			if (UriUtils.isAppLink(uri)) {
				// App links are consumed whether or not opening succeeds; a failure only shows a
				// toast.
				if(!IntentHelper.openAppLink(Html95162.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Forward phone calls to dialer (user still has to initiate the call) - do not open externally
			else if ("tel".equals(scheme)) {
				// Converted to a dial URI and sent with ACTION_DIAL, so the dialer opens without
				// placing the call.
				Uri phoneUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
				launchIntentForUri(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
				return true;
			}
			// Forward sms messages to messaging app
			else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// This branch applies only while openExternally is false; otherwise sms links fall
				// through to the external-browser branch.
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);
				launchUriIntent(smsUri, scheme);
				return true;
			}
			// Forward email links to email apps
			else if ("mailto".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			// Forward geo: intents to maps apps
			else if ("geo".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			// Forward market: URLs to Google Play intent
			else if ("market".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			// Forward vnd.youtube: URLs to youtube app
			else if ("vnd.youtube".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Forward all links to external browser (if "Open Links in Browser" is enabled in configuration)
			else if (openExternally) {
				// Declared outside the try so the catch can tell whether conversion to an external
				// URI had already succeeded.
				Uri linkUri = null;
				String uriString = null;
				try {
					// URIs that UriUtils keeps in the WebView return false here, so they load
					// normally even when external opening is on.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = uristr;
						return false; // NORMAL BROWSER-COMPATIBLE LINK HANDLING
					}
					linkUri = IntentFactory.toExternalUri(uri);
					uriString = linkUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), uriString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriString;
					return true;
				} catch (Exception e) {
					// The toast depends on how far the try got: a WebView-loadable URI, a
					// converted linkUri (which is also recorded as lastUrl), or neither.
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if(linkUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(linkUri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uristr;
					return true;
				}
			}

			// Handle webview/offline files
			else if ("file:///android_asset/webkit/".equals(uristr)) {
				// need to allow this despite loading preference
				return false;
			}
			// Handle back to external links (all link types) using "about:blank" (workaround)
			else if ("about:blank".equalsIgnoreCase(uristr)) {
				// lastUrl starts empty, and parsing an empty string gives a URI with no scheme, so
				// that case falls through to reloading lastUrl in the view.
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// If the previous navigation used one of these handed-off schemes, it is
					// routed through handleUrl again instead of being loaded as a page.
					boolean hasUri = "andromo".equals(lastScheme) ||
						"tel".equals(lastScheme) ||
						"mailto".equals(lastScheme) ||
						"geo".equals(lastScheme) ||
						"market".equals(lastScheme) ||
						"vnd.youtube".equals(lastScheme) ||
						"sms".equals(lastScheme) ||
						"smsto".equals(lastScheme);

					// WebView wants to load a new URL (external link) so load last URL and pass back for handling
					if (hasUri) {
						handleUrl(view, lastUri);
						return true;
					}
				}
				// Inner webView "about:blank" link - pass back to webview for processing
				view.loadUrl(lastUrl);
				return true;
			}

			// Default case: remember the URL and let the WebView load it.
			lastUrl = uristr;
			return false;
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed, so nothing loads.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                Uri uri = Uri.parse(url);

                return handleUrl(view, uri);
            }
        }

        /**
         * API 24 and later call this request-based overload instead; it routes the same way
         * through handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();

            return handleUrl(view, uri);
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before the indicator is shown so that a menu created later still
			// restores it.
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Collapsing the action view ends the indicator that showLoadingIndicator
				// expanded.
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Pushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}


	/**
	 * Grows web database quotas and turns page geolocation prompts into Android permission
	 * requests.
	 */
	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Doubles the page's estimate, for example 5 MB becomes a 10 MB quota, regardless of
			// the current quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The third argument false means the WebView does not remember the decision, so the
			// page is asked again on its next prompt.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			boolean hasFineLocation = (ContextCompat.checkSelfPermission(Html95162.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			boolean hasCoarseLocation = (ContextCompat.checkSelfPermission(Html95162.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			// The page is allowed at once only when both permissions are already granted;
			// otherwise the callback is kept for the result of the runtime request.
			if (hasFineLocation && hasCoarseLocation) {
				callback.invoke(origin, true, false);
				return;
			}

			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			requestLocationPermission();
		}
	}


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95162_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

		// Code 1 matches the requests made in requestLocationPermission; any other code, or no
		// pending prompt, goes to the superclass. An empty results array, as from an interrupted
		// request, counts as denial; results [GRANTED, DENIED] give false.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allGranted = false;
			if (results.length > 0) {
				allGranted = true;
				for (int result : results) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}

			// Clearing afterward makes later code-1 results with no waiting prompt go to the
			// superclass.
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, results);
		}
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
	protected void onStart() {
		super.onStart();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

        setToolbarTitle(R.string.Html95162_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ArchiveChromeClient());

		if (geolocationEnabled) {
			WebSettings settings = webView.getSettings();
			settings.setGeolocationEnabled(true);
		}

        webView.setWebViewClient(new ArchiveWebViewClient());


		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases go under this app's data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content mode and third-party cookies are set only on Lollipop and later, where
			// these APIs exist.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Enable cookies
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		//noinspection deprecation
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// With built-in zoom on and display controls off, pinch zoom works without on-screen zoom
		// buttons.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


        // A download is first offered to any app that can view the URL with its MIME type, then
        // opened as a plain URL, and a toast appears only if both fail.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);


                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        // getStringExtra gives null when the extra is absent, which the following check treats
        // like an empty name.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        // A recreated activity restores its saved history; a fresh start without a page extra loads
        // the configured content.
        if (icicle != null || pageName == null  || pageName.equals("")) {
            if (icicle != null) {
                webView.restoreState(icicle);
            } else {
                webView.loadUrl(getString(R.string.Html95162_webview_content));
            }
        } else {
            String urlString = "file:///android_asset/Html95162" + pageName;
            // A name containing a ".." segment, such as "/../x.html", is refused and the
            // configured content loads instead.
            if (hasNoParentSegments(urlString)) {
                webView.loadUrl(urlString);
            } else {
                webView.loadUrl(getString(R.string.Html95162_webview_content));
            }
        }

        // Load ads
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container, AdConfig.AdPlacement.DEFAULT);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Done by reflection so that a WebView without a public onResume is skipped silently.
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
		// Back steps through the WebView history first and leaves the activity only when no
		// earlier page remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept for the page callbacks and showLoadingIndicator; if a page is loading when the menu
		// is built, the indicator expands at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container, AdConfig.AdPlacement.DEFAULT);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the refresh item is handled here; every other item goes to the superclass.
		if (item.getItemId() !=R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (webView != null) {
			webView.reload();
		}

		return true;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private static boolean hasNoParentSegments(String urlString) {
		for (String segment : Uri.parse(urlString).getPathSegments()) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks up a public no-argument WebView method by name and ignores lookup, access and
	 * invocation failures.
	 */
	private void invokeWebViewMethod(String methodname) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodname);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * A rationale dialog appears if either permission warrants one. OK then starts the request,
	 * while Cancel or dismissal denies the waiting prompt directly. Without a rationale the
	 * request starts at once, and its result arrives in onRequestPermissionsResult under code 1.
	 */
	private void requestLocationPermission() {
		boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (!showRationale) {
			showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (showRationale) {

			String message = getString(R.string.location_permission_request);

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int buttonIndex) {
					switch (buttonIndex) {
					case Dialog.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Html95162.this, locationPermissions, 1);
						break;

					case Dialog.BUTTON_NEGATIVE:
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						break;
					}
				}
			};

			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				}
			};

			new android.support.v7.app.AlertDialog.Builder(Html95162.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
		} else {
			ActivityCompat.requestPermissions(this, locationPermissions, 1);
		}
	}
}
