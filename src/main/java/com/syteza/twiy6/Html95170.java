/*
 * Hosts a WebView that shows bundled HTML pages or a configured start URL, with a refresh menu
 * item, ads, cookie syncing, location prompts and download hand-off. onCreate configures the view
 * and picks what to load, and HtmlWebViewClient routes each navigation either into the WebView or
 * to another app by scheme. The client records the last handled URL so that a later about:blank
 * navigation can replay it. HtmlChromeClient answers page location requests, parking the callback
 * and origin in fields until onRequestPermissionsResult or a rationale dialog settles them.
 * pageLoading and refreshItem are shared by the page callbacks and onCreateOptionsMenu, so the
 * refresh indicator starts whichever of the two runs first.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import com.syteza.htmlarchive.*;

public class Html95170 extends AndromoActivity {
  /**
   * Fine and coarse location are checked and requested together, and the chrome client reads them
   * by index 0 and 1.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  WebView webView;
  MenuItem refreshItem;
  int locationPermissionCheckState = -1;
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
  private int pendingState = -1;
  private boolean externalLinkMode = false;
  /**
   * Set in onPageStarted and cleared in onPageFinished, so a menu created while a page is still
   * loading can start the indicator at once.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * geoCallback and geoOrigin hold one pending page location request between the prompt and the
   * permission result; onRequestPermissionsResult answers it and then clears both.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  // Calls a no-argument WebView method by name; failures are ignored
  private void invokeWebViewMethod(String methodName) {
    // Reflection looks the method up by name at run time, so a method the WebView lacks, or one
    // that throws, leaves the call as a silent no-op instead of crashing the lifecycle callback.
    if (this.webView != null) {
      try
      {
        Object[] noArgs = new Object[0];
        // getMethod finds only public methods, inherited ones included, that take no parameters.
        WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, noArgs);
        return;
      }
      catch (IllegalAccessException ignored)
      {
      }
      catch (InvocationTargetException ignored)
      {
      }
      catch (NoSuchMethodException ignored)
      {
      }
    }
  }

  // Accepts only page paths that resolve inside the bundled Html95170 assets
  private static boolean isAssetPagePath(String page) {
    // Example: page "/help/index.html" gives the path "/android_asset/Html95170/help/index.html",
    // which passes the prefix test, while "/../x" is rejected by the segment loop below.
    String path = Uri.parse("file:///android_asset/Html95170" + page).getPath();
    if ((path == null) || (!path.startsWith("/android_asset/Html95170"))) {
      return false;
    }
    // Splitting on both forward slashes and backslashes means a ".." segment is caught whichever
    // separator it uses.
    for (String segment : path.split("[/\\\\]")) {
      if ("..".equals(segment)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The refresh item shows progress by expanding its action view, and this call does nothing until
   * onCreateOptionsMenu has stored the item.
   */
  protected final void startRefreshIndicator()
  {
    if (this.refreshItem != null)
      MenuItemCompat.expandActionView(this.refreshItem);
  }

  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html95170_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    // parentHelper is static, so every instance of this activity shares the same checker.
    return parentHelper.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Html95170_activity_title);
    // The sync manager must exist before onPause, onResume and onPageFinished call
    // CookieSyncManager.getInstance.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new HtmlChromeClient());
    // The geolocation setting is switched on only when the flag is set, which is the same flag
    // HtmlChromeClient checks before it allows a page location.
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);
    this.webView.setWebViewClient(new HtmlWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name under the app's data directory.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // This call and setAcceptThirdPartyCookies need API 21.
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Hides the on-screen zoom buttons while pinch zoom stays available whenever zoomEnabled is
    // true.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener() {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        // A download is handed off as a view intent typed with the server's MIME type. If no
        // activity takes it, IntentHelper.openUrl is tried, and a toast appears only when both
        // fail.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try {
          Html95170.this.startActivity(intent);
          return;
        } catch (ActivityNotFoundException e) {
          try {
            IntentHelper.openUrl(Html95170.this.webView.getContext(), url);
          }
          catch (ActivityNotFoundException e2) {
            Toast.makeText(Html95170.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    String page = "";
    Intent activityIntent = getIntent();
    if (activityIntent != null) {
      // getStringExtra returns null when the extra is absent, and the null check below covers that
      // case.
      page = activityIntent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    // Load priority is saved WebView state on recreation, then a navigation extra that passes the
    // asset check, then the default content string. A null, empty or rejected extra falls through.
    if (savedInstanceState == null && (page != null) && (!page.equals("")) && isAssetPagePath(page)) {
      String pageUrl = "file:///android_asset/Html95170" + page;
      this.webView.loadUrl(pageUrl);
    } else if (savedInstanceState != null) {
      this.webView.restoreState(savedInstanceState);
    } else {
      this.webView.loadUrl(getString(R.string.Html95170_webview_content));
    }
    // onDelayedAdLoad repeats this same call into the same layout.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // refreshItem stays null until this point, which is why the page callbacks null-check it
    // before touching it.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading)
      startRefreshIndicator();
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
  }

  protected void onDestroy() {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key walks the WebView's history first and leaves the activity only when there is
    // nothing to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView.canGoBack())) {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    // Reload re-requests the current page, and the resulting onPageStarted drives the indicator
    // again.
    if (this.webView != null)
      this.webView.reload();
    return true;
  }

  protected void onPause()
  {
    super.onPause();
    // Pauses the WebView and stops cookie syncing, and onResume undoes both in the same order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request code 1 matches every requestPermissions call in HtmlChromeClient. Other codes, or a
    // result with no pending callback, go to the superclass.
    if ((requestCode == 1) && (this.geoCallback != null) && (this.geoOrigin != null)) {
      // An empty result, such as from an interrupted request, counts as denied, and otherwise
      // every entry must be granted. Example: {GRANTED, DENIED} gives false.
      boolean allowed = grantResults.length > 0;
      if (allowed) {
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            allowed = false;
            break;
          }
        }
      }
      // The final false tells WebView not to retain this decision, so the page is asked again next
      // time.
      this.geoCallback.invoke(this.geoOrigin, allowed, false);
      this.geoCallback = null;
      this.geoOrigin = null;
    }
    else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved history is restored in onCreate when the activity is recreated.
    this.webView.saveState(outState);
  }

  protected void onStart() {
    super.onStart();
  }

  protected void onStop() {
    super.onStop();
  }

  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  private final class HtmlChromeClient extends WebChromeClient
  {
    private HtmlChromeClient()
    {
    }

    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size. Example: an estimate of 5,000,000 bytes sets the quota to
      // 10,000,000.
      quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
    }

    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      if (Html95170.this.geolocationEnabled) {
        // The page is allowed right away only when both fine and coarse location are already
        // granted.
        if ((ContextCompat.checkSelfPermission(Html95170.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html95170.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
          return;
        }
        // The callback and origin are stored before any request or dialog so that the permission
        // result or a dialog button can answer the page later.
        Html95170.this.geoCallback = callback;
        Html95170.this.geoOrigin = origin;
        // Coarse rationale is checked only when fine needs none. When neither needs a rationale
        // the system request goes out directly, and otherwise the explanation dialog comes first.
        boolean showFineRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95170.this, locationPermissions[0]);
        boolean showCoarseRationale = false;
        if (!showFineRationale) {
          showCoarseRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html95170.this, locationPermissions[1]);
          if (!showCoarseRationale) {
            ActivityCompat.requestPermissions(Html95170.this, Html95170.locationPermissions, 1);
            return;
          }
        }
        // Explain why location is needed before asking again
        String message = Html95170.this.getString(R.string.location_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            // The positive button asks again. The negative button denies the page.
            switch (which) {
              default:
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Html95170.this, Html95170.locationPermissions, 1);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
                Html95170.this.geoCallback.invoke(Html95170.this.geoOrigin, false, false);
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            Html95170.this.geoCallback.invoke(Html95170.this.geoOrigin, false, false);
          }
        };
        // Both buttons share clickListener, which tells them apart by the which argument.
        // Dismissing the dialog by back or by touching outside denies the page through
        // cancelListener.
        AlertDialog dialog = new AlertDialog.Builder(Html95170.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
        return;
      }
      // With geolocation off, every page request is denied at once without asking the user.
      callback.invoke(origin, false, false);
    }
  }

  private final class HtmlWebViewClient extends WebViewClient {
    /**
     * Records the URL most recently handled or handed off; the about:blank branch of handleUrl
     * reads it to replay or reload that URL.
     */
    String lastUrl = "";

    private HtmlWebViewClient() {
    }

    /**
     * lastUrl is updated before the attempt, so it records the URL even when no app can open it.
     * Any exception becomes a toast and a false result.
     */
    private boolean startUriIntent(Uri uri, String scheme) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Html95170.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(Html95170.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    /**
     * A true result means the URL was dealt with here and the WebView must not load it, and false
     * lets the WebView load it. The checks run in order: app links first, then fixed schemes, then
     * external-link routing, then the special URLs.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      Uri external_uri;
      String scheme = uri.getScheme();
      String uriString = uri.toString();
      if (UriUtils.isAppLink(uri)) {
        if (!IntentHelper.openAppLink(Html95170.this, uri)) {
          Toast.makeText(Html95170.this.getApplicationContext(), Html95170.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      // tel links go to the dialer in either mode, while sms links are handed off here only
      // outside external-link mode and otherwise fall through to the external routing below.
      if ("tel".equals(scheme)) {
        startActionIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Html95170.this.externalLinkMode) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
        startUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        startActionIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In external-link mode, URLs that UriUtils says belong in the WebView stay there. Every
      // other URL is converted and opened outside, and handleUrl returns true even after a failure
      // toast.
      if (Html95170.this.externalLinkMode) {
        try {
          if (UriUtils.shouldLoadInWebView(uri)) {
            this.lastUrl = uriString;
            return false;
          }
          external_uri = IntentFactory.toExternalUri(uri);
          try {
            String stringUri = external_uri.toString();
            try {
              IntentHelper.openUrl(view.getContext(), stringUri);
            }
            catch (ActivityNotFoundException e) {
              Toast.makeText(Html95170.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            // lastUrl takes the converted URL even when opening it only produced the toast above.
            this.lastUrl = stringUri;
            return true;
          } catch (Exception e2) {
            if (UriUtils.shouldLoadInWebView(uri)) {
              Toast.makeText(Html95170.this.getApplicationContext(), Html95170.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
            } else if (external_uri != null) {
              Toast.makeText(Html95170.this.getApplicationContext(), Html95170.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(external_uri)}), Toast.LENGTH_SHORT).show();
              this.lastUrl = external_uri.toString();
              return true;
            } else {
              Toast.makeText(Html95170.this.getApplicationContext(), Html95170.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = uriString;
            return true;
          }
        } catch (Exception e3) {
          external_uri = null;  // never assigned when the outer block fails
          if (UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(Html95170.this.getApplicationContext(), Html95170.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
          } else if (external_uri != null) {
            Toast.makeText(Html95170.this.getApplicationContext(), Html95170.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(external_uri)}), Toast.LENGTH_SHORT).show();
            this.lastUrl = external_uri.toString();
            return true;
          } else {
            Toast.makeText(Html95170.this.getApplicationContext(), Html95170.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = uriString;
          return true;
        }
      }
      // This exact URL is always loaded by the WebView, and lastUrl is left unchanged.
      if ("file:///android_asset/webkit/".equals(uriString)) {
        return false;
      }
      // On about:blank, a last URL with one of the hand-off schemes is dispatched again through
      // handleUrl, and any other last URL is reloaded in the view. Example: after a "mailto:"
      // link, lastUrl still holds it, so the mail app is asked again.
      if ("about:blank".equalsIgnoreCase(uriString)) {
        Uri lastUri = Uri.parse(this.lastUrl);
        String lastScheme = null;
        if (lastUri != null) {
          lastScheme = lastUri.getScheme();
        }
        if (("andromo".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(this.lastUrl);
        }
      }
      else {
        // Every remaining URL is recorded and left for the WebView to load.
        this.lastUrl = uriString;
        return false;
      }
      return true;
    }

    /**
     * A resId of 0 suppresses the failure toast. As with startUriIntent, lastUrl is set even if
     * the intent fails.
     */
    private boolean startActionIntent(String action, Uri uri, int resId) {
      this.lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        Html95170.this.startActivity(intent);
        return true;
      } catch (Exception e) {
        if (resId != 0)
          Toast.makeText(Html95170.this.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    public final void onLoadResource(WebView webView, String url) {
    }

    /**
     * Clears the loading flag, collapses the refresh indicator and flushes cookies once the page
     * has finished.
     */
    public final void onPageFinished(WebView webView, String url) {
      Html95170.this.pageLoading = false;
      if (Html95170.this.refreshItem != null)
        MenuItemCompat.collapseActionView(Html95170.this.refreshItem);
      CookieSyncManager.getInstance().sync();
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Html95170.this.pageLoading = true;
      Html95170.this.startRefreshIndicator();
    }

    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
      return super.shouldInterceptRequest(webView, url);
    }

    /**
     * This overload is used from API 24 and passes the request's Uri straight to handleUrl, while
     * older releases call the String overload below.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrl(view, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // Only a non-empty URL is parsed and routed, and a null or empty one is blocked by returning
      // true and is recorded as lastUrl.
      if ((url != null) && (!url.equals("")))
      {
        Uri uri = Uri.parse(url);
        return handleUrl(view, uri);
      }

      this.lastUrl = url;
      return true;
    }
  }
}
