/*
 * Shows bundled or remote HTML in a WebView and decides, link by link, whether a page loads in
 * place or goes to another app. onCreate configures the WebView, installs UrlWebViewClient for
 * link routing and page events and ChromeWebClient for storage quota and geolocation prompts, then
 * picks the first page. Page events set the shared loading flag, which drives the refresh menu
 * item's action view. The last handled link is kept in lastUrl so a later about:blank load can
 * replay it. pendingCallback and pendingOrigin hold a geolocation request across the permission
 * dialog until onRequestPermissionsResult answers it.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.syteza.htmlarchive.*;

public class Html95132 extends AndromoActivity {

	/**
	 * Holds the name handed to parentChecker in isParentReachable.
	 */
	private static final class ParentClassNames {
		private static final String POST_LEVEL_21 = "material";

	}

	/**
	 * NAV_CONTENT_RESID is put between the asset root and the navigation page extra in onCreate,
	 * and SUPER_URL is the URL that makes handleUrl replay lastUrl.
	 */
	private static final class StringConstants {
		public static final String NAV_CONTENT_RESID = "Html95132";
		public static final String PROTOCOL_ANDROMO = "andromo";
		public static final String SUPER_URL = "about:blank";
	}
	
	private static final class UriPrefixes {
		private static final String EMBEDDED_ROOT_URI_PREFIX = "file:///android_asset/";
	}

	/**
	 * Routes each link the WebView is about to follow through handleUrl, and ties page start and
	 * finish to the refresh indicator and cookie syncing.
	 */
	private final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL that was launched, loaded or skipped; handleUrl reads it when about:blank is
		 * requested.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears loading, collapses the refresh action view and flushes cookies to storage once a
		 * page is done.
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Set before the indicator starts so that, if the menu is not built yet,
			// onCreateOptionsMenu still sees a page in progress and expands the item then.
			loading = true;
			startRefreshIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

		/**
		 * Request-based variant used on API 24 and up; both overrides end in handleUrl, whose true
		 * result stops the WebView from loading the link.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			return handleUrl(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri;
			// A null or empty URL is consumed without loading, and that value is stored as
			// lastUrl.
			if (url != null && !url.equals("")) {
				uri = Uri.parse(url);
			} else {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, uri);
		}

		/**
		 * Stores data as lastUrl before the attempt so an about:blank replay can re-dispatch it.
		 * Any exception from startActivity is caught; the toast shows only when errorMessage is
		 * not 0, and the method returns false. Callers in handleUrl ignore the result and return
		 * true either way.
		 */
		private boolean launchAction(String intentAction, Uri data, int errorMessage) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(intentAction, data);
				startActivity(intent);
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(Html95132.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}

		/**
		 * Same pattern as launchAction, but the intent comes from IntentHelper.createIntent with
		 * the original scheme, and a failure always shows the no-app toast.
		 */
		private boolean launchExternalUri(Uri uri, String originalScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, originalScheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(Html95132.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Returns true when the link was handled here and false to let the WebView load it. Checks
		 * run in a fixed order and the first match wins: app links, tel, sms and smsto (only while
		 * useExternalHandler is false), mailto, geo, market, vnd.youtube, the external-handler
		 * branch, then the webkit asset URL and about:blank.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			String scheme;
			String url;

			scheme = uri.getScheme();
			url = uri.toString();

            // lastUrl is updated even when opening the app link fails and only the toast is shown.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Html95132.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

			if ("tel".equals(scheme)) {
				String phoneNumber = UriUtils.getPhoneNumber(uri);
				// ACTION_DIAL opens the dialer with the number filled in, so the user still
				// confirms the call.
				launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(phoneNumber, 5432), R.string.dialer_not_available);
				return true;
			}

			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web links stay in the WebView; everything else is handed to another app
			if (useExternalHandler) {
				// Declared outside the try so the fallback after the catch can tell whether
				// conversion finished before the failure.
				Uri convertedUrl = null;
				try {
					// Links that UriUtils.shouldLoadInWebView accepts are left to the WebView,
					// which loads them after the false return.
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					convertedUrl = IntentFactory.toExternalUri(uri);
                    String stringUrl = convertedUrl.toString();
					try {
						// A missing handler is reported here and the link still counts as handled;
						// any other exception falls to the fallback below.
						IntentHelper.openUrl(view.getContext(), stringUrl);
					} catch (ActivityNotFoundException activityNotFound) {
						Toast.makeText(Html95132.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = stringUrl;
					return true;
				} catch (Exception e) {
				}

				// Picks the toast text by how far the attempt got: the original URI for WebView
				// links, the converted URI if conversion succeeded, else the original again.
				// lastUrl follows the same choice.
				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if (convertedUrl != null) {
					String failMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUrl));
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
					lastUrl = convertedUrl.toString();
				} else {
					String failMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}

				return true;
			}

			// This asset address goes straight to the WebView and leaves lastUrl unchanged.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Instead of showing a blank page, replays lastUrl. For example, if lastUrl is geo:0,0
			// its scheme is in the list, so handleUrl runs again and reaches the geo branch; an
			// ordinary web address is loaded in the view instead.
			if (StringConstants.SUPER_URL.equalsIgnoreCase(url)) {
				boolean isCustomScheme = false;
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					String actualScheme = uri.getScheme();
					if (StringConstants.PROTOCOL_ANDROMO.equals(actualScheme) || "tel".equals(actualScheme) || "mailto".equals(actualScheme) || "geo".equals(actualScheme)
							|| "market".equals(actualScheme) || "vnd.youtube".equals(actualScheme) || "sms".equals(actualScheme) || "smsto".equals(actualScheme)) {
						isCustomScheme = true;
					}
				}

				if (isCustomScheme) {
					handleUrl(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			} else {
				// Any other URL is recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}

	}

	/**
	 * Handles WebView storage quota requests and geolocation prompts for pages.
	 */
	private final class ChromeWebClient extends WebChromeClient {
		// Database quota exceeded - request twice the estimated database size
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// For example, an estimate of 5 MB grants a 10 MB quota; the current and total quotas
			// are not consulted.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off, every origin is denied at once in the else branch.
            if (geolocationEnabled) {
                final boolean hasLocationPermissions = ContextCompat.checkSelfPermission(Html95132.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html95132.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (hasLocationPermissions) {
                    // Grants access for this request only; the last argument false means the
                    // answer is not retained.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept so the dialog listeners and onRequestPermissionsResult can answer
                    // later; a second prompt before the answer replaces the first one.
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    // The explanation dialog appears only when the system asks for a rationale on
                    // either permission; otherwise the request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95132.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html95132.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the value onRequestPermissionsResult
                                        // checks for.
                                        ActivityCompat.requestPermissions(Html95132.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button denies the request, the same as
                        // Cancel.
                        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95132.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html95132.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	WebView webView;

    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants location only
     * if every entry was granted.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    int pendingState = -1;

	private int savedState = -1;

	/**
	 * Selects which branch of handleUrl runs for sms links and for links that fall past the scheme
	 * checks.
	 */
	private boolean useExternalHandler = false;

	/**
	 * Written by the page start and finish callbacks, read when the options menu is built.
	 */
	private boolean loading = false;

	MenuItem refreshItem;

    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handling in
     * ChromeWebClient.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives the four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    private GeolocationPermissions.Callback pendingCallback = null;

    private String pendingOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failed call is ignored, and nothing happens before webView is set.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null) {
			try {
				final Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				return;
			} catch (IllegalAccessException e) {
				return;
			} catch (InvocationTargetException e) {
				return;
			}
		}
	}

	/**
	 * Rejects a URL whose path has a .. segment, after backslashes are turned into slashes; a URL
	 * with no path is rejected too. For example, a page extra of /a/../b.html gives the path
	 * /android_asset/Html95132/a/../b.html, which has a .. segment and fails.
	 */
	private static boolean isWithinEmbeddedRoot(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95132_activity_title);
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
		// The class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, ParentClassNames.POST_LEVEL_21);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95132_activity_title);

		// Creates the CookieSyncManager instance that onPageFinished, onPause and onResume later
		// fetch with getInstance, so it has to run before any page loads.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and up, mixed HTTP and HTTPS content and third-party cookies are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		// Allow plugins on API level 8 or better
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Allow WebView zooming and scrolling
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom keeps working while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to an app that views the URL with its MIME type, then to
		// IntentHelper.openUrl, and only if both find no app does a toast show.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
					
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException activityNotFound) {
						Toast.makeText(Html95132.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

        String navPage = "";
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // getStringExtra returns null when the extra is absent, which the check below allows
            // for.
            navPage = activityIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }

        String navUrl = null;
        if (savedInstanceState == null && navPage != null && !navPage.equals("")) {
            navUrl = UriPrefixes.EMBEDDED_ROOT_URI_PREFIX + StringConstants.NAV_CONTENT_RESID + navPage;
        }

        // A valid navigation page is loaded on a fresh start. On recreation, or with a rejected or
        // absent page, the saved state is restored, and failing that the default content.
        if (navUrl != null && isWithinEmbeddedRoot(navUrl)) {
            webView.loadUrl(navUrl);

        } else if (savedInstanceState!= null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95132_webview_content));
		}

        // Ads go into contentAdLayout, which comes from the layout set in setContentView.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu may be built after a page has started, so the indicator is started here if
		// loading is already true.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history and only leaves the activity when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reload re-fetches the current page, and page events bring the indicator back.
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only answers a pending geolocation request. An empty grantResults, as when the request
        // is interrupted, counts as denied; for example, results of granted and denied also give
        // false.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            boolean hasLocationPermission = false;
            if (grantResults.length > 0) {
                hasLocationPermission = true;
                for (final int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasLocationPermission = false;
                        break;
                    }
                }
            }

            pendingCallback.invoke(pendingOrigin, hasLocationPermission, false);
            // Cleared so later results with code 1 and no pending request go to the superclass.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		// Mirrors onPause: resumes the WebView and restarts cookie syncing.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used when the activity is recreated.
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
		// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

}
