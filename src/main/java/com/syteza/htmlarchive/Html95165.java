/*
 * Shows HTML content in a WebView inside a toolbar activity with an ad area, sends links to other
 * apps according to their URI scheme, and answers location requests from pages. onCreate sets up
 * the WebView, installs HtmlViewClient and HtmlChromeClient, and picks the first page from the
 * launching intent, the saved state or a string resource. HtmlViewClient.handleUrlLoading decides
 * for each URL whether the WebView loads it (false) or it is handled here (true), and remembers
 * URLs in lastUrl. The loading flag and refreshMenuItem are shared between page callbacks and the
 * options menu to drive the refresh indicator. A page's location prompt is held in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or a dialog answers it.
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

public class Html95165 extends AndromoActivity {

    /**
     * Both permissions are requested together under request code 1. onRequestPermissionsResult
     * treats the request as granted only when every returned result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so every instance shares it; isParentReachable is the only place it is used.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();


    /**
     * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
     * depend on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that. This is
     * why startRefreshAnimation and onPageFinished check it.
     */
    MenuItem refreshMenuItem;
    int lastIndex = -1;

    private int pendingRequest = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrlLoading and reach the
     * external branch, and ordinary URLs open outside the WebView unless
     * UriUtils.shouldLoadInWebView accepts them. It starts false and no code in this class assigns
     * it.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished. It lets onCreateOptionsMenu start the refresh
     * animation when the menu is created during a load.
     */
    private boolean loading = false;

    /**
     * While false, onGeolocationPermissionsShowPrompt denies every origin at once and onCreate
     * leaves WebView geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * onCreate applies this single value to built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while a runtime permission request or rationale
     * dialog is pending. onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. If the
     * method is missing, not accessible or throws, the exception is swallowed and nothing happens.
     * onPause and onResume use it.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

    private final class HtmlViewClient extends WebViewClient
    {
        /**
         * Starts empty. Holds the last URL that was loaded or handed off, which the about:blank
         * branch re-dispatches or reloads.
         */
        String lastUrl = "";

        /**
         * Stores the URI in lastUrl before trying, so lastUrl changes even when the launch fails.
         * Any exception from IntentHelper.createIntent or startActivity gives false plus a generic
         * no-app toast; the sms caller ignores the result.
         */
        private boolean launchActivityForUri(Uri uri, String exceptionMessage)
        {
            boolean result = true;

            lastUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(uri, exceptionMessage);
                Html95165.this.startActivity(intent);
            }
            catch (Exception e)
            {
                result = false;
                Toast.makeText(Html95165.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Follows the same pattern as launchActivityForUri but builds a plain Intent from the
         * given action. A messageId of 0 suppresses the failure toast.
         */
        private boolean openUriWithIntent(String action, Uri uri, int messageId)
        {
            boolean result = true;

            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                Html95165.this.startActivity(intent);
            }
            catch (Exception e1)
            {
                result = false;

                if (messageId != 0)
                {
                    Toast.makeText(Html95165.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        private boolean handleUrlLoading(WebView view, Uri uri)
        {
            String urlString = uri.toString();
            String uriScheme = uri.getScheme();

            // App links are checked before any scheme. A failed open shows a toast naming the link
            // but still returns true, so the WebView never loads it.
            if (UriUtils.isAppLink(uri))
            {
                String targetPackage = null;
                if (!IntentHelper.openAppLink(Html95165.this, uri))
                {
                    targetPackage = UriUtils.toDisplayString(uri);
                    Toast.makeText(Html95165.this.getApplicationContext(), Html95165.this.getString(R.string.failed_to_open_url, targetPackage), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(uriScheme))
            {
                openUriWithIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(uriScheme) || "smsto".equals(uriScheme)))
            {
                launchActivityForUri(IntentFactory.prepareUri(uri, 5432), uriScheme);
                return true;
            }
            else if ("mailto".equals(uriScheme))
            {
                openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(uriScheme))
            {
                openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(uriScheme))
            {
                openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(uriScheme))
            {
                openUriWithIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally)
            {
                Uri viewUri = null;
                String url = null;
                try
                {
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = urlString;
                        return false;
                    }
                    else
                    {
                        viewUri = IntentFactory.toExternalUri(uri);
                        url = viewUri.toString();
                    }

                    try
                    {
                        IntentHelper.openUrl(view.getContext(), url);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(Html95165.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                }
                catch (Exception e)
                {
                    String targetPackage = null;
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        targetPackage = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
                    }
                    else if (viewUri != null)
                    {
                        Toast.makeText(Html95165.this.getApplicationContext(), Html95165.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(viewUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    else
                    {
                        targetPackage = UriUtils.toDisplayString(uri);
                    }
                    Toast.makeText(Html95165.this.getApplicationContext(), Html95165.this.getString(R.string.failed_to_open_url, targetPackage), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }

                return true;
            }
            else if ("file:///android_asset/webkit/".equals(urlString))
            {
                return false;
            }
            else if (!"about:blank".equalsIgnoreCase(urlString))
            {
                lastUrl = urlString;
                return false;
            }
            else
            {
                // A blank page: handle the previous URL again instead
                Uri lastUri = Uri.parse(lastUrl);
                // Schemes that match the special branches above, plus andromo, are re-dispatched
                // through a recursive call whose result is ignored. Because the last scheme is not
                // blank, the recursive call takes an earlier branch instead of coming back here.
                boolean handleLastUrl = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    handleLastUrl = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme)
                            ;
                }
                if (handleLastUrl)
                {
                    handleUrlLoading(view, lastUri);
                    return true;
                }
                // Reloading the last URL and returning true keeps the blank page itself from
                // loading.
                view.loadUrl(lastUrl);
                return true;
            }
        }

        private HtmlViewClient()
        {
            super();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Clears loading, stops the refresh indicator by collapsing the item's action view, and
         * writes cookies out through CookieSyncManager, whose instance onCreate creates.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Setting loading here lets a menu created later pick up the animation.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        /**
         * This overload runs on API 24 and later. Both overloads pass their URI to
         * handleUrlLoading.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is consumed without loading anything, and that value is stored
            // in lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlLoading(view, uri);
        }

    }

    private final class HtmlChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size regardless of totalQuota; for example, an estimate
            // of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * Denies when geolocation is disabled and allows when both runtime permissions are already
         * held. Otherwise it holds the callback and either asks for the permissions directly or
         * shows a rationale dialog first. The retain flag is always false, so the WebView does not
         * remember the answer.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (!Html95165.this.geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            if (ContextCompat.checkSelfPermission(Html95165.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(Html95165.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            )
            {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before asking, so onRequestPermissionsResult or the dialog handlers can
            // answer the page later.
            Html95165.this.pendingGeoCallback = callback;
            Html95165.this.pendingGeoOrigin = origin;

            // The rationale dialog appears only when the system says a rationale should be shown
            // for either permission; otherwise the request goes straight out.
            boolean requestPermissions =
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html95165.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html95165.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (requestPermissions)
            {
                // onRequestPermissionsResult matches on request code 1.
                ActivityCompat.requestPermissions(Html95165.this, locationPermissions, 1);
                return;
            }

            String permissionRequestMessage = Html95165.this.getString(R.string.location_permission_request);
            // Cancel denies at once. OK sends the same permission request as above, whose result
            // arrives in onRequestPermissionsResult.
            DialogInterface.OnClickListener permissionRequestHandler = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html95165.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
            // Dismissing the dialog without pressing a button also counts as a denial.
            DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
            new android.support.v7.app.AlertDialog.Builder(Html95165.this)
                    .setMessage(permissionRequestMessage)
                    .setPositiveButton(android.R.string.ok, permissionRequestHandler)
                    .setNegativeButton(android.R.string.cancel, permissionRequestHandler)
                    .setOnCancelListener(cancelHandler)
                    .create()
                    .show();

        }
    }

    /**
     * Expands the refresh item's action view as the loading indicator. It does nothing until
     * onCreateOptionsMenu has stored the item.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html95165_activity_title);

        // Must run before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

    	webView = (WebView) findViewById(R.id.webView1);
    	webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
    	webView.setWebViewClient(new HtmlViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, for example
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only above API level 7 (ECLAIR_MR1).
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers a download first to an app that can view its URL and MIME type. If no app
        // matches, it falls back to IntentHelper.openUrl, and if that also finds nothing it shows
        // a toast.
        webView.setDownloadListener(new DownloadListener()
									{
										@Override
										public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
										{
											Intent i = new Intent(Intent.ACTION_VIEW);
											i.setDataAndType(Uri.parse(url), mimetype);
											try {
												startActivity(i);
											}
											catch (ActivityNotFoundException ae)
											{
												try
												{
													IntentHelper.openUrl(Html95165.this.webView.getContext(), url);
												}
												catch (ActivityNotFoundException e)
												{
													Toast.makeText(Html95165.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
												}
											}
										}
									}
        );

        String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}
		if (savedInstanceState == null && navigationPage != null && !navigationPage.equals(""))
		{
			navigationPage = "file:///android_asset/Html95165" + navigationPage;
			webView.loadUrl(navigationPage);
		}
		else if (savedInstanceState != null)
		{
	        // The WebView history saved in onSaveInstanceState is restored when the activity is
	        // recreated.
	        webView.restoreState(savedInstanceState);				
		}
		else {
	    	webView.loadUrl(getString(R.string.Html95165_webview_content));
		}

	    // Puts an ad in contentAdLayout; onDelayedAdLoad repeats the same call.
	    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is stored for the page callbacks. If a page is already loading, the animation
        // starts now because onPageStarted ran before the item existed.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            startRefreshAnimation();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

	    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history, and the activity handles it only when no
		// history is left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Only the refresh item is handled here. reload triggers onPageStarted, which restarts the
        // animation.
        if (item.getItemId() != R.id.refresh)
		{
			return super.onOptionsItemSelected(item);
		}

        if (webView != null)
        {
            webView.reload();
        }

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pauses the WebView and cookie syncing while the activity is in the background; onResume
		// reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionArray, int[] grantResults)
	{
		// Handles only request code 1 while a geolocation request is held; every other result goes
		// to the superclass.
		if (requestCode == 1
			&&
			(pendingGeoCallback != null)
			&&
			(pendingGeoOrigin != null)
		)
		{
			// Granted needs at least one result and all of them granted. An empty array, as from
			// an interrupted request, counts as a denial, and {GRANTED, DENIED} also gives false.
			boolean granted = grantResults.length > 0;
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Clearing both fields keeps a later result from answering the same callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissionArray, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Writes the WebView history into the bundle, which onCreate restores with restoreState.
	    webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html95165_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// A fixed type label for analytics, unlike the title, which comes from a resource.
		return "HTML Archive";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
        // The answer comes from the shared ParentChecker with the fixed argument "material".
        return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout whose webView1 and contentAdLayout views onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
