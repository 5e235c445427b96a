/*
 * Shows one screen built around a WebView that loads bundled asset pages or a configured address,
 * and sends special link schemes to other apps through Intents. onCreate configures the WebView
 * and installs two clients. LocationWebChromeClient answers geolocation prompts and storage-quota
 * requests. UrlWebViewClient.handleUrl decides for each navigation whether the WebView loads it or
 * another app gets it. Page start and finish toggle pageLoading and expand or collapse the refresh
 * item made in onCreateOptionsMenu. A geolocation prompt that needs a runtime permission parks its
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers
 * request code 1.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Html85205 extends AndromoActivity
{

    // declare objects
    WebView webView;
    int unusedCounter = -1;
    
    private int unusedIndex = -1;
    /**
     * When true, links that match none of the scheme branches are opened in an outside browser,
     * although local URIs still load in place. sms and smsto links then also skip their own branch
     * and take that browser path.
     */
    private boolean externalBrowserMode = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the refresh item expanded.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler. With the
     * value false as declared, the prompt handler refuses every origin without requesting any
     * permission.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch feeding five zoom and viewport settings in onCreate, so they are always turned on
     * or off together.
     */
    private boolean zoomEnabled = true;

    /**
     * Only one pending geolocation request is held, so a second prompt that arrives before the
     * permission result replaces the first callback and origin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together under code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.AndromoHelper navigationHelper = new AndromoActivity.AndromoHelper();
    MenuItem refreshMenuItem;

    /**
     * Scheme names compared with equals against Uri.getScheme(), so the match is case-sensitive.
     */
    final static String ANDROMO = "andromo";
    final static String TEL = "tel";
    final static String SMS = "sms";
    final static String SMSTO = "smsto";
    final static String MAILTO = "mailto";
    final static String GEO = "geo";
    final static String YOUTUBE = "vnd.youtube";
    final static String MARKET = "market";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 answers a parked geolocation prompt. An empty grantResults array counts as a
        // denial, and a single denied permission denies the origin. The pending fields are cleared
        // afterwards so a later result cannot answer the same prompt twice. Without a pending
        // prompt, code 1 falls through to the superclass like any other code.
        switch (requestCode) {
            case 1: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allGranted = true;
                    if (grantResults.length > 0) {
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    } else {
                        allGranted = false;
                    }

                    // The retain argument is false, so the WebView does not remember the decision
                    // and asks again on the next prompt.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending request: fall through to the default handling
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    private final class LocationWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                // The origin is allowed at once only when both the fine and the coarse permission
                // are already granted.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html85205.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (android.support.v4.content.ContextCompat.checkSelfPermission(Html85205.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored before any request is made, because
                    // onRequestPermissionsResult needs them to answer the page.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system asks for a rationale, a dialog is shown first. OK starts the
                    // permission request, while Cancel or dismissing the dialog denies the origin.
                    // Otherwise the request is made straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html85205.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html85205.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html85205.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html85205.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html85205.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for; for example, an estimate of 5 MB gives a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Last URL that was loaded or handed to another app; the about:blank branch replays it.
         */
        String currentUrl = "";

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * scheme branches are tested before externalBrowserMode, so tel, mailto, geo, market and
         * vnd.youtube links always go to other apps. Only sms and smsto depend on the mode.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean overridden = true;

             if (UrlChecks.isAndromoUri(uri)) {
                if (!IntentUtils.openAndromoUri(Html85205.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                overridden = true;
                currentUrl = uri.toString();
            } else if (TEL.equals(scheme)) {
                Uri phoneNumber = UrlChecks.toDialUri(uri);
                // The number goes through UrlChecks.toDialUri and ACTION_DIAL, which opens the
                // dialer without placing the call.
                launchIntent("android.intent.action.DIAL", IntentBuilder.buildUri(phoneNumber, 5432), R.string.dialer_not_available);
            } else if (!externalBrowserMode && (SMS.equals(scheme) || SMSTO.equals(scheme))) {
                launchExternalIntent(IntentBuilder.buildUri(uri, 5432), scheme);
            } else if (MAILTO.equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
            } else if (GEO.equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if (MARKET.equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if (YOUTUBE.equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (externalBrowserMode) {
                // Declared outside the try so that the catch can report the rewritten URI when the
                // conversion succeeded before the failure.
                Uri launchUri = null;
                String launchUrl = null;

                try {
                    // Local URIs stay in the WebView even in external mode, so overridden becomes
                    // false.
                    if (UrlChecks.isLocalUri(uri)) {
                        currentUrl = url;
                        overridden = false;
                    } else {
                        launchUri = IntentBuilder.toExternalUri(uri);
                        launchUrl = launchUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), launchUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        currentUrl = launchUrl;
                    }
                } catch (Exception e) {
                    // The toast names the original URL for local URIs, the rewritten one if it was
                    // built, and otherwise the original.
                    if (UrlChecks.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        currentUrl = url;
                    } else {
                        if (launchUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
                            currentUrl = launchUrl;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            currentUrl = url;
                        }
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                overridden = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri currentUri = Uri.parse(currentUrl);

                boolean handleUrl = false;
                if (currentUri != null) {
                    handleUrl = ANDROMO.equals(currentUri.getScheme()) || TEL.equals(currentUri.getScheme()) ||
			            MAILTO.equals(currentUri.getScheme()) || GEO.equals(currentUri.getScheme()) ||
                        MARKET.equals(currentUri.getScheme()) || YOUTUBE.equals(currentUri.getScheme()) ||
                        SMS.equals(currentUri.getScheme()) || SMSTO.equals(currentUri.getScheme());
                }

                if (handleUrl) {
                    // The result of this recursive call is ignored; this branch always reports the
                    // load as handled.
                    handleUrl(view, currentUri);
                } else {
                    view.loadUrl(currentUrl);
                }
            } else {
                // Any other URL loads in the WebView and becomes the page to replay on
                // about:blank.
                overridden = false;

                currentUrl = url;
            }

            return overridden;
        }

        /**
         * Records the target before trying, so that about:blank can replay it even when the launch
         * fails. Returns true only if startActivity did not throw, but the callers ignore the
         * value.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            boolean result = false;
            currentUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Works like launchExternalIntent but builds a plain Intent from the action and URI. A
         * resource id of 0 suppresses the failure toast.
         */
        private boolean launchIntent(String action, Uri uri, int noAppErrorResourceId) {
            boolean result = false;
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (noAppErrorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), noAppErrorResourceId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Request-based callback used from API 24 on; it routes into the same handleUrl as the
            // string version.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true and is recorded as currentUrl.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            } else {
                currentUrl = url;
                return true;
            }
        }

        public void onLoadResource(WebView view, String url) {}

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The refresh item is expanded only if the menu already exists; otherwise
            // onCreateOptionsMenu expands it later by checking pageLoading.
            pageLoading = true;
            updateRefreshItem();
        }

        public void onPageFinished(WebView view, String url) {

            pageLoading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Cookies are flushed after each page finishes; this needs the instance created in
            // onCreate.
            CookieSyncManager.getInstance().sync();
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Html85205_activity_title);

        // Must run before the getInstance calls made in onPageFinished, onPause and onResume.
        CookieSyncManager.createInstance(this);

        // set up the webview
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new LocationWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);	
        }
        webView.setWebViewClient(new UrlWebViewClient());	

        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; package a.b, for example, gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed HTTP and HTTPS content is allowed in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered as the URL and MIME type to any app that can view it. If none
        // exists, the URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }

            }
        });
        
        // load the url (check if details are passed, else restore state or load main url)
        String callingPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is missing; the check below treats null
			// and empty the same way.
			callingPage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
		}
        if (callingPage != null && !callingPage.equals("")) {
            String urlPage = "file:///android_asset/Html85205" + callingPage;
            webView.loadUrl(urlPage);
        } else if (savedInstanceState != null) {
            // Restores history saved by onSaveInstanceState, but only when no navigation extra
            // asked for a specific page.
            webView.restoreState(savedInstanceState);
        } else {
            // The default page address comes from a string resource.
            String urlMain = getResources().getString(R.string.Html85205_webview_content);
            webView.loadUrl(urlMain);
        }

        findViewById(R.id.contentAdLayout);
        int adMode = AdConstants.AdConfig.value;
        
        AdInitializer.initialize();
    }

    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Html85205_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        String navigationMode = "material";
        // Reachability is checked with the fixed navigation mode "material".
        return navigationHelper.isReachable(this, navigationMode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is kept for the page callbacks. If a load started before the menu existed, the
        // item is expanded now so its state matches pageLoading.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Null check needed because onPageStarted can fire before onCreateOptionsMenu has created the
     * item.
     */
    protected final void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

        @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView by looking up its method by name, paired with onResume below; cookie
        // syncing stops until onResume.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failing call is ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        Method method = null;
        if (webView != null) {
            try {
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        // Restarts the cookie syncing that onPause stopped.
        CookieSyncManager.getInstance().startSync();
    }

   /**
    * @see android.app.Activity#onDestroy()
    */
   @Override
protected void onDestroy() {
    super.onDestroy();
}

        @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle the back button for webview
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh reloads the current page and consumes the event; all other items go to the
            // superclass.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // called when system will kill this activity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that onCreate restores when no navigation
        // extra is present.
        webView.saveState(outState);
    }
}
