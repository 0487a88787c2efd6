/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and sends links with non-web
 * schemes to other apps. onCreate sets up the WebView, its two clients and a download listener,
 * then restores saved history, loads the page named by the NAVIGATION_PAGE extra, or loads the
 * default content. The WebViewClient sets pageLoading and drives the refresh menu item's action
 * view, and onCreateOptionsMenu reads pageLoading to catch up when the menu is built later. A
 * pending geolocation prompt is stored in geoCallback and geoOrigin by the chrome client and
 * answered in onRequestPermissionsResult under request code 1.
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
import com.syteza.htmlarchive.*;

public class Html95025 extends AndromoActivity {

  private int pendingRequestCode = -1;
  int pendingStateCode = -1;
  MenuItem refreshMenuItem;
  /**
   * Starts false, so handleUrl skips its custom-handling branch and sends sms and smsto links to
   * launchUriIntent.
   */
  private boolean useCustomSchemeHandling = false;
  /**
   * Written by the WebViewClient when a page starts and finishes. onCreateOptionsMenu reads it so
   * that a menu created during a load still starts the refresh animation.
   */
  private boolean pageLoading = false;
  /**
   * Starts false. While it is false, onCreate does not enable WebView geolocation and the chrome
   * client denies every prompt at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives five settings in onCreate: built-in zoom, zoom support, overview mode and wide
   * viewport. The on-screen zoom controls are always hidden.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the prompt callback and its origin while a runtime permission request is open.
   * onRequestPermissionsResult answers the callback and then clears both fields.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  WebView webView;

  /**
   * Both location permissions are requested together under request code 1, which is the only code
   * onRequestPermissionsResult handles itself.
   */
  private static String locationPermissions[] = new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Calls a public no-argument WebView method by name through reflection. A lookup or call failure
   * is swallowed, so a method the WebView lacks becomes a no-op, and nothing happens before
   * webView is assigned.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView == null) {
      return;
    }
    try {
      WebView.class.getMethod(methodName).invoke(webView);
    } catch (NoSuchMethodException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
  }

  /**
   * Expanding the refresh item's action view serves as the loading indicator. Until the menu
   * exists, refreshMenuItem is null and the call does nothing.
   */
  protected final void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95025_activity_title);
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

    setToolbarTitle(R.string.Html95025_activity_title);

    // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);

    // Initialize WebView control
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ArchiveChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new ArchiveWebViewClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The path is built from the package name, so a package a.b gives /data/data/a.b/databases/.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and the third-party cookie switch are only available from Lollipop, so
    // older devices skip both.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // The WebView never saves downloads itself. It first asks another app to view the URL with its
    // MIME type, falls back to IntentHelper.openUrl if no activity matches, and shows a toast if
    // that also finds nothing.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                  String mimeType, long contentLength) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);

        try {
          startActivity(intent);
        } catch (ActivityNotFoundException notFound) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    // Get WebView navigation page and content
    String navigationPage = "";
    // getStringExtra returns null when the extra is absent, and the check below treats null the
    // same as an empty page.
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }

    // A recreated activity restores the saved WebView history; a first launch with no navigation
    // page loads the default content.
    if (savedInstanceState != null || navigationPage == null || navigationPage.equals("")) {
      if (savedInstanceState != null) {
        // The WebView is being recreated; show the previous page
        webView.restoreState(savedInstanceState);
      } else {
        // This is the first time the WebView is created
        webView.loadUrl(getString(R.string.Html95025_webview_content));
      }
    } else {
      // Load WebView
      navigationPage = "file:///android_asset/Html95025"+navigationPage;
      webView.loadUrl(navigationPage);
    }

    // Show an ad in the main content view
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Kept so that the WebViewClient and startRefreshAnimation can expand or collapse the item
    // later.
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad again into the same layout that onCreate filled.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key steps through WebView history first. Only when there is no history does the
    // activity handle the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          webView.reload();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView through reflection and stops cookie syncing. onResume reverses both in
    // the opposite order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending callback and origin is handled here. Every other result
    // goes to the superclass.
    if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // An empty result array counts as denied, and every entry must be granted: [GRANTED, DENIED]
    // gives false.
    boolean allGranted = false;
    if (grantResults.length > 0) {
      // Check if all permissions have been granted
      allGranted = true;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          allGranted = false;
          break;
        }
      }
    }
    // The last argument false tells the WebView not to remember the decision, so the next prompt
    // goes through this flow again.
    geoCallback.invoke(geoOrigin, allGranted, false);
    geoCallback = null;
    geoOrigin = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  /**
   * Saves the state of the WebView.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Stores the WebView history that onCreate restores when the activity is recreated.
    webView.saveState(bundle);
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
   * Decides for each URL whether the WebView loads it or the app handles it. lastUrl records the
   * last URL loaded or handed off, and about:blank navigations replay it.
   */
  private final class ArchiveWebViewClient extends WebViewClient {

    String lastUrl = "";

    /**
     * lastUrl is set before the attempt, so even a failed handoff is remembered. Any exception
     * from building or starting the intent shows a toast and returns false.
     */
    private boolean launchUriIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
      } catch(Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * An errorStringId of 0 suppresses the toast. The result is true only if startActivity did not
     * throw.
     */
    private boolean openIntent(String action, Uri uri, int errorStringId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorStringId != 0) {
          Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }

    @Override
    public void onLoadResource (WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Clears the loading flag, collapses the refresh indicator and flushes cookies after each
      // page finishes.
      pageLoading = false;
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
      // From API 24 the WebView passes a Uri, and it goes straight to handleUrl. Older versions
      // use the String overload below.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
      // A null or empty URL is consumed by returning true, so the WebView loads nothing.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }

    /**
     * Returning true means the app dealt with the URL and the WebView must not load it. False lets
     * the WebView load it. Checks run in order: app links, then specific schemes, then custom
     * handling, then the about:blank replay, so "mailto:x" returns true after an ACTION_VIEW
     * attempt.
     */
    private boolean handleUrl(final WebView view, final Uri url) {
      final String scheme = url.getScheme();

      String urlString = url.toString();

      if (UriUtils.isAppLink(url)) {
        // A failed app link shows the URL's display form in a toast, but the link is still
        // consumed and recorded in lastUrl.
        if (!IntentHelper.openAppLink(Html95025.this, url)) {
          Toast.makeText(getApplicationContext(), getString(
              R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = url.toString();
        return true;
      }

      // The tel URI is converted by UriUtils.toDialUri and sent with ACTION_DIAL, which opens the
      // dialer with the number rather than placing the call.
      if ("tel".equals(scheme)) {
        openIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432), R.string.dialer_not_available);
        return true;
      }

      // When custom handling is on, sms and smsto skip this branch and fall through to the custom
      // branch below.
      if (!useCustomSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchUriIntent(IntentFactory.prepareUri(url, 5432), scheme);
        return true;
      }

      // This scheme and those after it return true even when openIntent fails, so the WebView
      // never tries to render them.
      if ("mailto".equals(scheme)) {
        openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(url, 5383), R.string.no_app_found_to_open_url);
        return true;
      }

      // Inside this branch, false is returned only when shouldLoadInWebView passes inside the try.
      // Otherwise the URL is converted with IntentFactory.toExternalUri and opened, and any other
      // outcome ends in a toast and returns true.
      if (useCustomSchemeHandling) {
        // Try to provide some reasoning as to why we can't open a link
        Uri playStoreUrl = null;
        String newLastUrl = null;
        try {
          if (UriUtils.shouldLoadInWebView(url)) {
            lastUrl = urlString;
            return false;
          }
          playStoreUrl = IntentFactory.toExternalUri(url);
          if (playStoreUrl != null) {
            newLastUrl = playStoreUrl.toString();
            try {
              IntentHelper.openUrl(view.getContext(), newLastUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(),
                  R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = newLastUrl;
            return true;
          }
        } catch (Exception ignored) {
        }

        // now show a toast
        if (UriUtils.shouldLoadInWebView(url)) {
          // Shows a failure toast built from the formatted display string of the original URL.
          Toast.makeText(
              getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url))),
              Toast.LENGTH_SHORT
          ).show();
        } else {
          // A non-null playStoreUrl here means the conversion worked but opening it threw
          // something other than ActivityNotFoundException. The toast then names the converted
          // URL, and that URL becomes lastUrl.
          if (playStoreUrl != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(playStoreUrl)), Toast.LENGTH_SHORT).show();
            lastUrl = newLastUrl;
            return true;
          }
          Toast.makeText(
              getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)),
              Toast.LENGTH_SHORT
          ).show();
        }

        lastUrl = urlString;
        return true;
      }

      // The webkit asset directory URL is always left for the WebView to load.
      if ("file:///android_asset/webkit/".equals(urlString)) {
        return false;
      }

      // The WebView is navigating to about:blank. If lastUrl has one of the listed schemes,
      // handleUrl runs on it again, so a lastUrl of "tel:123" reopens the dialer. Otherwise the
      // WebView reloads lastUrl.
      if ("about:blank".equalsIgnoreCase(urlString)) {
        // Handle the last URL again if it had one of the custom schemes
        Uri lastResponseUri = Uri.parse(lastUrl);
        if (lastResponseUri != null) {
          String lastResponseUriScheme = lastResponseUri.getScheme();
          if ("andromo".equals(lastResponseUriScheme) || "tel".equals(lastResponseUriScheme) || "mailto".equals(lastResponseUriScheme) || "geo".equals(lastResponseUriScheme) || "market".equals(lastResponseUriScheme) || "vnd.youtube".equals(lastResponseUriScheme) || "sms".equals(lastResponseUriScheme) || "smsto".equals(lastResponseUriScheme)) {
            handleUrl(view, lastResponseUri);
            return true;
          }
        }
        view.loadUrl(lastUrl);
        return true;
      }

      // All other URLs load in the WebView and are remembered for a later about:blank replay.
      lastUrl = urlString;
      return false;
    }
  }

  /**
   * Grows database quotas on demand and turns geolocation prompts into runtime permission
   * requests.
   */
  private final class ArchiveChromeClient extends WebChromeClient {

    @Override
    public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size requested, so an estimate of 5 MB gives a 10 MB quota,
      // regardless of the current quota.
      final long newQuota = estimatedSize * 2;
      quotaUpdater.updateQuota(newQuota);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95025.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && android.support.v4.content.ContextCompat.checkSelfPermission(Html95025.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Permission is already granted, call the callback
          callback.invoke(origin, true, false);
        } else {
          // Request permission before invoking the callback
          geoCallback = callback;
          geoOrigin = origin;
          // When neither permission needs a rationale, the system request is made directly.
          // Otherwise an explanation dialog comes first.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95025.this, Manifest.permission.ACCESS_FINE_LOCATION)
              && !ActivityCompat.shouldShowRequestPermissionRationale(Html95025.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // This happens only the first time, or if the user selected "Don't ask again" the last time
            // Just go ahead and ask for permissions
            ActivityCompat.requestPermissions(
                Html95025.this, locationPermissions, 1);
          } else {
            // Show a dialog
            String message = getString(R.string.location_permission_request);
            // OK goes on to the system permission request, whose result arrives in
            // onRequestPermissionsResult. Cancel denies the stored callback at once.
            DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Html95025.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Send a negative response
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };
            // Dismissing the dialog without choosing a button denies the stored callback, the same
            // as the cancel button.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Send a negative response
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            android.support.v7.app.AlertDialog.Builder permissionRequestDialog =
                new android.support.v7.app.AlertDialog.Builder(Html95025.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, proceedListener)
                    .setNegativeButton(android.R.string.cancel, proceedListener)
                    .setOnCancelListener(cancelListener);
            permissionRequestDialog.create().show();
          }
        }
      } else {
        // Invoke the callback with a negative response right away
        callback.invoke(origin, false, false);
      }
    }
  }
}
