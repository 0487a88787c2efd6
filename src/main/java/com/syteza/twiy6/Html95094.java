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

public class Html95094 extends AndromoActivity {
	// Saved permission request parameters
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    int pendingCode = -1;

    private int lastNavigationId = -1;

	private boolean fallbackOnFailure = false;

    // Variables for storing the webview and controlling refresh animation icon
    WebView webView;
    private boolean pageLoading = false;
    MenuItem refreshItem;

    // WebView methods that may not exist on every SDK, so we call them using reflection
    private void invokeWebViewMethod (String methodName) {
    	if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {
		    } catch (InvocationTargetException e) {
			}
		}
    }

	private static ParentChecker materialThemeChecker = new ParentChecker();
	@Override
	protected boolean isParentReachable () {
		return (materialThemeChecker.isReachable(this, "material"));
	}

    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html95094_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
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
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html95094_activity_title);

		// CookieSyncManager must exist before getInstance is called in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		// Handle external URL redirection with our own WebViewClient
		webView.setWebViewClient(new ArchiveWebViewClient());

		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

        /// HTML5 database support
        // Note that some of these methods are deprecated
		webView.getSettings().setDatabaseEnabled(true);

        // The database path is built from the package name so each app keeps its own directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21, mixed content and third-party cookies are blocked by default, so both
            // are allowed here explicitly.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        /// Plugin support
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom controls
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Handle download of files that the webview cant show
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart (String url, String userAgent,  String contentDisposition,  String mimetype, long contentLength) {
				// Content the WebView cannot show is offered to an app for its MIME type. If none
				// exists, the URL is opened through IntentHelper instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
                    startActivity(i);
				} catch (ActivityNotFoundException ane) {
					try {
						IntentHelper.openUrl(webView.getContext(),url);
					} catch (ActivityNotFoundException anf) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
    		navPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
		// A recreated activity restores its saved state; on a fresh start a non-empty navigation
		// extra is loaded. Without either, the configured default content loads.
		if (savedInstanceState != null || navPage == null || navPage.equals("")) {
			// Restore existing saved state if there is a savedInstance
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html95094_webview_content));
			}
		} else {
			// If intent page exists on a fresh start then it is loaded
			String URL = "file:///android_asset/Html95094" + navPage;
			webView.loadUrl(URL);
		}

        LinearLayout adlayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adlayout, AdConfig.AdPlacement.DEFAULT);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after onPageStarted has run. In that case the refresh animation
        // starts here, because refreshItem was still null then.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adlayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adlayout, AdConfig.AdPlacement.DEFAULT);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
    		case R.id.refresh:
				if (webView != null) {
					webView.reload();
				}
    			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause () {
		super.onPause();
		// The WebView and cookie syncing are paused together here and resumed together in
		// onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request code 1 with no pending geolocation prompt did not come from this
				// activity's prompt flow, so the base class handles it.
				if (pendingGeoCallback == null || pendingGeoOrigin == null) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}
				boolean permissionFound = false;
				// An empty result array, as when the request is interrupted, counts as denied, and
				// a single non-granted entry denies the whole request.
				if (grantResults.length > 0) {
					permissionFound = true;
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							permissionFound = false;
							break;
						}
					}
				}
				// The callback is answered once and then cleared. The false retain flag means the
				// WebView does not remember the answer, so later prompts ask again.
				pendingGeoCallback.invoke(pendingGeoOrigin, permissionFound, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume () {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView history so onCreate can restore it when the activity is recreated.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart () {
		super.onStart();
	}

	@Override
	protected void onStop () {
		super.onStop();
	}

	/**
	 * WebViewClient subclass that handles URL clicks and allows us to intercept URLs such as for the
	 * Android Market and sub-pages relative to the base URL
	 */
	private final class ArchiveWebViewClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * lastUrl is recorded before launching, so an about:blank retry targets this URI even if
		 * no app could open it. The toast is skipped when errorMessageId is 0.
		 */
		private boolean launchActivityForUri (String configuredAction, Uri uri, int errorMessageId) {
            // Remember the last handled URL
            lastUrl = uri.toString();

			try {
	            Intent intent = new Intent(configuredAction, uri);
	    	    startActivity(intent);
            	return (true);
			} catch (Exception e) {
				// Display a toast describing that the message failed and return false
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return(false);
			}
		}

		private boolean openIntentUri (Uri uri, String intentScheme) {
            // Remember the last handled URL
            lastUrl = uri.toString();

			try {
	            Intent intent = IntentHelper.createIntent(uri, intentScheme);
            	startActivity(intent);
				return (true);
			} catch (Exception e) {
				// Display a toast describing that the message failed and return false
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return (false);
			}

		}

		private boolean handleUrl (WebView view, Uri uri) {

			String scheme = uri.getScheme();

			String uriString = uri.toString();

            // (1) Check for app-internal URIs
            if (UriUtils.isAppLink(uri)) {
                // App-internal URIs never reach the WebView. A failure to open one shows a toast
                // but still consumes the link.
                if (!IntentHelper.openAppLink(Html95094.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                                   getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                   Toast.LENGTH_SHORT).show();
                }

                // Remember the last handled URL
                lastUrl = uri.toString();

                return (true);
            }

			// (2) Check for tel:// uri
			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call. The link is consumed whether or not a dialer exists.
				launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

            // (3) Check for the sms scheme as some phones support both sms and smsto
			if (!fallbackOnFailure && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentUri (IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

            // (4) Check for other scheme types
			if ("mailto".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

            // When fallbackOnFailure is set, sms and smsto skip step (3) and reach this branch
            // instead.
            if (fallbackOnFailure) {
                // (5) Open the link externally through its fallback URI
                String fallbackUri = null;
                Uri realUri = null;

                try {
                    // Web URIs return false so the WebView loads them in place rather than handing
                    // them to another app.
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Let the WebView load it
                        lastUrl = uriString;
                        return (false);
                    }

                    realUri = IntentFactory.toExternalUri(uri);
                    fallbackUri = realUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUri);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    // Remember the last handled URL
                    lastUrl = fallbackUri;
                    return (true);
                } catch (Exception e) {
                    // We hit an exception, try and display some text describing why we failed and carry on
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                    } else if (realUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(realUri)),
                                Toast.LENGTH_SHORT).show();
                        // Remember the last handled URL
                        lastUrl = fallbackUri;
                        return (true);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                    }
                    // Remember the last handled URL
                    lastUrl = uriString;
                    return (true);
                }
            }

			// We have not encountered special links in this case. So, let the WebView attempt render the link. If still here, return false
			if ("file:///android_asset/webkit/".equals(uriString)) {
				return (false);
			}

			// On "about:blank", retry the last URL
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// An about:blank navigation is replaced by the last URL this client recorded, so
				// lastUrl must be set on every path that handles or passes on a link.
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					// Only schemes that handleUrl sends to other apps are dispatched again; any
					// other last URL is simply loaded back into the WebView.
					boolean retry = ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme));
					if (retry) {
						// Recursive call!
						handleUrl(view, uri);
						return (true);
					} else {
						// Otherwise just reload the last valid URL
						view.loadUrl(lastUrl);
						return (true);
					}
				}
				view.loadUrl(lastUrl);
				return (true);
			}

            // If we get here, assume that the intent wasn't intercepted, so just load the current page
            lastUrl = uriString;
            return false;
		}

		@Override
		public void onLoadResource (WebView view, String URL) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
        	pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Cookies set by the finished page are written to storage now, without waiting for the
            // periodic sync.
            CookieSyncManager.getInstance().sync();
    	}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// From API 24 this overload is called. Both overloads route through handleUrl, so link
			// rules stay the same on all versions.
			return (handleUrl(view, request.getUrl()));
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String URL) {
			// A null or empty URL is consumed so the WebView does not try to load it.
			if (URL == null || URL.equals("")) {
                lastUrl = URL;
				return(true);
			} else {
				return (handleUrl(view, Uri.parse(URL)));
			}
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a database outgrows its quota, the new quota is twice the estimated size.
			// For example, an estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted to answer at once.
				// Otherwise both are requested together.
				if ((ContextCompat.checkSelfPermission(Html95094.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
						.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Html95094.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Save the callback for the response event (only one at a time)
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Check if it's time to display a rationale for the permission (i.e we have been denied once already
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html95094.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html95094.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// First show an alert indicating that we may need location...
						String message = getString(R.string.location_permission_request);
						android.content.DialogInterface.OnClickListener openListener = new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request an explicit permission to GPS location
										ActivityCompat.requestPermissions(Html95094.this,
												locationPermissions,
												1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Invoke the standard not-allowed response
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;

									default:
										break;
								}
							}
						};
						android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without choosing is treated as a denial.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95094.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, openListener)
								.setNegativeButton(android.R.string.cancel, openListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// Request an explicit permission to GPS location
						ActivityCompat.requestPermissions(Html95094.this,
								locationPermissions,
								1);
					}

					// Note that callback.invoke will be called in the onRequestPermissionsResult event
				}
			} else {
				// Location not supported so invoke with permission not allowed
				callback.invoke(origin, false, false);
			}
		}
	}
}
