/*
 * Shows HTML content in a WebView: either a bundled asset page named by an intent extra, saved
 * WebView state, or a configured start URL. Links with special schemes go to other apps. Location
 * requests from pages are passed on to the Android permission system. onCreate configures the
 * WebView and chooses the first page. PageViewClient tracks loading state, which drives the
 * refresh menu item, and remembers the last URL it saw. PageChromeClient keeps a pending
 * geolocation callback and origin in activity fields until onRequestPermissionsResult answers
 * them, and the lifecycle methods forward pause and resume to the WebView and to cookie syncing.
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

public class Html85203 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    int savedIndex = -1;
    private int pendingIndex = -1;
    /**
     * Chooses which branch of handleUri deals with ordinary links: when true, non-local links open
     * in an external browser instead of in this WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because a
     * page load can begin before the menu exists.
     */
    private boolean loading = false;

    /**
     * Controls both the WebView geolocation setting and the prompt handling; while false, every
     * page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings together, so pinch zoom and wide viewport are
     * turned on or off as one.
     */
    private boolean zoomEnabled = true;
    /**
     * Both permissions are always requested together with request code 1, which
     * onRequestPermissionsResult matches to answer the pending geolocation callback.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds a page's location request while a permission dialog is open; it is set in
     * onGeolocationPermissionsShowPrompt and cleared once answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a WebView method by name through reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        // The guard makes lifecycle forwarding a no-op if there is no WebView.
        if (this.webView != null) {
            try {
                // getMethod looks up a public no-argument method, so on a platform without it the
                // NoSuchMethodException is swallowed and nothing happens.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; before the menu is built
     * refreshItem is null, so the call does nothing.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        String pageName;
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html85203_activity_title);
        // The cookie sync manager must be created here, before onResume, onPause and
        // onPageFinished call getInstance, which fails if no instance exists.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new PageChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Builds the database path from the package name, for example
        // /data/data/<package>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Built-in zoom is turned on but its on-screen buttons are hidden, so zooming is by
        // gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to any app that can VIEW the URL with its MIME type; if none exists, the
        // URL is opened in a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html85203.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Html85203.this.webView.getContext(), url);
                }
            }
        });
        Intent intent = getIntent();
        // A missing intent is treated like a missing extra: it falls back to restored state or the
        // start URL.
        if (intent != null) {
            pageName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        } else {
            pageName = "";
        }
        // Null and empty page names are handled the same way.
        if (pageName == null || pageName.equals("")) {
            // Saved state exists after recreation, such as a rotation, and restoring it keeps the
            // WebView's history instead of reloading the start page.
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html85203_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html85203" + pageName);
        }
        findViewById(R.id.contentAdLayout);
        int adConfigValue =
               AdConstants.AdConfig.value;
       AdInitializer.initialize();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
        // The WebView is resumed and cookie syncing restarted in step with the activity; onPause
        // reverses both.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so page callbacks can expand or collapse the refresh indicator later.
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, the indicator is shown now so it
        // matches the loading state.
        if (this.loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate passes to restoreState.
        this.webView.saveState(outState);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reloading leads to onPageStarted, which shows the refresh indicator again.
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One static helper is shared by every instance of this activity and is used only for the
     * parent reachability check.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85203_activity_title);
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history; only when there is no history
        // does the activity handle it, usually by closing.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    private final class PageChromeClient extends WebChromeClient {

        /**
         * If geolocation is disabled the request is denied. If both permissions are already
         * granted it is allowed at once. Otherwise the callback and origin are stored and
         * permission is requested, with a rationale dialog first when the system says one should
         * be shown.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html85203.this.geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html85203.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html85203.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The final false means the WebView does not retain the decision, so later
                    // requests come back through this method.
                    callback.invoke(origin, true, false);
                    return;
                }
                Html85203.this.pendingGeoCallback = callback;
                Html85203.this.pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html85203.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html85203.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String permissionRequestMessage = Html85203.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Cancel denies the stored request. OK asks for both permissions, and
                            // the answer arrives in onRequestPermissionsResult under request code
                            // 1.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html85203.this.pendingGeoCallback.invoke(Html85203.this.pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html85203.this, Html85203.locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button also denies, so the page's request is
                    // still answered.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            Html85203.this.pendingGeoCallback.invoke(Html85203.this.pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html85203.this).setMessage(permissionRequestMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    return;
                }
                ActivityCompat.requestPermissions(Html85203.this, Html85203.locationPermissions, 1);
                return;
            }
            callback.invoke(origin, false, false);
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example an estimate of 5 MB raises the quota to
            // 10 MB.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private final class PageViewClient extends WebViewClient {
        /**
         * Records the last URL this client saw, so the about:blank branch of handleUri can replay
         * it.
         */
        String lastUrl;

        private PageViewClient() {
            this.lastUrl = "";
        }

        /**
         * Marks loading and shows the indicator; onPageFinished reverses both.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Html85203.this.loading = true;
            Html85203.this.showRefreshing();
        }

        public final void onPageFinished(WebView view, String url) {
            Html85203.this.loading = false;
            if (Html85203.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html85203.this.refreshItem);
            }
            // Cookies are flushed after each finished page so they persist across restarts.
            CookieSyncManager.getInstance().sync();
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * The older string overload. A null or empty URL is consumed, meaning it is reported as
         * handled and never loaded. Other URLs share handleUri with the request-based overload.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUri(view, Uri.parse(url));
        }

        /**
         * Uses the request-based overload, which is why the class targets API level N.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the link was dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: app URIs, then tel, sms, mailto,
         * geo, market and YouTube schemes, then the external-browser mode, the WebKit asset page,
         * about:blank, and finally ordinary URLs.
         */
        private boolean handleUri(WebView view, Uri uri) {
            boolean overridden = true;
            Uri targetUri;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlChecks.isAndromoUri(uri)) {
                // When the app URI cannot be opened, a toast shows its display form; the URL is
                // recorded either way.
                if (!IntentUtils.openAndromoUri(Html85203.this, uri)) {
                    Toast.makeText(Html85203.this.getApplicationContext(), Html85203.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The DIAL action opens the dialer with the number filled in instead of placing
                // the call.
                targetUri = IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432);
                startIntent("android.intent.action.DIAL", targetUri, R.string.dialer_not_available);
            } else if (!Html85203.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri(IntentBuilder.buildUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                targetUri = IntentBuilder.buildUri(uri, 5418);
                startIntent("android.intent.action.VIEW", targetUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                targetUri = IntentBuilder.buildUri(uri, 5418);
                startIntent("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                targetUri = IntentBuilder.buildUri(uri, 5432);
                startIntent("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                targetUri = IntentBuilder.buildUri(uri, 5383);
                startIntent("android.intent.action.VIEW", targetUri, R.string.no_app_found_to_open_url);
            } else if (Html85203.this.openExternally) {
                targetUri = null;
                String externalUrl = null;
                try {
                    if (UrlChecks.isLocalUri(uri)) {
                        this.lastUrl = url;
                        overridden = false;
                    } else {
                        targetUri = IntentBuilder.toExternalUri(uri);
                        externalUrl = targetUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html85203.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                    }
                } catch (Exception e) {
                    if (UrlChecks.isLocalUri(uri)) {
                        String urlForDisplay = UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri));
                        Toast.makeText(Html85203.this.getApplicationContext(), Html85203.this.getString(R.string.failed_to_open_url, urlForDisplay), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else {
                        if (targetUri != null) {
                            Toast.makeText(Html85203.this.getApplicationContext(), Html85203.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = externalUrl;
                        } else {
                            Toast.makeText(Html85203.this.getApplicationContext(), Html85203.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            this.lastUrl = url;
                        }
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                overridden = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the previous URL if it used an app scheme, otherwise load it again.
                String previousUrl = this.lastUrl;
                targetUri = Uri.parse(previousUrl);
                boolean appScheme = false;
                if (targetUri != null) {
                    scheme = targetUri.getScheme();
                    // The list mirrors the schemes handled by the earlier branches, so replaying
                    // sends those URIs back through handleUri rather than into the WebView.
                    appScheme = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                }
                if (appScheme) {
                    handleUri(view, targetUri);
                } else {
                    view.loadUrl(previousUrl);
                }
            } else {
                // Any other URL loads in the WebView and becomes the URL that a later about:blank
                // replays.
                this.lastUrl = url;
                overridden = false;
            }
            return overridden;
        }

        /**
         * Records the URI before trying, so it becomes lastUrl even if no app can open it; the
         * boolean result is not read by handleUri.
         */
        private boolean launchUri(Uri uri, String scheme) {
            boolean launchedApp = false;
            this.lastUrl = uri.toString();
            try {
                Intent launchIntent = IntentUtils.createIntent(uri, scheme);
                Html85203.this.startActivity(launchIntent);
                launchedApp = true;
            } catch (Exception e) {
                Toast.makeText(Html85203.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return launchedApp;
            }
            return launchedApp;
        }

        /**
         * Passing 0 as errorMsgId suppresses the toast when no activity can take the intent.
         */
        private boolean startIntent(String action, Uri uri, int errorMsgId) {
            boolean launchedApp = false;
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html85203.this.startActivity(intent);
                launchedApp = true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(Html85203.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return launchedApp;
        }
    }

    /**
     * Request code 1 answers the stored geolocation callback. Location is allowed only if every
     * result is granted, so an empty array, for example from an interrupted dialog, or results of
     * [GRANTED, DENIED] both deny. The pending fields are then cleared so a later result cannot
     * reuse them. With no pending callback, case 1 falls through to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    if (grantResults.length > 0) {
                        int length = grantResults.length;
                        int i = 0;
                        while (true) {
                            if (i < length) {
                                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                    granted = false;
                                    break;
                                }
                                i++;
                            } else {
                                granted = true;
                                break;
                            }
                        }
                    } else {
                        granted = false;
                    }
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
