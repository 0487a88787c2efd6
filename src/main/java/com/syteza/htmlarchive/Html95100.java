/*
 * Shows HTML pages in a WebView and sends links that need another app out as intents. onCreate
 * sets up the WebView, then loads one of three things: the saved history, a bundled asset page
 * named by an intent extra, or a default URL from resources. UrlHandlingClient chooses, for each
 * navigation, whether the WebView loads the link or an outside activity takes it, and keeps
 * lastUrl for the later about:blank case. PermissionChromeClient turns web geolocation prompts
 * into Android runtime permission requests, keeping the pending callback and origin in fields
 * until onRequestPermissionsResult answers. Page start and finish events drive the refresh menu
 * item. The pause and resume lifecycle steps are passed on to the WebView and the cookie sync.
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

public class Html95100 extends AndromoActivity {

  /**
   * Both location permissions are requested together under request code 1, and
   * onRequestPermissionsResult matches that same code.
   */
  private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private static ParentChecker navigationHelper = new ParentChecker();
  MenuItem refreshItem;
  WebView webView;
  int pendingIndex = -1;
  /**
   * Holds the WebView's geolocation callback and its origin while a permission request or
   * rationale dialog is open. onRequestPermissionsResult sets both back to null once it has
   * answered.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;
  private int defaultIndex = -1;
  /**
   * When false, sms and smsto links go through launchIntent, and the block that opens other URLs
   * outside the WebView is skipped.
   */
  private boolean systemIntentsEnabled = false;
  /**
   * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it, so a load
   * that started before the menu existed still shows the refresh indicator.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  /**
   * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
   */
  private boolean zoomEnabled = true;

  public Html95100() {
    geoCallback = null;
    geoOrigin = null;
  }

  // Calls a no-argument WebView method by reflection, ignoring any failure.
  private void invokeWebViewMethod(String method) {
    // With no WebView nothing is called. An exception thrown inside the called method arrives
    // wrapped in InvocationTargetException and is dropped.
    if (webView != null) {
      try {
        WebView.class.getMethod(method, new Class[0]).invoke(webView, new Object[0]);
        return;
      } catch (NoSuchMethodException nosuchmethodexception) {
        return;
      } catch (IllegalAccessException illegalaccessexception) {
        return;
      } catch (InvocationTargetException invocationtargetexception) {
        return;
      }
    }
  }

  /**
   * Expanding the refresh item's action view serves as the loading indicator, and onPageFinished
   * collapses it. Before onCreateOptionsMenu runs, refreshItem is null and this does nothing.
   */
  protected final void startRefreshing() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95100_activity_title);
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
    return navigationHelper.isReachable(this, "material");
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
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Html95100_activity_title);
    // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
    // onPageFinished, because getInstance throws IllegalStateException if no instance was created.
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new PermissionChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new UrlHandlingClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Builds the path from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
    webView.getSettings().setDatabasePath((new StringBuilder()).append("/data/data/").append(getPackageName()).append("/databases/").toString());
    webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // This call and the third-party cookie
      // setting exist only from API 21.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    // Plugin state is set only above API 7.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom still follows zoomEnabled; only the on-screen zoom buttons are hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new DownloadListener() {

      @Override
      public final void onDownloadStart(String url, String ua, String contentDisposition, String mimeType, long contentLength) {
        // First asks for an app that views this URL with the server's MIME type. If none exists,
        // it falls back to IntentHelper.openUrl, and only if that also fails does it show a toast.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(i);
          return;
        } catch (ActivityNotFoundException e) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    String pageUrl = "";
    Intent intent = getIntent();
    if (intent != null) {
      pageUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    // Precedence is the saved WebView state on recreation, then an explicit page extra, then the
    // default content.
    if (savedInstanceState == null && pageUrl != null && !pageUrl.equals("")) {
      pageUrl = (new StringBuilder()).append("file:///android_asset/Html95100").append(pageUrl).toString();
      webView.loadUrl(pageUrl);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html95100_webview_content));
    }
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Keeps the item so startRefreshing and onPageFinished can expand and collapse it later.
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      startRefreshing();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads an ad into the same container that onCreate uses.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView history first and leaves the activity only when no history
    // remains.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true even when there is no WebView, so the refresh item is always treated as
    // handled.
    if (item.getItemId() == R.id.refresh) {
      if (webView != null) {
        webView.reload();
      }
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
    // Only a result for request code 1, with a prompt still pending, is answered here; anything
    // else goes to the base class.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      boolean granted = false;
      // An empty result array, as when the request is interrupted, leaves granted false, so the
      // page is denied.
      if (grantResults.length > 0) {
        // Granted only if every requested permission was granted.
        granted = true;
        int len = grantResults.length;
        for (int i = 0; i < len; i++) {
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            continue;
          }
          granted = false;
          break;
        }

      }
      // The third argument false means the WebView does not keep this decision, so the next
      // request from the origin prompts again.
      geoCallback.invoke(geoOrigin, granted, false);
      // Clearing both fields means a later code-1 result with nothing pending falls through to the
      // base class.
      geoCallback = null;
      geoOrigin = null;
    } else {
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
    // WebView history goes into the bundle with the base class state. onCreate restores it when the
    // activity is recreated.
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

  private final class PermissionChromeClient extends WebChromeClient {

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size: a database estimated at 5 MB gets a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // With geolocation off the request is denied at once. When both permissions are already
      // granted it is allowed without asking. Otherwise the callback and origin are saved for
      // onRequestPermissionsResult.
      if (geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Html95100.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95100.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          geoCallback = callback;
          geoOrigin = origin;
          // If no rationale is needed for either permission, the system request goes out directly;
          // otherwise a dialog explains first and OK sends the same request.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95100.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html95100.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(Html95100.this, locationPermissions, 1);
          } else {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html95100.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }


            };
            // Dismissing the dialog by back or outside touch denies the origin, the same as the
            // negative button.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

              @Override
              public final void onCancel(DialogInterface dialoginterface) {
                geoCallback.invoke(geoOrigin, false, false);
              }


            };
            android.support.v7.app.AlertDialog builder = (new android.support.v7.app.AlertDialog.Builder(Html95100.this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create();
            builder.show();
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }

    private PermissionChromeClient() {
    }


  }

  private final class UrlHandlingClient extends WebViewClient {
    String lastUrl;

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView webview, String url) {
      // Clearing the flag before collapsing keeps a menu built later from showing the indicator
      // again.
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      pageLoading = true;
      startRefreshing();
    }

    @Override
    public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Used on API 24 and later; this overload and the string one below both go to handleUrl with
      // a parsed Uri.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
      // A null or empty URL is consumed so the WebView does not load it, and it is still recorded
      // as lastUrl.
      if (urlString == null || urlString.equals("")) {
        lastUrl = urlString;
        return true;
      } else {
        return handleUrl(view, Uri.parse(urlString));
      }
    }

    /**
     * Records the URI before launching, so a later about:blank can send it again. It shows a toast
     * on failure unless errorMessageId is 0, and handleUrl returns true whatever this returns, so
     * a failed launch still stops the WebView from loading the link.
     */
    private boolean launchActivity(String intentAction, Uri data, int errorMessageId) {
      lastUrl = data.toString();
      try {
        Intent intent = new Intent(intentAction, data);
        startActivity(intent);
        return true;
      } catch (Exception exception) {
        if (errorMessageId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Passes the scheme ("sms" or "smsto") as the type to IntentHelper.createIntent, and shows a
     * toast if no activity takes the intent.
     */
    private boolean launchIntent(Uri data, String type) {
      lastUrl = data.toString();
      try {
        Intent intent = IntentHelper.createIntent(data, type);
        startActivity(intent);
      } catch (Exception exception) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * The result follows the WebViewClient rule: true means the link was consumed here, and false
     * lets the WebView load it itself. Checks run in a fixed order, so an app link or a tel,
     * mailto, geo, market or vnd.youtube link is never loaded in the WebView.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String type = uri.getScheme();
      String uriString = uri.toString();
      // App links are consumed even when opening fails; the user then gets a toast naming the
      // link.
      if (UriUtils.isAppLink(uri)) {
        String errorMsg;
        if (!IntentHelper.openAppLink(Html95100.this, uri)) {
          errorMsg = getString(R.string.failed_to_open_url, new Object[]{
              UriUtils.toDisplayString(uri)
          });
          Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(type)) {
        launchActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 0x1538), R.string.dialer_not_available);
        return true;
      }
      // With systemIntentsEnabled true, sms links skip this branch and reach the external-URL
      // block below.
      if (!systemIntentsEnabled && ("sms".equals(type) || "smsto".equals(type))) {
        launchIntent(IntentFactory.prepareUri(uri, 0x1538), type);
        return true;
      }
      if ("mailto".equals(type)) {
        launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x152a), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(type)) {
        launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x152a), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(type)) {
        launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x1538), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(type)) {
        launchActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x1507), R.string.no_app_found_to_open_url);
        return true;
      }
      // Links that UriUtils.shouldLoadInWebView accepts stay in the WebView. All other links are
      // converted by IntentFactory.toExternalUri and opened outside, and either way they are
      // consumed, even on failure.
      if (systemIntentsEnabled) {
        String externalUrl = null;
        Uri externalUri = null;
        try {
          if (UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = uriString;
            return false;
          }
          externalUri = IntentFactory.toExternalUri(uri);
          externalUrl = externalUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), externalUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = externalUrl;
          return true;
        } catch (Exception exception) {
          // The toast text depends on how far the steps got. A non-null externalUri means the
          // conversion worked and opening it failed, so that URI is shown and recorded.
          String errorMsg;
          if (UriUtils.shouldLoadInWebView(uri)) {
            errorMsg = getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))});
          } else if (externalUri != null) {
            errorMsg = getString(R.string.failed_to_open_url, new Object[]{
                UriUtils.toDisplayString(externalUri)
            });
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            lastUrl = externalUrl;
            return true;
          } else {
            errorMsg = getString(R.string.failed_to_open_url, new Object[]{
                UriUtils.toDisplayString(uri)
            });
          }
          Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
          lastUrl = uriString;
          return true;
        }
      }
      // This asset URL is handed to the WebView without updating lastUrl.
      if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      }
      // about:blank replays the last recorded URL. If its scheme is one of the listed ones, it
      // goes back through handleUrl to reach the same app; otherwise the WebView loads it again.
      if ("about:blank".equalsIgnoreCase(uriString)) {
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          String scheme = lastUri.getScheme();
          boolean isAppScheme = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
          if (isAppScheme) {
            handleUrl(view, lastUri);
            return true;
          } else {
            view.loadUrl(lastUrl);
            return true;
          }
        } else {
          view.loadUrl(lastUrl);
          return true;
        }
      } else {
        // Any other URL loads in the WebView and becomes the one an about:blank will replay.
        lastUrl = uriString;
        return false;
      }
    }

    private UrlHandlingClient() {
      // Starts empty, so an about:blank seen before any other link still has a string to parse.
      lastUrl = "";
    }
  }
}
