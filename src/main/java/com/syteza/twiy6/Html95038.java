/*
 * Shows bundled HTML pages from the app's assets in a WebView and decides where each link the page
 * follows should go. onCreate configures the view, installs a chrome client for storage quota and
 * location prompts and a view client for page events and links, then loads a page from an intent
 * extra, from saved state or from a string resource. The view client records the last handled URL
 * in lastUrl so that an about:blank navigation can replay it. It also sets loadingPage so that a
 * menu built mid-load still starts the refresh animation. A location request is parked in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code 1.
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
import com.syteza.htmlarchive.*;

public class Html95038 extends AndromoActivity {
  WebView webView;
  MenuItem refreshItem;
  int navigationIndex = -1;
  private int pendingIndex = -1;
  /**
   * When true, handleUrl also lets sms links and any URL not meant for the web view take the
   * external branch through IntentFactory.toExternalUri; when false, ordinary URLs stay in the web
   * view.
   */
  private boolean useExternalHandler = false;
  /**
   * Set true by onPageStarted and false by onPageFinished. onCreateOptionsMenu reads it because
   * the menu can be built after a load has begun, when startRefreshAnimation found refreshItem
   * still null.
   */
  private boolean loadingPage = false;
  /**
   * Gates both the settings switch in onCreate and the chrome client's prompt handler; while
   * false, every location request from a page is refused.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Holds the web view's pending location answer across the asynchronous permission request.
   * onRequestPermissionsResult acts only when both this and geoOrigin are non-null, then clears
   * both.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * Requested together under request code 1, the code that onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions = {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
  };
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable queries
   * it with "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Looks up a public no-argument WebView method by name through reflection and invokes it on
   * webView. A missing method, an access failure or an exception thrown inside the method are all
   * swallowed, and nothing happens while webView is null.
   */
  private void callWebViewMethod(String methodName) {
    if(webView != null) {
      try {
        WebView.class.getMethod(methodName).invoke(webView);
      } catch(NoSuchMethodException e) {
      } catch(IllegalAccessException e) {
      } catch(InvocationTargetException e) {
      }
    }
  }

  private static boolean staysInAssetFolder(String url) {
    for(String segment : Uri.parse(url).getPathSegments()) {
      for(String part : segment.split("\\\\")) {
        if("..".equals(part)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Does nothing until onCreateOptionsMenu has stored refreshItem.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.syteza.htmlarchive.R.string.Html95038_activity_title);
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
    return this.getResources().getStringArray(com.syteza.htmlarchive.R.array.activity_000_classes);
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
    setToolbarTitle(com.syteza.htmlarchive.R.string.Html95038_activity_title);
    // Creates the sync manager instance that the getInstance calls in onPause, onResume and
    // onPageFinished depend on, so it must run before any of them.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(com.syteza.htmlarchive.R.id.webView1);
    webView.setWebChromeClient(new ArchiveWebChromeClient());
    if(geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    // Enable the web database storage.
    webView.getSettings().setDatabaseEnabled(true);
    // Places the web database files under the app's own databases directory, built from the
    // package name.
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and the per-view third-party cookie switch exist only from Lollipop,
    // hence the version guard.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
    }
    // The single zoomEnabled flag drives all five zoom and viewport settings. Display zoom
    // controls stay off, so zooming works without the on-screen buttons.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Hands each download to another app as ACTION_VIEW with the reported MIME type. If no
    // activity matches, it retries with IntentHelper.openUrl and the bare URL, and a second
    // ActivityNotFoundException ends in a toast.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch(ActivityNotFoundException ex) {
          try {
            IntentHelper.openUrl(webView.getContext(), url);
          } catch (ActivityNotFoundException ex2) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
        }
      }
    });
    // getStringExtra can return null, which the null check in the condition below covers.
    String navigationPage = "";
    Intent intent = getIntent();
    if(intent != null) {
      navigationPage = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
    }
    // The extra is appended straight after the asset folder name with no separator added. It is
    // loaded only on a fresh start, and only when it is non-empty and has no ".." piece. Otherwise
    // the saved state is restored, and failing that the default content is loaded.
    if(savedInstanceState == null && navigationPage != null && !navigationPage.equals("")
        && staysInAssetFolder("file:///android_asset/" + "Html95038" + navigationPage)) {
      String addr = "file:///android_asset/" + "Html95038" + navigationPage;
      webView.loadUrl(addr);
    } else if(savedInstanceState != null) {
      // Restore the saved web view state.
      webView.restoreState(savedInstanceState);
    } else {
      // The default page address is stored as a string resource rather than built from the asset
      // folder.
      webView.loadUrl(getString(com.syteza.htmlarchive.R.string.Html95038_webview_content));
    }
    LinearLayout layoutContent = (LinearLayout)findViewById(com.syteza.htmlarchive.R.id.contentAdLayout);
    // onDelayedAdLoad repeats this same load into the same layout.
    AdLoader.loadAd(this, layoutContent, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.syteza.htmlarchive.R.menu.webview_options_menu, menu);
    // Stored so that page events can expand and collapse the refresh view. If a load is already
    // running, the animation starts here.
    refreshItem = menu.findItem(com.syteza.htmlarchive.R.id.refresh);
    if(loadingPage) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layoutContent = (LinearLayout)findViewById(com.syteza.htmlarchive.R.id.contentAdLayout);
    AdLoader.loadAd(this, layoutContent, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key first walks the web view's history and reaches the activity only when there is
    // no earlier page.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    // handled is set true even when webView is null, so the refresh item is never passed on to
    // super.
    if(id == com.syteza.htmlarchive.R.id.refresh) {
      if (webView != null) {
        webView.reload();
      }
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the web view through reflection, then stops cookie syncing; onResume performs the
    // matching start calls.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean allGranted = true;
    // Only request code 1 with a parked request is handled here. An empty grantResults counts as
    // denied, and so does any single denial; for example, {GRANTED, DENIED} breaks out with
    // allGranted false and the origin is refused.
    if(requestCode == 1 && geoCallback != null && geoOrigin != null) {
      if(grantResults.length > 0) {
        for(int grantResult : grantResults) {
          if(grantResult != PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            break;
          }
        }
      } else {
        allGranted = false;
      }
      // The final false asks the web view not to retain the decision. Both fields are then cleared
      // so that a later result cannot answer the same callback again.
      geoCallback.invoke(geoOrigin, allGranted, false);
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // This saved state is restored by onCreate when the activity is recreated.
    super.onSaveInstanceState(outState);
    // Stores the web view's state in the same bundle that onCreate passes to restoreState.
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
    setContentView(com.syteza.htmlarchive.R.layout.webview_main);
  }

  private final class ArchiveWebChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                              long estimatedSize, long totalUsedQuota,
                              WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // Location is allowed at once only if both fine and coarse permissions are already held.
      // Otherwise the request is parked and either a rationale dialog or the system permission
      // dialog is shown.
      if(geolocationEnabled) {
        // First of all check if the app has runtime/dangerous permissions (Marshmallow/API 23).
        boolean permissionsGranted = (ContextCompat.checkSelfPermission(Html95038.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                   && (ContextCompat.checkSelfPermission(Html95038.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        if (!permissionsGranted) {
          // Ask for permissions.
          geoCallback = callback;
          geoOrigin = origin;
          // A rationale is shown if either permission calls for one.
          if(ActivityCompat.shouldShowRequestPermissionRationale(Html95038.this, Manifest.permission.ACCESS_FINE_LOCATION)
              || ActivityCompat.shouldShowRequestPermissionRationale(Html95038.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Show a rationale first.
            String message = getString(com.syteza.htmlarchive.R.string.location_permission_request);
            DialogInterface.OnClickListener onDialogClick = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK asks for both permissions under code 1, which routes the outcome back to
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html95038.this, locationPermissions, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel and the cancel listener below both refuse the parked origin without
                    // retaining the decision.
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };

            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(Html95038.this);
            builder.setMessage(message).setPositiveButton(android.R.string.ok, onDialogClick).setNegativeButton(android.R.string.cancel, onDialogClick).setOnCancelListener(onCancel);

            AlertDialog alert = builder.create();
            alert.show();
          } else {
            // Show the permission popup dialog.
            ActivityCompat.requestPermissions(Html95038.this, locationPermissions, 1);
          }
        } else {
          // Both permissions are already held, so access is granted without asking.
          callback.invoke(origin, true, false);
        }
      } else {
        // Reject access to location data.
        callback.invoke(origin, false, false);
      }
    }
  }

  private final class ArchiveWebViewClient extends WebViewClient {
    /**
     * The last URL this client handled or let through. It is read when about:blank arrives, to
     * replay or reload the previous target.
     */
    String lastUrl = "";

    @Override
    public final void onLoadResource(WebView view, String url) {
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      // Clears the loading flag, stops the refresh animation and flushes cookies once the page has
      // finished.
      loadingPage = false;
      if(refreshItem != null) {
        MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      loadingPage = true;
      startRefreshAnimation();
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Used from API 24; it passes the request's Uri to handleUrl, while the older string
      // overload below parses the string first.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      boolean result = true;
      // A null or empty URL is only recorded; result stays true, so the web view does not load it.
      if(url == null || url.equals("")) {
        lastUrl = url;
      } else {
        result = handleUrl(view, Uri.parse(url));
      }
      return result;
    }

    /**
     * Handles the given url.
     *
     * @param view the relevant web view.
     * @param uri the url to be handled.
     * @return true if handled, false otherwise.
     */
    private boolean handleUrl(WebView view, Uri uri) {
      // True means the web view must not load the URL itself. Branches are tried in order: app
      // links, then tel, sms, mailto, geo, market and vnd.youtube sent to other apps, then the
      // external-handler path, and finally in-view loading.
      boolean result = true;
      String scheme = uri.getScheme();
      String url = uri.toString();
      if(UriUtils.isAppLink(uri)) {
        if(!IntentHelper.openAppLink(Html95038.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = uri.toString();
      } else if("tel".equals(scheme)) {
        String number = UriUtils.getPhoneNumber(uri);
        Uri target = IntentFactory.prepareUri(number, 5432);
        startActivityForUri(Intent.ACTION_DIAL, target, R.string.dialer_not_available);
      } else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri target = IntentFactory.prepareUri(uri, 5432);
        startIntentForUri(target, scheme);
      } else if("mailto".equals(scheme)) {
        Uri target = IntentFactory.prepareUri(uri, 5418);
        startActivityForUri(Intent.ACTION_VIEW, target, R.string.no_email_clients_configured);
      } else if("geo".equals(scheme)) {
        Uri target = IntentFactory.prepareUri(uri, 5418);
        startActivityForUri(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_map_location);
      } else if("market".equals(scheme)) {
        Uri target = IntentFactory.prepareUri(uri, 5432);
        startActivityForUri(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_market_link);
      } else if("vnd.youtube".equals(scheme)) {
        Uri target = IntentFactory.prepareUri(uri, 5383);
        startActivityForUri(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_url);
      } else if(useExternalHandler) {
        Uri newUri = null;
        String newUrl = null;
        try {
          // A URL meant for the web view returns false so that the view loads it; any other URL is
          // converted and opened outside.
          if(UriUtils.shouldLoadInWebView(uri)) {
            lastUrl = url;
            result = false;
          } else {
            newUri = IntentFactory.toExternalUri(uri);
            newUrl = newUri.toString();
            try {
              IntentHelper.openUrl(view.getContext(), newUrl);
            } catch (ActivityNotFoundException ex) {
              // There are no apps in the system that can handle this intent.
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastUrl = newUrl;
          }
        } catch (Exception ex) {
          if(UriUtils.shouldLoadInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          } else {
            if(newUri != null) {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
              lastUrl = newUrl;
            } else {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
              lastUrl = url;
            }
          }
        }
      } else {
        // This asset URL is always passed back to the web view to load.
        if("file:///android_asset/webkit/".equals(url)) {
          result = false;
        } else if("about:blank".equalsIgnoreCase(url)) {
          // Handle the previous url again when its scheme is one handled outside the web view,
          // otherwise reload it in the web view.
          Uri lastUri = Uri.parse(lastUrl);
          boolean handled = false;
          if(lastUri != null) {
            String lastUriScheme = lastUri.getScheme();
            if("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme)
                || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme)
                || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
              handled = true;
            }
          }
          if(handled) {
            // result stays true, so about:blank itself is never loaded in either case.
            handleUrl(view, lastUri);
          } else {
            view.loadUrl(lastUrl);
          }
        } else {
          // Keep the url and let the web view process it internally.
          lastUrl = url;
          result = false;
        }
      }
      return result;
    }

    /**
     * Tries to start an activity for the given action and uri. The "lastUrl" variable
     * is always updated with the given uri as string; true is returned on success.
     */
    private boolean startActivityForUri(String action, Uri uri, int errorMessage) {
      boolean result = false;
      // lastUrl is updated before the attempt, so even a failed launch is remembered. An
      // errorMessage of 0 suppresses the toast.
      lastUrl = uri.toString();
      try {
        Intent i = new Intent(action, uri);
        startActivity(i);
        result = true;
      } catch(Exception ex) {
        if(errorMessage != 0) {
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
      }
      return result;
    }

    /**
     * Tries to start an activity for an intent built from the given uri and scheme. The "lastUrl"
     * variable is always updated with the given uri as string; true is returned on success.
     */
    private boolean startIntentForUri(Uri uri, String scheme) {
      boolean result = false;
      // Same pattern as startActivityForUri, except that the intent comes from
      // IntentHelper.createIntent and a failure always shows the generic message.
      lastUrl = uri.toString();
      try {
        startActivity(IntentHelper.createIntent(uri, scheme));
        result = true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return result;
    }
  }
}
