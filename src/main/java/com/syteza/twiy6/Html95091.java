/*
 * Shows a bundled HTML archive in a full-screen WebView with JavaScript, DOM storage, databases,
 * cookies and pinch zoom turned on. onCreate picks the start page from the launch intent, the
 * saved state or a string resource, and onSaveInstanceState stores the WebView state for the next
 * recreation. ArchiveWebViewClient decides for each navigation whether the WebView loads it or an
 * outside app opens it, recording the last target in lastUrl. ArchiveChromeClient answers
 * storage-quota and geolocation prompts, parking a pending geolocation callback in two activity
 * fields until onRequestPermissionsResult resolves it. Page start and finish events drive the
 * refresh item's action view through the pageLoading flag.
 */
package com.syteza.twiy6;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class Html95091 extends AndromoActivity {

	/**
	 * Both location permissions are requested together under request code 1, which is the only
	 * code onRequestPermissionsResult handles itself.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	WebView webView;
	/**
	 * Assigned in onCreateOptionsMenu, so it stays null until the menu exists, and every use
	 * checks for null.
	 */
	MenuItem refreshItem;
	int unusedCounter = -1;

	private int unusedIndex = -1;
	private boolean externalLinks = false;
	/**
	 * Set and cleared by ArchiveWebViewClient; lets onCreateOptionsMenu start the loading
	 * animation when the menu is built after a page load has already begun.
	 */
	private boolean pageLoading = false;
	/**
	 * Nothing in this class assigns it, so as shown onCreate skips enabling geolocation and every
	 * geolocation prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomControlsEnabled = true;
	/**
	 * Holds the WebView's geolocation callback from the prompt until the runtime permission answer
	 * arrives; both fields must be non-null for onRequestPermissionsResult to answer it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by reflection, ignoring failures
	private void invokeWebViewMethod(String methodName) {
		// With no WebView nothing happens; each reflection failure, including an exception thrown
		// inside the invoked method, is swallowed, so pause and resume carry on.
		if (this.webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
				return;
			}
			catch (NoSuchMethodException t) {
				return;
			}
			catch (IllegalAccessException t) {
				return;
			}
			catch (InvocationTargetException t) {
				return;
			}
		}
	}

	/**
	 * Expanding the action view marks a load in progress; onPageFinished collapses it again.
	 */
	protected final void animateRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html95091_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static ParentChecker parentChecker = new ParentChecker();
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the single static ParentChecker shared by every instance of this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setToolbarTitle(R.string.Html95091_activity_title);

		// Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
		// onPageFinished, since getInstance fails if no instance was created.
		CookieSyncManager.createInstance(this);

		this.webView = ((WebView) findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new ArchiveChromeClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new ArchiveWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Builds a per-app path from the package name, for example "/data/data/" + package +
		// "/databases/".
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookie settings exist only from Lollipop on, hence the
		// version guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state is set only on releases newer than ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		this.webView.getSettings().setBuiltInZoomControls(this.zoomControlsEnabled);
		// Built-in zoom stays available while the on-screen zoom buttons are hidden, leaving pinch
		// gestures only.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomControlsEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomControlsEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomControlsEnabled);
		// Downloads are handed off: first an ACTION_VIEW intent with the URL and MIME type, then
		// IntentHelper.openUrl if no app matches, then a short toast if that also finds no app.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html95091.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openUrl(webView.getContext(), url);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigateTo = "";
		Intent navigateIntent = getIntent();
		if (navigateIntent != null) {
			navigateTo = navigateIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (paramBundle == null && navigateTo != null && !navigateTo.equals("")) {
			String data = "file:///android_asset/Html95091" + navigateTo;
			this.webView.loadUrl(data);
		} else if (paramBundle != null) {
			// Saved WebView state is restored when the activity is recreated.
			this.webView.restoreState(paramBundle);
		} else {
			this.webView.loadUrl(getString(R.string.Html95091_webview_content));
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	/**
	 * refreshItem is refreshed on each menu build so later animation calls reach the current item.
	 */
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, paramMenu);
		this.refreshItem = paramMenu.findItem(R.id.refresh);
		if (this.pageLoading) {
			animateRefreshItem();
		}
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's own history; only when it cannot go back does the
		// activity handle the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		if (paramMenuItem.getItemId() == R.id.refresh) {
			if (this.webView != null) {
				this.webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(paramMenuItem);
	}

	protected void onPause() {
		super.onPause();
		// Pauses and resumes the WebView through invokeWebViewMethod, and stops and restarts
		// cookie syncing, in step with the activity lifecycle.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any other request code, or no pending prompt, goes to the superclass unchanged.
		if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean granted = false;
		// Granted only if at least one result came back and all are granted; an empty array counts
		// as denied, and results of {GRANTED, DENIED} also give false.
		if (grantResults.length > 0) {
			granted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}
		// Passing false as the last argument keeps WebView from remembering the decision; clearing
		// the fields afterwards stops a later result from answering the same prompt twice.
		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used whenever a saved bundle exists.
		this.webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		private ArchiveChromeClient() {
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater updater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			updater.updateQuota(2L * estimatedDatabaseSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!Html95091.this.geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// Access is granted at once only when both fine and coarse permissions are already
			// held.
			if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95091.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html95091.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// Stored before any dialog or request so the asynchronous answer can find the
			// callback.
			Html95091.this.pendingGeoCallback = callback;
			Html95091.this.pendingGeoOrigin = origin;
			// When the system advises a rationale, a dialog explains first; otherwise permissions
			// are requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html95091.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html95091.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// OK starts the permission request, whose answer arrives in
						// onRequestPermissionsResult; Cancel and dismissing the dialog both deny
						// the origin.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html95091.this, locationPermissions, 1);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								return;
							default:
								return;
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder(Html95091.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, confirmListener)
						.setNegativeButton(android.R.string.cancel, confirmListener)
						.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						})
						.create().show();
				return;
			}
			ActivityCompat.requestPermissions(Html95091.this, locationPermissions, 1);
		}
	}

	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last navigation target this client dealt with; the about:blank branch of
		 * handleUrlOverride uses it to redo or reload that target.
		 */
		String lastUrl = "";

		private boolean launchIntentForUri(Uri uri, String scheme) {
			// Recorded before the launch attempt, so a failed launch is still remembered.
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html95091.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false when it should;
		 * checks run in order, so app links win over every scheme test.
		 */
		private boolean handleUrlOverride(WebView webView, Uri uri) {
			String scheme = uri.getScheme();
			String stringUri = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Html95091.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				startActivityWithAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// With externalLinks on, sms and smsto skip this branch and reach the external-link
			// handling below.
			if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) { startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured); return true; }
			if ("geo".equals(scheme)) { startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location); return true; }
			if ("market".equals(scheme)) { startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link); return true; }
			if ("vnd.youtube".equals(scheme)) { startActivityWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url); return true; }
			if (externalLinks) {
				Uri nativeUrl = null;
				String nativeUrlString = null;
				try {
					// Inside the external branch, URIs that UriUtils says belong in the WebView
					// still load in place; the rest go out through IntentHelper.openUrl.
					if (UriUtils.shouldLoadInWebView(uri)) {
						this.lastUrl = stringUri;
						return false;
					}
					nativeUrl = IntentFactory.toExternalUri(uri);
					nativeUrlString = nativeUrl.toString();
					try {
						IntentHelper.openUrl(webView.getContext(), nativeUrlString);
					} catch (ActivityNotFoundException ex) {
						Context context = getApplicationContext();
						int resId = R.string.no_app_found_to_open_url;
						Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = nativeUrlString;
					return true;
				} catch (Exception e) {
					if (UriUtils.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
					}
					else {
						String urlString;
						if (nativeUrl != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(nativeUrl) }), Toast.LENGTH_SHORT).show();

							this.lastUrl = nativeUrlString;
							return true;
						} else {
							urlString = UriUtils.toDisplayString(uri);
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[] { urlString }), Toast.LENGTH_SHORT).show();
						}
					}

					this.lastUrl = stringUri;
					return true;
				}
			}
				// This asset URL is always left to the WebView.
				if ("file:///android_asset/webkit/".equals(stringUri)) {
			    	return false;
			    }
				else if ("about:blank".equalsIgnoreCase(stringUri)) {
				Uri lastUri = Uri.parse(this.lastUrl);
				String lastScheme = (lastUri != null) ? lastUri.getScheme() : null;
				boolean trickleDown =
				(("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) ||
				 ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)));
				if (trickleDown) {
					handleUrlOverride(webView, lastUri);
					return true;
				}
				else {
					webView.loadUrl(this.lastUrl);
					return true;
				}
				} else {
				// Any remaining URI is recorded and loaded normally by the WebView.
				this.lastUrl = stringUri;
				return false;
			}
		}

		/**
		 * Records the URI before trying; a resIdError of 0 suppresses the toast. Callers ignore
		 * the false result and still report the URL as handled.
		 */
		private boolean startActivityWithAction(String action, Uri uri, int resIdError) {
			this.lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			}
			catch (Exception localException) {
				if (resIdError != 0) {
					Toast.makeText(getApplicationContext(), resIdError, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			// Clearing the flag and collapsing the refresh item stops the loading indicator;
			// cookies are then flushed to storage after each page.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			animateRefreshItem();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
			return super.shouldInterceptRequest(webView, url);
		}

		/**
		 * Used on API 24 and later; older releases call the String overload below, and both feed
		 * handleUrlOverride.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrlOverride(webView, uri);
		}

		public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is consumed so the WebView loads nothing, and lastUrl takes that
			// value.
			if ((url == null) || (url.equals(""))) {
				this.lastUrl = url;
				return true;
			}

	        Uri uri = Uri.parse(url);
	        return handleUrlOverride(webView, uri);
		}
	}
}
