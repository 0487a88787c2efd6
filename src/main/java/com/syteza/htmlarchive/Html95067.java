package com.syteza.htmlarchive;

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

public class Html95067 extends AndromoActivity
{
	/* Location permission stuff */
	private static final int PERMISSION_LOCATION_REQUEST_CODE = 1;
	/**
	 * Both permissions are requested together, and the result handler requires every one of them
	 * to be granted.
	 */
	private static String[] locationPermissions = new String[]
			{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	WebView webView;
	MenuItem refreshItem;

	int defaultIndex = -1;
	private int pendingIndex = -1;
	
	/* Options */
    private boolean useExternalHandler = false;
    
    /* Checks whether the parent activity can be reached */
    private static ParentChecker parentChecker = new ParentChecker();

    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public WebView method with no arguments by name and calls it. A null web view, a
     * missing method or an exception thrown by the call are all skipped silently.
     */
    private void callWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
            {
                // Do nothing - the method is not available on this platform version
            }
        }
    }

    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public void onBackPressed()
	{
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html95067_activity_title);

		/* Create the cookie sync manager */
        CookieSyncManager.createInstance(this);

		/* Make sure to associate the web view */
		webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        // Geolocation is switched on in the settings only when the flag is set at this point. The
        // chrome client checks the same flag again for each prompt.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        /* Initialize the web view */
		webView.setWebViewClient(new PageWebViewClient());

		/* Figure out some settings */
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, e.g. "/data/data/" + package +
		// "/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie settings exist only from API 21, so older
		// devices skip them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugin state exists only from API 8.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// One flag drives zoom, overview mode and wide viewport together. The on-screen zoom
		// buttons stay hidden either way, so zooming is by pinch only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		/* Start downloads with the "Browser" */
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				/* Create the intent */
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The download is offered first with its MIME type. If no activity accepts that,
				// the URL is opened without a type.
				intent.setDataAndType(Uri.parse(url), mimetype);

				try
				{
                    /* See if we can handle the link */
					startActivity(intent);
				}
				catch(android.content.ActivityNotFoundException e)
				{
					/* Fall back to opening the URL without a MIME type */
                    try
                    {
                        IntentHelper.openUrl(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
				}
			}
		});

		/* Make sure we have content */
		String webContent = "";

		/* Try to get page */
		Intent i = getIntent();
		if (i != null)
		{
			// The extra may be absent, which gives null. The check below treats null the same as
			// empty.
			webContent = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
		}

		/* Load current HTML doc if requested */
		if (savedInstanceState == null && webContent != null && !webContent.equals(""))
		{
			/* Load the content */
			webContent = "file:///android_asset/Html95067" + webContent;
			webView.loadUrl(webContent);
		}
		else if (savedInstanceState != null)
        {
            // Order of precedence: saved state on recreation, then a page named in the intent, then
            // the configured default content.
            webView.restoreState(savedInstanceState);
        }
		else
		{
			/* Load whatever has been defined in settings */
			webView.loadUrl(getString(R.string.Html95067_webview_content));
		}

        /* Set up ad loading */
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The menu can be created after a page has started loading, so the animation is started
        // here if a load is already in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            startRefreshAnimation();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        /* Set up ad loading */
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    private final class PageWebViewClient extends WebViewClient
	{
        String lastUrl = "";

        public final void onLoadResource(WebView view, String url)
        {
        }

        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are written to storage once each page finishes loading.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Runs before the menu exists on the first load. startRefreshAnimation ignores a null
            // item, and onCreateOptionsMenu picks up the flag later.
            pageLoading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
        	return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The API 24 overload passes the request's URI to the same handler as the string
            // overload.
            return handleUri(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            /* Make sure we have a URL */
            if (url != null && !url.equals(""))
            {
                return handleUri(view, Uri.parse(url));
            }

            // A null or empty URL is consumed without loading anything, and lastUrl takes that
            // value.
            lastUrl = url;
            return true;
        }

        /* Try to resolve the URI ourselves before letting the web view load it */
        private boolean handleUri(WebView view, Uri uri)
        {
            /* Get the scheme and the full URL */
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            /* See if this is an internal link */
            if (UriUtils.isAppLink(uri))
            {
                // Internal links always return true, even when opening fails. The user sees a
                // toast instead.
                if (!IntentHelper.openAppLink(Html95067.this, uri))
                {
                    /* Show an alert that something went wrong */
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                /* Open the dialer */
                launchIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                // Returns true whatever the launch result, so the web view never tries to load a
                // dial URI.
                return true;
            }
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                // Reached only when no external handler is used. Otherwise sms and smsto links go
                // through the external handler branch.
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                openExternalUri(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                // Checked before the external handler branch, so mail, map, market and YouTube
                // links use their own intents in either mode.
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler)
            {
                /* The URI to hand to an external app */
                Uri externalUri = null;

                // When an external handler is used, web view URIs are loaded in place. Everything
                // else is converted and opened outside. Every path in the catch block returns
                // true, so a failure never falls back to loading in the web view.
                try
                {
                    /* See if the web view should load this URI itself */
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = urlString;
                        return false;
                    }

                    /* Create an external URI from the URI */
                    externalUri = IntentFactory.toExternalUri(uri);
                    String external = externalUri.toString();

                    try
                    {
                        /* Launch the URI */
                        IntentHelper.openUrl(view.getContext(), external);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        /* Show an alert that nothing was found to respond */
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = external;
                    return true;
                }
                catch (Exception ignored)
                {
                    /* See if this is a URI for the web view */
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        /* Show an alert that nothing was found */
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        /* See if we know what URL we're trying to open */
                        if (externalUri != null)
                        {
                            /* Show an alert that nothing was found */
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();

                            lastUrl = externalUri.toString();
                            return true;
                        }
                        else
                        {
                            /* Show an alert that nothing was found */
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }

                    lastUrl = urlString;
                    return true;
                }
            }
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				/* Let the web view load this asset page itself */
				return false;
			}
            else if ("about:blank".equalsIgnoreCase(urlString))
            {
                /* Get the last potential URI */
                Uri last = Uri.parse(lastUrl);

                /* Make sure the last URI is the one we are actually trying to launch */
                boolean launchLastUri = false;
                if (last != null)
                {
                    /* Make sure the last scheme is a supported one */
                    String lastScheme = last.getScheme();
                    // Only the listed schemes are dispatched again. None of them can reach the
                    // about:blank branch, so the call below recurses at most one level. Any other
                    // last URL is reloaded in the web view.
                    launchLastUri = "andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme);
                }

                if (launchLastUri)
                {
                    /* Launch the last URI */
                    handleUri(view, last);
                }
                else
                {
                    /* Try to load again */
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Any URI not matched above is recorded and left to the web view to load.
            lastUrl = urlString;
            return false;
        }

        private boolean launchIntentForUri(String intentAction, Uri intentUri, int errorMessage)
        {
            // The URI is recorded before the launch is tried, so a failed launch still leaves it
            // as lastUrl for the about:blank branch.
            lastUrl = intentUri.toString();

            try
            {
                Intent intent = new Intent(intentAction, intentUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                // Passing 0 as the message suppresses the toast.
                if (errorMessage != 0)
                {
                    /* Toast that we had a failure */
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /* Opens the URI with an intent built for its scheme */
        private boolean openExternalUri(Uri intentUri, String scheme)
        {
            // Recorded before the launch for the same reason as in launchIntentForUri.
            lastUrl = intentUri.toString();

            try
            {
                Intent intent = IntentHelper.createIntent(intentUri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                /* Show an alert that nothing was found */
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
	}

    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Each time a database outgrows its quota, the new quota is twice the estimated size,
            // so an estimate of 3 MB allows 6 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            /* Do not provide geo location if we have not enabled it */
            if (!geolocationEnabled)
            {
                /* Notify the callback that we will not provide a location */
                callback.invoke(origin, false, false);
            }
            /* Check for the fine and coarse location permissions */
            else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95067.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html95067.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                /* Notify the callback that we will provide a location */
                callback.invoke(origin, true, false);
            }
            else
            {
                /* Store the pending details until we have a valid location */
                Html95067.this.pendingGeoCallback = callback;
                // Only one prompt is held at a time. A second prompt that arrives before the
                // result replaces the stored callback and origin.
                Html95067.this.pendingGeoOrigin = origin;

                /* Check to see if the user previously denied our location permission */
                boolean fspr = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html95067.this, Manifest.permission.ACCESS_FINE_LOCATION);
                boolean cspr = android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html95067.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // The system request is made directly only when neither permission needs a
                // rationale. If either does, the explanation dialog runs first, and its positive
                // button makes the same request.
                if (!fspr && !cspr)
                {
                    /* Request the location permission */
                    android.support.v4.app.ActivityCompat.requestPermissions(Html95067.this, locationPermissions, PERMISSION_LOCATION_REQUEST_CODE);
                }
                else
                {
                    /* Create a listener for the positive button which requests the location permission */
                    DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Buttons other than positive and negative do nothing here. Cancelling
                            // the dialog is handled by the cancel listener below.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    /* Request the location permission */
                                    android.support.v4.app.ActivityCompat.requestPermissions(Html95067.this, locationPermissions, PERMISSION_LOCATION_REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    /* Notify the callback that we will not provide a location */
                                    Html95067.this.pendingGeoCallback.invoke(Html95067.this.pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    /* Create a listener to handle the cancellation of the location permission dialog */
                    DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            /* Notify the callback that we will not provide a location */
                            Html95067.this.pendingGeoCallback.invoke(Html95067.this.pendingGeoOrigin, false, false);
                        }
                    };

                    /* Create and display an alert dialog explaining why we need
                     * the location permission
                     */
                    String message = getString(R.string.location_permission_request);
                    new android.support.v7.app.AlertDialog.Builder(Html95067.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, requestPermissionListener)
                            .setNegativeButton(android.R.string.cancel, requestPermissionListener)
                            .setOnCancelListener(dialogCancelListener)
                            .create()
                            .show();
                }
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        /* Check to see why we got called back */
        if (requestCode == PERMISSION_LOCATION_REQUEST_CODE &&
                this.pendingGeoCallback != null && this.pendingGeoOrigin != null)
        {
            /* Figure out if the permission was granted or not */
            boolean auth = false;
            // An empty result array leaves auth false. Otherwise every entry must be granted, so
            // [GRANTED, DENIED] gives false.
            if (grantResults.length > 0)
            {
                auth = true;
                for (int grantResult : grantResults)
                {
                    auth = auth && (grantResult == PackageManager.PERMISSION_GRANTED);
                }
            }

            /* Invoke the callback to let the web page know */
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, auth, false);

            /* Clear out the pending values */
            this.pendingGeoCallback = null;
            // Cleared so that a later result with this request code goes to super and does not
            // answer a prompt a second time.
            this.pendingGeoOrigin = null;
        }
        else
        {
            /* Very likely a default handler */
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void setContentView()
    {
        /* Load the default layout */
        setContentView(R.layout.webview_main);
    }

    protected boolean isToolbarEnabled()
    {
        /* The toolbar is always enabled */
        return true;
    }

    protected boolean isParentReachable()
    {
        /* Ask the parent checker whether the parent can be reached */
        return parentChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() { return false; }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onResume()
    {
        super.onResume();
        // Resolved by reflection, so platform versions without this method simply skip it.
        callWebViewMethod("onResume");

        /* Ensure that cookies are sync'd */
        CookieSyncManager.getInstance().startSync();
    }

    protected void onPause()
    {
        super.onPause();
        // Cookie syncing stops after the web view is paused and restarts in onResume.
        callWebViewMethod("onPause");

        /* Ensure that cookies are sync'd */
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Saves the web view history so that onCreate can restore it when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        /* Save the web view state */
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the web view history first. Only when there is no history left does
        // the key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                /* Reload */
                if (webView != null)
                {
                    webView.reload();
                }

                // The refresh item is consumed even when there is no web view to reload.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
