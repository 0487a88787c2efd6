/*
 * Hosts a WebView that shows HTML pages bundled in the app's assets. It opens the page named in
 * the launch intent, restores saved history, or loads a default URL resource. onCreate configures
 * the WebView, and two inner clients handle its events: ChromeClient handles storage quota and
 * geolocation prompts, and PageViewClient tracks page loading and decides which link URLs go to
 * other apps. The pageLoading and refreshMenuItem fields let the refresh animation start whether
 * the menu or the page load comes first. pendingGeoCallback and pendingGeoOrigin carry a
 * geolocation prompt across the runtime permission request until onRequestPermissionsResult
 * answers it.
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

public class Html95164 extends AndromoActivity {

  /**
   * Marks the location permission request, so onRequestPermissionsResult can tell its result apart
   * from other requests, which go to the superclass.
   */
  private final static int GEO_PERMISSION_REQUEST_CODE = 1;

  /**
   * Both location permissions are requested together, and the result counts as granted only if
   * every returned entry is granted.
   */
  private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

  int pendingRequestCode = -1;
  WebView webView;
  MenuItem refreshMenuItem;

  private int savedState = -1;

  /**
   * While false, sms and smsto links open in another app and ordinary URLs load in the WebView.
   * While true, every link that no earlier scheme branch of handleUrl claims goes through the
   * external-handler branch.
   */
  private boolean useExternalHandler = false;
  /**
   * Set and cleared by PageViewClient and read in onCreateOptionsMenu, since the menu can be
   * created after a page has already started loading.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  /**
   * Holds the WebView's geolocation callback while a permission request or rationale dialog is
   * open; onRequestPermissionsResult answers it and clears both fields.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Expanding the refresh item's action view shows it as loading, and onPageFinished collapses it
   * again. The null check covers a menu that has not been created yet.
   */
  protected final void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95164_activity_title);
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
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @SuppressLint("NewApi")
  @Override
  @SuppressWarnings("deprecation")
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Html95164_activity_title);

    // The CookieSyncManager instance must exist before getInstance() is called in onPause,
    // onResume and onPageFinished.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new PageViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Points the WebView's database files at the app's private databases directory, built from the
    // package name.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookie settings exist only from Lollipop on; older
    // versions skip both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // enable zoom controls
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every case.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    // Overview mode with a wide viewport lays pages out at their declared width and zooms out to
    // fit the screen, tied to the same zoom flag.
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // handle downloads
    webView.setDownloadListener(new DownloadListener() {

      // First asks the system to view the URL with its MIME type. If no activity handles it, falls
      // back to IntentHelper.openUrl, and if that also finds no app, shows a short toast.
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                  long contentLength) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);

        try {
          startActivity(intent);
        }
        catch (final ActivityNotFoundException e) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          }
          catch (final ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    // getStringExtra returns null when the extra is absent, so the check below treats null and ""
    // alike.
    String url = "";
    Intent i = getIntent();
    if (i != null) {
      url = i.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }

    if (savedInstanceState == null && url != null && !url.equals("")) {
      String targetUri = "file:///android_asset/Html95164" + url;
      webView.loadUrl(targetUri);
    }
    else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    }
    else {
      webView.loadUrl(getString(R.string.Html95164_webview_content));
    }

    // The same ad load runs again from onDelayedAdLoad.
    final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    // If onPageStarted ran before the menu existed, it could not animate the item, so the pending
    // loading state is applied here.
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      startRefreshAnimation();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adContainer, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through WebView history first; the activity's own back handling runs only once no
    // history remains.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int itemId = item.getItemId();
    switch (itemId) {
    case R.id.refresh:
      if (webView != null) {
        // reload fires onPageStarted, which restarts the refresh animation.
        webView.reload();
      }
      break;
    default:
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Pauses the WebView and stops cookie syncing while the activity is in the background;
    // onResume restarts both.
    invokeWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Pass the result of the location permission request to the pending geolocation callback.
    if (requestCode == GEO_PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
      // Granted only if at least one result came back and every entry is granted. An empty array
      // counts as denied, and {GRANTED, DENIED} also gives false.
      boolean granted = false;
      if (grantResults.length > 0) {
        granted = true;
        for (int permissionGranted : grantResults) {
          if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
      }
      // The false third argument tells the WebView not to remember the decision. Clearing the
      // fields afterward keeps a later result from answering the same prompt twice.
      pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    }
    else {
      // Other request codes, or a result with no pending prompt, go to the superclass.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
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
    // The WebView history saved here is restored in onCreate when the activity is recreated.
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
   * Calls a public no-argument WebView method by name through reflection. A null webView, a
   * missing method, or an exception from the call ends quietly with no effect.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method m = WebView.class.getMethod(methodName);
        m.invoke(webView);
      }
      catch (final NoSuchMethodException e) {
      }
      catch (final IllegalAccessException e) {
      }
      catch (final InvocationTargetException e) {
      }
    }
  }

  /**
   * Answers the WebView's browser-level requests: database storage growth and geolocation access
   * for pages.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private final class ChromeClient extends WebChromeClient {

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size regardless of the current quota, so an estimate of 1 MB
      // gives a 2 MB quota.
      quotaUpdater.updateQuota(2 * estimatedSize);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // With geolocation off, the prompt is denied at once. Otherwise, held permissions grant
      // immediately; missing ones store the prompt and go through a permission request, possibly
      // preceded by a rationale dialog.
      if (geolocationEnabled) {
        // Android >= 6.0 check for permission.
        // Get result in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95164.this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            || android.support.v4.content.ContextCompat.checkSelfPermission(Html95164.this, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
          // store callback and origin
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // If the system wants a rationale for neither permission, the request goes straight out;
          // if it wants one for either, the dialog is shown first.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95164.this, Manifest.permission.ACCESS_FINE_LOCATION)
              && !ActivityCompat.shouldShowRequestPermissionRationale(Html95164.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            ActivityCompat.requestPermissions(Html95164.this, locationPermissions, GEO_PERMISSION_REQUEST_CODE);
          }
          else {
            // Display a dialog with rationale.
            String message = getString(R.string.location_permission_request);

            // OK sends the permission request, whose result arrives in onRequestPermissionsResult.
            // Cancel denies the stored prompt directly.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html95164.this, locationPermissions, GEO_PERMISSION_REQUEST_CODE);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  break;

                default:
                  break;
                }
              }
            };

            // Dismissing the dialog with back or an outside tap also denies the stored prompt.
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                // dialog was cancelled
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            new android.support.v7.app.AlertDialog.Builder(Html95164.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
                   .setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(onCancel).create().show();
          }
        }
        else {
          // permission was already granted
          callback.invoke(origin, true, false);
        }
      }
      else {
        // geolocation is disabled
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Tracks page loading for the refresh item and filters navigations. lastUrl records the most
   * recent URL each path handled, so an about:blank load can be turned back into that URL.
   */
  private final class PageViewClient extends WebViewClient {

    String lastUrl = "";

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPageFinished(WebView view, String url) {
      // Clears the loading flag, collapses the refresh item, then flushes cookies to storage.
      pageLoading = false;

      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Marks loading so a menu created later still shows the animation.
      pageLoading = true;
      startRefreshAnimation();
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
      // Request-based overload used from Nougat on; both overloads end in handleUrl.
      final Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      // An empty or null URL is recorded and swallowed: returning true stops the WebView from
      // loading it.
      if (url == null || url.equals("")) {
        // empty url, stop processing
        lastUrl = url;
        return true;
      }

      // Parse URI
      final Uri uri = Uri.parse(url);

      // Process scheme
      return handleUrl(view, uri);
    }

    /**
     * Records the URI in lastUrl before trying, so a following about:blank can replay it. Returns
     * true once the activity starts. Any exception shows errorMessageId as a toast unless it is 0,
     * then returns false.
     */
    private boolean launchIntent(final String action, final Uri uri, final int errorMessageId) {
      lastUrl = uri.toString();

      try {
        final Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (final Exception e) {
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    /**
     * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme. Any
     * failure always shows the no-app toast.
     */
    private boolean openExternalUri(final Uri uri, final String scheme) {
      lastUrl = uri.toString();

      try {
        final Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (final Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * Returns true when the URL was dealt with here and the WebView must not load it, and false to
     * let the WebView load it. Schemes are checked in order: app links, tel, sms/smsto (only
     * without the external handler), mailto, geo, market, vnd.youtube, then the external-handler
     * or in-WebView branches.
     */
    private boolean handleUrl(final WebView view, final Uri uri) {
      // Process scheme
      final String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        // open Andromo URI
        if (!IntentHelper.openAppLink(Html95164.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme)) {
        // Starts the dial activity and automatically handles number
        final Uri uriTel = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
        launchIntent(Intent.ACTION_DIAL, uriTel, R.string.dialer_not_available);
        return true;
      }
      else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        // open SMS links externally
        final Uri uriSms = IntentFactory.prepareUri(uri, 5432);
        openExternalUri(uriSms, scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        // Starts the mail activity and automatically handles target mail
        final Uri uriTel = IntentFactory.prepareUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, uriTel, R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        // Starts the map applications
        final Uri uriGeo = IntentFactory.prepareUri(uri, 5418);
        launchIntent(Intent.ACTION_VIEW, uriGeo, R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        // Starts the market
        final Uri uriMarket = IntentFactory.prepareUri(uri, 5432);
        launchIntent(Intent.ACTION_VIEW, uriMarket, R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        // Starts youtube
        final Uri uriMarket = IntentFactory.prepareUri(uri, 5383);
        launchIntent(Intent.ACTION_VIEW, uriMarket, R.string.no_app_found_to_open_url);
        return true;
      }
      else if (useExternalHandler) {
        Uri orgUri = null;
        // try to convert to regular web url
        try {
          if (UriUtils.shouldLoadInWebView(uri)) {
            // let the WebView load it
            lastUrl = url;
            return false;
          }

          // Use custom Intent parsing
          orgUri = IntentFactory.toExternalUri(uri);
          url = orgUri.toString();

          // open the URL externally
          try {
            IntentHelper.openUrl(view.getContext(), url);
          }
          catch (final ActivityNotFoundException e) {
            // error message toast
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        }
        catch (final Exception e) {
          // fail silently...
        }

        // Reached only after an exception. A URL meant for the WebView is reported as failed and
        // blocked rather than loaded.
        if (UriUtils.shouldLoadInWebView(uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString
                                                                                                                      (uri))),
                         Toast.LENGTH_SHORT).show();
          lastUrl = uri.toString();
          return true;
        }

        // A non-null orgUri means conversion succeeded but a later step threw, so the message
        // shows the converted address.
        if (orgUri != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(orgUri)), Toast
            .LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        }
        else {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = uri.toString();
          return true;
        }
      }
      else if (!"file:///android_asset/webkit/".equals(url)) {

        // Check for empty page
        if ("about:blank".equalsIgnoreCase(url)) {
          // Handle the last URL again if it used an external scheme, otherwise reload it.

          boolean hasValidOriginUrl = false;
          Uri originUri = Uri.parse(lastUrl);
          if (originUri != null) {
            final String originScheme = originUri.getScheme();
            // These are the schemes handled above, plus "andromo".
            hasValidOriginUrl = "andromo".equals(originScheme)
                                || "tel".equals(originScheme)
                                || "mailto".equals(originScheme)
                                || "geo".equals(originScheme)
                                || "market".equals(originScheme)
                                || "vnd.youtube".equals(originScheme)
                                || "sms".equals(originScheme)
                                || "smsto".equals(originScheme);
          }

          // With lastUrl "tel:5550100", the tel branch runs again. With lastUrl set to an asset
          // page, that page is reloaded instead.
          if (hasValidOriginUrl) {
            // Try to run URL again
            handleUrl(view, originUri);
            return true;
          }
          else {
            view.loadUrl(lastUrl);
            return true;
          }
        }
        else {
          // Ordinary URLs are recorded and left for the WebView to load.
          lastUrl = url;
          return false;
        }
      }
      else {
        // ignore the internal file:///android_asset/webkit/ url
        return false;
      }
    }
  }
}
