/*
 * Shows pages from a bundled HTML archive in a WebView, inside a toolbar activity that also
 * carries an ad. onCreate sets up the WebView and picks what to load: saved history, a page named
 * by the starting intent if its path has no ".." segment, or a default string resource.
 * ArchiveWebViewClient decides for each navigation whether the WebView loads a URL or another app
 * handles it. It records the last URL so that an about:blank navigation can replay it, and it
 * drives the refresh indicator through the shared loading flag. ArchiveChromeClient answers
 * storage-quota and geolocation prompts, parking a geolocation callback in fields that
 * onRequestPermissionsResult or a rationale dialog later completes.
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

public class Html95138 extends AndromoActivity {

  /**
   * Requested together under request code 1, the code that onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();
  WebView webView;
  MenuItem refreshMenuItem;
  int pendingIndex = -1;
  private int lastState = -1;
  private boolean externalOpenEnabled = false;
  private boolean loading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Hold an unanswered geolocation prompt while runtime permission is requested;
   * onRequestPermissionsResult answers it and then clears both fields.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  // Calls a no-argument WebView method by name via reflection, ignoring failures.
  private void invokeWebViewMethod(String methodName) {
    // With no WebView yet, the call is skipped and nothing happens.
    if (webView != null) {
      try {
        WebView.class.getMethod(methodName, new Class[0]).invoke(webView, new Object[0]);
        return;
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
      }
    }
  }

  // Returns true if the URL's path has no parent-directory segments.
  private static boolean isWithinArchive(String url) {
    // Uri.getPath returns the decoded path, so an encoded "%2E%2E" segment is also seen as ".."
    // and rejected.
    String path = Uri.parse(url).getPath();
    if (path == null) {
      return false;
    }
    // Splits on both slash kinds: "/android_asset/Html95138/../x.html" yields a ".." segment and
    // returns false, while "/android_asset/Html95138/a/b.html" returns true.
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses the refresh item's expanded action view as a loading indicator; before the menu exists
   * the item is null, and onCreateOptionsMenu starts the indicator later.
   */
  protected final void startRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95138_activity_title);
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

    setToolbarTitle(R.string.Html95138_activity_title);

    String page;

    // Must run before CookieSyncManager.getInstance is used in onResume, onPause and
    // onPageFinished, which throws IllegalStateException without it.
    CookieSyncManager.createInstance(this);

    webView = ((WebView) findViewById(R.id.webView1));
    webView.setWebChromeClient(new ArchiveChromeClient());

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new ArchiveWebViewClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Places WebView databases under the app's private data directory.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 and later, mixed HTTP/HTTPS content loads in compatibility mode and third-party
      // cookies are accepted for this WebView.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // The single zoomEnabled flag drives all zoom and wide-viewport settings together; on-screen
    // zoom buttons stay hidden, so only pinch zoom is offered.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // The WebView does not download files itself: it first tries an app that views the URL with
    // its MIME type, then the generic URL opener, and shows a toast only if both find no app.
    webView.setDownloadListener(new DownloadListener() {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          Html95138.this.startActivity(intent);
          return;
        } catch (ActivityNotFoundException e) {
          try {
            IntentHelper.openUrl(Html95138.this.webView.getContext(), url);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    page = "";
    // getStringExtra returns null when the extra is absent, so the check below covers both null
    // and empty.
    Intent startingIntent = getIntent();

    if (startingIntent != null) {
      page = startingIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }

    // A recreated activity restores its saved WebView history; a fresh start with no page requested
    // loads the default content.
    if (savedInstanceState != null || (page == null || page.equals(""))) {
      if (savedInstanceState != null) webView.restoreState(savedInstanceState);
      else webView.loadUrl(getString(R.string.Html95138_webview_content));
    } else {
      String pageUrl = "file:///android_asset/Html95138" + page;
      if (isWithinArchive(pageUrl)) {
        webView.loadUrl(pageUrl);
      } else {
        webView.loadUrl(getString(R.string.Html95138_webview_content));
      }
    }

    // onDelayedAdLoad loads an ad into this same layout again.
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.webview_options_menu, menu);
    refreshMenuItem = menu.findItem(R.id.refresh);
    // A page can start loading before the menu is built, so the flag set by onPageStarted starts
    // the indicator here.
    if (loading) startRefreshIndicator();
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

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = false;
    // Back first walks the WebView's own history and reaches super only when no earlier page
    // remains.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
      webView.goBack();
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean result = false;

    // Refresh reloads the current page and reports the item as handled even when there is no
    // WebView.
    if (menuItem.getItemId() != R.id.refresh) {
      result = super.onOptionsItemSelected(menuItem);
    } else {
      if (webView != null) {
        webView.reload();
      }
      result = true;
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView and cookie syncing in the background; onResume reverses both in the same
    // order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only a result for request code 1 with a prompt still pending is handled here; any other
    // result goes to super.
    if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
      boolean permissionGranted = false;

      // Granted only if every result is granted: {GRANTED, GRANTED} gives true, {GRANTED, DENIED}
      // gives false at the break, and an empty array from an interrupted request stays false.
      if (grantResults.length > 0) {
        for (int i : grantResults) {
          if (i != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            break;
          } else {
            permissionGranted = true;
          }
        }
      }

      // The last argument false tells the WebView not to remember the decision, so the origin is
      // asked again next time.
      pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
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
    // WebView history saved here is what onCreate restores when the activity is recreated.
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

  private final class ArchiveWebViewClient extends WebViewClient {

    /**
     * Last URL routed or loaded; an about:blank navigation replays it.
     */
    String lastUrl = "";

    private ArchiveWebViewClient() {
    }

    /**
     * Records the URI, then starts the intent IntentHelper builds for the scheme; any exception
     * shows a toast and returns false.
     */
    private boolean openUriIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        startActivity(IntentHelper.createIntent(uri, scheme));
        return true;
      } catch (Exception e) {
      }
      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      boolean result = false;
      return result;
    }

    /**
     * Returning true stops the WebView from loading the URI, and false lets it load. Checks run in
     * order: app links, then fixed schemes, then the external-open rules, then the WebView's
     * special URLs.
     */
    private boolean handleUrl(WebView webView, Uri uri) {
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html95138.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }

        // The URI is recorded as last even when opening it failed.
        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // tel URIs become dial URIs opened with ACTION_DIAL, so the dialer only shows the number.
        launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      } else if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        openUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (externalOpenEnabled) {
        Uri earlyUri = null;
        String earlyUrl = null;
        try {
          if (UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = uriString;
            return false;
          } else {
            earlyUri = IntentFactory.toExternalUri(uri);
            earlyUrl = earlyUri.toString();
            try {
              IntentHelper.openUrl(webView.getContext(), earlyUrl);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = earlyUrl;
            return true;
          }
        } catch (Exception e) {
          if (UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          } else if (earlyUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(earlyUri)), Toast.LENGTH_SHORT).show();
            lastUrl = earlyUrl;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }

          lastUrl = uri.toString();
          return true;
        }
      } else if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(uriString)) {
        // Navigating to about:blank replays the last URL, re-dispatching it if it was handled externally.
        Uri blankPageUri = Uri.parse(lastUrl);
        boolean secondLaunch = false;

        if (blankPageUri != null) {
          String lastScheme = blankPageUri.getScheme();

          // For example, a last URL of "tel:123" is re-dispatched to the dialer, while an https
          // URL is loaded again in the WebView.
          if (("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme))
              || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme))
              || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
            secondLaunch = true;
          }
        }

        if (secondLaunch) {
          handleUrl(webView, blankPageUri);
        } else {
          webView.loadUrl(lastUrl);
        }

        // The blank page itself is never loaded.
        return true;
      } else {
        // Every other URI loads in the WebView and becomes the replay target.
        lastUrl = uriString;
        return false;
      }
    }

    /**
     * Records the URI before launching so about:blank can replay it even after a failure; a
     * messageId of 0 suppresses the toast, and false is returned when no activity starts.
     */
    private boolean launchIntentWithFallback(String action, Uri uri, int messageId) {
      lastUrl = uri.toString();
      try {
        startActivity(new Intent(action, uri));
        return true;
      } catch (Exception e) {
        if (messageId != 0) Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    public final void onLoadResource(WebView view, String url) {
    }

    public final void onPageFinished(WebView view, String url) {
      // Clears the loading flag and collapses the indicator, then flushes cookies to storage.
      loading = false;
      if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      CookieSyncManager.getInstance().sync();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      loading = true;
      startRefreshIndicator();
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is recorded and its loading blocked.
      if ((url == null) || (url.equals(""))) {
        lastUrl = url;
        return true;
      } else {
        return handleUrl(view, Uri.parse(url));
      }
    }
  }

  private final class ArchiveChromeClient extends WebChromeClient {

    private ArchiveChromeClient() {
    }

    @SuppressWarnings("deprecation")
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size, for example a 3 MB estimate gives a 6 MB quota, leaving
      // room before the next prompt.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Both fine and coarse location must already be granted to allow the origin at once.
        if ((ContextCompat.checkSelfPermission(Html95138.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(Html95138.this,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);
          return;
        } else {
          // Stored so onRequestPermissionsResult or the dialog buttons can answer later; a newer
          // prompt replaces one still unanswered.
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;

          // A rationale is shown when either permission needs one. The positive button starts the
          // request; the negative button or cancelling the dialog denies the origin.
          if ((ActivityCompat.shouldShowRequestPermissionRationale(Html95138.this, Manifest.permission.ACCESS_FINE_LOCATION))
              || (ActivityCompat.shouldShowRequestPermissionRationale(Html95138.this,
              Manifest.permission.ACCESS_COARSE_LOCATION))) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    return;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html95138.this, locationPermissions, 1);
                    return;
                  default:
                    return;
                }
              }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialogInterface) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };

            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html95138.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

            dialogBuilder.create().show();
            return;
          }
        }

        // Reached when a permission is missing and no rationale is needed; the answer arrives in
        // onRequestPermissionsResult under code 1.
        ActivityCompat.requestPermissions(Html95138.this, locationPermissions, 1);
        return;
      } else {
        // With geolocation off, every origin is denied without asking the user.
        callback.invoke(origin, false, false);
      }
    }
  }
}
