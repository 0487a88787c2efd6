/*
 * Hosts a WebView that shows bundled HTML archive pages inside a toolbar activity, sends clicked
 * links either back into the WebView or out to other apps, and handles downloads, database quota
 * and page location prompts. onCreate configures the WebView's settings and picks the first page:
 * an asset path from the intent extra, the saved WebView state, or a URL from a string resource.
 * ArchiveWebViewClient.handleUrl decides what to do with each link by its scheme and records
 * lastUrl, so that a later about:blank navigation can replay the previous link. Its page start and
 * finish callbacks toggle the shared loading flag, which the refresh menu item shows as a busy
 * indicator. ArchiveChromeClient parks a geolocation request in pendingLocationCallback and
 * pendingLocationOrigin while a runtime permission request is open, and onRequestPermissionsResult
 * answers that request and clears both fields.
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
import com.syteza.htmlarchive.*;

public class Html95122 extends AndromoActivity {
  // Request codes
  private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
  /**
   * Assigned in onCreate. callWebViewMethod and the refresh handler null-check it, but onKeyDown
   * and onSaveInstanceState assume onCreate has already run.
   */
  WebView webView;
  /**
   * Set only when the options menu is inflated, which can happen after a page has started loading,
   * so every indicator update checks it for null first.
   */
  MenuItem refreshItem;
  int initialState = -1;

  /**
   * Both permissions are requested together under LOCATION_PERMISSION_REQUEST_CODE; location is
   * allowed only if every returned result is a grant.
   */
  private static String[] locationPermissions = new String[] {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };
  
  private int lastState = -1;
  /**
   * When true, handleUrl hands ordinary web links to another app instead of the WebView, and
   * sms/smsto links skip their own branch and go that way too.
   */
  private boolean openExternallyEnabled = false;
  private boolean loading = false;
  /**
   * Read in onCreate to switch on WebView geolocation and in ArchiveChromeClient; while it is
   * false, every page location request is answered with a denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
   * viewport. The on-screen zoom buttons stay hidden either way.
   */
  private boolean zoomEnabled = true;
  /**
   * Holds the WebView's geolocation request while the permission dialog is showing.
   * onRequestPermissionsResult answers it only when both this and pendingLocationOrigin are
   * non-null.
   */
  private GeolocationPermissions.Callback pendingLocationCallback = null;
  private String pendingLocationOrigin = null;
  
  private static ParentChecker navigationHelper = new ParentChecker();
  
  /**
   * Calls a public no-argument WebView method by name through reflection, so onPause and onResume
   * can forward to the WebView's own onPause and onResume. A missing method or a failure inside
   * the call is swallowed, and nothing happens while webView is null.
   */
  private void callWebViewMethod(String name) {
    if (this.webView != null) {
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    } 
  }
  /**
   * Expanding the refresh item's action view serves as the busy indicator, and onPageFinished
   * collapses it. If the menu does not exist yet, onCreateOptionsMenu calls this method later
   * while loading is still true.
   */
  protected final void showLoadingIndicator() {
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95122_activity_title);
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

    setToolbarTitle(R.string.Html95122_activity_title);

    // CookieSyncManager.getInstance fails unless createInstance has run, so this must come before
    // onResume, onPause and onPageFinished use it.
    CookieSyncManager.createInstance(this);

    // Set up the web view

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
    // Web SQL databases are stored under the app's own data directory, a path built from the
    // package name.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Allow mixed content and third party cookies
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // From API 21 on, https pages may load some http subresources and the WebView accepts
      // third-party cookies; older levels skip both settings.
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
    // Downloads go to another app as ACTION_VIEW with the server's mime type. If no app takes that
    // typed intent, IntentHelper.openUrl retries with the bare URL, and a toast appears only if
    // that also finds no app.
    webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent,
        String contentDisposition, String mimetype,
        long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) { 
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException err) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    
    // Load the default page, unless we're restoring from a previous state

    String newUrl = "";
    Intent intent = this.getIntent();
    if (intent != null) {
      newUrl = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    
    // A saved state always wins over the intent extra. With neither a saved state nor a non-empty
    // extra, the URL from the string resource loads. newUrl is null when the extra is absent, and
    // the null check covers that case.
    if (savedInstanceState == null && newUrl != null && !newUrl.equals("")) {
      String fullPath = "file:///android_asset/Html95122" + newUrl;
      webView.loadUrl(fullPath);
    } else if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html95122_webview_content));
    }
    
    // Load the ad
    AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The item is captured here so the page callbacks can show and hide the indicator. If a page
    // is already loading when the menu appears, the indicator is shown at once.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      showLoadingIndicator();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks the WebView's history first. Only when there is no page to go back to does the
    // key reach the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.refresh:
      // The refresh item reloads the current page. The event counts as consumed even when webView
      // is null.
      if (webView != null) {
        webView.reload();
      }
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The WebView is paused and cookie syncing stops while the activity is in the background;
    // onResume restarts both in the same order.
    this.callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Other request codes, or a result that arrives when no geolocation request is waiting, go to
    // the superclass.
    if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingLocationCallback == null || pendingLocationOrigin == null) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else {
      // Allow geolocation if all permissions were granted.

      boolean granted = false;
      // An empty result array, as happens when the request is interrupted, counts as a denial. For
      // example, [GRANTED, DENIED] gives false.
      if (grantResults.length > 0) {
        granted = true;
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
      }
      // The last argument false tells the WebView not to keep the decision, so the page's next
      // location request asks again.
      pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
      pendingLocationCallback = null;
      pendingLocationOrigin = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The WebView's history is written here too; onCreate restores it when the activity is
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
    setContentView(R.layout.webview_main);
  }

  private final class ArchiveWebViewClient extends WebViewClient{
    /**
     * Holds the last link handled or loaded. It starts empty and is read when an about:blank
     * navigation arrives, to decide what to replay.
     */
    String lastUrl = "";

    /**
     * Builds the intent from the URI and scheme through IntentHelper. Any exception turns into a
     * toast and a false result, which the sms branch ignores.
     */
    private boolean launchIntentForUrl(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try { 
        Intent intent = IntentHelper.createIntent(uri, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the link was dealt with here and the WebView must not load it, and false
     * to let the WebView load it. Branch order matters: app links, tel, sms (only when not opening
     * links externally), mailto, geo, market, vnd.youtube, the external mode, and then special
     * URLs.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String uriString = uri.toString();

      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html95122.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
        return true;
      } else if ("tel".equals(scheme)) {
        // The number is pulled out and rebuilt into a dial URI. ACTION_DIAL opens the dialer with
        // the number filled in rather than placing the call.
        String phoneNumber = UriUtils.getPhoneNumber(uri);
        Uri phoneUri = IntentFactory.prepareUri(phoneNumber, 5432);
        startIntentWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
        return true;
      } else if (!openExternallyEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchIntentForUrl(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }  else if ("mailto".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      } else if (openExternallyEnabled) {
        String fullUrl = null;
        Uri fullUri = null;
        try {
          // Local links are still loaded in the webview.
          if (UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = uriString;
            return false;
          } else { 
            fullUri = IntentFactory.toExternalUri(uri);
            fullUrl = fullUri.toString();
          }
          try {
            IntentHelper.openUrl(view.getContext(), fullUrl);
          } catch (ActivityNotFoundException err) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = fullUrl;
          return true;   
        } catch (Exception err) {
          if (UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
          } else if (fullUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fullUri)), Toast.LENGTH_SHORT).show();
            lastUrl = fullUrl;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = uriString;
          }
          return true;
        }
      } else if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      } else if ("about:blank".equalsIgnoreCase(uriString)) {
        // Re-handle the previous link if it used one of the schemes handled above,
        // otherwise reload it in the webview.

        Uri lastUri = Uri.parse(lastUrl);
        String lastUriScheme = (lastUri != null) ? lastUri.getScheme() : null;
        // This list holds the schemes that the branches above send to other apps, plus one extra
        // scheme.
        boolean lastUriHandled = "andromo".equals(lastUriScheme) || // Andromo link handling
            "tel".equals(lastUriScheme) || // handle telephone links
            "mailto".equals(lastUriScheme) || // handle mailto links
            "geo".equals(lastUriScheme) || // handle geo links
            "market".equals(lastUriScheme) || // handle market:// links
            "vnd.youtube".equals(lastUriScheme) || // handle vnd.youtube links
            "sms".equals(lastUriScheme) || // handle sms links
            "smsto".equals(lastUriScheme); // handle smsto links

        if (lastUriHandled) {
          handleUrl(view, lastUri);
          return true;
        } else {
          view.loadUrl(lastUrl);
          return true;
        }
      } else {
        lastUrl = uriString;
        return false;
      }
    }
    
    /**
     * Launches the given intent URL, and displays the provided message if it fails.
     */
    private boolean startIntentWithFallback(String action, Uri uri, int messageResourceId) {
      lastUrl = uri.toString();
      try { 
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (messageResourceId != 0) {
          Toast.makeText(getApplicationContext(), messageResourceId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    @Override
    public void onLoadResource (WebView view, String url) { 
    }


    @Override
    public void onPageFinished(WebView view, String url) {
      // Clears the shared loading flag, collapses the indicator and flushes cookies to storage
      // once the page is done.
      loading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Setting loading here lets a menu created in the middle of a load show the indicator as
      // well.
      loading = true;
      showLoadingIndicator();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * The API 24+ entry point. Both overloads route through handleUrl, so link behaviour is the
     * same at every API level.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri uri = request.getUrl();
      return handleUrl(view, uri);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is blocked and stored as lastUrl.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrl(view, Uri.parse(url));
    } 
  }

  private final class ArchiveChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota (String url, String databaseIdentifier,
      long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Each time the quota is exceeded, it is raised to twice the estimated size; an estimate of
      // 5 MB gives a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
      // Both fine and coarse location must already be granted to answer at once. The answer is not
      // retained, so later requests check again.
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html95122.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && android.support.v4.content.ContextCompat.checkSelfPermission(Html95122.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          
          // We've already granted permission
          callback.invoke(origin, true, false);
        } else {
          // The request is parked until onRequestPermissionsResult or one of the dialog listeners
          // below answers it.
          pendingLocationCallback = callback;
          pendingLocationOrigin = origin;

          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html95122.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Html95122.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            final String title = getString(R.string.location_permission_request);

            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html95122.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                  break;
                }
              }
            };

            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
              }
            }; 

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95122.this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();
          } else {

            // Request the permission. The result will be returned in onRequestPermissionsResult (see above).

            ActivityCompat.requestPermissions(Html95122.this, locationPermissions, LOCATION_PERMISSION_REQUEST_CODE);
          } 
        }

      } else {
        // Geolocation is turned off in this activity, so the request is denied and the denial is
        // not retained.
        callback.invoke(origin, false, false);
      }
    }
  }
}
