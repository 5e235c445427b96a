/*
 * Shows one WebView screen that loads either a bundled asset page or a configured start URL, with
 * JavaScript, DOM storage, databases, cookies and zoom set up in onCreate. Each navigation request
 * goes through UrlNavigationClient.handleUrlLoading. That method hands tel, sms, mailto, geo,
 * market and vnd.youtube links to other apps through intents. It lets ordinary pages load in
 * place, or opens non-local pages in a browser when externalUrlHandling is set. ChromeClient
 * answers geolocation prompts and parks the pending origin and callback in fields that
 * onRequestPermissionsResult later completes. Page start and finish toggle pageLoading and expand
 * or collapse the refresh menu item, while the lifecycle methods pause, resume, save and restore
 * the WebView and cookie sync.
 */
package juz.amma.lengkap.juz.amma.lengkap;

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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html85215 extends AndromoActivity {

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Used by isParentReachable and by nothing else in this class.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
    WebView webView;
    /**
     * The value -1 means not yet read, so onCreate fetches the theme index from AppUtils only when
     * no value is set.
     */
    int themeIndex = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why showLoadingIndicator and
     * onPageFinished check it before use.
     */
    MenuItem refreshMenuItem;
    private int pendingState = -1;
    /**
     * When true, non-local URLs open in an external browser instead of the WebView. Because the
     * sms branch tests this flag as false, sms and smsto links also fall through to that external
     * branch.
     */
    private boolean externalUrlHandling = false;
    /**
     * True between onPageStarted and onPageFinished. It lets onCreateOptionsMenu show the
     * indicator when the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    /**
     * Gates both WebView geolocation support and the prompt handler; while false, ChromeClient
     * denies every geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A geolocation request that waits for the user's answer. It is set together with
     * pendingGeoOrigin in the prompt handler and cleared together with it once a permission result
     * is delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. If the method does not
     * exist or the call fails, the exception is swallowed and the WebView is left as it was; a
     * null webView makes this a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // method not available on this WebView version
            } catch (IllegalAccessException accessException) {
            } catch (InvocationTargetException targetException) {
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Stays null when the activity has no intent, so the start-page choice below falls through
        // to saved state or the default URL.
        String navigationPage = null;
        super.onCreate(bundle);
        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getThemeIndex(this);
        }
        setToolbarTitle(R.string.Html85215_activity_title);
        // The CookieSyncManager instance is created here because onPause, onResume and
        // onPageFinished all call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        // Installed before any loadUrl below, so even the first navigation from a page goes
        // through handleUrlLoading.
        webView.setWebViewClient(new UrlNavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it is
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // A single flag drives pinch zoom, overview mode and wide viewport together, while the
        // on-screen zoom buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Each download is handed to any app that accepts the URL and its MIME type; when no such
        // app exists, the URL is passed to IntentUtils.openInBrowser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html85215.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });
        if (getIntent() != null) {
            navigationPage = getIntent().getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            webView.loadUrl("file:///android_asset/Html85215" + navigationPage);
        } else if (bundle != null) {
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(getString(R.string.Html85215_webview_content));
        }
        findViewById(R.id.contentAdLayout);
        int adConfig = AdConstants.AdConfig.value;
        AdInitializer.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, the indicator is shown now instead of
        // being missed.
        if (this.pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key moves back through WebView history while possible and is otherwise left to
        // the activity.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Reloads the current page; the later onPageStarted call then expands the indicator
            // again.
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only request code 1 with a parked geolocation request is handled here. Otherwise
                // execution falls into default and the result goes to the superclass.
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    boolean granted;
                    // Access is granted only if every result is PERMISSION_GRANTED. An empty
                    // array, as delivered when the request is cancelled, counts as denied.
                    if (grantResults.length > 0) {
                        int length = grantResults.length;
                        int index = 0;
                        granted = true;
                        while (index < length) {
                            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                            index++;
                        }
                    } else {
                        granted = false;
                    }
                    // The origin is answered with retain set to false, and then both fields are
                    // cleared so a later result cannot answer the same request twice.
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through reflection, and cookie syncing stops until onResume
        // restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Writes the WebView history into the same bundle that onCreate later passes to
        // restoreState when no navigation extra is given.
        this.webView.saveState(bundle);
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
        return getString(R.string.Html85215_activity_title);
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
        // These class names come from a string array resource and are returned as they are.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.webView1, since onCreate looks it up and casts it to
        // WebView.
        setContentView(R.layout.webview_main);
    }

    /**
     * Expands the refresh item's action view to act as a loading indicator. It does nothing before
     * the menu has been built.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    /**
     * Handles database quota requests and geolocation prompts from pages.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Html85215.this.geolocationEnabled) {
                // When both permissions are already granted, the origin is allowed at once and
                // nothing is parked.
                if (ContextCompat.checkSelfPermission(Html85215.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html85215.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // The request is parked before any dialog appears, because both the system result
                // and the custom dialog answer through these fields.
                Html85215.this.pendingGeoCallback = callback;
                Html85215.this.pendingGeoOrigin = origin;
                // If the system says no rationale is needed for either permission, the request
                // goes straight to the system dialog. Otherwise an explanation dialog is shown
                // first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html85215.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html85215.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Html85215.this, Html85215.locationPermissions, 1);
                    return;
                }
                String message = Html85215.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button value returns without answering the request.
                        switch (which) {
                            // The negative button denies access; the positive one asks the system
                            // for the permissions.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Html85215.this.pendingGeoCallback.invoke(Html85215.this.pendingGeoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html85215.this, Html85215.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // Cancelling the dialog, for example with Back, denies access just as the cancel
                // button does.
                new android.support.v7.app.AlertDialog.Builder(Html85215.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Html85215.this.pendingGeoCallback.invoke(Html85215.this.pendingGeoOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // Reached only while geolocation is disabled, so the prompt is denied.
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Decides which URLs the WebView loads itself and which go to other apps, and keeps the
     * loading indicator and cookie sync in step with page loads.
     */
    private final class UrlNavigationClient extends WebViewClient {
        /**
         * The last URL loaded in place or handed to another app. A later about:blank navigation
         * replays it.
         */
        String lastUrl;

        private UrlNavigationClient() {
            this.lastUrl = "";
        }

        /**
         * Records the URI before launching, so an about:blank that follows can replay it. Any
         * exception from building or starting the intent shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            boolean success = false;
            this.lastUrl = uri.toString();
            try {
                Html85215.this.startActivity(IntentUtils.createIntent(uri, scheme));
                success = true;
            } catch (Exception e) {
                Toast.makeText(Html85215.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return success;
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load. The
         * branches are tested in order and the first match wins, so special schemes are caught
         * before the externalUrlHandling branch.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean handled = true;
            boolean isAppScheme = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            // On this first branch the URI goes to IntentUtils.openAndromoUri, and a failed open
            // shows a toast naming the URL.
            if (UrlChecks.isAndromoUri(uri)) {
                if (!IntentUtils.openAndromoUri(Html85215.this, uri)) {
                    Toast.makeText(Html85215.this.getApplicationContext(), Html85215.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer through ACTION_DIAL instead of placing a call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!Html85215.this.externalUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentBuilder.buildUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (Html85215.this.externalUrlHandling) {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    // Local URIs stay in the WebView. Any other URI is converted by
                    // IntentBuilder.toExternalUri and opened in a browser, and the converted URL
                    // becomes lastUrl.
                    if (UrlChecks.isLocalUri(uri)) {
                        this.lastUrl = url;
                        handled = false;
                    } else {
                        fallbackUri = IntentBuilder.toExternalUri(uri);
                        fallbackUrl = fallbackUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), fallbackUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html85215.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = fallbackUrl;
                    }
                } catch (Exception e) {
                    // The error message shows the URL reached so far: the original one for local
                    // URIs, the converted one if conversion succeeded, and otherwise the original
                    // one.
                    if (UrlChecks.isLocalUri(uri)) {
                        Toast.makeText(Html85215.this.getApplicationContext(), Html85215.this.getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (fallbackUri != null) {
                        Toast.makeText(Html85215.this.getApplicationContext(), Html85215.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fallbackUrl;
                    } else {
                        Toast.makeText(Html85215.this.getApplicationContext(), Html85215.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                handled = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // An about:blank navigation replays lastUrl. If its scheme is one of the
                // app-handled schemes, the URI goes back through this method, so a lastUrl of
                // "tel:123" opens the dialer again; otherwise the WebView loads it. Either way
                // about:blank itself is blocked.
                Uri lastUri = Uri.parse(this.lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        isAppScheme = true;
                    }
                }
                if (isAppScheme) {
                    handleUrlLoading(view, lastUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
            } else {
                // Any other URL loads in the WebView and is remembered.
                this.lastUrl = url;
                handled = false;
            }
            return handled;
        }

        /**
         * Starts an intent with the given action and URI, recording the URI first. If starting it
         * fails, the message resource is shown as a toast unless messageId is 0, and the method
         * returns false.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int messageId) {
            boolean success = false;
            this.lastUrl = uri.toString();
            try {
                Html85215.this.startActivity(new Intent(action, uri));
                success = true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(Html85215.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the indicator, then syncs cookies so cookies
            // from the finished page are persisted.
            Html85215.this.pageLoading = false;
            if (Html85215.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html85215.this.refreshMenuItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the indicator is shown so that a menu created later during
            // this load also shows it.
            Html85215.this.pageLoading = true;
            Html85215.this.showLoadingIndicator();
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
            // API 24 and newer use this overload, while older versions use the String overload
            // below; both reach handleUrlLoading.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked, and that value is stored as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }
    }

}
