/*
 * Shows bundled HTML asset pages, or a start URL taken from resources, in a WebView inside a
 * toolbar activity that also carries an ad layout. onCreate configures the WebView and installs
 * three helpers: a chrome client for geolocation prompts and storage quota, a view client that
 * sends non-web schemes to other apps, and a download listener that hands files to a viewer. A
 * geolocation prompt that needs a runtime permission is kept in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it under request code 1. The pageLoading flag, set by the
 * view client, and refreshMenuItem, set when the menu is built, together drive the loading
 * indicator in whichever order they arrive. Lifecycle callbacks pause and resume the WebView by
 * reflection and start or stop cookie syncing.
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

@SuppressWarnings("unused")
public class Html95112 extends AndromoActivity {
	WebView webView;
	int unusedSentinel = -1;

	/**
	 * Both location permissions are requested together, and the result handler allows access only
	 * if every returned result is granted.
	 */
	private static String locationPermissions[] = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Holds the pending WebView prompt across the permission request and is cleared once answered.
	 * Only one prompt is kept, so a second prompt arriving before the result replaces the first.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    /**
     * Answers geolocation prompts from pages and grows the quota of web databases that run out of
     * space.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		    // With the flag false, the code falls straight through to deny the origin.
		    if (geolocationEnabled) {
			    // If both permissions are already granted, access is allowed at once with retain
			    // set to false, so the WebView asks again on later requests.
			    if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95112.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
			        android.support.v4.content.ContextCompat.checkSelfPermission(Html95112.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				    callback.invoke(origin, true, false);
				    return;
			    }

			    // Stored before any dialog or request so the dialog listeners and
			    // onRequestPermissionsResult can answer the same origin later.
			    geoCallback = callback;
			    geoOrigin = origin;

			    // A rationale dialog is shown if the system says either permission needs
			    // explaining. OK goes on to the request, while Cancel or dismissing the dialog
			    // denies the origin.
			    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95112.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
			        ActivityCompat.shouldShowRequestPermissionRationale(Html95112.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				    String msg = getString(R.string.location_permission_request);
				    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
						    switch (which) {
						    case DialogInterface.BUTTON_POSITIVE:
							    ActivityCompat.requestPermissions(Html95112.this, locationPermissions, 1);
							    break;

						    case DialogInterface.BUTTON_NEGATIVE:
							    geoCallback.invoke(geoOrigin, false, false);
							    break;
						    }
					    }
				    };
				    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel(DialogInterface dialog) {
						    geoCallback.invoke(geoOrigin, false, false);
					    }
				    };

				    new android.support.v7.app.AlertDialog.Builder(Html95112.this)
						    .setMessage(msg)
						    .setPositiveButton(android.R.string.ok, listener)
						    .setNegativeButton(android.R.string.cancel, listener)
						    .setOnCancelListener(cancelListener)
						    .create()
						    .show();
				    return;
			    }

			    // When no rationale is needed, the permission is requested directly and the answer
			    // arrives in onRequestPermissionsResult with code 1.
			    ActivityCompat.requestPermissions(Html95112.this, locationPermissions, 1);
			    return;
	        }

		    callback.invoke(origin, false, false);
        }

	    @Override
	    public void onExceededDatabaseQuota(String url,
	                                        String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
	    {
		    // The new quota is twice the estimate, so a database estimated at 5 MB is given 10 MB.
		    quotaUpdater.updateQuota(estimatedSize * 2);
	    }
    }

	/**
	 * Gates both the WebView setting in onCreate and the prompt handling in the chrome client.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives four settings: built-in zoom, zoom support, overview mode and wide viewport. The
	 * on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call the .onCreate() method on the parent class first.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95112_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance(), which throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(this);

		// onKeyDown and onSaveInstanceState dereference webView, so it must be assigned here.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ArchiveWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path sits under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings exist only from Lollipop on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// The plugin-state setting is applied only above Eclair MR1.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // A download first tries a VIEW intent carrying the URL and MIME type. If no activity
	    // takes it, the listener falls back to IntentHelper.openUrl, and shows a toast only if
	    // that also throws ActivityNotFoundException.
	    webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url,
		                                String userAgent,
		                                String contentDisposition,
		                                String mimeType,
		                                long contentLength)
                                        {
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setDataAndType(Uri.parse(url), mimeType);
			    try {
				    startActivity(intent);
			    } catch (ActivityNotFoundException e) {
				    try {
				    	IntentHelper.openUrl(webView.getContext(), url);
				    } catch (ActivityNotFoundException e2) {
				    	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				    }
			    }
		    }
	    });

		// If a page to load has been passed-in to a newly started activity, then load it.
		String loadPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, and the check below handles
			// that.
			loadPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		if (savedInstanceState == null && loadPage != null && !loadPage.equals("")) {
			String pagePath = "file:///android_asset/Html95112" + loadPage;
			webView.loadUrl(pagePath);
		}else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html95112_webview_content));
		}

		// Load an ad into the content ad layout
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same call into the same layout.
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
		
	}


	/** Sets the WebView layout as the content view of this activity. */
	protected void setContentView() {
		// This layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95112_activity_title);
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
	protected void onStart() {
		super.onStart();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The method is called by name, so a WebView lacking it is skipped without error.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only code 1 with a pending prompt is handled here, and other results go to the
		// superclass. An empty grantResults, such as an interrupted request, denies access. For
		// example, [GRANTED, DENIED] gives allow = false.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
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

			geoCallback.invoke(geoOrigin, allow, false);
			// Clearing these stops a later code-1 result from invoking a callback that has already
			// been answered.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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

    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Called when the activity receives a key event.
	 * @param 	keyCode the value in keyCode corresponds to the key that was pressed
	 * @param 	event the KeyEvent object that defines the action
	 * @return	Return true to prevent any other handlers from receiving the event, false otherwise.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when no history
		// remains.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.webview_options_menu, menu);

		// The menu may be built after onPageStarted has already fired, so pageLoading replays the
		// indicator here.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Stays null until the menu is inflated, which is why both showLoadingIndicator and
     * onPageFinished check it.
     */
    MenuItem refreshMenuItem = null;

	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			// The expanded action view of the refresh item serves as the loading indicator, and
			// onPageFinished collapses it.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
        case R.id.refresh:
	        if (webView != null) {
		        webView.reload();
	        }
	        return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** Saves the WebView state so that onCreate() can restore it. */
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This is the state that onCreate restores when the activity is recreated.
        webView.saveState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

    private int lastError = -1;
    private boolean externalSchemeEnabled = false;

    /** Calls a no-argument WebView method by name, ignoring it if unavailable. */
    private void invokeWebViewMethod(final String methodName) {
        if (webView != null) {
            try {
                // getMethod with no parameter types finds only public no-argument methods. All
                // three exceptions are swallowed, so a failure inside the WebView method is
                // silently ignored as well.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException ite){}
        }
    }

    /**
     * Set in onPageStarted and cleared in onPageFinished.
     */
    private boolean pageLoading = false;

    /**
     * Decides which URL loads the WebView handles itself and which go to other apps. lastUrl
     * records the last URL handled, and the about:blank branch uses it to recover.
     */
    private final class ArchiveWebViewClient extends WebViewClient {
	    String lastUrl = "";

	    /**
	     * lastUrl is updated before the attempt, so it changes even when the launch fails. Any
	     * exception from building or starting the intent shows a toast and returns false.
	     */
	    private boolean launchAction(Uri uri, String scheme) {
		    lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
				               Toast.LENGTH_SHORT).show();
				return false;
			}
	    }

	    /**
	     * A toastRes of 0 makes failure silent. The callers in this class ignore the returned
	     * flag.
	     */
	    private boolean openWithIntent(String action, Uri uri, int toastRes) {
		    lastUrl = uri.toString();
		    Intent intent;
		    try {
			    intent = new Intent(action, uri);
			    startActivity(intent);
			    return true;
		    } catch (Exception e) {
			    if (toastRes != 0) {
				    Toast.makeText(getApplicationContext(), toastRes, Toast.LENGTH_SHORT).show();
			    }
		    }
		    return false;
	    }

	    /**
	     * Returns true when the load is consumed, so the WebView stays put, and false when the
	     * WebView should load it. Branches are checked in order: app links, then specific schemes,
	     * then the generic external branch, then special URLs, and finally a plain load.
	     */
	    private boolean handleUrlOverride(WebView view, final Uri uri) {
		    String scheme = uri.getScheme();
		    String url = uri.toString();

		    if (UriUtils.isAppLink(uri)) {
			    if (!IntentHelper.openAppLink(Html95112.this, uri)) {
				    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
				                                                      UriUtils.toDisplayString(uri)),
				                   Toast.LENGTH_SHORT).show();
			    }

			    lastUrl = uri.toString();
			    return true;
		    } else if ("tel".equals(scheme)) {
			    // The tel URI is turned into a dial URI and opened with ACTION_DIAL, which opens
			    // the dialer without placing the call.
			    Uri telUri = UriUtils.toDialUri(uri);
			    telUri = IntentFactory.prepareUri(telUri, 5432);

			    openWithIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
			    return true;
		    } else if (!externalSchemeEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
			    launchAction(IntentFactory.prepareUri(uri, 5432), scheme);

			    return true;
		    } else if ("mailto".equals(scheme)) {
			    Uri mailUri = IntentFactory.prepareUri(uri, 5418);

			    openWithIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
			    return true;
		    } else if ("geo".equals(scheme)) {
			    Uri geoUri = IntentFactory.prepareUri(uri, 5418);

			    openWithIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
			    return true;
		    } else if ("market".equals(scheme)) {
			    Uri marketUri = IntentFactory.prepareUri(uri, 5432);

			    openWithIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
			    return true;
		    } else if ("vnd.youtube".equals(scheme)) {
			    Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);

			    openWithIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
			    return true;
		    } else if (externalSchemeEnabled) {
			    Uri intentUri = null;
			    String intentUrl = null;

			    try {
				    if (UriUtils.shouldLoadInWebView(uri)) {
					    lastUrl = url;
					    return false;
				    }

				    intentUri = IntentFactory.toExternalUri(uri);

				    intentUrl = intentUri.toString();

				    try {
					    IntentHelper.openUrl(view.getContext(), intentUrl);
				    } catch (ActivityNotFoundException e) {
					    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				    }

				    lastUrl = intentUrl;
				    return true;
			    } catch (Exception e) {
				    // If intentUri is still null, the failure came before or during conversion, so
				    // the toast shows the original URI.
				    if (UriUtils.shouldLoadInWebView(uri)) {
					    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
					            Toast.LENGTH_SHORT).show();

					    lastUrl = url;
					    return true;
				    } else {
						if (intentUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
											Toast.LENGTH_SHORT).show();

							lastUrl = intentUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
											Toast.LENGTH_SHORT).show();

							lastUrl = url;
							return true;
						}
				    }
			    }
		    } else if ("file:///android_asset/webkit/".equals(url)) {
			    return false;
		    } else if ("about:blank".equalsIgnoreCase(url)) {
			    boolean reload = false;
			    Uri prevUri = Uri.parse(lastUrl);

			    if (prevUri != null) {
				    String lastScheme = prevUri.getScheme();
				    reload = "andromo".equals(lastScheme) ||
				             "tel".equals(lastScheme) ||
				             "mailto".equals(lastScheme) ||
				             "geo".equals(lastScheme) ||
				             "market".equals(lastScheme) ||
				             "vnd.youtube".equals(lastScheme) ||
				             "sms".equals(lastScheme) ||
				             "smsto".equals(lastScheme);
			    }

			    if (reload)
				    handleUrlOverride(view, prevUri);
			    else
				    view.loadUrl(lastUrl);
			    return true;
		    } else {
			    lastUrl = url;
			    return false;
		    }
	    }

        /**
         * On the string overload, a null or empty URL is consumed without loading, and lastUrl is
         * recorded as given.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals(""))
            {
	            lastUrl = url;
	            return true;
            }

	        Uri uri = Uri.parse(url);
	        return handleUrlOverride(view, uri);
        }

        /**
         * From API 24 the platform calls this overload, which routes the request's URI through the
         * same handler as the string version.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri;

            uri = request.getUrl();

	        return handleUrlOverride(view, uri);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the indicator so that a menu built later still shows loading.
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Cookies are flushed to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
