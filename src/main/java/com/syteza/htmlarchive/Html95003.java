/*
 * Shows packaged HTML content in a WebView and sends special links (dialer, mail, maps, store,
 * video, SMS, app links) to other apps through intents. The inner WebViewClient decides for each
 * URL whether the WebView loads it or an intent is started, and keeps lastUrl so an about:blank
 * navigation can replay the previous link. The inner chrome client answers geolocation prompts by
 * checking runtime location permissions, holding the callback and origin in fields until
 * onRequestPermissionsResult or the rationale dialog answers them. pageLoading and refreshItem are
 * shared by the page callbacks and the options menu, so the refresh action view is expanded while
 * a page loads even if the menu is built after loading began. Lifecycle overrides pause and resume
 * the WebView and cookie syncing, and save and restore WebView history.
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

public class Html95003 extends AndromoActivity {
  int urlLoadId = -1;

  WebView webView;
  MenuItem refreshItem;

  private int targetSdkVersion = -1;

  /**
   * Stays false in this class, so sms/smsto links always go to startIntentForUri and the
   * external-app branch near the end of handleUrl is skipped, leaving ordinary links to load in
   * the WebView.
   */
  private boolean allowLinksIntoForeignApps = false;

  /**
   * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it to restart
   * the refresh animation for a page that began loading before the menu existed.
   */
  private boolean pageLoading = false;

  /**
   * The chrome client indexes this array as [0] fine and [1] coarse, so the order matters.
   */
  private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
  private static final int locationRequestCode = 1;
  /**
   * False here, so every geolocation prompt is denied at once and onCreate leaves the WebView's
   * geolocation setting off.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Hold a prompt that is waiting for a permission answer; onRequestPermissionsResult invokes the
   * callback and then clears both fields.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  private final class HtmlWebViewClient extends WebViewClient {
    /**
     * Last URL handled or launched; the about:blank branch of handleUrl reloads or re-dispatches
     * it.
     */
    String lastUrl = "";

    @Override
    public final boolean shouldOverrideUrlLoading(WebView wv, String url) {
      // A null or empty URL is recorded and consumed (true), so the WebView does not navigate.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      Uri uri = Uri.parse(url);
      return handleUrl(wv, uri);
    }

    /**
     * Newer overload for API 24 and up; both overloads route through handleUrl so behavior matches
     * on all versions.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return handleUrl(view, request.getUrl());
    }

    /**
     * Returns true when the URL was consumed (an intent was started or an error shown) and false
     * to let the WebView load it. Checks run in order: app links, then the scheme-specific
     * intents, then the external-app branch, then the special asset and about:blank URLs.
     */
    private boolean handleUrl(WebView wv, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html95003.this, uri)) {
          Toast.makeText(getApplicationContext(),
            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
            Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme)) {
          // Use the dialer to open tel: URI's
          launchIntent(Intent.ACTION_DIAL,
            IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
            R.string.dialer_not_available);
          return true;
      }
      else if ("sms".equals(scheme) || "smsto".equals(scheme)) {
        // When allowLinksIntoForeignApps is true the sms block does nothing and the link falls
        // through to the external-app branch below.
        if (!allowLinksIntoForeignApps) {
            startIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
            return true;
        }
      }
      else if ("mailto".equals(scheme)) {
          launchIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5418),
            R.string.no_email_clients_configured);
          return true;
      }
      else if ("geo".equals(scheme)) {
          launchIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5418),
            R.string.no_app_found_to_open_map_location);
          return true;
      }
      else if ("market".equals(scheme)) {
          launchIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5432),
            R.string.no_app_found_to_open_market_link);
          return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
          launchIntent(Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5383),
            R.string.no_app_found_to_open_url);
          return true;
      }


      // Links the WebView should load return false; others are converted with toExternalUri and
      // opened outside. A missing handler only shows a toast, and the link still counts as
      // consumed.
      if (allowLinksIntoForeignApps) {
        // Open the link outside the WebView; show an error toast if that fails
        Uri fallbackUrl = null;
        try {
          if (UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = url;
            return false;
          }

          fallbackUrl = IntentFactory.toExternalUri(uri);
          url = fallbackUrl.toString();

          try {
            IntentHelper.openUrl(wv.getContext(), url);
          }
          catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          lastUrl = url;
          return true;
        }
        catch (Exception e) {
          // Any other failure is reported by toast; the message names the converted URI if
          // conversion had succeeded, otherwise the original.
          if (UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = url;
            return true;
          }

          if (fallbackUrl != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUrl)), Toast.LENGTH_SHORT).show();
            lastUrl = url;
            return true;
          }

          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        }
      }
      // This asset URL loads directly without updating lastUrl.
      if ("file:///android_asset/webkit/".equals(url))
        return false;
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean redirect = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
            redirect = true;
        }
        if (redirect)
          handleUrl(wv, lastUri);
        else
          wv.loadUrl(lastUrl);
        return true;
      }
      // Ordinary URLs are recorded and left to the WebView.
      lastUrl = url;
      return false;
    }

    /**
     * Records the launched URI first so an about:blank replay can start it again; any launch
     * exception becomes a toast unless errorMessageId is 0. Callers ignore the boolean result.
     */
    private boolean launchIntent(String action, Uri uri, int errorMessageId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        if (errorMessageId != 0)
          Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme as
     * source, and failures always show the generic no-app message.
     */
    private boolean startIntentForUri(Uri uri, String source) {
      boolean result = false;
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, source);
        startActivity(intent);
        result = true;
      }
      catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return result;
    }

    @Override
    public final void onLoadResource(WebView wv, String url) {}

    @Override
    public final void onPageStarted(WebView wv, String url, Bitmap favIcon) {
      Html95003.this.pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public final void onPageFinished(WebView wv, String url) {
      // Collapses the refresh action view expanded in onPageStarted and flushes cookies to
      // storage.
      pageLoading = false;
      if (refreshItem != null)
        MenuItemCompat.collapseActionView(refreshItem);
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onReceivedError(WebView wv, int errorCode, String description, String failingUrl) {}

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView wv, String url) {
      return super.shouldInterceptRequest(wv, url);
    }
  }

  private final class HtmlChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String origin, String databaseId, long currentQuota, long estimatedDbSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size each time, e.g. an estimate of 5 MB raises the quota to 10
      // MB.
      quotaUpdater.updateQuota(estimatedDbSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // The last argument false means the decision is not retained, so each later prompt comes
      // back here.
      if (!geolocationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }

      // Both permissions already granted: allow right away without storing anything.
      if (ContextCompat.checkSelfPermission(Html95003.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
          && ContextCompat.checkSelfPermission(Html95003.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
        callback.invoke(origin, true, false);
        return;
      }

      // Stored before any request or dialog so the later answer can reach the page.
      pendingGeoCallback = callback;
      pendingGeoOrigin = origin;

      // With no rationale to show, request the permissions directly; otherwise explain first in a
      // dialog.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(Html95003.this, locationPermissions[0])
          && !ActivityCompat.shouldShowRequestPermissionRationale(Html95003.this, locationPermissions[1])) {
        ActivityCompat.requestPermissions(Html95003.this, locationPermissions, locationRequestCode);
        return;
      }

      String message = getString(R.string.location_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Html95003.this, locationPermissions, locationRequestCode);
              break;
            // Denial and the cancel listener below both answer the page at once; only the positive
            // button waits for onRequestPermissionsResult.
            case DialogInterface.BUTTON_NEGATIVE:
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              break;
          }
        }
      };

      new AlertDialog.Builder(Html95003.this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
          }
        })
        .create()
        .show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setToolbarTitle(R.string.Html95003_activity_title);

    // Must exist before onPageFinished, onPause and onResume call CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);

    webView = (WebView) this.findViewById(R.id.webView1);
    webView.setWebChromeClient(new HtmlChromeClient());
    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);

    webView.setWebViewClient(new HtmlWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database storage goes under the app's own data directory, built from the package name.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are only set on API 21 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    // All zoom settings follow zoomEnabled; on-screen zoom buttons stay hidden, so zoom is by
    // gesture only.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Downloads go to an app that can view the URL with its MIME type; if none exists the URL is
    // opened through IntentHelper, and a toast appears if that fails too.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        }
        catch (ActivityNotFoundException e) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          }
          catch (ActivityNotFoundException e2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    String url = "";
    String navPage = "";
    Intent activeIntent = getIntent();
    if (activeIntent != null) {
      navPage = activeIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");

      if (navPage != null && !navPage.equals("")) {
        String urlRoot = "file:///android_asset/Html95003";
        url = urlRoot + navPage;
      }
    }

    // On a fresh start a navigation page takes precedence over the default content; a recreated
    // activity restores its saved WebView state.
    if (savedInstanceState == null && navPage != null && !navPage.equals("")) {
      webView.loadUrl(url);
    }
    else {
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      }
      else {
        webView.loadUrl(getString(R.string.Html95003_webview_content));
      }
    }

    // Loads an ad into the content layout; onDelayedAdLoad repeats this for the same layout.
    LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Kept for startRefreshAnimation and onPageFinished, which skip their work while it is null.
    refreshItem = menu.findItem(R.id.refresh);

    if (pageLoading)
      startRefreshAnimation();

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Calls a public no-argument WebView method by name through reflection; does nothing when
   * webView is null, and lookup or invocation errors, including exceptions thrown by the method,
   * are swallowed.
   */
  private void invokeNoArgWebViewMethod(String methodName) {
    if (webView == null)
      return;

    try {
      Method m = WebView.class.getMethod(methodName);
      m.invoke(webView);
    }
    catch (NoSuchMethodException doNothing) {}
    catch (IllegalAccessException doNotghing) {}
    catch (InvocationTargetException doNothing) {}
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result;
    // Back first walks the WebView's history and only leaves the activity when there is none.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      result = true;
    }
    else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The saved WebView history is restored in onCreate when the activity is recreated.
    webView.saveState(outState);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, layout, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView and stops cookie syncing; onResume reverses both in the same order.
    invokeNoArgWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeNoArgWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.refresh) {
      if (webView != null)
        webView.reload();
      // Consumed even when webView is null, so the item never reaches the superclass.
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The list of parent activity classes comes from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95003_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Handles only this request code while a prompt is pending; anything else goes to the
    // superclass.
    if (requestCode == locationRequestCode && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean allow = false;
      // An empty result array, as for an interrupted request, stays a denial; otherwise every
      // entry must be granted to allow.
      if (grantResults.length > 0) {
        allow = true;
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            allow = false;
            break;
          }
        }
      }
      pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
      // Cleared so a later result with the same code is not delivered to an answered prompt.
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    }
    else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Static, so one instance serves every instance of this activity.
   */
  private static ParentChecker navigationHelper = new ParentChecker();

  /**
   * Expands the refresh item's action view as a loading indicator; before the menu is built it
   * does nothing, and onCreateOptionsMenu catches up.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null)
      MenuItemCompat.expandActionView(refreshItem);
  }
}
