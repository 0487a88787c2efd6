/*
 * Shows HTML content in a WebView, either a page from the app's assets named by an intent extra or
 * a default URL from resources, and sends links with special schemes to other apps instead of
 * loading them. NavigationClient decides, link by link, whether the WebView or an external
 * activity handles each URL, and records the last handled URL in lastUrl so it can replay it when
 * the WebView later asks for about:blank. ChromeClient and onRequestPermissionsResult share
 * pendingGeoCallback and pendingGeoOrigin to answer a page's location request after the runtime
 * permission dialog. The page-loading flag and the refresh menu item are shared by the navigation
 * callbacks and the options menu to show and hide a loading indicator. onCreate must run first,
 * since it finds the WebView and creates the CookieSyncManager instance that the other callbacks
 * use.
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
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html95092 extends AndromoActivity {
	// ========================== SUBCLASSES ==========================
	
	private final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page estimated; for example, a 5 MB estimate sets the
			// quota to 10 MB, whatever the current quota or total used.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// When geolocation is off, the request is refused right away in the else branch, with
			// no permission check or dialog.
			if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow the origin at
                // once; if either is missing, the runtime request path below is taken.
                if (ContextCompat.checkSelfPermission(Html95092.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html95092.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument is false, so the WebView does not remember the grant and
                    // asks again for later requests from this origin.
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are kept so that the dialog buttons or
                    // onRequestPermissionsResult can answer the page later, after the asynchronous
                    // permission flow.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system advises explaining either permission, a dialog with the
                    // explanation comes before the system request; otherwise the request is made
                    // directly below.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html95092.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html95092.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system permission request with request code 1,
                                // which onRequestPermissionsResult matches; Cancel refuses
                                // location to the page.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html95092.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with the back key,
                        // refuses location in the same way as Cancel.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html95092.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogListener)
                                .setNegativeButton(android.R.string.cancel, dialogListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Uses the same request code 1 as the dialog path, so both paths end in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html95092.this, locationPermissions, 1);
                    }
                }
            } else {
				// Location is refused without asking the user, and the refusal is not retained.
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Routes each navigation by URI scheme: returning true keeps the WebView from loading the URL,
	 * and returning false lets it load.
	 */
	private final class NavigationClient extends WebViewClient {
		/**
		 * The last URL this client handled or launched; the about:blank branch of
		 * handleUrlOverride replays it.
		 */
		String lastUrl = "";
		
        // Attempt to launch the specified intent with the specified URI, displaying an error message if it fails.
		private boolean launchIntent(final String action, final Uri uri, final int errorString) {
			// Set the last URL
            lastUrl = uri.toString();

            // Attempt to launch the intent. Display an error message if it fails.
            try {
				final Intent intent = new Intent(action, uri);
				startActivity( intent );
				return true;
			}
			catch (final Exception e) {
                // A zero resource id means the failure is silent; any exception from building or
                // starting the intent ends here.
                if (errorString != 0) {
                    Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                }
				return false;
			}
		}

        // Launches the intent built for the URI and its scheme
        private boolean launchExternalIntent( final Uri uri, final String scheme) {
            // Set the last URL
            lastUrl = uri.toString();

            // Attempt to open the intent. Display an error message if it fails.
            try {
                // IntentHelper.createIntent builds the intent from the URI and its scheme; any
                // failure shows a generic "no app found" message.
                startActivity( IntentHelper.createIntent(uri, scheme) );
                return true;
            }
            catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

		/**
		 * The checks run in a fixed order, so an app link is handled before any scheme test, tel
		 * before the restrictIntents branch, and the asset and about:blank cases only when
		 * restrictIntents is false.
		 */
		private boolean handleUrlOverride(final WebView view, final Uri uri) {
			// Get the URI scheme, view and its absolute path
			final String scheme = uri.getScheme();
			final String viewUrl = uri.toString();

            // Handle Andromo links
            if (UriUtils.isAppLink(uri)) {
                // lastUrl is set and true is returned even when opening the app link fails, so the
                // WebView never loads it.
                if (!IntentHelper.openAppLink( Html95092.this, uri )) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            }

			// Process the scheme normally
			else if ("tel".equals( scheme )) {
				// Always opens the dialer with the converted URI, whatever restrictIntents says;
				// the dialer opens without placing a call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
            else if (!restrictIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Only reached when restrictIntents is false; with it true, sms and smsto links
                // fall through to the restricted branch below.
                launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
			else if ("mailto".equals( scheme )) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals( scheme )) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals( scheme )) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri( uri, 5432 ), R.string.no_app_found_to_open_market_link);
				return true;
			}
            else if ("vnd.youtube".equals( scheme )) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri( uri, 5383 ), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (restrictIntents == true) {
                String intentUrl = null;
                Uri secureUri = null;
                try {
                    // Let the WebView load these URIs itself
                    if (UriUtils.shouldLoadInWebView( uri )) {
                        lastUrl = viewUrl;
                        return false;
                    }
                    // The converted URI, not the original, is what gets opened and recorded as
                    // lastUrl.
                    secureUri = IntentFactory.toExternalUri( uri );
                    intentUrl = secureUri.toString();

                    // A missing handler only shows a message; the navigation still counts as
                    // handled and the WebView does not load it.
                    try {
                        IntentHelper.openUrl( view.getContext(), intentUrl );

                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    return true;
                }
                catch (final Exception e) {
                    // The error message depends on how far the attempt got: for a URI the WebView
                    // may load, the original URI is shown formatted; once a converted URI exists,
                    // that URI is shown and recorded; otherwise the original is shown. Every path
                    // returns true.
                    if (UriUtils.shouldLoadInWebView( uri )) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay( UriUtils.toDisplayString( uri ))), Toast.LENGTH_SHORT).show();
                    }
                    else if (secureUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString( secureUri )), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString( uri )), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = viewUrl;
                    return true;
                }
            }
			// Let the WebView load its own webkit asset page
			else if ("file:///android_asset/webkit/".equals( viewUrl ) ) {
				return false;
			}
			// Workaround for about:blank behavior when we have previously launched an app or page
			else if ("about:blank".equalsIgnoreCase( viewUrl )) {
				// For example, if a mailto link was launched last, lastUri has scheme mailto and
				// the same link is dispatched again instead of loading about:blank.
				final Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();
					if ("andromo".equals( lastScheme ) || "tel".equals( lastScheme ) || "mailto".equals( lastScheme ) || "geo".equals( lastScheme ) || "market".equals( lastScheme ) || "vnd.youtube".equals( lastScheme ) || "sms".equals( lastScheme ) || "smsto".equals( lastScheme )) {
						// A recursive call with the last URI, which matches one of the scheme
						// branches above, so the recursion ends after one level.
						handleUrlOverride(view, lastUri);
						return true;
					}
				}
				// For any other last URL, the WebView loads it again in place of about:blank.
				view.loadUrl(lastUrl);
				return true;
			}
			// Process other URIs normally
			else {
				// Ordinary URLs load in the WebView and become the new lastUrl.
				lastUrl = viewUrl;
				return false;
			}
		}
		
		@Override
		public void onLoadResource(final WebView webView, final String url) {
			// Do nothing
		}
		
		@Override
		public void onPageFinished(final WebView webView, final String url) {
			// Clears the flag and hides the indicator that showLoadingIndicator displayed when the
			// page started.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
			}
			
			// Writes cookies from the finished page to storage now rather than waiting for the
			// next periodic sync.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
			// Sets the flag so that onCreateOptionsMenu can show the indicator if the menu is
			// created after loading has started.
			pageLoading = true;
			showLoadingIndicator();
		}

        @Override
		public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// Request-based overload used from API 24; it shares the same routing as the string
			// overload.
			return handleUrlOverride( view, request.getUrl() );
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is never parsed; the load is cancelled and lastUrl takes that
			// value.
			if ((url != null) && !"".equals( url )) {
				return handleUrlOverride( view, Uri.parse(url) );
			}
			else {
				lastUrl = url;
				return true;
			}
		}

	}
	
	// ========================== VARIABLES ==========================
	
	MenuItem refreshItem;
	
	WebView webView;
	
	int requestCode = -1;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
	private int pendingCode = -1;

	private boolean restrictIntents = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set only while a location request waits for the user; onRequestPermissionsResult clears it
     * once the request is answered.
     */
    private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together, so grantResults in onRequestPermissionsResult has
     * one entry for each, in this order.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // ========================== METHODS ==========================
	
	// Invokes a simple method by name, with no parameters.
    private void invokeWebViewMethod(final String methodName) {
		// Uses reflection to look up the public no-argument method by name; if it is missing,
		// inaccessible or throws, the call does nothing, and it also does nothing before the
		// WebView exists.
		if (webView != null) {
            final Method webViewMethod;
            try {
                webViewMethod = WebView.class.getMethod(methodName);
                webViewMethod.invoke(webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Can't invoke the specified method
            }
		}
	}
	
	/**
	 * The refresh item's action view serves as the loading indicator; before the menu exists the
	 * call does nothing.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
		}
	}
	
	// ========================== OVERRIDDEN METHODS ==========================
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95092_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The "material" argument is passed on as is to the shared checker.
		return navigationChecker.isReachable( this, "material" );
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
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		// Set the title
		setToolbarTitle(R.string.Html95092_activity_title);
		
		// Must come before any CookieSyncManager.getInstance call in the page, pause and resume
		// callbacks.
		CookieSyncManager.createInstance( this );

		// Initialize WebView
		webView = (WebView) findViewById( R.id.webView1 );
		// Clients are set before any load below, so the first page already goes through the
		// routing and permission handling.
		webView.setWebChromeClient(new ChromeClient());
		
		// Only when the flag is set does the WebView itself allow geolocation; ChromeClient checks
		// the same flag.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled( true );
		}
		
		// Setup the navigation client
		webView.setWebViewClient(new NavigationClient());
		
		webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled( true );
		webView.getSettings().setDatabaseEnabled(true);
        // For example, a package named a.b gives "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
		// From API 21, mixed content is allowed in compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Accept third-party cookies
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
		}
		// Applies only from API 8.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}

        // Configure zoom settings.
        webView.getSettings().setBuiltInZoomControls( zoomEnabled );
        // One flag drives pinch zoom, its support and the wide viewport, while the on-screen zoom
        // buttons stay hidden in every case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom( zoomEnabled );
        webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
        webView.getSettings().setUseWideViewPort( zoomEnabled );

		// Register a download listener
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
				// Opens the download URL with its MIME type in another app; the WebView does not
				// download it itself.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					// If no app takes that URL and type, the plain URL is tried, and a message
					// appears only if both attempts fail.
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (final ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		String baseUrl = "";
		final Intent pageIntent = getIntent();
		if (pageIntent != null) {
			// The extra holds a path inside this page's asset folder; it may be missing, which
			// leaves baseUrl null.
			baseUrl = pageIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		
		// If a page was provided in the intent, use it
		if (savedInstanceState == null && (baseUrl != null) && !"".equals( baseUrl )) {
			baseUrl = "file:///android_asset/Html95092" + baseUrl;
			webView.loadUrl(baseUrl);
		}
		// Otherwise, restore the saved state or load the default content
		else if (savedInstanceState != null) {
			// On re-creation the saved WebView state wins, and the intent page and default content
			// are not loaded again.
			webView.restoreState( savedInstanceState );
		}
		else {
			webView.loadUrl( getString(R.string.Html95092_webview_content) );
		}

        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Initialize the refresh item
		refreshItem = menu.findItem( R.id.refresh );
		// Covers a page that started loading before the menu was created, when
		// showLoadingIndicator could not find the item.
		if (pageLoading) {
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the content ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

	@Override
	protected void onDestroy() {
		// Call the parent method
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Handle back navigation
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// The back key steps back through the WebView history first and leaves the activity
			// only when there is no earlier page.
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Reloading fires onPageStarted again, which shows the loading indicator.
		if (itemId == R.id.refresh) {
			if (webView != null) {
				webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    

	@Override
	protected void onPause() {
		// Call the parent method
		super.onPause();

		// Pause WebView
		invokeWebViewMethod("onPause");
		
		// Paired with startSync in onResume, so cookies are only synced while the activity is in
		// the foreground.
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only results for request code 1 with a pending location request are handled here; other
        // results go to the parent.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as a refusal; a
            // single refused permission also refuses the page.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // Permission was denied for one or more permissions
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        // The pending fields are cleared on each answered path so that a later
                        // result cannot answer the same request twice.
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                        return;
                    }
                }
                // All permissions were granted
                pendingGeoCallback.invoke(pendingGeoOrigin, true, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            } else {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}

    @Override
	protected void onResume() {
		// Call the parent method
		super.onResume();
		
		// Resume WebView
		invokeWebViewMethod("onResume");
		
		// Restarts the cookie sync that onPause stopped, after the WebView has been resumed.
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState( outState );
		// Stores the WebView history and state in the bundle that onCreate passes to restoreState.
		webView.saveState( outState );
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
	
}
