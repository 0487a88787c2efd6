/*
 * Shows packaged HTML content in a WebView and sends links, downloads and location requests out to
 * other apps where needed. onCreate configures the WebView, attaches the two inner clients and
 * picks what to show first: an asset page named in the launch intent, saved state, or the default
 * content string. ArchiveWebViewClient routes each navigation by scheme and remembers the last
 * routed URL in lastUrl. ArchiveChromeClient holds a geolocation prompt in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it. pageLoading and refreshMenuItem
 * link the page callbacks to the refresh menu's loading animation.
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

public class Html95089
  extends AndromoActivity
{
  /**
   * Both permissions are requested together under request code 1, and a prompt is allowed only
   * when both are granted.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  int lastRequestCode = -1;
  private int lastErrorCode = -1;
  /**
   * When true, sms and smsto links skip the dedicated branch in handleUrlOverride, and non-web
   * URIs are converted and opened in another app; when false, unmatched URLs load in the WebView.
   */
  private boolean intentFallbackEnabled = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
   * menu can be built after a load has already begun.
   */
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handling in
   * ArchiveChromeClient; while false, every page prompt is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives all zoom and viewport settings in onCreate, so they switch on or off together.
   */
  private boolean zoomEnabled = true;
  /**
   * Set only when a system permission request or rationale dialog is pending, and cleared once the
   * permission result is delivered.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * Null until onCreateOptionsMenu runs, which is why every use is null-checked.
   */
  MenuItem refreshMenuItem;
  WebView webView;

  // Calls a WebView lifecycle method by name, ignoring it where it is not available
  private void invokeWebViewMethod(String methodName)
  {
    if (this.webView != null) {
      try
      {
        // Because InvocationTargetException is caught, an exception thrown inside the called
        // WebView method is also discarded, so callers cannot tell whether the call took effect.
        Method method = WebView.class.getMethod(methodName, new Class[0]);
        method.invoke(this.webView, new Object[0]);
      }
      catch (NoSuchMethodException noSuchMethodException) {}catch (IllegalAccessException illegalAccessException) {}catch (InvocationTargetException invocationTargetException) {}
    }
  }
  
  /**
   * The expanded action view serves as the loading indicator; onPageFinished collapses it again.
   */
  protected final void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html95089_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Html95089_activity_title);
    // Must come before the CookieSyncManager.getInstance calls in onResume, onPause and
    // onPageFinished.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    // Both clients are attached before any URL is loaded below, so the first navigation already
    // goes through their handlers.
    this.webView.setWebChromeClient(new ArchiveChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new ArchiveWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // For a package named com.syteza.twiy6 this gives /data/data/com.syteza.twiy6/databases/.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // Mixed content mode and third-party cookie acceptance both exist only from API 21, hence
      // the version check.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // On-screen zoom buttons stay hidden even when zoomEnabled turns on pinch zoom.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // Downloads are never fetched by the WebView: ACTION_VIEW is tried with the URL and MIME type,
    // then IntentHelper.openUrl, and a toast appears only if both fail with
    // ActivityNotFoundException.
    this.webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          Html95089.this.startActivity(intent);
          return;
        }
        catch (ActivityNotFoundException activityNotFoundException)
        {
          try
          {
            IntentHelper.openUrl(Html95089.this.webView.getContext(), url);
          }
          catch (ActivityNotFoundException activityNotFoundException2)
          {
            Toast.makeText(Html95089.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    // Starting from an empty string means a null intent leaves a value that skips the asset branch
    // below.
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    // A non-empty navigation page extra is appended to the asset path and loaded on a fresh start.
    // A missing extra yields null and falls through.
    if (savedInstanceState == null && (navigationPage != null) && (!navigationPage.equals(""))) {
      this.webView.loadUrl("file:///android_asset/Html95089" + navigationPage);
    } else if (savedInstanceState != null) {
      // Saved WebView state is restored on re-creation. A fresh start without a navigation page
      // loads the default content.
      this.webView.restoreState(savedInstanceState);
    } else {
      this.webView.loadUrl(getString(R.string.Html95089_webview_content));
    }
    // onDelayedAdLoad repeats this same call into the same layout.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    this.refreshMenuItem = menu.findItem(R.id.refresh);
    // onPageStarted may have run while refreshMenuItem was still null, so the animation is started
    // here for a load already in progress.
    if (this.pageLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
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
    // Back steps back through WebView history first and leaves the activity only
    // when there is no history.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item is handled here; it reloads the current page and always consumes the
    // click.
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null) {
      this.webView.reload();
    }
    return true;
  }
  
  protected void onPause()
  {
    super.onPause();
    // Pauses the WebView and cookie syncing; onResume undoes both in the same order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 matches the code used by ArchiveChromeClient; any other code, or a result with no
    // pending prompt, goes to the superclass.
    if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null))
    {
      // Granted only when there are results and all of them are granted
      boolean granted = false;
      // An empty result array counts as a denial. Only an array with every entry
      // PERMISSION_GRANTED grants; a single PERMISSION_DENIED entry denies.
      if (grantResults.length > 0)
      {
        granted = true;
        int count = grantResults.length;
        for (int index = 0; index < count; index++) {
          if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
          {
            granted = false;
            break;
          }
        }
      }
      // The final false asks WebView not to retain the decision, so the page is asked again on its
      // next request.
      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
      // Clearing both fields keeps a later permission result from reaching a prompt that was
      // already answered.
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
      return;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
  
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  
  /**
   * This bundle is what onCreate restores when the activity is recreated.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The WebView writes its back and forward list into the same bundle the activity saves.
    this.webView.saveState(outState);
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
    // This layout must supply the webView1 and contentAdLayout ids that onCreate looks up.
    setContentView(R.layout.webview_main);
  }
  
  private final class ArchiveChromeClient
    extends WebChromeClient
  {
    private ArchiveChromeClient() {}
    
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // The requested quota and total quota are ignored; an estimated 5 MB database gets a 10 MB
      // quota.
      quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
    }
    
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // If location is enabled and both permissions are already granted the page is allowed at
      // once; otherwise the prompt is stored and either requested directly or explained first in a
      // dialog.
      if (Html95089.this.geolocationEnabled)
      {
        if ((ContextCompat.checkSelfPermission(Html95089.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html95089.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
          return;
        }
        Html95089.this.pendingGeoCallback = callback;
        Html95089.this.pendingGeoOrigin = origin;
        // The rationale dialog appears only when the system reports that a rationale should be
        // shown for either permission.
        if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html95089.this, Manifest.permission.ACCESS_FINE_LOCATION)) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html95089.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
        {
          ActivityCompat.requestPermissions(Html95089.this, Html95089.locationPermissions, 1);
          return;
        }
        String message = Html95089.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // The negative button denies the page without asking the system.
            case DialogInterface.BUTTON_NEGATIVE: 
              Html95089.this.pendingGeoCallback.invoke(Html95089.this.pendingGeoOrigin, false, false);
              return;
            // The positive button uses the same request code 1 that
            // onRequestPermissionsResult checks.
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Html95089.this, Html95089.locationPermissions, 1);
              return;
            default: 
              return;
            }
          }
        };
        // Cancelling the dialog with back or an outside tap denies the page, as the negative
        // button does.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Html95089.this.pendingGeoCallback.invoke(Html95089.this.pendingGeoOrigin, false, false);
          }
        };
        // Both buttons share clickListener and are told apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(Html95089.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
        return;
      }
      // Reached only when geolocationEnabled is false.
      callback.invoke(origin, false, false);
    }
  }
  
  private final class ArchiveWebViewClient
    extends WebViewClient
  {
    /**
     * Records the URL most recently routed or loaded; the about:blank branch replays it.
     */
    String lastUrl = "";
    
    private ArchiveWebViewClient() {}
    
    /**
     * Builds the intent through IntentHelper.createIntent with the scheme; any exception shows a
     * toast and returns false, but the caller ignores the result and still consumes the link.
     */
    private boolean launchIntentForUri(Uri uri, String scheme)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Html95089.this.startActivity(intent);
        return true;
      }
      catch (Exception exception) {}
      Toast.makeText(Html95089.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      return false;
    }
    
    /**
     * Returning false lets the WebView load the URL itself; true means this method handled it. The
     * checks run in a fixed order: app links, tel, sms, mailto, geo, market, vnd.youtube, then the
     * fallback branch, then the asset, about:blank and default cases.
     */
    private boolean handleUrlOverride(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      boolean appLink = UriUtils.isAppLink(uri);
      boolean handledScheme = false;
      if (appLink)
      {
        if (!IntentHelper.openAppLink(Html95089.this, uri)) {
          Toast.makeText(Html95089.this.getApplicationContext(), Html95089.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // ACTION_DIAL opens the dialer with the number filled in but places no call.
        launchActionWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Html95089.this.intentFallbackEnabled) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        launchActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      if (Html95089.this.intentFallbackEnabled)
      {
        String externalUrl = null;
        Uri externalUri = null;
        // Web links load in place; anything else is handed to another app
        try
        {
          // Any exception in this block, other than ActivityNotFoundException from openUrl, drops
          // into the failure handling below, where externalUri is non-null only if the conversion
          // itself had succeeded.
          if (UriUtils.shouldLoadInWebView(uri))
          {
            this.lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try
          {
            IntentHelper.openUrl(view.getContext(), externalUrl);
          }
          catch (ActivityNotFoundException activityNotFoundException)
          {
            Toast.makeText(Html95089.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = externalUrl;
          return true;
        }
        catch (Exception exception) {}
        // Picks the text for the failure toast: a formatted form for web links, the converted URI
        // if one was built (which is also recorded), or else the original URI.
        Object failedTarget;
        if (UriUtils.shouldLoadInWebView(uri))
        {
          failedTarget = UriUtils.formatForDisplay(UriUtils.toDisplayString(uri));
        }
        else
        {
          if (externalUri != null)
          {
            Toast.makeText(Html95089.this.getApplicationContext(), Html95089.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = externalUrl;
            return true;
          }
          failedTarget = UriUtils.toDisplayString(uri);
        }
        Toast.makeText(Html95089.this.getApplicationContext(), Html95089.this.getString(R.string.failed_to_open_url, failedTarget), Toast.LENGTH_SHORT).show();
        this.lastUrl = url;
        return true;
      }
      // This exact asset URL loads in the WebView without updating lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // about:blank: handle the previous URL again or reload it
      if ("about:blank".equalsIgnoreCase(url))
      {
        // If the previous URL used one of the externally routed schemes, such as a mailto link, it
        // is routed again; any other previous URL is reloaded in the WebView.
        Uri previousUri = Uri.parse(this.lastUrl);
        if (previousUri != null)
        {
          String previousScheme = previousUri.getScheme();
          if (("andromo".equals(previousScheme)) || ("tel".equals(previousScheme)) || ("mailto".equals(previousScheme))
              || ("geo".equals(previousScheme)) || ("market".equals(previousScheme)) || ("vnd.youtube".equals(previousScheme))
              || ("sms".equals(previousScheme)) || ("smsto".equals(previousScheme))) {
            handledScheme = true;
          }
        }
        if (handledScheme)
        {
          handleUrlOverride(view, previousUri);
          return true;
        }
        view.loadUrl(this.lastUrl);
        return true;
      }
      // Any other URL is recorded and left for the WebView to load.
      this.lastUrl = url;
      return false;
    }
    
    /**
     * lastUrl is set before the launch attempt, so it holds the URI even when no app handles it; a
     * messageResId of 0 suppresses the toast.
     */
    private boolean launchActionWithFallback(String action, Uri uri, int messageResId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Html95089.this.startActivity(intent);
        return true;
      }
      catch (Exception exception)
      {
        if (messageResId != 0) {
          Toast.makeText(Html95089.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    public final void onLoadResource(WebView view, String url) {}
    
    public final void onPageFinished(WebView view, String url)
    {
      // Clearing the flag and collapsing the action view stops the loading indicator started by
      // onPageStarted.
      Html95089.this.pageLoading = false;
      if (Html95089.this.refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Html95089.this.refreshMenuItem);
      }
      // Flushes cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
    }
    
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Html95089.this.pageLoading = true;
      Html95089.this.startRefreshAnimation();
    }
    
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
    
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      // No request is intercepted; every resource loads normally.
      return super.shouldInterceptRequest(view, url);
    }
    
    /**
     * Used from API 24, where the request carries a Uri; both overloads end in handleUrlOverride.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrlOverride(view, request.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is consumed so the WebView does not navigate, and lastUrl takes that
      // value.
      if ((url == null) || (url.equals("")))
      {
        this.lastUrl = url;
        return true;
      }
      return handleUrlOverride(view, Uri.parse(url));
    }
  }
}
