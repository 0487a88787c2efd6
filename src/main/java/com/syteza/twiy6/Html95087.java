/*
 * Shows bundled HTML content in a WebView inside a toolbar activity, and sends links with certain
 * schemes to other apps. onCreate configures the WebView, attaches a chrome client for geolocation
 * prompts and storage quota and a view client for navigation, then picks the start page from saved
 * state, an intent extra or a string resource. The view client's page callbacks drive the refresh
 * menu item's spinner through the shared isLoading flag and refreshItem, whether the menu or the
 * first page load comes first. Geolocation prompts that need a runtime permission park their
 * callback in two fields until onRequestPermissionsResult answers with request code 1.
 */
package com.syteza.twiy6;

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
import android.support.v7.app.AlertDialog;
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

public class Html95087 extends AndromoActivity {

  /**
   * Both location permissions are requested together under code 1, which is how
   * onRequestPermissionsResult recognises the answer.
   */
  private static String[] LOCATION_PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

  int initialIndex = -1;
  private int pendingIndex = -1;
  WebView webView;
  MenuItem refreshItem;
  /**
   * When false, sms and smsto links go to an external app and any other unlisted URL loads in the
   * WebView; when true, URLs the helper does not judge WebView-loadable are handed to other apps.
   */
  private boolean externalLinksEnabled = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
   * created mid-load still shows the spinner.
   */
  private boolean isLoading = false;
  /**
   * Gates both the WebView geolocation setting and the prompt handler; while false, every page
   * request for location is denied.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;

  /**
   * Holds the WebView's pending geolocation answer while the runtime permission request is open;
   * onRequestPermissionsResult handles the result only when both this and the origin are non-null,
   * then clears both.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Calls a no-argument WebView method by name through reflection, so the call only happens when
   * the running WebView has that method; a missing method or an exception thrown inside it is
   * swallowed, and nothing happens while webView is null.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
        // ok
      } catch (IllegalAccessException e) {
        // ok
      } catch (InvocationTargetException e) {
        // ok
      }
    }
  }

  /**
   * Expands the refresh item's action view, which acts as the loading indicator; it does nothing
   * until onCreateOptionsMenu has set refreshItem.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95087_activity_title);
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

  /**
   * One checker is shared by all instances; isParentReachable passes it this activity and the
   * "material" key.
   */
  private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return reachabilityHelper.isReachable(this, "material");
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
        setToolbarTitle(R.string.Html95087_activity_title);
        // The sync manager instance must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebArchiveChromeClient());
        if (geolocationEnabled) {
          webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebArchiveClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL database files go under the private data directory built from this app's package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content mode and third-party cookie APIs exist only from Lollipop onward, so
        // older devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
          CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
          webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The single zoomEnabled flag controls pinch zoom, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved here: the URL goes first to any app that views its MIME type,
        // then to a generic URL opener, and a toast appears only if both fail.
        webView.setDownloadListener(new DownloadListener(){

          @Override
          public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            try {
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              try {
                IntentHelper.openUrl(webView.getContext(), url);
              } catch (ActivityNotFoundException e2) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
              }
            }
          }
        });
        // Precedence is: saved state on recreation, then navigation extra, then the default content
        // string.
        String initialPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
          // getStringExtra returns null when the extra is absent, and the check below treats null
          // the same as an empty string.
          initialPage = startIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        }
        if (savedInstanceState == null && initialPage != null && !initialPage.equals("")) {
          String url = "file:///android_asset/Html95087" + initialPage;
          webView.loadUrl(url);
        } else if (savedInstanceState != null) {
          webView.restoreState(savedInstanceState);
        } else {
          // With neither saved state nor a page extra, the start URL comes from a string resource.
          webView.loadUrl(this.getString(R.string.Html95087_webview_content));
        }
        // Places an ad in the content layout; onDelayedAdLoad repeats this same call later.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }  

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The item is kept so page callbacks can start and stop its spinner; if a page is already
    // loading, onPageStarted fired before the item existed, so the animation starts here instead.
    refreshItem = menu.findItem(R.id.refresh);
    if (isLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key walks the WebView history first, and the activity only handles it once there is
    // no earlier page.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Reloading triggers onPageStarted and onPageFinished again, which animate and then collapse
      // this same item.
      case R.id.refresh:
        if (webView != null) {
          webView.reload();
        }
        return true;
      default:
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing while the activity is
        // hidden; onResume reverses both in the same order.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
    if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean isGranted = false;
      // Access counts as granted only when the result array is non-empty and every entry is
      // granted; an empty array counts as denied, and fine granted with coarse denied also yields
      // false.
      if (grantResults.length > 0) {
        isGranted = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            isGranted = false;
            break;
          }
        }
      }
      // The final false tells the WebView not to remember the decision, so the page is asked again
      // next time; the fields are then cleared so a later result with code 1 goes to the base
      // class.
      pendingGeoCallback.invoke(pendingGeoOrigin, isGranted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // This saved state is what onCreate restores when the activity is recreated.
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
        this.setContentView(R.layout.webview_main);
  }

  /**
   * Answers storage-quota and geolocation requests from page content.
   */
  private final class WebArchiveChromeClient extends WebChromeClient {

    /**
     * For example, a page needing 1,000,000 more bytes gets a quota of 2,000,000.
     */
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseId,
            long currentSize, long spaceNeeded, long totalSpaceRemaining, WebStorage.QuotaUpdater quotaUpdater) {
      // grant twice the space needed
      quotaUpdater.updateQuota(spaceNeeded * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // When both permissions are already held, the origin is allowed at once without parking
        // the callback.
        if (ContextCompat.checkSelfPermission(Html95087.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Html95087.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        } else {
          // The callback is parked before any dialog or system request, because those answers
          // arrive later in other methods.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html95087.this,
                  android.Manifest.permission.ACCESS_FINE_LOCATION)
                  || ActivityCompat.shouldShowRequestPermissionRationale(Html95087.this,
                          android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // show a dialog asking
            final String message = Html95087.this.getString(R.string.location_permission_request);
            // Cancel denies at once through the parked callback, while OK opens the system
            // permission request whose answer reaches onRequestPermissionsResult.
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    // reject
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;                    
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html95087.this,
                            LOCATION_PERMISSIONS, 1);                    
                    break;
                }
              }
            };
            // Dismissing the dialog without pressing a button denies the origin just as Cancel
            // does.
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(Html95087.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener);
            alert.create().show();
          } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Html95087.this,
                    LOCATION_PERMISSIONS, 1);
          }          
        }
      } else {
        // With geolocation switched off, every origin is refused without any permission check.
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * Tracks page loading for the refresh spinner and decides, by URI scheme, whether a navigation
   * stays in the WebView or goes to another app.
   */
  private final class WebArchiveClient extends WebViewClient {

    /**
     * Holds the most recent URL this client passed on or let through; an about:blank navigation
     * uses it to replay or reload the previous target.
     */
    String lastUrl = "";

    /**
     * Records the URI before trying, so lastUrl is updated even when no app handles it; any
     * exception shows the given string resource unless it is 0, and the method returns false.
     */
    private boolean launchActivityForUri(String action, Uri uri, int defaultMessageIfNotFound) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (defaultMessageIfNotFound != 0) {
          Toast.makeText(getApplicationContext(), defaultMessageIfNotFound, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Works like launchActivityForUri but builds the intent through IntentHelper with the scheme
     * as type, and any failure shows the generic no-app message.
     */
    private boolean launchExternalIntent(Uri uri, String uriType) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, uriType);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {}

    /**
     * Clears the loading flag, collapses the spinner and flushes cookies to storage once the page
     * is done.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
      isLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      isLoading = true;
      startRefreshAnimation();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

    /**
     * Returns true when this code has dealt with the URI, either by another app or by a toast, so
     * the WebView skips it, and false to let the WebView load it. Checks run in order: app links,
     * tel, sms/smsto (only while external links are off), mailto, geo, market and vnd.youtube,
     * then everything else. For example, tel:123 opens the dialer and returns true even if no
     * dialer exists, in which case a toast is shown.
     */
    private boolean handleUrlOverride(WebView view, Uri uri) {
      final String scheme = uri.getScheme();
      final String uriString = uri.toString();

      // A failed app link shows a toast, but the navigation still counts as handled.
      if (UriUtils.isAppLink(uri)) {
        boolean success = IntentHelper.openAppLink(Html95087.this, uri);
        if (!success) {
          Toast.makeText(Html95087.this.getApplicationContext(),
                  Html95087.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        launchActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else {
        if (externalLinksEnabled) {
          Uri intentUri = null;
          String url = null;
          try {
            // URIs that the helper judges loadable in the WebView return false here and stay in
            // the page.
            if (UriUtils.shouldLoadInWebView(uri)) {
              lastUrl = uriString;
              return false;
            }
            // Everything else is converted and opened externally, and a missing handler only shows
            // a toast, so the link still counts as handled.
            intentUri = IntentFactory.toExternalUri(uri);
            url = intentUri.toString();
            try {
              IntentHelper.openUrl(view.getContext(), url);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = url;
            return true;
          } catch (Exception e) {
            // pass it through
          }
          // Reached only when a call in the try block threw; the message shows the converted URI
          // when conversion had already succeeded, and the original otherwise.
          if (UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          } else if (intentUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
            lastUrl = url;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = uriString;
          return true;
        } else {
          // With external links off, the WebView's internal asset path always loads in place.
          if ("file:///android_asset/webkit/".equals(uriString)) {
            return false;
          } else if ("about:blank".equalsIgnoreCase(uriString)) {
            boolean handled = false;
            Uri lastUri = Uri.parse(lastUrl);
            if (lastUri != null) {
              String lastScheme = lastUri.getScheme();
              handled = "andromo".equals(lastScheme)
                      || "tel".equals(lastScheme)
                      || "mailto".equals(lastScheme)
                      || "geo".equals(lastScheme)
                      || "market".equals(lastScheme)
                      || "vnd.youtube".equals(lastScheme)
                      || "sms".equals(lastScheme)
                      || "smsto".equals(lastScheme);
            }
            if (handled) {
              handleUrlOverride(view, lastUri);
              return true;
            } else {
              view.loadUrl(lastUrl);
              return true;
            }
          } else {
            // Every other URL loads in the WebView and is remembered for the about:blank case.
            lastUrl = uriString;
            return false;
          }
        }
      }
    }

    /**
     * This overload is called on API 24 and later and routes the request's URL through the same
     * logic as the string overload.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrlOverride(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked by returning true, and that value is still stored as
      // lastUrl.
      if (url != null && !url.equals("")) {
        return handleUrlOverride(view, Uri.parse(url));
      } else {
        lastUrl = url;
        return true;
      }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String uri) {
      return super.shouldInterceptRequest(view, uri);
    }
  }
}
