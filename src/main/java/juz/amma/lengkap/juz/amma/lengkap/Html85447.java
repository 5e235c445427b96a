/*
 * Shows bundled HTML pages in a WebView screen. onCreate configures the view, then loads one of
 * three things: a page named by the launching intent, a restored saved state, or the default
 * content string. The inner WebClient sends each navigation through handleUrl. That method passes
 * phone, SMS, mail, map, market and video links to outside apps, lets ordinary pages load in
 * place, and records the latest target in lastUrl. The inner ChromeClient answers storage-quota
 * and location prompts. A location prompt that needs a runtime permission parks its callback and
 * origin in two shared fields until onRequestPermissionsResult or a dialog button resolves it. The
 * pageLoading flag and refreshMenuItem link page-load events to the toolbar's refresh item.
 */
package juz.amma.lengkap.juz.amma.lengkap;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public  class Html85447 extends AndromoActivity                                                          
{
  /**
   * Both location permissions are requested together under request code 1.
   * onRequestPermissionsResult allows access only if every entry comes back granted.
   */
  private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }; 

  /**
   * Cached theme index; -1 means it has not yet been read from AppUtils.
   */
  int themeIndex = -1; 
  private int         savedIndex           = -1;    // set to -1 when initialised
  WebView             webView;                      // the main web view within this activity
  /**
   * Set by onCreateOptionsMenu and null until the menu is built, so every page-load callback
   * checks it before touching it.
   */
  MenuItem            refreshMenuItem; 
  private boolean     externalSchemesOnly  = false; // should external scheme handler be always used, even for internal usage
  private boolean     pageLoading          = false; // is page currently loading?
  /**
   * The same flag also decides whether ChromeClient asks for location at all or refuses every
   * location prompt at once.
   */
  private boolean     geolocationEnabled   = false; // does WebView need the ACCESS_FINE_LOCATION permission?
  private boolean     zoomEnabled          = true;  // should user be able to zoom into or out of the page?
  /**
   * Holds the WebView's location callback while a permission request or rationale dialog is open.
   * It is set together with pendingLocationOrigin and cleared by onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback pendingLocationCallback = null; 
  private String                          pendingLocationOrigin   = null; 

  /**
   * Shared by all instances of this activity; only isParentReachable uses it.
   */
  private static AndromoActivity.AndromoHelper navigationHelper = new AndromoActivity.AndromoHelper(); 

  // Calls a no-argument WebView method by name, ignoring any failure
  private void invokeWebViewMethod (String methodName)
  {
    // Reflection lets one call site work whether or not WebView exposes a public no-argument
    // method by this name. A missing method, an access failure or an exception thrown inside the
    // call is swallowed, so the lifecycle handlers carry on.
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      }
      catch (NoSuchMethodException e)        { }                  
      catch (IllegalAccessException e)       { }                  
      catch (InvocationTargetException e)    { }                  			
    }
  } // End invokeWebViewMethod()

  /**
   * Expanding the refresh item's action view is how the loading indicator is shown. It does
   * nothing until the options menu exists.
   */
  protected final void showRefreshItem ()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.expandActionView(refreshMenuItem); 
  } // End showRefreshItem()

  // Called by the Andromo framework to initialise the activity title used in analytics
  protected String getActivityTitleForAnalytics ()
  {
    return getString(R.string.Html85447_activity_title); 
  } // End getActivityTitleForAnalytics()
  
  // Called by the Andromo framework to initialise the activity type used in analytics
  protected String getActivityTypeForAnalytics ()
  {
    return "HTML Archive"; 
  } // End getActivityTypeForAnalytics()
  
  protected boolean getHandleCustomWindowColor ()
  {
    return false;    // disable automatic content window coloring
  } // End getHandleCustomWindowColor()

  /**
   * Reads the parent class names from the activity_000_classes resource array on each call.
   */
  public String[] getParentClassNamesArray()                                                          
  {                                                                                        
    return getResources().getStringArray(R.array.activity_000_classes); 
  } // End getParentClassNamesArray()

  protected boolean isDetailActivity() { return false;   }
  /**
   * Delegates to the shared helper with the "material" key.
   */
  protected boolean isParentReachable(){ return navigationHelper.isReachable(this, "material"); }   
  protected boolean isToolbarEnabled() { return true;   }
  
  public void onBackPressed()                                                        
  {                                                                                  
    // User pressed the back button. Call super class to finish the current activity.  
    super.onBackPressed();                                                             
  } // End onBackPressed()

  /**
   * Builds the WebView and chooses the first page. The chrome and web clients are attached before
   * any loadUrl or restoreState call, so page events from the very first load already reach
   * WebClient and the refresh item.
   */
  public void onCreate (Bundle savedInstanceState)                                    
  {                                
    super.onCreate(savedInstanceState);   
    // -1 marks the theme index as not yet fetched. The field starts at -1 for every instance, so
    // each onCreate fetches it.
    if (themeIndex == -1)                  
      themeIndex = AppUtils.getThemeIndex(this); 
    
    // Set the title for the toolbar 
    setToolbarTitle(R.string.Html85447_activity_title);
    
    // Creates the CookieSyncManager singleton. onResume, onPause and onPageFinished later fetch it
    // with getInstance, so it must exist before they run.
    CookieSyncManager.createInstance(this);
    
    // Configure the webview with desired settings and load the intended URL
    webView = (WebView) findViewById(R.id.webView1);                    
    webView.setWebChromeClient(new ChromeClient());
    // Location stays off in the WebView settings unless geolocationEnabled is true.
    if (geolocationEnabled)
      webView.getSettings().setGeolocationEnabled(true);
    webView.setWebViewClient(new WebClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's private data directory, and the path is built from the
    // package name.
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and the third-party cookie setting exist only from Lollipop (API 21),
    // hence the version guard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }     
    // Plugin state is set only above Eclair MR1 (API 7).
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { 
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    } 
    // One flag drives all five zoom-related settings. With zoomEnabled true the user can
    // pinch-zoom and the page opens zoomed out to fit its wide viewport; the on-screen zoom
    // buttons stay hidden either way.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled); 
    webView.getSettings().setDisplayZoomControls(false); 
    webView.getSettings().setSupportZoom(zoomEnabled); 
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled); 
    webView.getSettings().setUseWideViewPort(zoomEnabled); 
    
    // Setup a listener to handle downloads from the web view
    webView.setDownloadListener(new DownloadListener() {
      // Hands each download to any app that can view the URL with its MIME type. If none is found,
      // the URL goes to the browser through IntentUtils instead.
      public void onDownloadStart (final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);                                          
        intent.setDataAndType(Uri.parse(url), mimetype);                                  

        try {                                                                                           
          startActivity(intent);  
        } 
        catch (ActivityNotFoundException e) {
          IntentUtils.openInBrowser(webView.getContext(), url); 
        }                                                                        
      } // End onDownloadStart()
    });
    
    // An empty string means no target page. getStringExtra can also return null, so the test below
    // checks for both.
    String targetPage = ""; 
    // Invoked with a specific target page to load?
    Intent intent = getIntent();
    if (intent != null)
      targetPage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE"); 
      
    if ((targetPage != null) && (!targetPage.equals("")))
      {
        String firstPage = "file:///android_asset/" + "Html85447" + targetPage; 
        webView.loadUrl(firstPage);
      }
    else
      {
        // If full state was saved, restore now, otherwise load the default URL into the webview
        if (savedInstanceState != null)
          webView.restoreState(savedInstanceState);      
        else
          webView.loadUrl(getString(R.string.Html85447_webview_content));
      }
        
    findViewById(R.id.contentAdLayout);
    int adDisplay = AdConstants.AdConfig.value;
    AdInitializer.initialize(); 
  } // End onCreate()

  @Override
  public boolean onCreateOptionsMenu(Menu menu)                                     
  {                               
    MenuInflater inflater = getMenuInflater();                          
    inflater.inflate(R.menu.webview_options_menu, menu);  
    // The menu can be built after a page load has already started. pageLoading lets it show the
    // indicator that onPageStarted could not show while refreshMenuItem was still null.
    refreshMenuItem = menu.findItem(R.id.refresh); 
    if (pageLoading)
      showRefreshItem(); 
    return super.onCreateOptionsMenu(menu);                               
  } // End onCreateOptionsMenu()

  protected void onDestroy()
  {
    super.onDestroy();                                                                   
  } // End onDestroy()

  /**
   * Back walks the WebView's history first. Only when there is no earlier page does the key go to
   * the superclass, and its result is returned.
   */
  public boolean onKeyDown (int keyCode, KeyEvent event)                                
  {                                                                                 
    boolean retValue = false;                                                        
    
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { 
        webView.goBack();                                                               
        retValue = true;                                                               
    }
    else                                                                              
        retValue = super.onKeyDown(keyCode, event);                                          
                                                                                 
    return retValue;                                                                
  } // End onKeyDown()
      
  public boolean onOptionsItemSelected (MenuItem item)
  {
    // Refresh reloads the current page and consumes the event. Other items go to the superclass,
    // and its answer is returned.
    boolean retValue = true;                                                        
    
    switch (item.getItemId()) {                                                     
    case R.id.refresh: 
      if (webView != null)
        webView.reload();
      break; 
    default: 
      retValue = super.onOptionsItemSelected(item);                                
      break; 
    }

    return retValue;  
  } // End onOptionsItemSelected()

  /**
   * Pauses the WebView and stops cookie syncing while the activity is in the background; onResume
   * reverses both.
   */
  protected void onPause()                                                              
  {                                                                                            
    super.onPause();                                                                            
    invokeWebViewMethod("onPause"); 
    CookieSyncManager.getInstance().stopSync();
  } // End onPause()

  /**
   * Resolves the location prompt parked by ChromeClient. Access is allowed only if at least one
   * result came back and every result is PERMISSION_GRANTED. An empty results array counts as a
   * refusal.
   */
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode) {
    case 1: 
      // If no callback and origin are pending, this case has no break and falls through to
      // default, which passes the result to the superclass.
      if ((pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
        boolean allowLocation = false; 
        if (grantResults.length > 0) {
          allowLocation = true; 
          for (int grantResult : grantResults) {
              if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allowLocation = false;
                break;
              }
          }          
        }
        // The third argument, false, tells WebView not to remember the decision for this origin,
        // so the page may ask again later.
        pendingLocationCallback.invoke(pendingLocationOrigin, allowLocation, false);
        // Clearing both fields means a later result with code 1 cannot answer the same callback a
        // second time.
        pendingLocationCallback = null; 
        pendingLocationOrigin = null; 
        break; 
      }
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break; 
    }
  } // End onRequestPermissionResult()

  protected void onResume()                                                             
  {                                                                                            
    super.onResume();                                                                           
    // Resumes the WebView and cookie syncing that onPause stopped.
    invokeWebViewMethod("onResume"); 
    CookieSyncManager.getInstance().startSync();
  } // End onResume()

  // Save the complete state of the web view
  public void onSaveInstanceState (Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // WebView history goes into the same bundle that onCreate passes to restoreState when no
    // target page is given.
    webView.saveState(bundle); 
  } // End onSaveInstanceState()

  protected void onStart()
  {
    super.onStart();                                                               
  } // End onStart()
  
  protected void onStop()                                                         
  {
    super.onStop();                                                             
  } // End onStop()

  protected void setContentView()
  {
    // This layout must contain the webView1 view that onCreate looks up.
    setContentView(R.layout.webview_main);                                            
  } // End setContentView()
   
  private final class ChromeClient extends WebChromeClient 
  {
    public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)  
    { 
      // Each time a page's database outgrows its quota, the new quota is twice the estimated size.
      // For example, an estimate of 5 MB yields a quota of 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2); 
    } // End onExceededDatabaseQuota()    

    /**
     * Decides location access for a page. With location disabled, the origin is refused at once;
     * with both permissions already held, it is allowed at once. Otherwise the callback and origin
     * are stored, and a rationale dialog or the system permission request follows. The answer then
     * arrives later through onRequestPermissionsResult or the dialog's listeners.
     */
    public void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback)
    {
      if (geolocationEnabled) {
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html85447.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
            (android.support.v4.content.ContextCompat.checkSelfPermission(Html85447.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
          callback.invoke(origin, true, false);            
        }
        else {
          pendingLocationCallback = callback; 
          pendingLocationOrigin = origin; 
          // Check to see if a dialog should be shown to provide a rationale before requesting permission
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html85447.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(Html85447.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Yes, a dialog will first be shown to explain why granting permission has value for this app
            String prompt = getString(R.string.location_permission_request); 
            // OK starts the system permission request with code 1, which
            // onRequestPermissionsResult matches. Cancel refuses the stored origin directly.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
              public void onClick (DialogInterface dialog, int which)
              {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: 
                  // Show the standard permission UI
                  ActivityCompat.requestPermissions(Html85447.this, locationPermissions, 1);
                  break; 
                case DialogInterface.BUTTON_NEGATIVE: 
                  pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                  break; 
                }
              } // End onClick()  
            }; 
            // Dismissing the dialog without pressing a button, for example with the back key, is
            // treated like Cancel.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
              public void onCancel (DialogInterface dialog)
              {
                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
              } // End onCancel()                                      
            }; 
            new AlertDialog.Builder(Html85447.this)
               .setMessage(prompt)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create().show(); 
          }
          else {
            // Show the standard permission UI
            ActivityCompat.requestPermissions(Html85447.this, locationPermissions, 1);
          }
        }
      }
      else {
        callback.invoke(origin, false, false);
      }      
    } // End onGeolocationPermissionsShowPrompt()
  } // End ChromeClient

  /**
   * Decides for each navigation whether the WebView loads it or an outside app takes it. lastUrl
   * records the most recent target and is read back when about:blank arrives.
   */
  private final class WebClient extends WebViewClient
  {
    String lastUrl = "";                                                                   
    
    /**
     * Builds a scheme-specific intent through IntentUtils and starts it; any failure shows a toast
     * and returns false. lastUrl is updated before the attempt, so it holds the URI even when no
     * app opens it.
     */
    private boolean openExternalUri (Uri uri, String scheme)
    {                                                                                       
      boolean retValue  = false;                                                              
      
      lastUrl = uri.toString();	                                                              
                                                                                            
      try {                                                                                   
        Intent intent = IntentUtils.createIntent(uri, scheme);
        startActivity(intent);                                                  
        retValue = true;                                                                      
      }                                                                                       
      catch (Exception e) {                                                                   
        // Show a quick error via toast                                                                                             
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); 
      }                                                                                       

      return retValue;                                                                        
    } // End openExternalUri()

    /**
     * Starts a plain intent with the given action. An errorMssgId of 0 suppresses the failure
     * toast, and the result tells whether an activity was started.
     */
    private boolean startIntent (String action, Uri uri, int errorMssgId)
    {                                                                                       
      boolean           retValue  = false;                                                              
      
      lastUrl = uri.toString();	                                                              
                                                                                            
      try {                                                                                   
        Intent intent = new Intent(action, uri);
        startActivity(intent);                                                  
        retValue = true;                                                                      
      }                                                                                       
      catch (Exception e) {                                                                   
        // Show a quick error via toast                                                                                             
        if (errorMssgId != 0)
          Toast.makeText(getApplicationContext(), errorMssgId, Toast.LENGTH_SHORT).show(); 
      }                                                                                       

      return retValue;                                                                        
    } // End startIntent()

    /**
     * Returns true when the URL is handled here and the WebView must not load it, and false to let
     * the WebView load it. Branches are tried in order: Andromo links, tel, sms/smsto, mailto,
     * geo, market, vnd.youtube, then external-only mode, the webkit asset folder, about:blank, and
     * finally ordinary URLs.
     */
    private boolean handleUrl (WebView view, Uri uri) 
    {
      boolean   retValue         = true;
      String    scheme           = uri.getScheme();
      String    uriStr           = uri.toString();

      // Andromo links are opened through IntentUtils. retValue stays true even if that fails, so
      // the WebView does not load them itself.
      if (UrlChecks.isAndromoUri(uri)) {
        boolean launched = IntentUtils.openAndromoUri(Html85447.this, uri); 
        if (!launched) {
          // Show a quick error via toast
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();          
        } 
        // Remember the target URI, regardless if we were able to handle it, this stops it from being handled again.
        lastUrl = uri.toString();	   
      }
      else { 
        // The tel URI is converted for the dialer. ACTION_DIAL opens the dialer with the number
        // filled in rather than placing the call.
        if ("tel".equals(scheme)) {                                                                // Make a call                                        
          // Pass to external browser or handler
          Uri fixed = IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432); 
          startIntent(Intent.ACTION_DIAL, fixed, R.string.dialer_not_available);                           
        }                                                                                     
        else if (!externalSchemesOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {     // Send an SMS
          openExternalUri(IntentBuilder.buildUri(uri, 5432), scheme); 
        }                                                                                               
        else if ("mailto".equals(scheme)) {                                                        // Send an email
          // Mail and map links both use ACTION_VIEW on the rebuilt URI, each with its own failure
          // message.
          Uri fixed = IntentBuilder.buildUri(uri, 5418); 
          startIntent(Intent.ACTION_VIEW, fixed, R.string.no_email_clients_configured); 
        }                                                                                       
        else if ("geo".equals(scheme)) {                                                           // Open an in-memory or address location in a map application	   
          Uri fixed = IntentBuilder.buildUri(uri, 5418); 
          startIntent(Intent.ACTION_VIEW, fixed, R.string.no_app_found_to_open_map_location); 
        }
        else if ("market".equals(scheme)) {                                                        // Open a market link	   
          startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);         
        }                                                                                       
        else if ("vnd.youtube".equals(scheme)) {                                                   // Open an embedded YouTube video
          // The YouTube branch reuses the general no-app-found message.
          startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url); 
        }                                                                                       
        else if (externalSchemesOnly) {                                                            // External only
          // Pass to external browser or handler                                                                       
          String fixed = null; 
          Uri    fixedUri = null;
          try {                                                                                   
            // Local URIs stay in the WebView, which is why false is returned for them. Other URIs
            // are converted with toExternalUri and opened in the browser, and returning true keeps
            // the WebView from loading them.
            if (!UrlChecks.isLocalUri(uri)) {
              fixedUri = IntentBuilder.toExternalUri(uri); 
              fixed = lastUrl = fixedUri.toString();
              try {                                                                                   
                IntentUtils.openInBrowser(view.getContext(), fixed); 
              }
              catch (ActivityNotFoundException e) {                                                                                       
                // Show a quick error via toast                                                                                             
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); 
              }
            }
            else {
              retValue = false; 
              lastUrl = uriStr; // don't use the sanitized value
            }
          }                                                                                       
          catch (Exception e) {                                                                   
            // On any other failure, the toast and lastUrl depend on how far the work got. Local
            // links use the raw URI. If conversion had finished, the converted URI is used;
            // otherwise the raw URI is.
            if (UrlChecks.isLocalUri(uri)) {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
              lastUrl = uriStr; 
            }
            else if (fixedUri != null){
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(fixedUri)), Toast.LENGTH_SHORT).show();
              lastUrl = fixed; 
            }
            else {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show(); 
              lastUrl = uriStr; 
            }
          }                                                                                       
        }
        else if ("file:///android_asset/webkit/".equals(uriStr)) {
          // The bare webkit asset folder URL is left for the WebView to load.
          retValue = false; 
        }                                                                                              
        else if ("about:blank".equalsIgnoreCase(uriStr)) {
          // about:blank after a handled scheme reprocesses the last URL, otherwise the last URL is reloaded
          Uri    lastUri = Uri.parse(lastUrl); 
          boolean valid = false; 
          if ((lastUri != null) && (lastUri.getScheme() != null))
            switch (lastUri.getScheme()) {
            case "andromo": 
            case "tel": 
            case "mailto": 
            case "geo": 
            case "market": 
            case "vnd.youtube": 
            case "sms": 
            case "smsto":
              valid = true; 
              break; 
            default: 
              break; 
            }
          if (valid)
            handleUrl(view, lastUri); 
          else {
            view.loadUrl(lastUrl); 
          }
        }                                                                                          
        else {                                    
          // Ordinary URLs are remembered and left for the WebView to load.
          lastUrl = uriStr;	 
          retValue = false;	   
        }                                                                                  
      }
      return retValue; 
    } // End handleUrl()

    /**
     * String-based callback. A null or empty URL is blocked by returning true and is recorded as
     * lastUrl.
     */
    public boolean shouldOverrideUrlLoading (WebView view, String url) 
    {                                                                                       
      boolean retValue;                                                                
      if ((url == null) || (url.equals("")))  {                                                 // No URL?
        lastUrl = url;
        retValue = true;                                                               
      }
      else {
        retValue = handleUrl(view, Uri.parse(url)); 
      }
      return retValue;                                                                        
    }                                                                                       
    
    /**
     * Request-based callback for API 24 and later. It passes the request URI straight to
     * handleUrl, without the empty-URL check of the string variant.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
    {
      return handleUrl(view, request.getUrl()); 
    } // End shouldOverrideUrlLoading()
    
    @Override
    public WebResourceResponse shouldInterceptRequest (WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);                                                   // Call the super class now
    } // End shouldInterceptRequest()

    public void onLoadResource (WebView view, String url)                                      
      { }                                                                                       

    /**
     * Marks the page as loading and shows the refresh indicator. Before the menu exists only the
     * flag is set, and onCreateOptionsMenu reads it later.
     */
    public void onPageStarted (WebView view, String url, Bitmap favicon)                       
    { 
      pageLoading = true;                                                                    
      showRefreshItem();    // show the refresh menu item, if available - while page is loading  
    }                                                                                       

    /**
     * Clears the loading flag and collapses the indicator. It then asks CookieSyncManager to write
     * the cookies the page set to storage.
     */
    public void onPageFinished (WebView view, String url)
    {
      pageLoading = false;                                                                    
      // Hide the refresh menu item, if shown
      if (refreshMenuItem != null)
        MenuItemCompat.collapseActionView(refreshMenuItem); 
      CookieSyncManager.getInstance().sync();  
    }                                                                                                   
     
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) 
    {
    } // End onReceivedError()
    
  } // End WebClient

} // End Html85447 class
