/*
 * Hosts a WebView that shows bundled HTML content and sends link clicks either into the WebView or
 * out to other apps. UrlClient decides per URL by scheme, recording each handled URL in lastUrl so
 * an about:blank navigation can replay it. ChromeClient answers geolocation prompts, and may park
 * the WebView callback in geoCallback and geoOrigin until the runtime permission result for
 * request code 1 arrives in onRequestPermissionsResult. The loading flag, set by page start and
 * finish events, drives the refresh menu item's animation, and onSaveInstanceState and onCreate
 * carry the WebView history across recreation.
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
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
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

/**
 * Supplies the title, analytics type, parent class names and layout hooks that AndromoActivity
 * asks for, and keeps WebView, cookie-sync and ad handling tied to the activity lifecycle.
 */
public class Html95075 extends AndromoActivity {

  /**
   * Both location permissions are requested together under request code 1, which is the only code
   * onRequestPermissionsResult treats as a location answer.
   */
  private static String[] locationPermissions =
      {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  /**
   * Static, so every instance shares one checker. isParentReachable passes it this activity and
   * the key "material".
   */
  private static AndromoActivity.ParentChecker reachability =
      new AndromoActivity.ParentChecker();

  WebView webView;
  MenuItem refreshItem;
  int fallbackIndex = -1;
  private int lastIndex = -1;
  /**
   * When true, sms and smsto links skip their own branch in handleUrl, and links that UriUtils
   * says should not load in the WebView are opened in other apps.
   */
  private boolean externalHandlers = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it because the
   * menu can be built after a page has already started loading.
   */
  private boolean loading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the answer ChromeClient gives to
   * every geolocation prompt.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
   * onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the pending geolocation callback, with geoOrigin, between the permission request and its
   * result. Both are reset to null once the result is delivered.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it. A lookup
   * or invocation failure is swallowed, so the call quietly does nothing, and nothing happens
   * before webView is assigned.
   */
  private void invokeWebViewMethod(String method) {
    if (webView != null) {
      try {
        WebView.class.getMethod(method).invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  /**
   * Does nothing until onCreateOptionsMenu has set refreshItem. That method replays the animation
   * if a load is already under way.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  /**
   * Returns the activity title used in analytics.
   *
   * @return the activity title
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95075_activity_title);
  }

  /**
   * Returns the activity type used in analytics.
   *
   * @return the activity type
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Returns the activity type used in analytics.
   *
   * @return the activity type
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  /**
   * Returns the list of parent class names from the XML resource file.
   *
   * @return the parent class names
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returns whether or not this is a detail activity.
   *
   * @return true if detail activity
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Returns whether or not the parent activity may be reachable.
   *
   * @return true if the parent class is reachable, false otherwise
   */
  @Override
  protected boolean isParentReachable() {
    return reachability.isReachable(this, "material");
  }

  /**
   * Returns whether or not the toolbar should be added as the support action bar for this screen.
   *
   * @return true to add the toolbar, false otherwise
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    // onKeyDown consumes back presses while the WebView has history, so this runs only for presses
    // it passes on.
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);

    setToolbarTitle(R.string.Html95075_activity_title);

    // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, throws
    // IllegalStateException unless createInstance has already run. It must stay ahead of those
    // callbacks.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    WebChromeClient chromeClient = new ChromeClient();
    webView.setWebChromeClient(chromeClient);
    // Prompts still reach ChromeClient when this is skipped, and it then denies them.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new UrlClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Builds the database directory from the package name, for example "/data/data/" + package +
    // "/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // These two APIs exist only from Lollipop on, so older devices keep their defaults.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Zoom controls are never drawn on screen, so when zoomEnabled is true the page can still be
    // pinch-zoomed.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    webView.setDownloadListener(new android.webkit.DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // If no app handles the VIEW intent for the MIME type, the URL is opened through
        // IntentHelper instead.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The VIEW intent carries the download's MIME type, so only apps that accept that type can
        // take it.
        intent.setDataAndType(android.net.Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException e2) {
            // Reached only when both the typed VIEW intent and IntentHelper.openUrl throw
            // ActivityNotFoundException.
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    String pParameter = "";
    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra returns null when the extra is absent, which the check below treats like an
      // empty value.
      pParameter = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    if (b == null && pParameter != null && !pParameter.equals("")) {
      String loadedURL = "file:///android_asset/Html95075" + pParameter;
      webView.loadUrl(loadedURL);
    } else if (b != null) {
      webView.restoreState(b);
    } else {
      webView.loadUrl(getString(R.string.Html95075_webview_content));
    }

    // Load ad
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items for use in the action bar
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept so startRefreshAnimation and onPageFinished can expand and collapse the item later.
    refreshItem = menu.findItem(R.id.refresh);
    // A page that started loading before the menu existed had no item to animate, so the animation
    // is started here instead.
    if (loading) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    // Repeats the ad load from onCreate for ads the base class held back.
    super.onDelayedAdLoad();
    // Load any ads that may have been delayed
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consumes the back key to step back through WebView history, and passes it on only once there
    // is no history left.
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
          // The reload fires onPageStarted, which restarts the refresh animation. The item is
          // reported as handled even when webView is null.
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
    // Calls WebView.onPause through reflection, then halts cookie syncing while the activity is
    // not in the foreground. onResume undoes both in the same order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending prompt is answered here. Any other result goes to the
    // base class.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      boolean hasLocationPermission = false;
      // An empty result array counts as denied, and every entry must be granted. For example,
      // {GRANTED, DENIED} breaks the loop with false.
      if (grantResults.length > 0) {
        hasLocationPermission = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = false;
            break;
          }
        }
      }
      // Passing false for retain means WebView does not remember the decision, so the next request
      // from this origin prompts again.
      geoCallback.invoke(geoOrigin, hasLocationPermission, false);
      // Clearing both means a later code-1 result with no pending prompt falls through to super.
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
    // Stores the WebView history so that onCreate can restore it when the activity is recreated.
    super.onSaveInstanceState(outState);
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
    // The layout must contain webView1 and contentAdLayout, which onCreate and the ad loads look
    // up.
    setContentView(R.layout.webview_main);
  }

  private final class ChromeClient extends WebChromeClient {
    private ChromeClient() {
    }

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page estimates it needs, e.g. an estimate of 5 MB yields a 10 MB
      // quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // With both location permissions already held, the origin is allowed at once. Otherwise the
      // prompt is parked and a runtime request follows, preceded by an explanation dialog when
      // Android asks for one.
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95075.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            android.support.v4.content.ContextCompat.checkSelfPermission(Html95075.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // We already have the appropriate permissions
          callback.invoke(origin, true, false);
        } else {
          // Stored so the dialog buttons or onRequestPermissionsResult can answer the prompt
          // later.
          geoCallback = callback;
          geoOrigin = origin;
          // The explanation dialog is shown if either permission needs a rationale.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html95075.this, Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(Html95075.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String dialogMessage = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The answer arrives asynchronously in onRequestPermissionsResult under
                    // request code 1.
                    ActivityCompat.requestPermissions(Html95075.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel denies the prompt immediately without asking the system.
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html95075.this).setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog by back press or an outside tap also denies the
                    // prompt.
                    geoCallback.invoke(geoOrigin, false, false);
                  }
                })
                .create()
                .show();

          } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Html95075.this, locationPermissions, 1);
          }
        }
      } else {
        // With geolocation off, every origin is refused.
        callback.invoke(origin, false, false);
      }
    }

  }

  private final class UrlClient extends WebViewClient {

    /**
     * Last URL this client handled, launched or let load. The about:blank branch replays it, and
     * shouldOverrideUrlLoading may set it to null or empty.
     */
    String lastUrl = "";

    private UrlClient() {
    }

    /**
     * IntentHelper builds the intent from the URI and scheme. Any exception from building or
     * starting it shows a toast and returns false.
     */
    private boolean launchUri(Uri pUri, String mScheme) {
      lastUrl = pUri.toString();
      try {
        Intent intent = IntentHelper.createIntent(pUri, mScheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the link is consumed here and false when the WebView should load it
     * itself. Branch order matters: app links come first, then tel, sms (only without
     * externalHandlers), mailto, geo, market and vnd.youtube, then the externalHandlers branch,
     * and finally the asset and about:blank cases.
     */
    private boolean handleUrl(WebView view, Uri urlUri) {
      // Grab some basic properties
      String scheme = urlUri.getScheme();
      String url = urlUri.toString();

      if (UriUtils.isAppLink(urlUri)) {
        if (!IntentHelper.openAppLink(Html95075.this, urlUri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = urlUri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // Handle telephone link
        String phoneNum = UriUtils.getPhoneNumber(urlUri);
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        Uri callIntentUri = IntentFactory.prepareUri(phoneNum, 5432);
        launchIntent(Intent.ACTION_DIAL, callIntentUri, R.string.dialer_not_available);
        return true;
      } else if (!externalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        // Handle text message link
        Uri messageUri = IntentFactory.prepareUri(urlUri, 5432);
        launchUri(messageUri, scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        // Handle mail links
        Uri mailUri = IntentFactory.prepareUri(urlUri, 5418);
        launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        // Handle map links
        Uri geoUri = IntentFactory.prepareUri(urlUri, 5418);
        launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        // Handle Market links
        Uri marketUri = IntentFactory.prepareUri(urlUri, 5432);
        launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        Uri youtubeUri = IntentFactory.prepareUri(urlUri, 5383);
        launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
        return true;
      } else if (externalHandlers) {
        Uri intentUri = null;
        String intentUrl = null;
        try {
          if (UriUtils.shouldLoadInWebView(urlUri)) {
            lastUrl = url;
            return false;
          }
          intentUri = IntentFactory.toExternalUri(urlUri);
          intentUrl = intentUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), intentUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUrl;
          return true;
        } catch (Exception e) {
          // The toast names whichever URI was in play when the exception happened. The converted
          // URI is used when conversion succeeded and the original otherwise, and the link is
          // consumed in every case.
          if (UriUtils.shouldLoadInWebView(urlUri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(urlUri))), Toast.LENGTH_SHORT).show();
          } else if (intentUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
            lastUrl = intentUrl;
            return true;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(urlUri)), Toast.LENGTH_SHORT).show();
          }
          lastUrl = url;
          return true;
        }
      } else if ("file:///android_asset/webkit/".equals(url)) {
        // The webkit asset directory always loads inside the WebView.
        return false;
      } else if ("about:blank".equalsIgnoreCase(url)) {
        // Replays lastUrl when the WebView is sent to about:blank. A lastUrl with a custom scheme
        // such as market or tel is dispatched again through handleUrl, and any other lastUrl is
        // loaded straight into the WebView.
        boolean customLink = false;
        Uri lastUri = Uri.parse(lastUrl);
        if (lastUri != null) {
          String lastUriScheme = lastUri.getScheme();
          if ("andromo".equals(lastUriScheme)
              || "tel".equals(lastUriScheme)
              || "mailto".equals(lastUriScheme)
              || "geo".equals(lastUriScheme)
              || "market".equals(lastUriScheme)
              || "vnd.youtube".equals(lastUriScheme)
              || "sms".equals(lastUriScheme)
              || "smsto".equals(lastUriScheme)) {
            customLink = true;
          }
        }
        if (customLink) {
          handleUrl(view, lastUri);
          return true;
        } else {
          view.loadUrl(lastUrl);
          return true;
        }
      }
      // Default case: plain links are recorded and left for the WebView to load.
      lastUrl = url;
      return false;
    }

    /**
     * Wrapper for launching third-party apps from links.
     *
     * @param action     the intent action
     * @param url        the data URI
     * @param errorMsgId the error message id
     * @return true if successful
     */
    private boolean launchIntent(String action, Uri url, @StringRes int errorMsgId) {
      boolean success = false;
      // Recorded before the launch, so a failed launch still sets lastUrl.
      lastUrl = url.toString();
      try {
        Intent intent = new Intent(action, url);
        startActivity(intent);
        success = true;
      } catch (Exception e) {
        // Passing 0 as errorMsgId suppresses the failure toast.
        if (errorMsgId != 0) {
          Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
        }
      }
      return success;
    }

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // Clears the loading state, stops the refresh animation if the menu exists, and flushes
      // cookies to storage.
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      loading = true;
      startRefreshAnimation();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * Used on Android N and later. The request's URL goes through the same handleUrl logic as the
     * string overload.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading anything, and lastUrl takes that value.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    }

  }

}
