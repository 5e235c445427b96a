/*
 * Shows bundled HTML pages in a WebView and decides, link by link, whether the WebView loads a URL
 * itself or hands it to another app. The start page comes from a navigation extra, then from saved
 * state, then from a string resource. ArchiveUrlClient routes URLs by scheme and records the last
 * one in lastUrl. It also drives the refresh menu item through pageLoading and refreshMenuItem.
 * ArchiveChromeClient answers geolocation prompts and parks the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin, which the dialog listeners or
 * onRequestPermissionsResult complete later.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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

public class Html85207 extends AndromoActivity {
    /**
     * Keeps the page-loading state for the refresh item and chooses which URLs stay in the WebView
     * and which go to other apps.
     */
    private final class ArchiveUrlClient extends WebViewClient {
        /**
         * Starts empty. Branches of handleUri and the intent helpers update it, and only the
         * about:blank branch reads it back.
         */
        String lastUrl;

        private ArchiveUrlClient() {
            this.lastUrl = "";
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading is set before the menu call so that onCreateOptionsMenu can still show
            // the loading state if the menu is built after the load began.
            Html85207.this.pageLoading = true;
            Html85207.this.setRefreshItemLoading();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html85207.this.pageLoading = false;
            // refreshMenuItem stays null until onCreateOptionsMenu runs, so a page that finishes
            // before the menu exists skips the collapse.
            if (Html85207.this.refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Html85207.this.refreshMenuItem);
            }
            // Flushes cookies after each page. This needs the CookieSyncManager instance created
            // in onCreate.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed, so nothing loads, and it is still recorded as
            // lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            // Both overloads feed handleUri, so routing is the same on every API level.
            return handleUri(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        /**
         * Returns true only if an activity started. An errorMsgId of 0 makes a failure silent;
         * otherwise errorMsgId is the message resource shown.
         */
        private boolean startIntent(String action, Uri uri, int errorMsgId) {
            boolean launchedApp = false;
            // Recorded before the attempt, so lastUrl names the link even when no activity starts.
            // The about:blank branch relies on this to find the previous link's scheme.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html85207.this.startActivity(intent);
                launchedApp = true;
            } catch (Exception e) {
                if (errorMsgId != 0) {
                    Toast.makeText(Html85207.this.getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
            }
            return launchedApp;
        }

        /**
         * Like startIntent, but IntentUtils.createIntent builds the Intent from the scheme, and a
         * failure always shows the no_app_found_to_open_url message.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            boolean launchedApp = false;
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html85207.this.startActivity(intent);
                launchedApp = true;
            } catch (Exception e) {
                Toast.makeText(Html85207.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return launchedApp;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the WebView must not load the URL itself. The branches are tried in
         * order: Andromo URI, tel, sms/smsto, mailto, geo, market, vnd.youtube, external mode, the
         * webkit asset page, about:blank, and finally anything else. For example, a mailto link
         * starts ACTION_VIEW and returns true, while an https link with openExternally false
         * reaches the last branch, becomes lastUrl and returns false so the WebView loads it.
         */
        private boolean handleUri(WebView view, Uri uri) {
            // Defaults to true. Only the branches that let the WebView load the page set it to
            // false.
            boolean overridden = true;
            boolean redispatch = false;
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlChecks.isAndromoUri(uri)) {
                if (!IntentUtils.openAndromoUri(Html85207.this, uri)) {
                    Toast.makeText(Html85207.this.getApplicationContext(), Html85207.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                startIntent("android.intent.action.DIAL", IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!Html85207.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithIntent(IntentBuilder.buildUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent("android.intent.action.VIEW", IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (Html85207.this.openExternally) {
                // Declared outside the try so the catch can report the converted URL if conversion
                // got that far.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    // Local URIs still load in the WebView in external mode. Other URIs are
                    // converted with toExternalUri and opened in a browser.
                    if (!UrlChecks.isLocalUri(uri)) {
                        externalUri = IntentBuilder.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Html85207.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        // lastUrl takes the converted URL, not the one the page asked for.
                        this.lastUrl = externalUrl;
                    } else {
                        this.lastUrl = url;
                        overridden = false;
                    }
                } catch (Exception e) {
                    // The catch picks the URL to show. A local URI is formatted for display, a
                    // converted external URI is used if one was built, and otherwise the original
                    // URI is shown.
                    if (UrlChecks.isLocalUri(uri)) {
                        Toast.makeText(Html85207.this.getApplicationContext(), Html85207.this.getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(Html85207.this.getApplicationContext(), Html85207.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Html85207.this.getApplicationContext(), Html85207.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL loads in place and leaves lastUrl unchanged.
                overridden = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A blank page after a non-web link: handle that link again, otherwise reload the last page
                Uri previousUri = Uri.parse(this.lastUrl);
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    // These schemes match the branches above that hand links to other apps. A
                    // blank page following, for example, a tel link runs that tel handling again
                    // on previousUri.
                    if ("andromo".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        redispatch = true;
                    }
                }
                // The blank page itself is never loaded because overridden stays true on this path.
                if (redispatch) {
                    handleUri(view, previousUri);
                } else {
                    // Otherwise the last recorded page loads instead of the blank one. For
                    // example, with lastUrl set to an https page, about:blank leads to loadUrl of
                    // that https page.
                    view.loadUrl(this.lastUrl);
                }
            } else {
                this.lastUrl = url;
                // Any URL not matched above loads in the WebView and becomes lastUrl.
                overridden = false;
            }
            return overridden;
        }
    }

    /**
     * Grows web database quotas and connects WebView geolocation prompts to Android runtime
     * location permissions.
     */
    private final class ArchiveChromeClient extends WebChromeClient {
        private ArchiveChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota runs out, the new quota is twice the estimated size. For
            // example, an estimate of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocationEnabled at its initial false, every origin is denied and the third
            // argument false means the answer is not remembered.
            if (!Html85207.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (android.support.v4.content.ContextCompat.checkSelfPermission(Html85207.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html85207.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Only one prompt is kept at a time; a new prompt overwrites an older pending one
                // before it is answered.
                Html85207.this.pendingGeoCallback = callback;
                Html85207.this.pendingGeoOrigin = origin;
                // The explanation dialog appears only when Android says a rationale should be
                // shown for either permission. Otherwise the request goes straight to the system.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html85207.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Html85207.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Html85207.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Any other button leaves the request unanswered.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html85207.this.pendingGeoCallback.invoke(Html85207.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the case that onRequestPermissionsResult
                                    // matches to finish the pending callback.
                                    ActivityCompat.requestPermissions(Html85207.this, Html85207.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html85207.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without a button counts as a denial, just like
                            // Cancel.
                            Html85207.this.pendingGeoCallback.invoke(Html85207.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    ActivityCompat.requestPermissions(Html85207.this, Html85207.locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
    /**
     * The same array serves the dialog path and the direct request path, so both ask for fine and
     * coarse location together.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private boolean geolocationEnabled = false;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    private boolean pageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs. Each use checks for null first.
     */
    MenuItem refreshMenuItem;
    private int savedIndex = -1;
    /**
     * When true, web links go to an external browser and sms links take the external-mode branch
     * of handleUri.
     */
    private boolean openExternally = false;
    int unusedCounter = -1;
    /**
     * One flag drives five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    WebView webView;

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html85207_activity_title);
        // Must come before any CookieSyncManager.getInstance call in onPageFinished, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ArchiveChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new ArchiveUrlClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's own databases directory, built from the package
        // name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // setMixedContentMode and setAcceptThirdPartyCookies need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets some insecure subresources load on secure pages.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // The plugin setting is applied only above API level 7.
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download opens a VIEW intent with the URL and its MIME type. If no app handles that
        // type, the URL goes to a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html85207.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(Html85207.this.webView.getContext(), url);
                }
            }
        });
        // The start page is chosen in this order: navigation extra, then saved WebView state, then
        // the default content resource.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
        if (pageName != null && !pageName.equals("")) {
            String pageUrl = "file:///android_asset/Html85207" + pageName;
            this.webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            // Saved history is restored only when no navigation extra was given, so an explicit
            // page always wins.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html85207_webview_content));
        }
        findViewById(R.id.contentAdLayout);
        int adMode = AdConstants.AdConfig.value;
        AdInitializer.initialize();
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu may be built after a load has already started, so the next lines restore the
        // loading state from pageLoading.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            setRefreshItemLoading();
        }
        return super.onCreateOptionsMenu(menu);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // A reload triggers onPageStarted, which expands the refresh item again until
                    // onPageFinished collapses it.
                    this.webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85207_activity_title);
    }

    /**
     * Expanding the refresh item's action view marks a load in progress. onPageFinished collapses
     * it again.
     */
    protected final void setRefreshItemLoading() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through WebView history. Default handling runs only for
        // other keys or when no history is left.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved history is what onCreate restores when no navigation extra is present.
        this.webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView and cookie syncing pause together with the activity. onResume restarts both.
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A result with code 1 but no pending callback falls through to the default case.
                if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
                    // Location counts as granted only when there is at least one result and every
                    // result is granted. An empty array counts as a denial, and [GRANTED, DENIED]
                    // gives false.
                    boolean locationGranted = grantResults.length > 0;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            locationGranted = false;
                        }
                    }
                    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, locationGranted, false);
                    // Cleared after use, so each stored callback is invoked here at most once.
                    this.pendingGeoCallback = null;
                    this.pendingGeoOrigin = null;
                    return;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }
}
