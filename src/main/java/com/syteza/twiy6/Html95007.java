/*
 * Shows pages bundled under the Html95007 asset folder in a WebView, and hands links with special
 * schemes to other apps. onCreate configures the WebView, attaches a chrome client for storage
 * quota and geolocation prompts and a view client for link routing, then restores saved state or
 * loads a page chosen by an intent extra. The view client records the last URL it acted on in
 * lastUrl, so a later about:blank navigation can replay or reload it. A geolocation prompt that
 * needs a runtime permission parks its callback and origin in fields, which
 * onRequestPermissionsResult answers for request code 1. Page start and finish events drive
 * pageLoading and the refresh item's action view.
 */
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
import java.net.URI;
import java.net.URISyntaxException;
import com.syteza.htmlarchive.*;

public class Html95007 extends AndromoActivity {
  /**
   * Both location permissions are requested together under request code 1, and the grant is
   * accepted only if every returned result is granted.
   */
  private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  int lastResultCode = -1;
  private int pendingState = -1;
  WebView webView;
  /**
   * When true, handleUrlOverride sends URLs that UriUtils does not keep in the WebView out through
   * IntentFactory.toExternalUri. While it stays false, sms and smsto links go through openUriInApp
   * instead.
   */
  private boolean externalSchemesEnabled = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because a
   * page can start loading before the menu, and so the refresh item, exists.
   */
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handling in
   * ArchiveChromeClient. While false, every page request for location is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * Feeds five WebView settings in onCreate, so built-in zoom, zoom support, overview mode and
   * wide viewport are switched on or off together.
   */
  private boolean zoomEnabled = true;
  /**
   * Set together with pendingGeoOrigin while a location permission request is pending.
   * onRequestPermissionsResult handles a result only when both are non-null.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Null until onCreateOptionsMenu runs, so every use checks it first.
   */
  MenuItem refreshMenuItem;

  // Checks that a file URL points inside the Html95007 asset folder.
  private static boolean isArchiveAssetUrl(String url)
  {
    // Only the path component is examined. A URL whose path cannot be read is treated as outside
    // the folder.
    String path = Uri.parse(url).getPath();
    if (path == null)
      return false;
    try {
      // Normalizing removes dot segments, so "/android_asset/Html95007/../secret" becomes
      // "/android_asset/secret" and then fails the prefix test. A path the URI constructor rejects
      // lands in the catch and also counts as outside.
      String normalized = new URI(null, null, path, null).normalize().getPath();
      // The prefix ends with a slash, so a neighbouring folder such as
      // "/android_asset/Html950070/x" does not match.
      return (normalized != null) && normalized.startsWith("/android_asset/Html95007/");
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }

  // Calls a no-argument WebView method by reflection; failures are ignored.
  private void invokeWebViewMethod(String name)
  {
    // The method is looked up by name among WebView's public no-argument methods. If the WebView
    // is null, the method is missing or the call throws, nothing happens and the caller carries
    // on.
    if (this.webView != null)
      try {
        WebView.class.getMethod(name, new Class[0]).invoke(this.webView, new Object[0]);
      }
      catch (NoSuchMethodException e)
      {
      }
      catch (IllegalAccessException e)
      {
      }
      catch (InvocationTargetException e)
      {
      }
  }

  protected final void startRefreshAnimation()
  {
    // Expanding the action view serves as the loading indicator. Before the menu exists this does
    // nothing, and onCreateOptionsMenu starts it later if a load is still running.
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html95007_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Html95007_activity_title);
    // The cookie sync manager is created here because onPause, onResume and onPageFinished all
    // call CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    // Both clients are attached before any loadUrl or restoreState below, so the first navigation
    // already goes through them.
    this.webView.setWebChromeClient(new ArchiveChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }

    this.webView.setWebViewClient(new ArchiveWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and per-WebView third-party cookie acceptance are only available from
    // Lollipop.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener()
    {
      // Asks another app to view the download URL with its MIME type. If no app accepts it,
      // IntentHelper.openUrl is tried, and if that also finds no app, a toast is shown.
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        localIntent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Html95007.this.startActivity(localIntent);
        }
        catch (ActivityNotFoundException e)
        {
          try
          {
            IntentHelper.openUrl(Html95007.this.webView.getContext(), url);
          }
          catch (ActivityNotFoundException e2)
          {
            Toast.makeText(Html95007.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    String page = "";
    Intent localIntent = getIntent();
    if (localIntent != null)
      page = localIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");

    // Saved state takes priority over the extra. With no saved state and a missing or empty extra,
    // the default page resource is loaded.
    if (paramBundle != null || (page == null) || (page.equals("")))
      if (paramBundle != null)
        this.webView.restoreState(paramBundle);
      else
        this.webView.loadUrl(getString(R.string.Html95007_webview_content));
    else {
      String pageUrl = "file:///android_asset/Html95007" + page;
      if (isArchiveAssetUrl(pageUrl))
        this.webView.loadUrl(pageUrl);
      else
        this.webView.loadUrl(getString(R.string.Html95007_webview_content));
    }

    // The same placement is loaded again from onDelayedAdLoad.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, paramMenu);
    this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
    // onPageStarted may already have fired before the refresh item existed, so the indicator is
    // started here for a load that is in progress.
    if (this.pageLoading)
      startRefreshAnimation();
    return super.onCreateOptionsMenu(paramMenu);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  protected void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back first walks the WebView's history. Only when no earlier page exists does the key reach
    // the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == R.id.refresh)
    {
      if (this.webView != null) {
        this.webView.reload();
      }
      // Consumes the refresh selection even when there is no WebView to reload.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  protected void onPause()
  {
    super.onPause();
    // The WebView is paused before cookie syncing stops. onResume reverses both steps.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Results with another code, or arriving without a parked callback and origin, are passed to
    // the superclass untouched.
    if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    boolean permGranted = true;
    if (grantResults.length > 0)
    {
      for (int permResult : grantResults)
      {
        if (permResult != PackageManager.PERMISSION_GRANTED)
        {
          permGranted = false;
          break;
        }
      }
    }
    else
    {
      // An empty results array counts as a denial, as happens when the request is interrupted.
      permGranted = false;
    }
    // The answer is not retained, so the page will prompt again next time. Clearing both fields
    // afterwards keeps a later result from reusing this callback.
    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, permGranted, false);
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }

  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // The WebView history is saved into the same bundle that onCreate hands to restoreState.
    this.webView.saveState(paramBundle);
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onStop()
  {
    super.onStop();
  }

  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }

  private final class ArchiveChromeClient extends WebChromeClient
  {
    private ArchiveChromeClient()
    {
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size. For example, an estimate of 5 MB gives a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
    {
      if (Html95007.this.geolocationEnabled)
      {
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html95007.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html95007.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
          // Both location permissions are already held, so the origin is allowed at once without
          // being retained.
          callback.invoke(origin, true, false);
        }
        else
        {
          // The callback is parked so it can be answered later, either from the dialog below or
          // from onRequestPermissionsResult.
          Html95007.this.pendingGeoCallback = callback;
          Html95007.this.pendingGeoOrigin = origin;
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html95007.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Html95007.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
          {
            // Explain why location is needed before asking again
            String message = Html95007.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
            {
              public final void onClick(DialogInterface dialogInterface, int which)
              {
                switch (which)
                {
                // OK starts the system request, whose result arrives in
                // onRequestPermissionsResult. Cancel and a dismissed dialog both deny the parked
                // callback directly.
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html95007.this, Html95007.locationPermissions, 1);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  Html95007.this.pendingGeoCallback.invoke(Html95007.this.pendingGeoOrigin, false, false);
                  break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              public final void onCancel(DialogInterface dialogInterface)
              {
                Html95007.this.pendingGeoCallback.invoke(Html95007.this.pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html95007.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
          }
          else
          {
            ActivityCompat.requestPermissions(Html95007.this, Html95007.locationPermissions, 1);
          }
        }
      }
      else
        callback.invoke(origin, false, false);
    }
  }

  private final class ArchiveWebViewClient extends WebViewClient
  {
    /**
     * Starts empty. Each branch of handleUrlOverride that acts on a URL records what it acted on,
     * which is the converted URI where the scheme was rewritten.
     */
    String lastUrl = "";

    private ArchiveWebViewClient()
    {
    }

    private boolean openUriInApp(Uri paramUri, String scheme)
    {
      // The URI is recorded before the launch, so it is kept even when no app accepts it.
      this.lastUrl = paramUri.toString();
      try
      {
        Html95007.this.startActivity(IntentHelper.createIntent(paramUri, scheme));
        return true;
      }
      catch (Exception localException)
      {
        Toast.makeText(Html95007.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    private boolean handleUrlOverride(WebView paramWebView, Uri paramUri)
    {
      // Returns true when the navigation is handled here and the WebView should stay where it is,
      // and false to let the WebView load the URL. The checks run in order: app links, tel, sms or
      // smsto (only while externalSchemesEnabled is false), mailto, geo, market and vnd.youtube,
      // then the external branch, the webkit asset page, about:blank, and finally an ordinary
      // load.
      String scheme = paramUri.getScheme();
      String url = paramUri.toString();
      if (UriUtils.isAppLink(paramUri))
      {
        if (!IntentHelper.openAppLink(Html95007.this, paramUri))
        {
          Toast.makeText(Html95007.this.getApplicationContext(), Html95007.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(paramUri) }), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = paramUri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // A tel link is first converted to a dial URI and then opened with ACTION_DIAL, which
        // shows the dialer without placing the call.
        startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(paramUri), 5432), R.string.dialer_not_available);
        return true;
      }

      if ((!Html95007.this.externalSchemesEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        openUriInApp(IntentFactory.prepareUri(paramUri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(paramUri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(paramUri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(paramUri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(paramUri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      if (Html95007.this.externalSchemesEnabled)
      {
        String externalUrl = null;
        Uri localUri = null;
        try
        {
          // URLs that UriUtils keeps in the WebView are recorded and loaded normally. All others
          // are converted and opened in another app.
          if (UriUtils.shouldLoadInWebView(paramUri))
          {
            this.lastUrl = url;
            return false;
          }
          else {
            localUri = IntentFactory.toExternalUri(paramUri);
            externalUrl = localUri.toString();
          }
          try
          {
            IntentHelper.openUrl(paramWebView.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(Html95007.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = externalUrl;
          return true;
        }
        catch (Exception localException1)
        {
          // Which toast appears depends on how far the conversion got. Once a converted URI
          // exists, that URI is shown and recorded. Otherwise the original URL is recorded below.
          if (UriUtils.shouldLoadInWebView(paramUri)) {
            Toast.makeText(Html95007.this.getApplicationContext(), Html95007.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(paramUri)) }), Toast.LENGTH_SHORT).show();
          }
          else if (localUri != null)
          {
            Toast.makeText(Html95007.this.getApplicationContext(), Html95007.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(localUri) }), Toast.LENGTH_SHORT).show();
            this.lastUrl = externalUrl;
            return true;
          } else {
            Toast.makeText(Html95007.this.getApplicationContext(), Html95007.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(paramUri) }), Toast.LENGTH_SHORT).show();
          }
        }
        this.lastUrl = url;
        return true;
      }
      // This asset page is loaded by the WebView without changing lastUrl.
      if ("file:///android_asset/webkit/".equals(url))
      {
        return false;
      }if ("about:blank".equalsIgnoreCase(url))
      {
        // A blank page after a special-scheme link: replay that link, otherwise reload the last URL
        Uri localUri = Uri.parse(this.lastUrl);
        // A blank page after a special-scheme link runs that link again. For example, after a
        // mailto link lastUrl holds the converted mailto URI, so it goes back through
        // handleUrlOverride. An ordinary http lastUrl is simply reloaded instead of showing the
        // blank page.
        boolean restoreOverride = false;
        String lastScheme = null;
        if (localUri != null)
        {
          lastScheme = localUri.getScheme();
          restoreOverride = ("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme));
        }
        if (restoreOverride)
        {
          handleUrlOverride(paramWebView, localUri);
          return true;
        }
        paramWebView.loadUrl(this.lastUrl);
        return true;
      }
      // Any other URL is recorded and left for the WebView to load.
      this.lastUrl = url;
      return false;
    }

    private boolean startActionIntent(String action, Uri paramUri, int messageId)
    {
      // Records the URI, then launches an intent with the given action. On failure it shows the
      // message unless messageId is 0, and returns whether an activity was started.
      this.lastUrl = paramUri.toString();
      try
      {
        Html95007.this.startActivity(new Intent(action, paramUri));
        return true;
      }
      catch (Exception localException)
      {
        if (messageId != 0)
          Toast.makeText(Html95007.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    public final void onLoadResource(WebView view, String url)
    {
    }

    public final void onPageFinished(WebView view, String url)
    {
      // Clears the loading flag, collapses the refresh indicator and flushes cookies to storage
      // once each page completes.
      Html95007.this.pageLoading = false;
      if (Html95007.this.refreshMenuItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(Html95007.this.refreshMenuItem);
      CookieSyncManager.getInstance().sync();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Html95007.this.pageLoading = true;
      Html95007.this.startRefreshAnimation();
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      // On API 24 and later the request's URL goes through the same routing as the string
      // overload.
      return handleUrlOverride(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is recorded and swallowed, so the WebView does not navigate.
      if ((url == null) || (url.equals("")))
      {
        this.lastUrl = url;
        return true;
      }
      return handleUrlOverride(view, Uri.parse(url));
    }
  }
}
