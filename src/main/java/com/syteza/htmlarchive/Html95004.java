/*
 * Hosts a WebView that shows bundled HTML pages, sends special link schemes to other apps, answers
 * geolocation prompts and shows a loading state on a refresh menu item. onCreate sets up the
 * WebView with GeoChromeClient and UrlHandlingClient. It then loads one of three things: the
 * restored state, the default content page, or an asset page named by an intent extra. The page
 * callbacks and onCreateOptionsMenu share pageLoading and refreshItem, so the loading state is
 * correct whichever of them runs first. GeoChromeClient stores a pending prompt in
 * pendingGeoCallback and pendingGeoOrigin, and onRequestPermissionsResult answers and clears it
 * under request code 1.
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html95004 extends AndromoActivity
{
   /**
    * Both location permissions are always requested together under request code 1, and
    * onRequestPermissionsResult counts the request as granted only when every entry is granted.
    */
   private final static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

   // Data members
   WebView webView;
   /**
    * Assigned in onCreateOptionsMenu, so it stays null until the menu exists; every use checks for
    * null before expanding or collapsing it.
    */
   MenuItem refreshItem;
   int pendingCode = -1;
   private int savedIndex = -1;
   /**
    * Decides how handleUrl routes links. When false, sms and smsto links go through
    * openExternalIntent, and other ordinary links fall through to the later branches. When true,
    * sms links and all non-web links go to the external branch instead.
    */
   private boolean externalHandlingEnabled = false;
   /**
    * Set true in onPageStarted and false in onPageFinished, so a menu created in the middle of a
    * load can still show the loading state.
    */
   private boolean pageLoading = false;
   /**
    * Controls both the WebView geolocation setting in onCreate and the prompt handler; while it is
    * false, every site prompt is denied.
    */
   private boolean geolocationEnabled = false;
   /**
    * One flag drives built-in zoom, zoom support, overview mode and the wide viewport together in
    * onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Holds a prompt while a permission request or rationale dialog is still open; the stored
    * origin is answered later and the field is reset to null.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   
   // Calls a no-argument WebView method by name, ignoring it if unavailable
   private void invokeWebViewMethod(String methodName) {
      
      // webView is null until onCreate assigns it, so an early lifecycle call does nothing.
      if(this.webView == null) {
         return;
      }
      
      try {
         
         // Looking the method up by name means that if the running platform lacks it, nothing
         // happens; exceptions thrown by the method itself are swallowed too.
         Method method = WebView.class.getMethod(methodName);
         method.invoke(webView);
         
      } catch (NoSuchMethodException e) {
         // Do nothing
      } catch (IllegalAccessException e) {
         // Do nothing
      } catch (InvocationTargetException e) {
         // Do nothing
      }
      
   }
   
   private final class GeoChromeClient extends WebChromeClient
   {
	   @Override
	   public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		   // Each time the quota is exceeded, it is raised to twice the estimated size, for
		   // example a 5 MB estimate gives a 10 MB quota.
		   quotaUpdater.updateQuota(estimatedSize * 2);
	   }

      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if(geolocationEnabled) {
         
            int result1 = ContextCompat.checkSelfPermission(Html95004.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int result2 = ContextCompat.checkSelfPermission(Html95004.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            
            // The origin is allowed at once only when both permissions are already held; the
            // retain argument false keeps the answer from being remembered for later prompts.
            if(result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED) {
   
               callback.invoke(origin, true, false);
               
            } else {
                  
               // Stored because the answer now comes later, from a dialog button, a cancel, or
               // onRequestPermissionsResult.
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;
               
               
               // If neither permission needs a rationale, the system request is made directly.
               // Otherwise a dialog explains the need first and only asks if the user accepts.
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Html95004.this, Manifest.permission.ACCESS_FINE_LOCATION) && 
                  !ActivityCompat.shouldShowRequestPermissionRationale(Html95004.this, Manifest.permission.ACCESS_COARSE_LOCATION)) { 
               
                  ActivityCompat.requestPermissions(Html95004.this, locationPermissions, 1);
                  
                  
               } else  {
               
                  String message = getString(R.string.location_permission_request);
   
                  final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                     public final void onClick(DialogInterface dialog, int which) {
                        
                        final int BUTTON_REJECT = DialogInterface.BUTTON_NEGATIVE;
                        final int BUTTON_ACCEPT = DialogInterface.BUTTON_POSITIVE;
                        
                        // Accept repeats the request with code 1, so the result still arrives in
                        // onRequestPermissionsResult; Reject denies the stored origin right away.
                        switch(which) {
                           case BUTTON_ACCEPT:
                              ActivityCompat.requestPermissions(Html95004.this, locationPermissions, 1);
                              break;
                              
                           case BUTTON_REJECT:
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                        }
                           
                     }
                  };
                  
                  // A dismissal by back or an outside touch also denies, so the stored callback
                  // still gets an answer.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     public final void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  };
                  
                  
                  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html95004.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
                     
                  android.support.v7.app.AlertDialog dialog = builder.create();
                  dialog.show();
                  
               }
   
            }
            
         } // geolocationEnabled
         else {
            // Geolocation is off, so the prompt is denied without asking the user.
            callback.invoke(origin, false, false);
         }
         
      }
   }
   
   //---------------------------------------------------------------------------
   // Handles navigation and custom links (i.e. intents)
   private final class UrlHandlingClient extends WebViewClient {
	   
	   /**
	    * Records the last URL that handleUrl or a launch saw; the about:blank branch replays it.
	    * It starts empty.
	    */
	   String lastUrl = "";
	   
	   // Opens an Uri using the specified action
	   private boolean launchIntent(String action, Uri uri, int noAppErrorResourceId) {
         
         lastUrl = uri.toString();
	      
	      try {
	         Intent intent = new Intent(action, uri);
	         startActivity(intent);
	         return true;
	      } catch(Exception ex) {
	    	  if(noAppErrorResourceId != 0) {
	    		  Toast.makeText(getApplicationContext(), noAppErrorResourceId, Toast.LENGTH_SHORT).show();
	    	  }
	      }
	      
	      return false;
	   }
	   
      // Opens an Uri with an intent built for its original scheme
      private boolean openExternalIntent(Uri uri, String originalScheme) {

         // Unlike launchIntent, a failure here always shows the generic "no app found" toast.
         lastUrl = uri.toString();
         
         try {
            Intent intent = IntentHelper.createIntent(uri, originalScheme);
            startActivity(intent);
            return true;
         } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }
      
	   // Processes a URL ensuring that the scheme/data is supported
	   private boolean handleUrl(WebView view, Uri uri) {
		   
         // Returning true stops the WebView from loading the URL, and returning false lets it
         // load. The checks run in a fixed order: app links, tel, sms, mailto, geo, market,
         // vnd.youtube, the external branch, the webkit asset page, about:blank, and then
         // everything else.
         String scheme = uri.getScheme();
		   String url = uri.toString();
		   
			if (UriUtils.isAppLink(uri)) {
				
				if(!IntentHelper.openAppLink(Html95004.this, uri)) {
	               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	            }
				
	            lastUrl = uri.toString();
				return true;
				
			} else  if("tel".equals(scheme)) {
			   
			   // The tel URI is rewritten to a dial URI and opened with ACTION_DIAL, which shows
			   // the dialer without placing the call.
			   launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
			   return true;

			} else if(!externalHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            
            openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
            return true;
            
         } else if("mailto".equals(scheme)) {
            
            launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
            return true;
            
			} else if("geo".equals(scheme)) {

			   launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			   return true;
				
			} else if("market".equals(scheme)) {
               
            launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
			   
         } else if("vnd.youtube".equals(scheme)) { 
            
            launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
            
			} else if(externalHandlingEnabled) {
			   
			   // Declared outside the try so the catch can tell whether the conversion to an
			   // external URI had already succeeded.
			   Uri browserUri = null;
			   
			   try {
			      // Web URLs stay in the WebView
			      if(UriUtils.shouldLoadInWebView(uri)) {
			         lastUrl = url;
			         return false;
			      }

	            browserUri = IntentFactory.toExternalUri(uri);
			      
	            url = browserUri.toString();
			      
	            try {
                  IntentHelper.openUrl(view.getContext(), url);
			      } catch (ActivityNotFoundException anf) {
			         Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			      }
			      
	            lastUrl = url;
			   	return true;
			   	
			   } catch (Exception ignored) {  	 	
			      // If the URI was meant for the WebView it is not loaded, and a failure toast
			      // with the formatted URI is shown; if conversion had succeeded, the external URI
			      // is reported instead. Every path here returns true.
			      if (UriUtils.shouldLoadInWebView(uri)) {
			           Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
			      } else if(browserUri != null) {
			         Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
			         lastUrl = url;
			         return true;
			      } else {
			         Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
			      }

	            lastUrl = url;
			      return true;
			   }
			   
         } else if("file:///android_asset/webkit/".equals(url)) {
            
            // This asset page loads inside the WebView as usual.
            return false;
            
			} else if("about:blank".equalsIgnoreCase(url)) {
			   
			   // A blank page goes back to the previous link. If lastUrl had one of the listed
			   // intent schemes, such as tel, handleUrl runs again on it so the app is reopened;
			   // otherwise lastUrl is loaded back into the WebView.
			   Uri lastUri = Uri.parse(lastUrl);
			   
			   boolean shouldOpenIntent = false;
			   
			   if(lastUri != null) {
			      String lastScheme = lastUri.getScheme();
			      
			      shouldOpenIntent = "andromo".equals(lastScheme) ||
			           "tel".equals(lastScheme) ||
			           "mailto".equals(lastScheme) ||
			           "geo".equals(lastScheme) ||
			           "market".equals(lastScheme) ||
                  "vnd.youtube".equals(lastScheme) ||
                  "sms".equals(lastScheme) ||
                  "smsto".equals(lastScheme);
			   }
			   
			   
			   if(shouldOpenIntent) {
			      handleUrl(view, lastUri);
			      return true;
			   } else {
	            view.loadUrl(lastUrl);
			   }
			   
			   return true;
			   
			} else {
			   
			   // Any other URL is remembered and loaded by the WebView itself.
			   lastUrl = url;
			   
				return false;
			   
			}
		   
	   }

	   @Override
	   public final void onLoadResource(WebView view, String url) {
	   }

	   @Override
	   public final void onPageFinished(WebView view, String url) {
	   
	      // Clears the loading flag, collapses the refresh action view set by updateRefreshMenu,
	      // and writes the session's cookies to storage.
	      pageLoading = false;
	      
	      if(refreshItem != null) {
	         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	      }
	      
	      CookieSyncManager.getInstance().sync();
	   }

	   @Override
	   public final void onPageStarted(WebView view, String url, Bitmap favicon) {
	      
	      pageLoading = true;
	      
         updateRefreshMenu();
	      
	   }

	   @TargetApi(24) @Override
	   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	      
	      // The API 24 overload passes the request's URI to the same routing as the string
	      // overload.
	      return handleUrl(view, request.getUrl());
	      
	   }
	   
	   @Override
	   public final WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
		  return super.shouldInterceptRequest(webview, url);
	   }
	   
      @Override
	   public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	   }
	   
	   @Override
	   public final boolean shouldOverrideUrlLoading(WebView view, String url){
	      
	      // Empty URLs are swallowed
	      if (url == null || url.equals("")) {
	         // The null or empty value is still stored in lastUrl before the load is cancelled.
	         lastUrl = url;
	         return true;
	      }
	      
         return handleUrl(view, Uri.parse(url));
	      
	   }
	}
   
	/**
	 * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
	 * it again.
	 */
	protected final void updateRefreshMenu() {
		if(refreshItem != null) {
		   android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
   
   //---------------------------------------------------------------------------
   // Parent classes used to control the back button
   @Override
   public String [] getParentClassNamesArray() {
        // The class names listed in this array resource are the parents that back navigation can
        // return to.
        return (getResources().getStringArray(R.array.activity_000_classes));
   }
   
   @Override
   protected boolean isParentReachable() {
      
      // Reachability is decided by the shared static checker under the "material" key.
      return reachabilityChecker.isReachable(this,  "material");
   }
   

   
   /**
    * Static, so a single checker is shared by every instance of this activity.
    */
   private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

   @Override
   public void onBackPressed()
   {
 	  super.onBackPressed();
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
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   
   @Override
   protected void onResume() {
	  super.onResume();
	  
	  // The WebView resumes first and then cookie syncing restarts; onPause does the reverse.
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
   protected void onStart() {
      
	  super.onStart();
	  
   }

   @Override
   protected void onStop() {
      
	  super.onStop();
	  
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      
 		return (getString(R.string.Html95004_activity_title));
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "HTML Archive";
   }

   // Sets the web view layout
   @Override
   protected void setContentView()
   {
		setContentView(R.layout.webview_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState){
      
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Html95004_activity_title);
      
      // Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
      // onPageFinished, all of which come after onCreate.
      CookieSyncManager.createInstance(this);

      webView = (WebView)findViewById(R.id.webView1);
      // The chrome client handles the quota and geolocation callbacks, but geolocation itself is
      // switched on only when the flag is set.
      webView.setWebChromeClient(new GeoChromeClient());
      
      if(geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      
      
      webView.setWebViewClient(new UrlHandlingClient());
      

      // Pages may run JavaScript and open new windows without a user gesture.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

      webView.getSettings().setLightTouchEnabled(true);
      
      webView.getSettings().setDatabaseEnabled(true); 
      // The database path is built from the package name, for example
      // /data/data/com.syteza.htmlarchive/databases/.
      String dbPath = "/data/data/" + getPackageName() + "/databases/";
      webView.getSettings().setDatabasePath(dbPath);
      webView.getSettings().setDomStorageEnabled(true);

      // From API 21, HTTP content on HTTPS pages uses compatibility mode and third-party cookies
      // are accepted.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API 21
         webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
      }
      
      if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
    	  webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
      }
      
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      // Built-in zoom stays on, but the on-screen zoom buttons are hidden, so zooming works only
      // by gesture.
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
	  webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	  webView.getSettings().setUseWideViewPort(zoomEnabled);

      
      // A download is first offered to any app that views the URL with its MIME type. If none
      // exists, it is opened as a plain URL, and if that also fails, a toast is shown.
      webView.setDownloadListener(new DownloadListener()
      {
          public void onDownloadStart(String url,String userAgent,String 
           contentDisposition,String mimetype,long contentLenght)
          {
              Intent i = new Intent(Intent.ACTION_VIEW);
              i.setDataAndType(Uri.parse(url), mimetype);
              try
              {
            	  startActivity(i);
              }
              catch(ActivityNotFoundException r) {
            	  try {
            	      IntentHelper.openUrl(webView.getContext(), url);
            	  } catch (ActivityNotFoundException anf) {
            	      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            	  }
              }
          }
      });
      
      String page_name = "";
      Intent in = getIntent();
      
      if (in != null)
    	  page_name = in.getStringExtra("com.syteza.twiy6.NAVIGATION_PAGE");
      
	  // Saved state is restored when the activity is recreated. Otherwise the default content page
	  // is loaded.
	  if (savedInstanceState != null || page_name == null || page_name.equals(""))
	  {
		  if (savedInstanceState != null)
			  webView.restoreState(savedInstanceState);
		  else
			  webView.loadUrl(getString(R.string.Html95004_webview_content)); 
	  }
	  else
	  {
		  String web_link_name = "file:///android_asset/Html95004" + page_name;
		  webView.loadUrl(web_link_name); 
	  }
   
	  // Puts an ad into the content ad layout; onDelayedAdLoad later loads into the same layout
	  // again.
	  AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
   }


    @Override
    public void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         // Saves the WebView history into the bundle, which onCreate restores in place of loading
         // the default page.
         webView.saveState(outState);
    }
    
    // Capture the back key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through the WebView history, and only when there is none left does the
        // key go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       
       getMenuInflater().inflate(R.menu.webview_options_menu, menu);
       
       // If a page was already loading before the menu existed, the loading state is shown now.
       refreshItem = menu.findItem(R.id.refresh);
       
       if(pageLoading) {
         updateRefreshMenu();
       }
       
       return(super.onCreateOptionsMenu(menu));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       
       switch(item.getItemId()) {
          case R.id.refresh:
             if(webView != null) {
                // The refresh item reloads the current page, and selecting it is always reported
                // as handled.
                webView.reload();
             }
             return(true);
       }
       
       return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy()
    {
    
       super.onDestroy();
       
       
    }

    @Override
    public void onDelayedAdLoad() {
       super.onDelayedAdLoad();
       
       LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
       AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.DEFAULT);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      
      // Code 1 matches the location requests. A result is answered only while a prompt is pending;
      // anything else goes to the superclass.
      if(requestCode == 1) { 
         if(pendingGeoCallback != null && pendingGeoOrigin != null) {
            
            boolean granted = false;
            
            // An empty result array, as from an interrupted request, counts as denied; {GRANTED,
            // DENIED} also gives false.
            if(grantResults.length > 0) {
               
               granted = true;
               
               for(int result : grantResults) {
                  if(result != PackageManager.PERMISSION_GRANTED) {
                     granted = false;
                     break;
                  }
               }
               
            }
            
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
   
            // Cleared so that a later result cannot answer the same prompt a second time.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            
            return;
         }
      }
      
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
}
