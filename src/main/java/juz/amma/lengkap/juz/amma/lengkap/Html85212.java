/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and decides, for each link a
 * page follows, whether the WebView loads it or another app handles it. onCreate configures the
 * WebView, attaches ExternalLinkWebViewClient and LocationChromeClient, and then loads a page
 * named by the starting intent, the saved state, or a default page from resources. The link client
 * records lastUrl so that an about:blank navigation can repeat the previous target. It also
 * toggles pageLoading, which onCreateOptionsMenu reads to start the refresh animation. Geolocation
 * prompts from pages park their callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or the rationale dialog answers them.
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
import android.view.View;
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

/**
 * Most overrides here return fixed values that the base activity reads for its title, toolbar and
 * analytics; the real work is in onCreate and the two inner client classes.
 */
public class Html85212 extends AndromoActivity {
    /**
     * Static, so it is shared by every instance; in this class only isParentReachable uses it.
     */
    private static AndromoActivity.AndromoHelper themeChecker = new AndromoActivity.AndromoHelper();

    /**
     * Both permissions are requested together, and the grant check in onRequestPermissionsResult
     * needs every entry granted.
     */
    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * onRequestPermissionsResult matches this code to decide whether a result belongs to the
     * pending geolocation callback.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Stays null until the options menu is inflated, so animateRefresh and onPageFinished check it
     * before touching it.
     */
    MenuItem refreshItem;
    WebView webView;
    int lastRequestCode = -1;
    private int zoomLevel = -1;
    /**
     * When true, non-local links are sent to the browser, and sms links skip their in-app branch
     * and take that external path instead.
     */
    private boolean openExternally = false;
    /**
     * Kept by onPageStarted and onPageFinished, so a menu created during a load can still start
     * the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate does not enable geolocation in the settings, and every page
     * geolocation request is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * This single flag drives built-in zoom, zoom support, overview mode and the wide viewport
     * together.
     */
    private boolean zoomControlsEnabled = true;

    /**
     * Holds a page's geolocation request while the runtime permission answer is pending;
     * onRequestPermissionsResult answers it and then clears it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        // onPause and onResume use this to pass the lifecycle on to the WebView; if webView is
        // still null, nothing happens.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    protected final void animateRefresh() {
        if (refreshItem != null) {
            // The loading indicator is shown by expanding the refresh item's action view, and
            // onPageFinished collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85212_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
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
        setToolbarTitle(R.string.Html85212_activity_title);
        // The cookie sync instance must exist before onResume and onPause call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Clients and settings are attached before any load below, so the first page already gets
        // them.
        webView.setWebChromeClient(new LocationChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ExternalLinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
        // Zoom by gesture follows zoomControlsEnabled, but the on-screen zoom buttons stay hidden
        // either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomControlsEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
        webView.getSettings().setUseWideViewPort(zoomControlsEnabled);

        // Downloads are handed to another app using the URL and MIME type; if no app accepts them,
        // the URL opens in the browser instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // The first page is chosen in priority order: a non-empty navigation extra, then the saved
        // WebView state, then the default content string.
        String navPage = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            navPage = startingIntent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
        if ((navPage != null) && !(navPage.equals(""))) {
            String url = "file:///android_asset/Html85212" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html85212_webview_content));
        }

        View contentAdLayout = findViewById(R.id.contentAdLayout);
        int adConfig = AdConstants.AdConfig.value;
        AdInitializer.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so that the page callbacks can animate it, and the animation starts now
        // if a load began before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key walks the WebView history first, and the activity only handles it once
        // there is no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // The item counts as handled even when webView is null and nothing reloads.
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
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the activity is paused, and onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    // An empty result array, which happens when the request is interrupted, counts
                    // as a denial; a result such as [GRANTED, DENIED] also gives false.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The third argument false means WebView does not remember this decision for
                    // the origin.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

                    // Clearing the fields stops a later result from answering the same callback
                    // twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending geolocation request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this state only when no navigation page was passed in.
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
        setContentView(R.layout.webview_main);
    }

    /**
     * Returning true from the override methods means the WebView must not load the URL, and false
     * lets it load. Each helper records the target in lastUrl.
     */
    private final class ExternalLinkWebViewClient extends WebViewClient {
        /**
         * This is the last URL handled or loaded, and it is replayed when a page navigates to
         * about:blank.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before the launch, so it holds the target even when no app opens it;
         * any exception shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            boolean retval = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                retval = true;
            } catch (Exception error) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return retval;
        }

        /**
         * The schemes are tested in order, so a branch only sees URIs that no earlier branch
         * matched. Every special scheme returns true, including when its launch fails, so the
         * WebView never tries to load it.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean retval = true;

            String aScheme = uri.getScheme();
            String url = uri.toString();
            // URIs accepted by this UrlChecks test go to IntentUtils, and a failure is only
            // reported with a toast showing the URI's display form.
            if (UrlChecks.isAndromoUri(uri)) {
                if (!IntentUtils.openAndromoUri(Html85212.this, uri)) {
                    String replacementUrl = UrlChecks.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, replacementUrl), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                retval = true;
            } else if ("tel".equals(aScheme)) {
                // tel links open the dialer through ACTION_DIAL and do not place the call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
            } else if (!openExternally && ("sms".equals(aScheme) || "smsto".equals(aScheme))) {
                launchIntentForUri(IntentBuilder.buildUri(uri, 5432), aScheme);
            } else if ("mailto".equals(aScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(aScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(aScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(aScheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                retval = true;
                Uri newUri = null;
                String newUrl = null;
                try {
                    if (UrlChecks.isLocalUri(uri)) {
                        retval = false;
                        lastUrl = url;
                    } else {
                        newUri = IntentBuilder.toExternalUri(uri);
                        newUrl = newUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
                    }
                } catch (Exception e) {
                    if (UrlChecks.isLocalUri(uri)) {
                        String replacementUrl = UrlChecks.getDisplayUrl(uri);
                        replacementUrl = UrlChecks.formatForDisplay(replacementUrl);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, replacementUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (newUri != null) {
                        String replacementUrl = UrlChecks.getDisplayUrl(newUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, replacementUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrl;
                    } else {
                        String replacementUrl = UrlChecks.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, replacementUrl), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                retval = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // If the previous target used a special scheme, that link is handled again, for
                // example a lastUrl of "tel:123" reopens the dialer. Otherwise the previous URL is
                // loaded again, so the blank page is never shown.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String scheme = lastUri.getScheme();
                    boolean hasIntentScheme = "andromo".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme);
                    if (hasIntentScheme) {
                        // the previous link used a specially handled scheme, so handle it again
                        handleUrlLoading(view, lastUri);
                    } else {
                        // keep going to the previous URL
                        view.loadUrl(lastUrl);
                    }
                } else {
                    // keep going to the previous URL
                    view.loadUrl(lastUrl);
                }

                retval = true;
            } else {
                // Any other URL loads normally in the WebView and becomes the new lastUrl.
                retval = false;
                lastUrl = url;
            }

            return retval;
        }

        /**
         * A failMessage of 0 launches the intent without showing a toast on failure; the result is
         * still false.
         */
        private boolean launchIntentWithFallback(String intentAction, Uri uri, int failMessage) {
            boolean retval = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                retval = true;
            } catch (Exception e) {
                if (failMessage != 0) {
                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return retval;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ending the load collapses the refresh animation and flushes cookies to storage.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading is set before animateRefresh, so a menu inflated later still sees that a
            // load is in progress.
            pageLoading = true;
            animateRefresh();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * This is the API 24+ variant, and it sends the request URL to the same handler as the
         * string variant.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean retval;

            Uri uri = request.getUrl();
            retval = handleUrlLoading(view, uri);

            return retval;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean retval;

            // A null or empty URL is consumed without loading anything, and it still overwrites
            // lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                retval = true;
            } else {
                Uri uri = Uri.parse(url);
                retval = handleUrlLoading(view, uri);
            }

            return retval;
        }
    }

    /**
     * Grants database growth on demand and decides page geolocation requests from the app's
     * runtime location permissions.
     */
    private final class LocationChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
            long quota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the estimated size, for example an estimate of 5 MB allows
            // 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            boolean haveLocationPermission = false;
            // Access is granted at once only when both fine and coarse location are already held;
            // otherwise the request waits as pending.
            boolean fine = (android.support.v4.content.ContextCompat.checkSelfPermission(Html85212.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (fine) {
                boolean coarse = (android.support.v4.content.ContextCompat.checkSelfPermission(Html85212.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (coarse) {
                    haveLocationPermission = true;
                }
            }

            if (haveLocationPermission) {
                callback.invoke(origin, true, false);
            } else {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // When the system suggests a rationale, a dialog explains the need before asking;
                // otherwise the system permission request starts directly.
                boolean needsExplanation = ActivityCompat.shouldShowRequestPermissionRationale(Html85212.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html85212.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (!needsExplanation) {
                    ActivityCompat.requestPermissions(Html85212.this, locationPermissions, REQUEST_LOCATION);
                } else {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both buttons share this listener, so which separates them: OK starts
                            // the permission request and Cancel denies the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html85212.this, locationPermissions, REQUEST_LOCATION);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // deny the pending geolocation request
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // A dismissal without either button, such as pressing back, also denies the
                    // pending request.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // treat cancellation as denial
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html85212.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, okListener)
                            .setNegativeButton(android.R.string.cancel, okListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            }
        }
    }
}
