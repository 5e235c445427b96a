/*
 * Shows HTML pages in a toolbar activity's WebView, loaded from an asset path, saved state or a
 * URL string resource, and decides for each link whether the WebView loads it or another app
 * receives it. onCreate configures the WebView with AppWebViewClient, which routes URLs by scheme
 * and remembers the last routed URL, and AppWebChromeClient, which answers geolocation prompts.
 * When location permissions are missing, the prompt's callback and origin wait in
 * pendingGeoCallback and pendingGeoOrigin until the rationale dialog or onRequestPermissionsResult
 * answers with request code 1. The loading flag, set on page start and cleared on finish, lets a
 * menu built mid-load still expand the refresh item.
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

import juz.amma.lengkap.juz.amma.lengkap.AdConstants.AdConfig;

public class Html85204 extends AndromoActivity {
    /**
     * Static, so all instances share one helper; used only by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper navigationHelper = new AndromoActivity.AndromoHelper();
    MenuItem refreshMenuItem;
    WebView webView;
    int lastRequestCode = -1;
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private int pendingFlag = -1;
    /**
     * When true, links that are not local go to a browser, and sms/smsto links skip their own
     * branch and reach the external branch too; it starts false and nothing in this class sets it.
     */
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished; read by onCreateOptionsMenu.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate together.
     */
    private boolean zoomControlsEnabled = true;
    /**
     * Holds a geolocation prompt that is waiting on the permission dialog; a newer prompt
     * overwrites it, so only one can wait at a time.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    private final class AppWebViewClient extends WebViewClient {
        /**
         * The last URL routed by handleUrlLoading or the helpers below; the about:blank branch
         * uses it to go back.
         */
        String lastUrl = "";

        private AppWebViewClient() {
        }

        /**
         * Starts an activity for the given action and URI and reports whether it started; any
         * exception is swallowed and shows errorMsgId as a toast unless the id is 0. lastUrl is
         * updated before the attempt, so it changes even when launching fails.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgId) {
            boolean launchedApp = false;
            this.lastUrl = uri.toString();
            try {
                Html85204.this.startActivity(new Intent(action, uri));
                launchedApp = true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(Html85204.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return launchedApp;
        }

        /**
         * Like launchIntent, but IntentUtils builds the intent from the URI and its scheme, and a
         * failure always shows the generic no-app toast.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            boolean launchedApp = false;
            this.lastUrl = uri.toString();
            try {
                Html85204.this.startActivity(IntentUtils.createIntent(uri, scheme));
                launchedApp = true;
            } catch (Exception e) {
                Toast.makeText(Html85204.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return launchedApp;
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading flag, collapses the refresh action view expanded in onPageStarted,
         * and flushes cookies to storage.
         */
        public void onPageFinished(WebView view, String url) {
            Html85204.this.loading = false;
            if (Html85204.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html85204.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * If the options menu has not been created yet, refreshMenuItem is null and
         * onCreateOptionsMenu expands the item later.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html85204.this.loading = true;
            Html85204.this.updateRefreshItem();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer request-based overload; it skips the empty-URL check of the string overload and
         * goes straight to handleUrlLoading.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed by returning true, so nothing loads, and lastUrl
            // takes that value.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * Returns true when the URL was dealt with here and the WebView must not load it, false to
         * let the WebView load it. Scheme branches come before the openExternally branch, so for
         * example "tel:123" always opens the dialer through a DIAL intent; an https link with
         * openExternally false reaches the final else, is stored in lastUrl and returns false.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean reopenPrevious = false;
            boolean overridden = true;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // On failure a toast shows the display form of the URI; lastUrl is updated whether or
            // not it opened.
            if (UrlChecks.isAndromoUri(uri)) {
                if (!IntentUtils.openAndromoUri(Html85204.this, uri)) {
                    Toast.makeText(Html85204.this.getApplicationContext(),
                            Html85204.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                launchIntent("android.intent.action.DIAL", IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
            } else if (!Html85204.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithIntent(IntentBuilder.buildUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5383),
                        R.string.no_app_found_to_open_url);
            } else if (Html85204.this.openExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (!UrlChecks.isLocalUri(uri)) {
                        externalUri = IntentBuilder.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            // Caught here rather than by the outer catch, so a missing browser
                            // still leaves lastUrl set to the converted URL.
                            IntentUtils.openInBrowser(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html85204.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                    } else {
                        this.lastUrl = url;
                        overridden = false;
                    }
                } catch (Exception e) {
                    if (UrlChecks.isLocalUri(uri)) {
                        Toast.makeText(Html85204.this.getApplicationContext(),
                                Html85204.this.getString(R.string.failed_to_open_url,
                                        UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(Html85204.this.getApplicationContext(),
                                Html85204.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Html85204.this.getApplicationContext(),
                                Html85204.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                overridden = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // go back to the last handled URL, handing it out again if it was an external scheme
                Uri previousUri = Uri.parse(this.lastUrl);
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        reopenPrevious = true;
                    }
                }
                // Re-routing the previous URI launches its app again, e.g. a mailto link whose
                // handling left the WebView on about:blank reopens the mail app; any other
                // previous URL is reloaded in the WebView. Either way the blank page itself is not
                // shown.
                if (reopenPrevious) {
                    handleUrlLoading(view, previousUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
            } else {
                // Ordinary URLs: remember and let the WebView load them.
                this.lastUrl = url;
                overridden = false;
            }
            return overridden;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final class AppWebChromeClient extends WebChromeClient {
        private AppWebChromeClient() {
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // Raises the quota to twice the estimated database size, e.g. an estimate of 5 MB
            // grants 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        /**
         * Three outcomes: geolocation disabled denies; both location permissions already granted
         * allows; otherwise the prompt is parked and permission is asked for. The final false
         * argument asks the WebView not to remember the answer for the origin.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html85204.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html85204.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html85204.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored before any dialog so the dialog listener and onRequestPermissionsResult
                // can answer the prompt later.
                Html85204.this.pendingGeoCallback = callback;
                Html85204.this.pendingGeoOrigin = origin;
                // If either permission needs a rationale, a dialog explains first: OK requests
                // both permissions with code 1, while Cancel or dismissing denies the prompt and
                // leaves the pending fields set.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html85204.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html85204.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html85204.this.pendingGeoCallback.invoke(Html85204.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html85204.this, Html85204.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html85204.this).setMessage(Html85204.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Html85204.this.pendingGeoCallback.invoke(Html85204.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // No rationale needed, so the system request is made directly.
                ActivityCompat.requestPermissions(Html85204.this, Html85204.locationPermissions, 1);
            }
        }
    }

    /**
     * Looks the no-argument method up by name and calls it on the WebView; a missing method or a
     * failed call is ignored, and nothing happens while webView is null.
     */
    private void callWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        // Title and type below are the values reported to analytics.
        return getString(R.string.Html85204_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // Decided by the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html85204_activity_title);
        // Must exist before any page finishes, because onPageFinished calls getInstance().sync().
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new AppWebChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new AppWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's own data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Lollipop and later: allow mixed content in compatibility mode and accept third-party
        // cookies for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoom on, pinch zoom works but the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomControlsEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomControlsEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomControlsEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomControlsEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // Hands a download to any app that can view its URL and MIME type; if none exists, the
            // URL opens in a browser.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.parse(url), mimetype);
                    Html85204.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Html85204.this.webView.getContext(), url);
                }
            }
        });
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html85204" + pageName);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html85204_webview_content));
        }
        findViewById(R.id.contentAdLayout);
        int adValue = AdConfig.value;
        // Ad setup runs last, after the first page load has been requested.
        AdInitializer.initialize();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed found refreshMenuItem null, so the refresh
        // item is expanded here.
        if (this.loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only with no history left does the activity handle
        // the key.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Returns true even when there is no WebView to reload.
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing until onResume restarts
        // both.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the location request made by AppWebChromeClient and the rationale dialog.
            case 1:
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    // allowed only if every requested permission was granted
                    int length = grantResults.length;
                    int i = 0;
                    // An empty result array counts as denied; otherwise one denial is enough, e.g.
                    // [GRANTED, DENIED] gives false.
                    boolean granted = length > 0;
                    while (i < length) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                        i++;
                    }
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
                    // Clearing after the answer means a later code-1 result with nothing pending
                    // falls through to the superclass.
                    this.pendingGeoOrigin = null;
                    this.pendingGeoCallback = null;
                    return;
                }
                // no pending geolocation prompt: let the superclass handle it
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, then restarts cookie syncing.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves WebView history into the bundle; onCreate restores it only when no page extra is
        // present.
        this.webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The layout must contain webView1, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    protected final void updateRefreshItem() {
        // Expanding the refresh item's action view marks a load in progress; onPageFinished
        // collapses it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }
}
