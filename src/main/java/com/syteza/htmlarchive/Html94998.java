/*
 * Shows bundled HTML content in a WebView inside a toolbar activity and routes links, downloads
 * and geolocation prompts to other apps or to runtime permission requests. onCreate configures the
 * WebView, attaches the two inner clients and a download listener, then loads a page taken from
 * the launching intent, the saved state or a string resource. ArchiveWebViewClient decides for
 * each navigation whether the WebView loads it or an intent handles it, and remembers the last URL
 * so that an about:blank navigation can be recovered. ArchiveWebChromeClient and
 * onRequestPermissionsResult share pendingGeoCallback and pendingGeoOrigin across the asynchronous
 * permission request, matched by request code 1. Lifecycle callbacks pause and resume the WebView
 * and cookie syncing, and pageLoading ties page progress to the refresh item's animation.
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
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Html94998 extends AndromoActivity
{
  WebView webView;
  /**
   * Stays null until onCreateOptionsMenu runs, so every use is guarded by a null check; a page can
   * start loading before the menu exists.
   */
  MenuItem refreshItem;
  int defaultValue = -1;

  private int pendingIndex = -1;
  /**
   * When true, links that are not special schemes are converted and opened outside the WebView
   * instead of loading in place; it also changes how sms and smsto links are routed.
   */
  private boolean externalHandling = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
   * refresh animation for a load that began before the menu was built.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Holds the WebView's geolocation callback while a permission request or rationale dialog is
   * pending; it is set together with pendingGeoOrigin and both are cleared once
   * onRequestPermissionsResult answers.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Both location permissions are requested together, and the grant loop in
   * onRequestPermissionsResult requires every one of them to be granted.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * Static, so a single checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Invoke a no-argument WebView method by name, ignoring any failure.
   */
  private void invokeWebViewMethod(String methodName)
  {
    // Guards against being called from a lifecycle callback before onCreate has assigned the
    // WebView.
    if (webView == null) return;
    try {
      // getMethod finds only public methods with no parameters, and each reflection failure is
      // swallowed, so a missing method quietly does nothing.
      Method m = WebView.class.getMethod(methodName);
      m.invoke(webView);
    } catch (NoSuchMethodException ex) {
    } catch (IllegalAccessException ex) {
    } catch (InvocationTargetException ex) {
    }
  }

  /**
   * Start the animation for the Refresh button action view.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      // Expanding the action view is what shows the animated refresh indicator; onPageFinished
      // collapses it again.
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  /**
   * Get the title to be used in Analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html94998_activity_title);
  }

  /**
   * Get the type to be used in Analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  /**
   * Custom window color is not handled in this activity.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Return the parent activity class names based on the resources.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Return whether the parent activity is reachable from this activity.
   */
  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the fixed key "material".
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Return whether the Toolbar is enabled.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Response to the user pressing the back button.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The initial creation of the activity.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Html94998_activity_title);

    // Must run before any CookieSyncManager.getInstance call in onResume, onPause or
    // onPageFinished.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ArchiveWebChromeClient());
    // The geolocation setting is applied only when the flag is on;
    // onGeolocationPermissionsShowPrompt checks the same flag.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Gives the WebView's web databases a location inside the app's own data directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      // Mixed content mode and third-party cookie control exist only from Lollipop on, hence the
      // version check.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    // Plugin state is set only on API levels above 7.
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // One flag drives built-in zoom, zoom support, overview mode and wide viewport together;
    // display controls are hidden, so zooming is by gesture only.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Set up a DownloadListener.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        // Tries a viewer app matched by URL and MIME type first, then a plain URL open, and shows
        // a toast only if both fail.
        Intent showIntent = new Intent(android.content.Intent.ACTION_VIEW);
        showIntent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(showIntent);
        } catch (ActivityNotFoundException ex) {
          // Fall back to opening the URL.
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException ex2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    // Load the initial URL.
    String navigationPage = "";
    Intent startingIntent = getIntent();
    if (startingIntent != null) {
      navigationPage = startingIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    // A saved state wins over the intent extra on recreation; with no saved state and a missing or
    // empty extra, the default page from the string resource is loaded.
    if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
      String urlToLoad = "file:///android_asset/Html94998" + navigationPage;
      webView.loadUrl(urlToLoad);
    }
    else if (savedInstanceState != null) {
      // Saved WebView history is restored when the activity is recreated.
      webView.restoreState(savedInstanceState);
    }
    else {
      webView.loadUrl(getString(R.string.Html94998_webview_content));
    }

    // Load the in-content ad.
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // The in-content ad is requested once here and again from onDelayedAdLoad.
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
  }

  /**
   * Create options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // Catches a load that started before the menu was inflated, whose onPageStarted found
    // refreshItem still null.
    if (pageLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Custom behavior when ads are delayed.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Repeats the onCreate ad request into the same layout when ads are delayed.
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
  }

  /**
   * Handle activity destruction.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Handle key down events to support the back button in the WebView.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Consuming the back key here walks the WebView history first; only when there is no earlier
    // page does the key reach the activity and close it.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Respond to user selection of an option menu item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // Reload fires onPageStarted again, which restarts the refresh animation.
          webView.reload();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Handle activity pausing.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    // Pauses the WebView through reflection, so a missing method is ignored rather than failing
    // the lifecycle.
    invokeWebViewMethod("onPause");
    // Paired with startSync in onResume.
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 is the request code used by both requestPermissions calls in the chrome client; other
    // results, or results with nothing pending, go to the superclass.
    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // Check the results to see if we were granted permission.
    boolean allow = false;
    // An empty result array, such as from an interrupted request, leaves allow false, so the page
    // is denied.
    if (grantResults.length > 0) {
      allow = true;
      for (int i: grantResults) {
        if (i != PackageManager.PERMISSION_GRANTED) {
          allow = false;
          break;
        }
      }
    }
    // Passing false for retain means the decision is not remembered, so the page will be asked
    // again next time.
    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  /**
   * Handle activity resuming.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    // Resumes periodic cookie syncing that onPause stopped.
    CookieSyncManager.getInstance().startSync();
  }

  /**
   * Save the current state of the WebView.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saves the WebView history that onCreate restores when the activity is recreated.
    webView.saveState(outState);
  }

  /**
   * Handle activity starting.
   */
  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Handle activity stopping.
   */
  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Call the setContentView() method.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  private final class ArchiveWebChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page asked for, e.g. an estimate of 5 MB raises the quota to 10
      // MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Check for the permissions that we need.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html94998.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
          android.support.v4.content.ContextCompat.checkSelfPermission(Html94998.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Both permissions are already granted, so the page is allowed at once without asking
          // the user.
          callback.invoke(origin, true, false);
          return;
        }

        // Request approval for the permissions from the user.
        Html94998.this.pendingGeoCallback = callback;
        Html94998.this.pendingGeoOrigin = origin;
        // A rationale is shown if either permission needs one; OK then makes the same request as
        // the else branch, and Cancel or dismissing denies the page.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Html94998.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ActivityCompat.shouldShowRequestPermissionRationale(Html94998.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          final String message = Html94998.this.getString(R.string.location_permission_request);
          DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  Html94998.this.pendingGeoCallback.invoke(Html94998.this.pendingGeoOrigin, false, false);
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html94998.this, Html94998.locationPermissions, 1);
                  break;
              }
            }
          };
          DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              Html94998.this.pendingGeoCallback.invoke(Html94998.this.pendingGeoOrigin, false, false);
            }
          };
          new android.support.v7.app.AlertDialog.Builder(Html94998.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
        } else {
          // The result comes back asynchronously in onRequestPermissionsResult, which reads the
          // pending fields stored above.
          ActivityCompat.requestPermissions(Html94998.this, Html94998.locationPermissions, 1);
        }
      } else {
        // With geolocation turned off every origin is denied and nothing is remembered.
        callback.invoke(origin, false, false);
      }
    }
  }

  private final class ArchiveWebViewClient extends WebViewClient
  {
    /**
     * Tracks the most recent URL seen or handled, so an about:blank navigation can replay or
     * reload it.
     */
    String lastUrl = "";

    /**
     * Launch an intent for a URL.
     */
    private boolean launchIntentForUrl(Uri uri, String scheme) {
      // Recorded before launching, so lastUrl is updated even when no app can take the intent.
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Look for URLs that can be handled externally, such as Andromo inter-app communication.
     */
    private boolean handleUrlLoad(WebView webView, Uri uri)
    {
      // Returns true when the navigation has been consumed here and false to let the WebView load
      // it; checks run in order, so app links win over schemes and the special schemes win over
      // externalHandling.
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      // Handle Andromo inter-app communication.
      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html94998.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      // Capture and handle a few known URL schemes.
      if ("tel".equals(scheme)) {
        // tel links become a dial URI sent with ACTION_DIAL, which opens the dialer without
        // placing the call.
        startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchIntentForUrl(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      else if (externalHandling) {
        // Convert the URI for opening outside the WebView.
        Uri urlToOpen = null;
        String url = "";
        try {
          // Links that should stay in the WebView are released back to it even when external
          // handling is on.
          if (UriUtils.shouldLoadInWebView(uri)) {
            // Let the WebView load these itself.
            lastUrl = uriString;
            return false;
          }
          urlToOpen = IntentFactory.toExternalUri(uri);
          url = urlToOpen.toString();

          // Open the URL.
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        }
        catch (Exception ex) {
          // Give a message that the URL was not handled.
          if (UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(),
                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
          }
          else if (urlToOpen != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlToOpen)), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          }
          else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
          }
          return true;
        }
      }
      else if ("file:///android_asset/webkit/".equals(uriString)) {
        // Ignore.
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(uriString)) {
        // Recover the last URL and handle it again if it used one of the handled schemes.
        Uri urlToCheck = Uri.parse(lastUrl);
        boolean andromoHandled = false;
        if (urlToCheck != null) {
          String urlToCheckScheme = urlToCheck.getScheme();
          andromoHandled = "andromo".equals(urlToCheckScheme) || "tel".equals(urlToCheckScheme) || "mailto".equals(urlToCheckScheme) ||
              "geo".equals(urlToCheckScheme) || "market".equals(urlToCheckScheme) || "vnd.youtube".equals(urlToCheckScheme) ||
              "sms".equals(urlToCheckScheme) || "smsto".equals(urlToCheckScheme);
        }

        // If it's not one of our handled schemes, try to reload the last URL.
        if (!andromoHandled) {
          webView.loadUrl(lastUrl);
        }
        else {
          handleUrlLoad(webView, urlToCheck);
        }
        return true;
      }
      else {
        // Any other URL loads in the WebView and becomes the new lastUrl.
        lastUrl = uriString;
        return false;
      }
    }

    /**
     * Launch an activity and show any error message.
     */
    private boolean startActivityForUri(String action, Uri uri, int errorMessageResourceId) {
      // Set before the attempt, so a failed launch still counts as the last URL for the
      // about:blank recovery.
      lastUrl = uri.toString();
      Intent intent = null;
      try {
        intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        // Passing 0 as the resource id suppresses the toast.
        if (errorMessageResourceId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
      // Stop the progress indicator.
      pageLoading = false;
      if (refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      // Flushes cookies collected during the page load to storage.
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
      // Start the progress indicator.
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked, and lastUrl records it as given.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrlLoad(view, Uri.parse(url));
    }

    /**
     * This overload is used from API 24 on; both overloads route into handleUrlLoad, so link
     * handling is the same whichever the WebView calls.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrlLoad(view, request.getUrl());
    }
  }
}
