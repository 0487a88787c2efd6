/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and sends links the WebView
 * should not load itself to other apps. onCreate configures the WebView, picks the start page from
 * the intent's navigation extra, the saved state or a string resource, then loads an ad. The
 * nested WebViewClient passes links through handleUrl, which matches the scheme, launches dial,
 * SMS, mail, map, store or video intents, and records the last URL so an about:blank navigation
 * can replay or reload it. The nested WebChromeClient answers geolocation prompts, keeping the
 * callback and origin in fields until onRequestPermissionsResult receives the runtime permission
 * answer for request code 1. Page start and finish set pageLoading, which also drives whether the
 * refresh menu item is expanded.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * An {@link AndromoActivity} that displays bundled HTML pages in a {@link WebView}.
 * @see AndromoActivity
 * @see WebView
 */
public class Html95160 extends AndromoActivity {
  //========================================
  // Static fields
  //========================================
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Both location permissions are requested together with request code 1, and the geolocation
   * request counts as granted only if every entry in the result is granted.
   */
  private static String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  //========================================
  // Fields
  //========================================
  WebView webView;
  /**
   * Assigned in onCreateOptionsMenu and null until the menu is inflated, so each use checks it
   * first; its action view is expanded while a page loads and collapsed when loading finishes.
   */
  MenuItem refreshMenuItem;
  int lastRequestCode = -1;

  private int pendingIndex = -1;
  /**
   * When true, sms and smsto links skip their own branch and fall into the external-handler branch
   * of handleUrl, and links not matched by an earlier scheme are opened outside the WebView unless
   * UriUtils says to load them in it.
   */
  private boolean useExternalHandler = false;
  /**
   * Remembers that a page is loading so a menu created in the middle of a load can still show the
   * refresh item as busy.
   */
  private boolean pageLoading = false;
  /**
   * Read both when building the settings in onCreate and on every geolocation prompt; when false,
   * prompts are denied at once without asking for any permission.
   */
  private boolean geolocationEnabled = false;
  /**
   * Applied to built-in zoom, zoom support, overview mode and wide viewport together in onCreate,
   * while the on-screen zoom buttons stay hidden either way.
   */
  private boolean zoomEnabled = true;

  /**
   * These two fields hold the WebView's geolocation request while a permission request or
   * rationale dialog is open; onRequestPermissionsResult answers the callback and clears both.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  //========================================
  // Helper methods for lifecycle methods
  //========================================
  private void invokeWebViewMethod(String methodName) {
    // There is nothing to forward to when the WebView has not been assigned.
    if (webView == null)
      return;

    try {
      // The method is looked up by name at runtime, so a name WebView does not declare as a public
      // no-argument method ends in NoSuchMethodException, which is ignored like the other
      // reflection failures and the call does nothing.
      Method m = WebView.class.getMethod(methodName);
      m.invoke(webView);
    } catch (NoSuchMethodException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
  }

  /**
   * Called when a page starts loading and after the menu is inflated; expanding the refresh item's
   * action view is how loading is shown, and onPageFinished collapses it again.
   */
  protected final void refreshMenuState() {
    if (refreshMenuItem != null)
      MenuItemCompat.expandActionView(refreshMenuItem);
  }

  //========================================
  // Abstract method implementations (and overrides)
  //========================================
  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Html95160_activity_title);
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
    return parentChecker.isReachable(this, "material");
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

    this.setToolbarTitle(R.string.Html95160_activity_title);

    // CookieSyncManager must exist before onResume, onPause and onPageFinished call getInstance on
    // it, so it is created before the WebView is set up.
    CookieSyncManager.createInstance(this);

    // Initialize the WebView control and its settings
    webView = (WebView) this.findViewById(R.id.webView1);
    webView.setWebChromeClient(new ArchiveChromeClient());

    // The WebView setting only takes effect with the flag set; the chrome client also checks the
    // flag for each prompt.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    // HTML5 API flags
    webView.getSettings().setDatabaseEnabled(true);
    // The HTML5 database path is built from the package name and points into the app's own
    // databases directory.
    webView.getSettings().setDatabasePath(
        "/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Some of these settings are not available in older versions of the SDK,
    // so check the current SDK level before changing them
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      webView.getSettings().setMixedContentMode(
          WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Allow third-party cookies
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Lets pages in this WebView set and read cookies for domains other than the page's own.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
    }

    // Plugins are switched on only above API level 7 (ECLAIR_MR1).
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }


    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Download listener that hands downloads to an external app
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        // The download is offered to any app that can view the URL with the server's MIME type; if
        // none exists, the URL goes to the default handler, and a toast is the last resort.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // If there isn't any app to view it, just launch the URL using
          // the default handler
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    // Retrieve the navigation page, if any, from the incoming intent
    String navigationPage = "";
    Intent intent = getIntent();

    if (intent != null) {
      // getStringExtra returns null when the extra is absent, and the check below treats null like
      // an empty page path.
      navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }

    // Load the appropriate page into the WebView control
    if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
      String startUrl = "file:///android_asset/Html95160" + navigationPage;
      webView.loadUrl(startUrl);
    } else if (savedInstanceState != null) {
      // On recreation the history saved by onSaveInstanceState is restored and no page is loaded,
      // even when the intent carries a page path.
      webView.restoreState(savedInstanceState);
    } else {
      // With no saved state and no page path, the default start URL comes from a string resource.
      webView.loadUrl(getString(R.string.Html95160_webview_content));
    }

    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater subclassInflater = getMenuInflater();
    subclassInflater.inflate(R.menu.webview_options_menu, menu);

    refreshMenuItem = menu.findItem(R.id.refresh);

    // A page that started loading before the menu existed could not expand the item then, so its
    // state is caught up here.
    if (pageLoading) {
      refreshMenuState();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Uses the same container and placement as onCreate, repeated when the base class signals a
    // delayed ad load.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks the WebView history; only when there is no earlier page does the activity
    // handle the key itself.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          webView.reload();
        }

        // The item is reported as consumed even when there is no WebView to reload.
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The WebView's own onPause and onResume are reached by name through invokeWebViewMethod,
    // paired with stopping cookie syncing here and restarting it in onResume.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Only the geolocation request with code 1 and a stored callback and origin is handled here;
    // any other result goes to the base class.
    if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    boolean success = false;

    // An empty result, which Android delivers when the request is interrupted, counts as denied;
    // otherwise every permission must be granted, so fine granted with coarse denied gives false.
    if (grantResults.length > 0) {
      success = true;

      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          success = false;
          break;
        }
      }
    }

    // The third argument false tells the WebView not to remember the decision, and clearing the
    // fields afterwards keeps a later result from answering this callback a second time.
    pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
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
    // The WebView history also goes into the bundle; onCreate restores it when the activity is
    // recreated.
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
    // Supplies the layout for the base class; it must contain webView1 and contentAdLayout, which
    // onCreate looks up.
    this.setContentView(R.layout.webview_main);
  }

  //========================================
  // WebChromeClient implementation
  //========================================
  private final class ArchiveChromeClient extends WebChromeClient {
    /**
     * The new quota is twice the estimated size the page asked for, not twice the current quota,
     * so an estimate of 5 MB grants 10 MB.
     */
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // double the quota each time it is exceeded
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (!geolocationEnabled) {
        // Geolocation has been disabled for the application
        callback.invoke(origin, false, false);
        return;
      }

      // Both fine and coarse location must already be granted to answer at once; if either is
      // missing, both are requested together.
      if (ContextCompat.checkSelfPermission(Html95160.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
          ContextCompat.checkSelfPermission(Html95160.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        // We already have permission to use the location, let the WebView know
        callback.invoke(origin, true, false);
      } else {
        // Remember the request until the permission result arrives
        pendingGeoCallback = callback;
        pendingGeoOrigin = origin;

        // shouldShowRequestPermissionRationale is false before the first request and after the
        // user chose not to be asked again, so either case goes straight to the system request.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95160.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(Html95160.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          // No explanation needed, request the permissions directly
          ActivityCompat.requestPermissions(Html95160.this, locationPermissions, 1);
        } else {
          // When the system suggests a rationale for either permission, a dialog explains the need
          // first and the request is made only after OK.
          String deniedString = getString(R.string.location_permission_request);

          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // On positive response, prompt the user for
                  // access to the location
                  ActivityCompat.requestPermissions(Html95160.this, locationPermissions, 1);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  // If the user did not agree, pass back that access is denied.
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                  break;
              }
            }
          };

          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // If the user canceled the dialog, pass back that access is denied.
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
            }
          };

          // Explain why the location is needed before asking again.
          new AlertDialog.Builder(Html95160.this)
              .setMessage(deniedString)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
        }
      }
    }
  }

  //========================================
  // WebViewClient implementation
  //========================================
  private final class ArchiveWebViewClient extends WebViewClient {
    /**
     * The last URL handled or loaded, starting empty; an about:blank navigation reads it to replay
     * the previous external link or reload the previous page.
     */
    String lastUrl = "";

    /**
     * This overload hands the request's URI straight to handleUrl, so null or empty URL strings
     * are caught only in the string overload below.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
                                            WebResourceRequest request) {
      Uri requestUri = request.getUrl();
      final boolean result = ArchiveWebViewClient.this.handleUrl(view, requestUri);
      return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean result = false;

      // A null or empty URL is consumed without loading anything, and lastUrl records it
      // unchanged.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);
      result = this.handleUrl(view, uri);
      return result;
    }

    @Override
    public void onPageStarted(WebView view, java.lang.String url,
                              Bitmap favicon) {
      // Runs for each page that starts loading and flags the activity, so a menu built later also
      // shows the loading state.
      Html95160.this.pageLoading = true;
      Html95160.this.refreshMenuState();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Html95160.this.pageLoading = false;

      if (Html95160.this.refreshMenuItem != null) {
        MenuItemCompat.collapseActionView(Html95160.this.refreshMenuItem);
      }

      // Writes the finished page's cookies to storage now instead of waiting for the periodic sync
      // started in onResume.
      CookieSyncManager.getInstance().sync();
    }

    //======================================
    // Helper methods
    //======================================
    private boolean tryLaunchUri(Uri uri, String scheme) {
      // See if we can launch an activity directly
      lastUrl = uri.toString();

      // lastUrl is set before the attempt, so it names this URI even when no app takes it; any
      // exception, not only a missing activity, shows the toast and returns false, a result
      // handleUrl does not use.
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception exc) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return false;
    }

    /**
     * Works like tryLaunchUri but builds a plain intent with the given action; a message of 0
     * suppresses the toast on failure.
     */
    private boolean launchAction(String action, Uri uri, int message) {
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception ex) {
        if (message != 0) {
          Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    /**
     * Returns false to let the WebView load the URI itself and true when the link was consumed
     * here. Checks run in order, so app links win over every scheme, tel wins over
     * useExternalHandler, and sms or smsto reach the external branch only when that flag is set.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      boolean handled = false;
      String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html95160.this, uri)) {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                  Toast.LENGTH_SHORT).show();
        }
        // The link counts as consumed whether or not the app link opened, so a failure only shows
        // a toast.
        handled = true;
        lastUrl = uri.toString();
      } else if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
        launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        handled = true;
      } else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        tryLaunchUri(IntentFactory.prepareUri(uri, 5432), scheme);
        handled = true;
      } else if ("mailto".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        handled = true;
      } else if ("geo".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        handled = true;
      } else if ("market".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        handled = true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        handled = true;
      } else if (Html95160.this.useExternalHandler) {
        // actionUri stays null if the conversion throws, which selects the last fallback toast
        // below.
        String actionUrl = null;
        Uri actionUri = null;
        boolean opened = false;

        try {
          if (UriUtils.shouldLoadInWebView(uri)) {
            // Let the WebView load this URL itself
            lastUrl = url;
            return false;
          } else {
            actionUri = IntentFactory.toExternalUri(uri);
            actionUrl = actionUri.toString();
            try {
              IntentHelper.openUrl(view.getContext(), actionUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            // opened is also set after the missing-app toast, so that case skips the fallback
            // toasts below.
            opened = true;
          }
        } catch (Exception ex) {

        }

        // The fallbacks run only when the try block threw: the first names the original URI, the
        // second the converted one, and the last the original URI when conversion never produced
        // one.
        if (opened) {
          lastUrl = actionUrl;
        } else if (UriUtils.shouldLoadInWebView(uri)) {
          Toast.makeText(getApplicationContext(),
                  getString(
                          R.string.failed_to_open_url,
                          UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                  Toast.LENGTH_SHORT).show();
          lastUrl = url;
        } else if (actionUri != null) {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url,
                          UriUtils.toDisplayString(actionUri)),
                  Toast.LENGTH_SHORT).show();
          lastUrl = actionUrl;
        } else {
          Toast.makeText(getApplicationContext(),
                  getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                  Toast.LENGTH_SHORT).show();

          lastUrl = uri.toString();
        }

        // Every URI reaching this branch counts as handled, since a URI meant for the WebView has
        // already returned false.
        handled = true;
      }
      // Leave the internal webkit page to the WebView
      else if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // On about:blank, repeat the last custom scheme or reload the last URL
      else if ("about:blank".equalsIgnoreCase(url)) {
        boolean lastAndromoUrl = false;
        final Uri lastUri = Uri.parse(lastUrl);

        if (lastUri != null) {
          final String lastScheme = lastUri.getScheme();

          // Only the listed schemes are replayed: if the last link was mailto:x, about:blank
          // reopens the mail intent, while an http last URL is loaded into the WebView again.
          if ("andromo".equals(lastScheme)               // Handle andromo links
              || "tel".equals(lastScheme)                // Handle activity launch
              || "mailto".equals(lastScheme)             // Handle activity launch
              || "geo".equals(lastScheme)                // Handle activity launch
              || "market".equals(lastScheme)             // Handle activity launch
              || "vnd.youtube".equals(lastScheme)        // Handle YouTube videos
              || "sms".equals(lastScheme)                // Handle SMS
              || "smsto".equals(lastScheme)) {           // Handle SMS
            lastAndromoUrl = true;
          }
        }

        if (lastAndromoUrl) {
          // Replaying goes back through handleUrl, which launches the intent again and updates
          // lastUrl.
          ArchiveWebViewClient.this.handleUrl(view, lastUri);
          return true;
        } else {
          view.loadUrl(lastUrl);
          return true;
        }
      }

      // Unhandled URIs are recorded here so a later about:blank can load them again.
      if (!handled) {
        lastUrl = uri.toString();
      }

      return handled;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Load errors reported through this callback are not passed on to the user.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String msg, String url) {
    }
  }
}
