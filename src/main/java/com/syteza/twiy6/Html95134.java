/*
 * Shows bundled HTML pages in a WebView under a toolbar and sends links the WebView should not
 * handle itself out to other apps through intents. onCreate configures the WebView, installs the
 * two inner clients and a download listener, and then picks saved state, a requested page or the
 * default content. ArchiveWebViewClient routes each navigation through handleUrl and keeps lastUrl
 * so that an about:blank load can be replayed. Its page callbacks set the shared loading flag,
 * which onCreateOptionsMenu also reads. ArchiveChromeClient holds a pending geolocation callback
 * and origin in activity fields until a dialog or onRequestPermissionsResult answers them.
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

public class Html95134 extends AndromoActivity {

	/**
	 * Requested together under request code 1. onRequestPermissionsResult treats the request as
	 * granted only when every entry in this array comes back granted.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	WebView webView;
	MenuItem refreshItem;
	
	int lastIndex = -1;
	private int savedIndex = -1;
    /**
     * When true, handleUrl sends URLs that UriUtils says should not load in the WebView out to
     * other apps, and sms/smsto links skip their own branch and go the same way.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu expand the
     * refresh item if a page began loading before the menu existed.
     */
    private boolean loading = false;
	/**
	 * While false, onCreate leaves geolocation off in the WebView settings and every page prompt
	 * is denied at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation request, set together with geoOrigin before permissions are requested.
	 * Both must be non-null for onRequestPermissionsResult to answer the page.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Expands the refresh action view as a loading indicator. This does nothing until
	 * onCreateOptionsMenu has stored refreshItem, which is why that method checks loading again.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95134_activity_title);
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
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
        // When the WebView has earlier pages, the back key is already consumed in onKeyDown.
        super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95134_activity_title);

		// The instance has to exist before onPause, onResume and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data directory, named from the package.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed content and third-party cookies must be enabled explicitly
		// for each WebView.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Every zoom-related setting follows zoomEnabled, but the on-screen zoom buttons stay
		// hidden, so only gestures zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are first handed to any app that can view the URL with its MIME type. If none
		// exists, IntentHelper.openUrl is tried, and if that also finds no activity, a toast is
		// shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart (final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
			    Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setDataAndType(Uri.parse(url), mimetype);
			    try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    try {
                        IntentHelper.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException anfe2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});

		// Precedence: saved WebView state on recreation, then an explicit page extra, then the
		// default content. getStringExtra may return null, so null and empty both mean no page.
		String pageUrl = "";
		Intent i = getIntent();
        if (i != null) {
            pageUrl = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && (pageUrl != null) && !pageUrl.equals("")) {
            // Navigate to a page
            pageUrl = "file:///android_asset/Html95134" + pageUrl;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            // Restores the back-forward history written by onSaveInstanceState, so the page is not
            // reloaded from the intent.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95134_webview_content));
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.DEFAULT
        );
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so that the page callbacks in ArchiveWebViewClient can expand and collapse it as
        // loading starts and ends.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout),
            AdConfig.AdPlacement.DEFAULT
		);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the WebView's page history. The activity gets the key only when
		// there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads the current page and reports the item as handled, while any other item
		// is left to the superclass.
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				webView.reload();
			}
			break;
		default:
            return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failed call is ignored, so the call quietly does nothing, and it also does nothing before
	 * webView is set.
	 */
	private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	@Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync are reversed in the same order by onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

	@Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        boolean isGranted = false;
        // Request code 1 is the one used by ArchiveChromeClient. Results are answered here only
        // while a callback and origin are pending, and anything else goes to the superclass.
        if (requestCode == 1) {
            if ((this.geoCallback != null) && (this.geoOrigin != null)) {
                // An empty result array, as from an interrupted request, counts as denied.
                // Otherwise a single denial denies, so {GRANTED, DENIED} gives false.
                if (grantResults.length > 0) {
                    isGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            isGranted = false;
                            break;
                        }
                    }
                }

                // The final false asks the WebView not to retain the answer beyond the page, so a
                // later prompt goes through this flow again.
                this.geoCallback.invoke(this.geoOrigin, isGranted, false);
                // Clearing both fields makes a later code-1 result with nothing pending fall
                // through to the superclass.
                this.geoCallback = null;
                this.geoOrigin = null;
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		// Writes the WebView history into the same bundle that onCreate passes to restoreState.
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

	/**
	 * lastUrl records the last URL that handleUrl let load or sent to an app. When an about:blank
	 * navigation arrives, it is used to repeat that step.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URI, then starts the intent built by IntentHelper.createIntent. Any
         * exception becomes a toast and a false result.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            boolean isOk = false;
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Html95134.this.startActivity(intent);
                isOk = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                    R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return isOk;
        }

		/**
		 * Returns true when the navigation is consumed, meaning it was sent to an app, replayed or
		 * refused, and false to let the WebView load it. The checks run in order: app links, then
		 * fixed schemes, then external-handler mode, then special URLs.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			boolean isOk = false;
            // App links are consumed even when opening fails, so the WebView never loads them
            // itself. A failure only shows a toast.
            if (UriUtils.isAppLink(uri)) {
                isOk = IntentHelper.openAppLink(Html95134.this, uri);
                if (!isOk) {
                    Toast.makeText(
                    	getApplicationContext(),
                    	getString(
                    		R.string.failed_to_open_url,
                    		UriUtils.toDisplayString(uri)
                    	),
                    	Toast.LENGTH_SHORT
                    ).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // when used in a web view, "tel" links should be available regardless of the
                // useExternalHandler setting
                launchIntent(
                    Intent.ACTION_DIAL,
                    IntentFactory.prepareUri(
                        UriUtils.toDialUri(uri),
                        5432
                    ),
                    R.string.dialer_not_available
                );
                return true;
            } else if (!Html95134.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(
                    IntentFactory.prepareUri(uri, 5432),
                    scheme
                );
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.prepareUri(
                        uri, 
                        5418
                    ),
                    R.string.no_email_clients_configured
                );
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.prepareUri(
                        uri,
                        5418
                    ),
                    R.string.no_app_found_to_open_map_location
                );
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.prepareUri(
                        uri,
                        5432
                    ),
                    R.string.no_app_found_to_open_market_link
                );
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(
                    Intent.ACTION_VIEW,
                    IntentFactory.prepareUri(
                        uri,
                        5383
                    ),
                    R.string.no_app_found_to_open_url
                );
                return true;
            } else if (Html95134.this.useExternalHandler) {
			    // Launch external intent for all others
				String fallbackUrl = null;
				Uri fallbackUri = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						this.lastUrl = urlStr;
						return false;
					}

					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					isOk = true;
				} catch (Exception e) {}

				try {
					if (isOk) {
						try {
							IntentHelper.openUrl(view.getContext(), fallbackUrl);
						} catch (ActivityNotFoundException anfe) {
							Toast.makeText(
                    			getApplicationContext(),
                    			R.string.no_app_found_to_open_url,
				    			Toast.LENGTH_SHORT
				    		).show();
						}

						this.lastUrl = fallbackUrl;
						return true;
					}
				} catch (Exception e) {}

				// The failure text uses the formatted display string when the URI qualifies for
				// the WebView. A converted fallback URI is reported and recorded instead, and
				// otherwise the raw display string is shown.
				Object displayText;
				if (UriUtils.shouldLoadInWebView(uri)) {
					displayText = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
				} else if (fallbackUri != null) {
					Toast.makeText(
						getApplicationContext(),
						getString(
							R.string.failed_to_open_url,
							UriUtils.toDisplayString(fallbackUri)
						),
						Toast.LENGTH_SHORT
					).show();
					this.lastUrl = fallbackUrl;
					return true;
				} else {
					displayText = UriUtils.toDisplayString(uri);
				}

				Toast.makeText(
					getApplicationContext(),
					getString(
						R.string.failed_to_open_url,
						displayText
					),
					Toast.LENGTH_SHORT
				).show();
				this.lastUrl = urlStr;
				return true;
			}

            if ("file:///android_asset/webkit/".equals(urlStr)) {
                // let the WebView load its internal asset URL itself
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean isExternalCall = (lastUri != null) && (
                    "andromo".equals(lastUri.getScheme()) ||
                    "tel".equals(lastUri.getScheme()) ||
                    "mailto".equals(lastUri.getScheme()) ||
                    "geo".equals(lastUri.getScheme()) ||
                    "market".equals(lastUri.getScheme()) ||
                    "vnd.youtube".equals(lastUri.getScheme()) ||
                    "sms".equals(lastUri.getScheme()) ||
                    "smsto".equals(lastUri.getScheme())
                );

                if (isExternalCall) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
			}

			// Any other URL is recorded and left to the WebView.
			this.lastUrl = urlStr;
			return false;
		}

        /**
         * Works like launchUriIntent but builds the intent from an action and a URI. Passing 0 as
         * errorStringId suppresses the failure toast.
         */
        private boolean launchIntent(
        			String action,
        			Uri uri,
        			int errorStringId
        		) {
            this.lastUrl = uri.toString();

            boolean isOk = false;
            try {
                Intent intent = new Intent(action, uri);
                Html95134.this.startActivity(intent);
                isOk = true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(
                        getApplicationContext(),
                        errorStringId,
                        Toast.LENGTH_SHORT
                    ).show();
                }
            }

            return isOk;
        }

        /**
         * Resource loads and load errors are accepted without any extra handling.
         */
        @Override
        public final void onLoadResource(WebView view, String url) {}

	    @Override
		public final void onPageFinished(WebView webview, String url) {
	        // Clears the flag and collapses the indicator that onPageStarted expanded, then
	        // flushes cookies to storage.
	        loading = false;

	    	if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

    		CookieSyncManager.getInstance().sync();
	    }

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshing();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

		/**
		 * The request-based overload is used from Android N on, and older versions call the String
		 * overload below. Both routes end in handleUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is stored as lastUrl and its navigation is cancelled.
			if ((url == null) || url.equals("")) {
				this.lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Denies at once if geolocation is disabled and grants at once if both location
		 * permissions are already held. Otherwise it holds the callback and either requests the
		 * permissions or first shows a rationale dialog.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (
				(android.support.v4.content.ContextCompat.checkSelfPermission(Html95134.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) &&
				(android.support.v4.content.ContextCompat.checkSelfPermission(Html95134.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED)
			) {
				callback.invoke(origin, true, false);
				return;
			}

			Html95134.this.geoCallback = callback;
			Html95134.this.geoOrigin = origin;

			// The system request is made straight away only when neither permission needs a
			// rationale. If either does, the dialog below is shown first.
			if (
				!ActivityCompat.shouldShowRequestPermissionRationale(
					Html95134.this,
					Manifest.permission.ACCESS_FINE_LOCATION
				) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(
					Html95134.this,
					Manifest.permission.ACCESS_COARSE_LOCATION
				)
			) {
				ActivityCompat.requestPermissions(
					Html95134.this,
					locationPermissions,
					1
				);
				return;
			}

			String locationRequestText = getString(R.string.location_permission_request);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// OK starts the permission request, and its answer comes back through
					// onRequestPermissionsResult. Cancel denies the page directly.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Html95134.this,
								locationPermissions,
								1
							);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							Html95134.this.geoCallback.invoke(
								Html95134.this.geoOrigin,
								false,
								false
							);
							break;
					}
				}
			};
			// Dismissing the dialog with back or an outside touch denies the request, just like
			// Cancel, so the page gets an answer.
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Html95134.this.geoCallback.invoke(
						Html95134.this.geoOrigin,
						false,
						false
					);
				}
			};

			new android.support.v7.app.AlertDialog.Builder(Html95134.this)
				.setMessage(locationRequestText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		}
	}
}
