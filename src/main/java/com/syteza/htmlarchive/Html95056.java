/*
 * Shows an HTML page in a WebView inside a toolbar activity, sending non-web links to other apps
 * and handling geolocation prompts, downloads and Back navigation. onCreate sets up the WebView,
 * installs ChromeClient and WebClient, and picks the first page: an asset path from the launching
 * intent, the saved state bundle, or a URL from a string resource. WebClient sets the loading flag
 * when a page starts and clears it when the page finishes, expanding and collapsing the refresh
 * menu item as it does. onCreateOptionsMenu applies that state again if the menu is created in the
 * middle of a load. A pending geolocation prompt is kept in pendingGeoCallback and
 * pendingGeoOrigin until the rationale dialog or onRequestPermissionsResult (request code 1)
 * answers it.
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

public class Html95056 extends AndromoActivity {
  /**
   * Lets web storage grow and decides geolocation prompts by checking the app's runtime location
   * permissions.
   */
  private final class ChromeClient extends WebChromeClient {
    private ChromeClient() {
    }

    public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the page's estimated size and ignores the current quota and totalQuota. For
      // example, an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // Unless geolocationEnabled is true, the prompt falls through to the denial at the end. The
      // constructor sets it to false.
      if (Html95056.this.geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Html95056.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html95056.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // With retain set to false the grant is not remembered, so the page prompts again on its
          // next request.
          callback.invoke(origin, true, false);
          return;
        }
        // The callback and origin are kept so that the dialog listeners or
        // onRequestPermissionsResult can answer later. A second prompt that arrives before the
        // answer replaces the first pair.
        Html95056.this.pendingGeoCallback = callback;
        Html95056.this.pendingGeoOrigin = origin;
        // The rationale dialog appears only when the system reports that a rationale should be
        // shown for either permission. Otherwise the code jumps straight to the system request
        // below.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Html95056.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html95056.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          // Both dialog buttons share this listener; the button id decides the outcome.
          final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialogInterface, final int which) {
              // Negative denies the origin, and positive asks the system for both permissions.
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: {
                  Html95056.this.pendingGeoCallback.invoke(Html95056.this.pendingGeoOrigin, false, false);
                  return;
                }
                case DialogInterface.BUTTON_POSITIVE: {
                  // Request code 1 must match the check in onRequestPermissionsResult, or the
                  // pending callback is never answered there.
                  ActivityCompat.requestPermissions(Html95056.this, Html95056.permissions, 1);
                  return;
                }
                default: {
                  return;
                }
              }
            }
          };
          // Dismissing the dialog with Back or by tapping outside it goes through onCancel. That
          // denies the origin the same way the negative button does, so the page always gets an
          // answer.
          new android.support.v7.app.AlertDialog.Builder(Html95056.this).setMessage(Html95056.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialogInterface) {
              Html95056.this.pendingGeoCallback.invoke(Html95056.this.pendingGeoOrigin, false, false);
            }
          }).create().show();
          return;
        }
        // No rationale is needed, so the system dialog for both location permissions is shown
        // directly.
        ActivityCompat.requestPermissions(Html95056.this, Html95056.permissions, 1);
        return;
      }
      callback.invoke(origin, false, false);
    }
  }
  
  /**
   * Decides for each navigation whether the WebView loads it or another app opens it. It keeps
   * lastUrl so that a later about:blank navigation can replay the previous target.
   */
  private final class WebClient extends WebViewClient
  {
    String lastUrl;
    
    private WebClient() {
      this.lastUrl = "";
    }
    
    /**
     * lastUrl is set before the attempt, so it records the target even when no app handles it. The
     * toast and the false return mark the failure, but handleUrl ignores the return value.
     */
    private boolean openWithIntent(final Uri uri, final String scheme) {
      this.lastUrl = uri.toString();
      try {
        Html95056.this.startActivity(IntentHelper.createIntent(uri, scheme));
        return true;
      }
      catch (Exception ex) {
        Toast.makeText(Html95056.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    
    /**
     * A messageId of 0 means a failed launch shows no toast. Any exception counts as failure, not
     * only a missing activity.
     */
    private boolean startActivityForUri(final String action, final Uri uri, final int messageId) {
      this.lastUrl = uri.toString();
      try {
        Html95056.this.startActivity(new Intent(action, uri));
        return true;
      }
      catch (Exception ex) {
        if (messageId != 0) {
          Toast.makeText(Html95056.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }
    
    @Override
    public final void onLoadResource(final WebView webView, final String url) {
    }
    
    @Override
    public final void onPageFinished(final WebView webView, final String url) {
      // Clearing loading here pairs with setting it in onPageStarted. sync() writes cookies
      // gathered during the load to storage.
      Html95056.this.loading = false;
      if (Html95056.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Html95056.this.refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }
    
    @Override
    public final void onPageStarted(final WebView webView, final String url, final Bitmap bitmap) {
      // Also expands the refresh item's action view, but only once the options menu exists.
      Html95056.this.loading = true;
      Html95056.this.startRefreshing();
    }
    
    @Override
    public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
    }
    
    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
      return super.shouldInterceptRequest(webView, url);
    }
    
    @TargetApi(24)
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
      // The request-based overload used from API 24 and the string overload below both go through
      // the same handleUrl routing.
      return this.handleUrl(webView, webResourceRequest.getUrl());
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
      // A null or empty URL is swallowed. Returning true stops the WebView from loading anything.
      if (url == null || url.equals("")) {
        this.lastUrl = url;
        return true;
      }
      return this.handleUrl(webView, Uri.parse(url));
    }

    /**
     * Returns true when the navigation was handled here and false to let the WebView load it. The
     * checks run in order: app links, tel, sms/smsto, mailto, geo, market, vnd.youtube, the
     * openExternally path, the asset root, about:blank, and finally a normal in-WebView load.
     */
    private boolean handleUrl(final WebView webView, final Uri uri) {
      final String scheme = uri.getScheme();
      final String url = uri.toString();
      // A failed app link still returns true, so the WebView does not try to load it.
      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html95056.this, uri)) {
          Toast.makeText(Html95056.this.getApplicationContext(), Html95056.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        this.startActivityForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      // sms and smsto are handled here only when openExternally is false. Otherwise they fall
      // through to the external path below.
      if (!Html95056.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        this.openWithIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        this.startActivityForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // URLs that UriUtils says belong in the WebView are loaded there. Any other URL is converted
      // and passed to IntentHelper.openUrl. The labeled block lets a failed check or conversion
      // skip straight to the failure toasts.
      if (Html95056.this.openExternally) {
        String externalUrl = null;
        Uri externalUri = null;
        openExternal: {
          try {
            if (UriUtils.shouldLoadInWebView(uri)) {
              this.lastUrl = url;
              return false;
            }
            externalUri = IntentFactory.toExternalUri(uri);
            externalUrl = externalUri.toString();
          }
          catch (Exception ex) {
            // Leaving the block here can leave externalUri null, and the failure branch below
            // checks for that.
            break openExternal;
          }
          try {
            try {
              // A missing handler is caught here, so the method shows a toast but still returns
              // true. Any other exception goes to the outer catch and then to the failure
              // handling.
              IntentHelper.openUrl(webView.getContext(), externalUrl);
            }
            catch (ActivityNotFoundException ex2) {
              Toast.makeText(Html95056.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = externalUrl;
            return true;
          }
          catch (Exception ex) {
          }
        }
        // Opening the link externally failed: report it to the user.
        if (UriUtils.shouldLoadInWebView(uri)) {
          // The failure message shows the original URI in display form, passed through
          // formatForDisplay.
          Toast.makeText(Html95056.this.getApplicationContext(), Html95056.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT).show();
        }
        else {
          // When conversion worked, the message names the converted URI, and lastUrl remembers
          // that URI rather than the original.
          if (externalUri != null) {
            Toast.makeText(Html95056.this.getApplicationContext(), Html95056.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(externalUri) }), Toast.LENGTH_SHORT).show();
            this.lastUrl = externalUrl;
            return true;
          }
          Toast.makeText(Html95056.this.getApplicationContext(), Html95056.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = url;
        return true;
      }
      // The asset webkit root is always loaded inside the WebView.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // about:blank never loads. It replays lastUrl instead. For example, after a mailto: link,
      // lastUrl holds that mailto URI, so the mail app is opened again. After an http page, that
      // page is loaded again.
      if ("about:blank".equalsIgnoreCase(url)) {
        final Uri lastUri = Uri.parse(this.lastUrl);
        boolean isAppScheme = false;
        if (lastUri != null) {
          final String lastScheme = lastUri.getScheme();
          isAppScheme = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
        }
        if (isAppScheme) {
          // Because lastUri has an app scheme, this recursive call routes it to the matching
          // branch above.
          this.handleUrl(webView, lastUri);
          return true;
        }
        webView.loadUrl(this.lastUrl);
        return true;
      }
      else {
        // Any other URL is recorded and loaded in the WebView.
        this.lastUrl = url;
        return false;
      }
    }
  }
  /**
   * Both location permissions are always requested together, from the permission dialog and from
   * the geolocation prompt.
   */
  private static String[] permissions;
  /**
   * A shared checker that isParentReachable uses.
   */
  private static AndromoActivity.ParentChecker parentChecker;
  private WebView webView1;
  /**
   * Null until onCreateOptionsMenu runs. Each use of it checks for null first.
   */
  MenuItem refreshItem;
  int storedIndex;
  private int unusedIndex;
  private boolean openExternally;
  /**
   * Set by WebClient's page callbacks so that a menu created later can show the refresh state.
   */
  private boolean loading;
  private boolean geolocationEnabled;
  /**
   * A single switch, set to true in the constructor, that drives all the zoom and viewport
   * settings in onCreate.
   */
  private boolean zoomEnabled;
  private GeolocationPermissions.Callback pendingGeoCallback;
  private String pendingGeoOrigin;

  public Html95056() {
    this.storedIndex = -1;
    this.unusedIndex = -1;
    this.openExternally = false;
    this.loading = false;
    this.geolocationEnabled = false;
    this.zoomEnabled = true;
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }

  static {
    Html95056.permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    Html95056.parentChecker = new AndromoActivity.ParentChecker();
  }

  // Calls a no-argument WebView lifecycle method by name, ignoring it where unavailable.
  private void invokeWebViewMethod(final String methodName) {
    if (this.webView1 != null) {
      try {
        WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView1, new Object[0]);
      }
      catch (InvocationTargetException ex2) {}
      catch (NoSuchMethodException ex) {}
      catch (IllegalAccessException ex3) {}
    }
  }
  
  /**
   * Expanding the refresh item's action view marks a load in progress. It does nothing until the
   * menu has been created.
   */
  protected final void startRefreshing() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Html95056_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
	  return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    // The reachability check passes this activity and the literal "material" to the shared
    // checker.
    return Html95056.parentChecker.isReachable(this, "material");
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
  public void onCreate(final Bundle bundle) {
    super.onCreate(bundle);
    this.setToolbarTitle(R.string.Html95056_activity_title);
    // The cookie sync instance must exist before onPageFinished, onResume and onPause call
    // getInstance on it.
    CookieSyncManager.createInstance(this);
    (this.webView1 = (WebView)this.findViewById(R.id.webView1)).setWebChromeClient(new ChromeClient());
    // Geolocation is turned on in the WebView only when the flag is set, which matches the check
    // in ChromeClient.
    if (this.geolocationEnabled) {
      this.webView1.getSettings().setGeolocationEnabled(true);
    }
    this.webView1.setWebViewClient(new WebClient());
    this.webView1.getSettings().setJavaScriptEnabled(true);
    this.webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView1.getSettings().setLightTouchEnabled(true);
    this.webView1.getSettings().setDatabaseEnabled(true);
    // Web databases are kept under this app's own data directory, built from the package name.
    this.webView1.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    this.webView1.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // On Lollipop and later, the WebView allows some mixed HTTP content on HTTPS pages and
      // accepts third-party cookies.
      this.webView1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView1, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView1.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden, so only
    // pinch zoom is left.
    this.webView1.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView1.getSettings().setDisplayZoomControls(false);
    this.webView1.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView1.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView1.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download is first offered to an app that views the file's MIME type, then to a general URL
    // opener, and a toast appears if neither can handle it.
    this.webView1.setDownloadListener(new DownloadListener() {
			@Override
      public final void onDownloadStart(final String uriStr, final String userAgent, final String contentDisposition, final String type, final long contentLength) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uriStr), type);
        try {
          Html95056.this.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
          try {
            IntentHelper.openUrl(Html95056.this.webView1.getContext(), uriStr);
          }
          catch (ActivityNotFoundException ex2) {
            Toast.makeText(Html95056.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    String page = "";
    final Intent intent = this.getIntent();
    if (intent != null) {
      // The extra can be absent, which gives null. The null check below covers that case.
      page = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    if (bundle == null && page != null && !page.equals("")) {
      this.webView1.loadUrl("file:///android_asset/Html95056" + page);
    }
    else if (bundle != null) {
      this.webView1.restoreState(bundle);
    }
    else {
      this.webView1.loadUrl(this.getString(R.string.Html95056_webview_content));
    }
    // The ad is placed in the contentAdLayout container from the layout.
    AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }
  
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // The refresh item is captured here. If a page began loading before the menu existed, its
    // action view is expanded now.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.loading) {
      this.startRefreshing();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // A delayed ad load fills the same container as the ad loaded in onCreate.
    AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
    // Back steps back through WebView history first and leaves the activity only when there is
    // none.
    if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView1.canGoBack()) {
      return super.onKeyDown(keyCode, keyEvent);
    }
    this.webView1.goBack();
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    if (menuItem.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(menuItem);
    }
    if (this.webView1 != null) {
      // The reload starts a new page, which fires onPageStarted and expands the refresh item
      // again.
      this.webView1.reload();
    }
    return true;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // The WebView pauses through reflection before cookie syncing stops. onResume does the same
    // steps in reverse.
    this.invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }
  
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Results for other request codes, or results with nothing pending, go to the superclass.
    if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    boolean granted = true;
    // Access is granted only if every entry is granted. An empty result array, as
    // from an interrupted request, counts as denied.
    if (grantResults.length > 0) {
      for (int length = grantResults.length, i = 0; i < length; ++i) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
    }
    else {
      granted = false;
    }
    // Clearing the pending pair after the answer makes later results go to the superclass instead
    // of to an already answered callback.
    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    this.invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }
  
  @Override
  public void onSaveInstanceState(final Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Saves the WebView's history and state so that onCreate can restore them instead of loading
    // the first page again.
    this.webView1.saveState(bundle);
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
    // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
    this.setContentView(R.layout.webview_main);
  }
}
