/*
 * Shows bundled HTML archive pages in a WebView inside a toolbar activity with a banner ad.
 * onCreate configures the WebView and attaches three handlers: a download listener, a client that
 * decides which links stay in the WebView and which go to other apps, and a chrome client that
 * answers storage quota and location prompts. It then restores saved history or loads a page
 * chosen by an intent extra or the default content string. The page callbacks and the options menu
 * share the loading flag and refreshMenuItem, so the loading indicator appears whichever of them
 * runs first. A location prompt that needs a runtime permission is parked in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it for request code 1.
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

public class Html95036 extends AndromoActivity
{
  /**
   * Assigned in onCreate; every later lifecycle and key handler here reads it.
   */
  WebView webView;

  /**
   * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
   * collapsed when the page finishes.
   */
  MenuItem refreshMenuItem;

  @Override
  protected void setContentView() {
    // The layout must contain the webView1 and contentAdLayout ids that onCreate looks up.
    setContentView(com.syteza.htmlarchive.R.layout.webview_main);
  }

  int defaultState = -1;

  private int lastState = -1;

  /**
   * When false, sms and smsto links go through startIntentForUri. When true, they skip that branch
   * and reach the external-open block in handleUrl instead.
   */
  private boolean externalOpenEnabled = false;

  // Calls a no-argument WebView method by name, ignoring it if unavailable
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        // getMethod finds only public methods with no parameters. An exception thrown inside the
        // called method arrives wrapped in InvocationTargetException and is dropped as well, so a
        // lifecycle callback never fails here.
        WebView.class.getMethod(methodName).invoke(webView);
      } catch (NoSuchMethodException ignored) {
      } catch (IllegalAccessException ignored) {
      } catch (InvocationTargetException ignored) {
      }
    }
  }

  /**
   * True from onPageStarted until onPageFinished. onCreateOptionsMenu reads it because the menu
   * can be built after a load has already begun.
   */
  private boolean loading = false;

  /**
   * Only read in this class, never set, so as written onCreate leaves WebView geolocation off and
   * the chrome client denies every location prompt at once.
   */
  private boolean geolocationEnabled = false;

  /**
   * Drives the four zoom and viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;

  /**
   * Both permissions are requested together under request code 1, which onRequestPermissionsResult
   * matches.
   */
  private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  /**
   * Together with geoOrigin, holds the WebView prompt waiting for a permission answer; both are
   * cleared once onRequestPermissionsResult invokes it.
   */
  private GeolocationPermissions.Callback geoCallback = null;

  private String geoOrigin = null;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Static, so every instance of this activity shares one checker.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.syteza.htmlarchive.R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The shared checker is asked with the tag "material".
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.syteza.htmlarchive.R.string.Html95036_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(com.syteza.htmlarchive.R.string.Html95036_activity_title);

    // CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran first,
    // and onResume, onPause and onPageFinished all call getInstance.
    CookieSyncManager.createInstance( this );

    webView = (WebView) findViewById( com.syteza.htmlarchive.R.id.webView1 );
    webView.setWebChromeClient( new CustomChromeClient() );

    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient( new CustomWebViewClient() );

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // For example, a package name of com.syteza.htmlarchive gives
    // /data/data/com.syteza.htmlarchive/databases/.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // From API 21, compatibility mode lets secure pages load some insecure subresources.
      // Third-party cookies, off by default from that level, are turned back on for this WebView.
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Plugin state is set only on API 8 and above.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Zoom support flags
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom stays available without the on-screen zoom buttons.
    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);

    // With zoomEnabled true, pages are laid out on a wide viewport and first shown zoomed out to
    // fit the screen width.
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Handle content download
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        // Downloads are not fetched here. The URL and MIME type go to any app that can view that
        // type; if none exists, IntentHelper.openUrl is tried, and a toast appears only if that
        // also finds no app.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    String contentUrl = "";
    Intent intent = getIntent();
    if (intent != null) {
      // Null when the extra is absent; the branch below treats null and "" alike.
      contentUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }

    // A recreated activity, or a missing or empty path, restores the saved WebView history if there
    // is any, or else loads the default content.
    if (savedInstanceState != null || contentUrl == null || contentUrl.equals("")) {
      if (savedInstanceState != null) {
        // Saved state takes priority even when an extra is present, so recreating the activity
        // keeps the current page instead of reloading the starting one.
        webView.restoreState(savedInstanceState);
      } else webView.loadUrl(getString(com.syteza.htmlarchive.R.string.Html95036_webview_content));
    } else {
      contentUrl = "file:///android_asset/Html95036" + contentUrl;
      webView.loadUrl(contentUrl);
    }

    // onDelayedAdLoad repeats this same call into contentAdLayout.
    AdLoader.loadAd(this, (LinearLayout)findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.syteza.htmlarchive.R.menu.webview_options_menu, menu);
    // Kept for the loading indicator; if a page is already loading, the indicator is shown at
    // once.
    refreshMenuItem = menu.findItem(com.syteza.htmlarchive.R.id.refresh);
    if (loading) {
      showLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case com.syteza.htmlarchive.R.id.refresh:
        if (webView != null) {
          // Returning true marks the item as handled whether or not the WebView exists.
          webView.reload();
        }
        return true;

    }

    return super.onOptionsItemSelected(item);
  }

  protected final void showLoadingIndicator() {
    if (refreshMenuItem != null) {
      // An expanded action view on the refresh item is the loading indicator; onPageFinished
      // collapses it. Before the menu exists, this does nothing.
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(com.syteza.htmlarchive.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 1 is handled here, and only while a prompt is pending; anything else goes to the
    // base class.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      // An empty result array counts as a denial, and so does any single denied entry. For
      // example, {GRANTED, DENIED} gives false, and the prompt is answered without being
      // remembered.
      boolean invokeCallback = grantResults.length > 0;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          invokeCallback = false;
          break;
        }
      }
      geoCallback.invoke(geoOrigin, invokeCallback, false);
      // Cleared so that a later result cannot answer the same prompt a second time.
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through WebView history first; only when there is none does the base class handle
    // the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // onPause pauses the WebView and stops cookie syncing; this restarts both.
    invokeWebViewMethod("onResume");

    CookieSyncManager.getInstance().startSync();
  }

  @Override
  protected void onPause() {
    super.onPause();

    invokeWebViewMethod("onPause");

    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the WebView history that onCreate restores when the activity is recreated.
    webView.saveState( outState );
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private final class CustomWebViewClient extends WebViewClient {
    /**
     * The URL most recently handled or handed off. It starts as "". When the WebView lands on
     * about:blank, handleUrl reloads this URL or sends it to an app again.
     */
    String lastUrl = "";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap f) {
      // Can run before the menu exists; the flag lets onCreateOptionsMenu show the indicator
      // later.
      loading = true;
      showLoadingIndicator();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      loading = false;
      if (refreshMenuItem != null) {
        MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Flushes cookies to storage after each finished page.
      CookieSyncManager.getInstance().sync();
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    private boolean startActivityForAction(String action, Uri uri, int errorMessage) {
      // Recorded before the attempt, so lastUrl holds the URI even when no activity can take it.
      lastUrl = uri.toString();

      try {
        Intent  intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorMessage != 0) {
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    private boolean startIntentForUri(Uri uri, String scheme) {
      lastUrl = uri.toString();

      try {
        // Builds the intent from the URI and scheme; unlike startActivityForAction, a failure here
        // always shows a toast.
        Intent  intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return false;
    }

    /**
     * Returns true when the link is consumed here or handed to another app, and false to let the
     * WebView load it. The checks run in order: app links, tel, sms, mailto, geo, market and
     * vnd.youtube, then the external-open block, then the webkit asset and about:blank cases, then
     * the default WebView load. Each special-scheme branch returns true whether or not an app
     * started, so the WebView never tries to load those schemes itself.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html95036.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        startActivityForAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), com.syteza.htmlarchive.R.string.dialer_not_available);
        return true;
      }

      if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }

      if ("mailto".equals(scheme)) {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.syteza.htmlarchive.R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), com.syteza.htmlarchive.R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), com.syteza.htmlarchive.R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        startActivityForAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), com.syteza.htmlarchive.R.string.no_app_found_to_open_url);
        return true;
      }

      if (externalOpenEnabled) {
        // errorUri stays null if toExternalUri throws, which decides which toast the catch below
        // shows.
        Uri errorUri = null;
        String errorUrl = null;

        try {
          // URIs that belong in the WebView return false here; every other path through this block
          // returns true.
          if (UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = url;
            return false;
          }

          errorUri = IntentFactory.toExternalUri(uri);
          errorUrl = errorUri.toString();

          // The inner catch handles a missing app, so the outer catch sees only other failures.
          try {
            IntentHelper.openUrl(view.getContext(), errorUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), com.syteza.htmlarchive.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = errorUrl;
          return true;
        } catch (Exception e) {
          if (UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          } else if (errorUri != null) {
            Toast.makeText(getApplicationContext(), getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(errorUri)), Toast.LENGTH_SHORT).show();
            lastUrl = errorUrl;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(com.syteza.htmlarchive.R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        }
      }

      // Leave the WebView's own webkit asset URL to the WebView
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }

      // The page is never shown. If lastUrl has one of the listed schemes, it is passed through
      // handleUrl again, so a mailto: link, for example, goes back to the mail app. Otherwise
      // lastUrl is reloaded in the WebView. Both ways return true.
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri u = Uri.parse(lastUrl);
        boolean handleUrl = false;
        if (u != null) {
          String lastScheme = u.getScheme();
          handleUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
        }
        if (handleUrl) {
          handleUrl(view, u);
          return true;
        } else view.loadUrl(lastUrl);
        return true;
      }

      // Ordinary URLs are remembered and loaded by the WebView itself.
      lastUrl = url;
      return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is swallowed: returning true stops the WebView from loading anything.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);

      return handleUrl(view, uri);
    }

    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The API 24 variant passes the request URI straight through, so both overloads follow the
      // same rules in handleUrl.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }
  }

  private final class CustomChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size: an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota( estimatedSize * 2 );
    }

    /**
     * When geolocation is disabled, the prompt is denied at once. When both permissions are
     * already granted, it is allowed without being retained. Otherwise the callback is stored, a
     * rationale dialog is shown if the system asks for one, and the permission request follows.
     * The final answer comes from the dialog or from onRequestPermissionsResult.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Html95036.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Html95036.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
          // Passing false for retain means the WebView asks again the next time this origin
          // requests location.
          callback.invoke(origin, true, false);
        } else {
          geoCallback = callback;
          geoOrigin = origin;

          if (ActivityCompat.shouldShowRequestPermissionRationale(Html95036.this, Manifest.permission.ACCESS_FINE_LOCATION)
                  || ActivityCompat.shouldShowRequestPermissionRationale(Html95036.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String requestMessage = getString(com.syteza.htmlarchive.R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel, like dismissing the dialog, denies the prompt without requesting
                    // permissions.
                    geoCallback.invoke(geoOrigin, false, false);
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html95036.this, locationPermissions, 1);
                    break;

                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            new android.support.v7.app.AlertDialog.Builder(Html95036.this)
                    .setMessage(requestMessage)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
          } else {
            // With no rationale needed, the permissions are requested directly under code 1.
            ActivityCompat.requestPermissions(Html95036.this, locationPermissions, 1);
          }
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }
}
