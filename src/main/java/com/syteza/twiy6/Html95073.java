/*
 * Hosts a screen that shows packaged HTML in a WebView, starting from saved WebView state, from a
 * page named in the launching intent, or from a default URL string resource. Each link click goes
 * through the inner web client, which hands schemes such as tel, sms, mailto and geo to other apps
 * through intents and lets ordinary pages load in place. Along the way it records each URL in
 * lastUrl, so that an about:blank result can be replayed. The chrome client answers database quota
 * and geolocation prompts. A geolocation prompt that needs runtime permission is parked in two
 * fields until onRequestPermissionsResult completes it. Page start and finish events drive the
 * refresh item's spinner and cookie syncing.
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

public class Html95073 extends AndromoActivity
{
  /**
   * Set once in onCreate from R.id.webView1 and shared by both inner clients and the lifecycle
   * handlers.
   */
  WebView webView;
  /**
   * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, so page
   * callbacks that arrive earlier skip the spinner and rely on pageLoading instead.
   */
  MenuItem refreshItem;
  
  int navigationState = -1;
  private int unusedIndex = -1;

  /**
   * When false, sms and smsto links go to launchIntentForUri. When true, they skip that branch
   * and, like every other unmatched URI, fall to the external-conversion branch of
   * handleUrlOverride.
   */
  private boolean openSmsExternally = false;
  /**
   * True between onPageStarted and onPageFinished, so a menu created mid-load can still expand the
   * refresh spinner.
   */
  private boolean pageLoading = false;

  /**
   * Starts false and is not assigned anywhere else in this class. So onCreate never enables
   * WebView geolocation, and the chrome client takes its deny branch for every prompt.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the zoom and viewport settings in onCreate together.
   */
  private boolean zoomEnabled = true;

  /**
   * Callback and origin held while the permission request is open. Both are set together in the
   * prompt handler and cleared together once a request-code 1 result arrives.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * Both location permissions are requested in one call, and a grant requires every entry in the
   * result array.
   */
  private static String[] locationPermissions = {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION };

  /**
   * Calls a no-argument public WebView method by name through reflection. If the lookup or the
   * call throws, the exception is swallowed, so a missing method only means no call is made. Does
   * nothing before webView is set.
   */
  private void invokeWebViewMethod(String name)
  {
    if(webView != null)
      {
        try
          {
            Method m = WebView.class.getMethod(name);
            m.invoke(webView);
          }
        catch(NoSuchMethodException nse)
          {
            // Ignore
          }
        catch(IllegalAccessException iae)
          {
            // Ignore
          }
        catch(InvocationTargetException ite)
          {
            // Ignore
          }
      }
  }

  /**
   * Reports whether a URL's path has no '..' segment. Backslashes count as separators and segments
   * are trimmed, so '/a/ .. /b' and a path like a\..\x both return false, while '/docs/page.html'
   * returns true. A URL that parses to no path returns false.
   */
  private static boolean staysInAssetFolder(String url)
  {
    String path = Uri.parse(url).getPath();
    if(path == null)
      {
        return false;
      }
    for(String segment : path.replace('\\', '/').split("/"))
      {
        if(segment.trim().equals(".."))
          {
            return false;
          }
      }
    return true;
  }

  /**
   * Shows the refresh item's action view as a loading indicator. It is a no-op until the menu has
   * been inflated.
   */
  protected final void startRefreshSpinner()
  {
    if(refreshItem != null)
      {
        MenuItemCompat.expandActionView(refreshItem);
      }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Html95073_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "HTML Archive";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * One checker instance is shared by every instance of this activity through the static field.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Html95073_activity_title);

    // Created before anything else here uses cookies, since onPause, onResume and onPageFinished
    // all call CookieSyncManager.getInstance().
    CookieSyncManager.createInstance(this);

    // Web View Support
    webView = ((WebView)findViewById(R.id.webView1));

    webView.setWebChromeClient(new ArchiveChromeClient());
    // WebView geolocation is switched on only when the field allows it. The chrome client checks
    // the same field again when a page asks.
    if(geolocationEnabled)
      {
        webView.getSettings().setGeolocationEnabled(true);
      }

    webView.setWebViewClient(new ArchiveWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database directory is built from the package name under the app's data directory.
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        // Mixed-content mode and the third-party cookie setting are only applied from Lollipop on,
        // hence the version check.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
      {
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

    // With zoomEnabled true, pinch zoom works with the on-screen buttons hidden, and pages open
    // zoomed out to fit a wide viewport.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // The WebView does not save downloads here. Each one goes to an app through a VIEW intent
    // carrying the server's MIME type, and is then retried as a plain URL through IntentHelper. A
    // toast appears only when both attempts find no app.
    webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                  String mimetype, long contentLength)
      {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);

        try
          {
            startActivity(i);
          }
        catch(ActivityNotFoundException anfe)
          {
            try
              {
                IntentHelper.openUrl(webView.getContext(), url);
              }
            catch(ActivityNotFoundException anfe2)
              {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                toast.show();
              }
          }
      }
    });

    // Process the initial URI
    String localPath = "";

    Intent intent = getIntent();
    if(intent != null)
      {
        localPath = intent.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
        if(localPath != null && !localPath.equals("") &&
                !staysInAssetFolder("file:///android_asset/Html95073" + localPath))
          {
            localPath = null;
          }
      }
    // On recreation, restoring the saved WebView state takes priority over the page and the default
    // content. This keeps the back history after recreation.
    if(savedInstanceState != null || localPath == null || localPath.equals(""))
      {
        // Use the state bundle if there is one
        if(savedInstanceState != null)
          {
            webView.restoreState(savedInstanceState);
          }
        else
          {
            // No saved state and no usable page, so the default URL from the string resource is
            // loaded.
            webView.loadUrl(getString(R.string.Html95073_webview_content));
          }
      }
    else
      {
        // Uses the same prefix that staysInAssetFolder checked above, so the file loaded is the
        // one that passed the check.
        localPath = "file:///android_asset/Html95073" + localPath;
        webView.loadUrl(localPath);
      }

    // Load ads into the content below the web view
    LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
    // The ad container sits below the web view in the layout. onDelayedAdLoad repeats the same
    // load later.
    AdLoader.loadAd(this, container, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);

    // Captured for the page callbacks. If a load began before the menu existed, the spinner is
    // started now.
    refreshItem = menu.findItem(R.id.refresh);
    if(pageLoading)
      {
        startRefreshSpinner();
      }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // Load ads into the content below the web view
    LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, container, AdConfig.AdPlacement.DEFAULT);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back walks the WebView history first. The activity's default back handling runs only when
    // there is no page to go back to.
    if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
      {
        webView.goBack();

        return true;
      }
    else
      {
        return super.onKeyDown(keyCode, event);
      }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch(item.getItemId())
    {
      // Reloads the current page. onPageStarted then expands the spinner again and onPageFinished
      // collapses it.
      case R.id.refresh:
      {
        if(webView != null)
          {
            webView.reload();
          }

        handled = true;
        break;
      }

      default:
      {
        handled = super.onOptionsItemSelected(item);
        break;
      }
    }

    return handled;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Paused by name through reflection, matched by the call in onResume. Cookie syncing stops
    // while the activity is not in the foreground.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    boolean receivedWith = false;

    // Only request code 1, the code the geolocation prompt uses, is handled here, and only while a
    // callback and origin are pending. Everything else goes to the superclass.
    if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    else
      {
        // Granted only when the array is non-empty and every entry is PERMISSION_GRANTED.
        // {GRANTED, GRANTED} gives true, {GRANTED, DENIED} gives false, and an empty array, as
        // delivered when a request is interrupted, gives false.
        if(grantResults.length > 0)
          {
            receivedWith = true;
            for(int grantResult : grantResults)
              {
                if(grantResult != PackageManager.PERMISSION_GRANTED)
                  {
                    receivedWith = false;
                  }
              }
          }

        // The last argument false asks the WebView not to retain the answer for that origin. The
        // pending fields are then cleared, so a later result cannot reuse them.
        pendingGeoCallback.invoke(pendingGeoOrigin, receivedWith, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
      }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // The WebView's history goes into the same bundle that onCreate later passes to restoreState.
    super.onSaveInstanceState(savedInstanceState);

    // Save the state of the web view
    webView.saveState(savedInstanceState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  /** Web Client Class **/
  private final class ArchiveWebViewClient extends WebViewClient
  {
    /**
     * The last URL handed to an app or left for the WebView, which the about:blank branch replays.
     * It starts empty and can become null through shouldOverrideUrlLoading.
     */
    String lastUrl = "";

    /**
     * Starts the intent that IntentHelper builds for the URI and scheme. If building or starting
     * it throws, a toast is shown and false is returned. lastUrl is updated before the attempt, so
     * it holds the URI even on failure.
     */
    private boolean launchIntentForUri(Uri linkUri, String scheme)
    {
      boolean handled = true;

      lastUrl = linkUri.toString();
      try
        {
          // Build an SMS intent for the URI
          Intent intent = IntentHelper.createIntent(linkUri, scheme);
          startActivity(intent);
        }
      catch(Exception e)
        {
          handled = false;

          // No app was found to handle the URI
          Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
          toast.show();
        }

      return handled;
    }

    /**
     * Starts a plain intent with the given action and URI. On any exception it returns false and
     * shows the given message, or stays silent when errorMessageId is 0.
     */
    private boolean launchActivityForUrl(String action, Uri urlUri, int errorMessageId)
    {
      boolean launched = true;

      // Remember the URI that we're launching
      lastUrl = urlUri.toString();

      try
        {
          Intent intent = new Intent(action, urlUri);
          startActivity(intent);
        }
      catch(Exception e)
        {
          launched = false;

          // If we were told to show an error message, then show it
          if(errorMessageId != 0)
            {
              Toast toast = Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT);
              toast.show();
            }
        }

      return launched;
    }

    /**
     * Decides whether the WebView skips loading a URI: true means this code dealt with it, false
     * lets the WebView load it. Branches are tried in order, so an app link wins over every scheme
     * check. When openSmsExternally is true, the external branch takes every URI not matched
     * before it, so the webkit and about:blank checks after it are only reached when it is false.
     */
    private boolean handleUrlOverride(WebView view, Uri url)
    {
      boolean handled = false;

      String scheme = url.getScheme();
      String urlString = url.toString();

      // Check if we were linked to a mapped resource
      if(UriUtils.isAppLink(url))
        {
          // An app link always counts as handled. A failed open only adds a toast showing the
          // link's display form.
          if(!IntentHelper.openAppLink(Html95073.this, url))
            {
              // Unable to open the mapped resource
              Toast toast = Toast.makeText(getApplicationContext(),
                      getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT);
              toast.show();
            }

          // Remember the URI that we're launching
          lastUrl = urlString;

          // URI was handled
          handled = true;
        }
      else
        {
          // Handle the HTML scheme URIs; each of these counts as handled even if no app opened it
          if("tel".equals(scheme))
            {
              // The tel link is rewritten to a dial URI and sent with ACTION_DIAL, which opens the
              // dialer without placing a call.
              Uri numberUri = IntentFactory.prepareUri(UriUtils.toDialUri(url), 5432);
              launchActivityForUrl(Intent.ACTION_DIAL, numberUri, R.string.dialer_not_available);
              handled = true;
            }
          else if(openSmsExternally == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
              // The scheme is passed along so that IntentHelper can build an intent that matches
              // sms or smsto.
              Uri smsUri = IntentFactory.prepareUri(url, 5432);
              launchIntentForUri(smsUri, scheme);
              handled = true;
            }
          else if("mailto".equals(scheme))
            {
              // This branch and the next three differ only in the prepareUri argument and in the
              // toast shown when no app answers the VIEW intent. The launch result is ignored and
              // the link always counts as handled.
              Uri emailUri = IntentFactory.prepareUri(url, 5418);
              launchActivityForUrl(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
              handled = true;
            }
          else if("geo".equals(scheme))
            {
              Uri geoUri = IntentFactory.prepareUri(url, 5418);
              launchActivityForUrl(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
              handled = true;
            }
          else if("market".equals(scheme))
            {
              Uri marketUri = IntentFactory.prepareUri(url, 5432);
              launchActivityForUrl(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
              handled = true;
            }
          else if("vnd.youtube".equals(scheme))
            {
              Uri youtubeUri = IntentFactory.prepareUri(url, 5383);
              launchActivityForUrl(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
              handled = true;
            }
          else if(openSmsExternally)
            {
              // Declared outside the try so the catch can report the converted form when
              // conversion succeeded before the failure.
              Uri androidUri = null;
              String originalUriString = null;

              try
                {
                  // URIs meant for the WebView return false and are remembered for about:blank
                  // recovery.
                  if(UriUtils.shouldLoadInWebView(url))
                    {
                      lastUrl = urlString;
                      handled = false;
                    }
                  else
                    {
                      // Convert the URI and hand it to one of the installed applications
                      androidUri = IntentFactory.toExternalUri(url);
                      originalUriString = androidUri.toString();

                      try
                        {
                          // A missing app is caught here and still counts as handled. Any other
                          // exception, including one from toExternalUri, goes to the outer catch.
                          IntentHelper.openUrl(view.getContext(), originalUriString);

                          lastUrl = originalUriString;
                          handled = true;
                        }
                      catch(ActivityNotFoundException anfe)
                        {
                          // No app is installed to handle the converted URI
                          Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
                          toast.show();

                          lastUrl = originalUriString;

                          // URI was handled
                          handled = true;
                        }
                    }
                }
              catch(Exception e)
                {
                  String toastMessage;
                  String recoveryUrl = urlString;
                  // The toast names the most specific form reached. That is the original link when
                  // it belongs in the WebView, the converted URI when conversion had succeeded,
                  // and otherwise the original link. lastUrl follows the same choice.
                  if(UriUtils.shouldLoadInWebView(url))
                    {
                      toastMessage = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(url)));
                    }
                  else if(androidUri != null)
                    {
                      // Failed to open the converted URI
                      toastMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(androidUri));
                      recoveryUrl = originalUriString;
                    }
                  else
                    {
                      toastMessage = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url));
                    }

                  Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();

                  lastUrl = recoveryUrl;

                  // URI was handled
                  handled = true;
                }
            }
          else if("file:///android_asset/webkit/".equals(urlString))
            {
              // Let WebView load this URL
              handled = false;
            }
          else if("about:blank".equalsIgnoreCase(urlString))
            {
              // Parse the last URL that we tried to load
              Uri lastUri = Uri.parse(lastUrl);
              // The WebView reported about:blank, so lastUrl is replayed instead of showing an
              // empty page.
              if(lastUri != null)
                {
                  String lastUriScheme = lastUri.getScheme();
                  // The list matches the schemes routed to apps above, plus one more. Running such
                  // a URI through this method again launches the app again rather than loading the
                  // link into the page.
                  if("andromo".equals(lastUriScheme) ||
                          "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
                          "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) ||
                          "vnd.youtube".equals(lastUriScheme) ||
                          "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
                    {
                      // Handle the last URL again instead of showing about:blank
                      handleUrlOverride(view, lastUri);

                      handled = true;
                    }
                  else
                    {
                      // Reload the last URL
                      view.loadUrl(lastUrl);

                      handled = true;
                    }
                }
              else
                {
                  // Reload the last URL
                  view.loadUrl(lastUrl);

                  handled = true;
                }
            }
          else
            {
              // WebView should continue processing this URI
              //
              // Remember it so that it can be reloaded if the WebView later reports about:blank
              lastUrl = urlString;
            }
        }

      return handled;
    }

    /**
     * Entry point before Nougat. A null or empty URL is swallowed, and lastUrl takes that same
     * value, so the WebView loads nothing.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      boolean handled = false;

      if(url == null || url.equals(""))
        {
          lastUrl = url;
          handled = true;
        }
      else
        {
          Uri urlUri = Uri.parse(url);
          handled = handleUrlOverride(view, urlUri);
        }

      return handled;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      // From Nougat on, the request already carries a parsed URI, which goes straight to
      // handleUrlOverride without the empty-URL check of the string overload.
      return handleUrlOverride(view, request.getUrl());
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, final String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    public void onLoadResource(WebView view, String url)
    {
      // Let WebView continue loading
    }

    /**
     * Marks the load as running and starts the spinner. If the menu is not built yet, the flag
     * lets onCreateOptionsMenu start it later.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      pageLoading = true;

      startRefreshSpinner();
    }

    public void onPageFinished(WebView view, String url)
    {
      pageLoading = false;

      if(refreshItem != null)
        {
          MenuItemCompat.collapseActionView(refreshItem);
        }

      // Flushes cookies after each finished page instead of waiting for the periodic sync.
      CookieSyncManager.getInstance().sync();
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      // Let WebView continue loading
    }
  }

  /**
   * Answers the WebView's storage quota and geolocation permission prompts.
   */
  private final class ArchiveChromeClient extends WebChromeClient
  {
    // Grant twice the estimated size when a database exceeds its quota
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Example: an estimated size of 5 MB gives a new quota of 10 MB, whatever currentQuota or
      // totalUsedQuota are.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      if(geolocationEnabled)
        {
          // Both permissions are already granted, so the answer goes out at once and the callback
          // is not stored.
          if(ContextCompat.checkSelfPermission(Html95073.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                  ContextCompat.checkSelfPermission(Html95073.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
              callback.invoke(origin, true, false);
            }
          else
            {
              // We need to ask for permission
              pendingGeoCallback = callback;
              // Stored before any dialog, so onRequestPermissionsResult or the dialog listeners
              // can answer the same callback later.
              pendingGeoOrigin = origin;
              // If either permission calls for a rationale, the explanation dialog is shown first.
              // Only its OK button goes on to the system request, with the same code 1.
              if(!ActivityCompat.shouldShowRequestPermissionRationale(Html95073.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                      !ActivityCompat.shouldShowRequestPermissionRationale(Html95073.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                  // Either it is the first time we're asking or the user doesn't want to see the dialog again so just ask
                  ActivityCompat.requestPermissions(Html95073.this, locationPermissions, 1);
                }
              else
                {
                  String requestText = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int which)
                    {
                      switch(which)
                        {
                          case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html95073.this, locationPermissions, 1);

                            break;
                          case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel denies the pending origin at once, and no system request is
                            // made.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);

                            break;
                        }
                    }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                  {
                    public void onCancel(DialogInterface dialog)
                    {
                      // Dismissing the dialog without pressing a button denies in the same way as
                      // Cancel.
                      pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                  };
                  new android.support.v7.app.AlertDialog.Builder(Html95073.this).setMessage(requestText).setPositiveButton(android.R.string.ok, 
                              clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                }
            }
        }
      else
        {
          // Deny by default
          callback.invoke(origin, false, false);
        }
    }
  }
}
