/*
 * Shows bundled or configured HTML in a WebView and sends taps on special links (andromo, tel,
 * sms/smsto, mailto, geo, market, vnd.youtube) to other apps, while ordinary pages load in place.
 * The inner UrlWebViewClient and the activity share the loading flag and refreshItem: a page start
 * sets loading and expands the refresh action view, a page finish clears both, and
 * onCreateOptionsMenu restarts the animation if the menu appears mid-load. Page geolocation
 * prompts are answered at once when both location permissions are held. Otherwise the callback
 * waits in pendingCallback/pendingOrigin until the permission result or the rationale dialog
 * settles it.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.Manifest;
import android.annotation.SuppressLint;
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

/**
 * This activity displays bundled HTML content in a web view.
 */
public class Html85558 extends AndromoActivity {
    private int pageIndex = -1;
    /**
     * When true, handleUrl opens non-local links in an external browser instead of the WebView,
     * and sms/smsto links reach that branch instead of their own intent branch.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; read in onCreateOptionsMenu so that a
     * menu inflated while a page loads still shows the refresh animation.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt flow in
     * GeolocationChromeClient; when false, every page prompt is denied without any permission
     * request.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom-related settings in onCreate together, so changing it switches pinch
     * zoom and the wide-viewport/overview layout as one unit.
     */
    private boolean zoomEnabled = true;
    /**
     * -1 means the theme index has not been resolved yet for this instance.
     */
    int themeIndex = -1;
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; every use checks for null because page callbacks can
     * fire before the menu exists.
     */
    MenuItem refreshItem;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85558_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @SuppressLint({ "SetJavaScriptEnabled" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the theme index once per activity instance and reuse it afterwards.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeIndex(this);
        }
        this.setToolbarTitle(R.string.Html85558_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished, which rely on the singleton already existing.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        // The chrome client answers database quota requests and geolocation prompts; the WebView
        // client decides which navigations stay inside the view.
        webView.setWebChromeClient(new GeolocationChromeClient());
        if (this.geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps the WebView's web databases in the app's private databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, secure pages may load some insecure content in compatibility mode,
            // and this view accepts third-party cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView,true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom available but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to whatever app views that URL and MIME type; the WebView itself
        // never saves the file.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No app handles that URL and type, so the plain URL goes to the browser
                    // instead.
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Start page precedence: a page name in the intent wins; without one, a fresh start loads
        // the configured content URL and a recreated activity restores the history saved in
        // onSaveInstanceState.
        String pageName = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
        if (pageName == null || pageName.equals("")) {
            if (savedInstanceState == null) {
                webView.loadUrl(getString(R.string.Html85558_webview_content));
            }
            else {
                webView.restoreState(savedInstanceState);
            }
        }
        else {
            String url = "file:///android_asset/Html85558" + pageName;
            webView.loadUrl(url);

        }

        findViewById(R.id.contentAdLayout);
        // Reads the ad configuration before the ads are initialized.
        int adType = AdConstants.AdConfig.value;
        AdInitializer.initialize();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that must contain the webView1 view which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    /**
     * Creates the options menu and restarts the refresh animation if a page is loading.
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured so the page callbacks can expand and collapse its action view as a loading
        // indicator.
        refreshItem = menu.findItem(R.id.refresh);

        // The page may have started loading before the menu existed, in which case onPageStarted
        // found no item to animate.
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles item selections. The refresh item reloads the web view.
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first walks the WebView's own history; only when there is none does the key reach
        // the default activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /** Called when the activity is paused. */
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, then stops cookie syncing; onResume restarts
        // both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /** Called when the activity is resumed. */
    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /** Saves the current state of the web view. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state is what onCreate restores when the activity is recreated without a page
        // name.
        webView.saveState(outState);
    }

    /** Called when the activity is started. */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /** Called when the activity is stopped. */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /** Called when the activity is destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. Missing
     * methods and failed calls are ignored, so the lifecycle callback always continues; nothing
     * happens before webView is assigned.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException ex) {
            }
            catch (IllegalAccessException ex) {
            }
            catch (InvocationTargetException ex) {
            }
        }
    }

    /**
     * Decides which navigations stay in the WebView and remembers the last handled URL in lastUrl
     * so that an about:blank navigation can replay it. Returning true from the override hooks
     * stops the WebView from loading the URL itself; false lets it load.
     */
    private final class UrlWebViewClient extends WebViewClient {
        /**
         * Read by the about:blank branch of handleUrl, which re-dispatches it if it used an intent
         * scheme or otherwise reloads it in the view.
         */
        String lastUrl = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: the load is blocked and lastUrl takes that value.
            boolean result = true;

            if (url != null && !url.equals("")) {
                result = handleUrl(view, Uri.parse(url));
            }
            else {
                lastUrl = url;
            }

            return result;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Tests the URI in a fixed order: andromo URIs per UrlChecks, tel, sms/smsto (only with
         * externalLinks off), mailto, geo, market, vnd.youtube, then the externalLinks branch, the
         * webkit asset URL, about:blank, and finally loading in place. Because of this order, sms
         * links never reach their own branch when externalLinks is on. It returns false only for
         * local links under externalLinks, the webkit asset URL and the default case.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean result = true;
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlChecks.isAndromoUri(uri)) {
                // A failed open shows a toast with the display URL but still consumes the
                // navigation.
                if (!IntentUtils.openAndromoUri(Html85558.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
            }
            else if ("tel".equals(scheme)) {
                // The tel URI is converted to a dial URI first, so the dialer opens with the
                // number filled in rather than placing a call.
                launchIntentWithFallback(
                    Intent.ACTION_DIAL,
                    IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432),
                    R.string.dialer_not_available
                );
            }
            else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsToUri = IntentBuilder.buildUri(uri, 5432);
                // The SMS app is chosen through IntentUtils.createIntent with the original scheme,
                // not through a fixed action.
                launchUriIntent(smsToUri, scheme);
            }
            else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5418),
                    R.string.no_email_clients_configured
                );
            }
            else if ("geo".equals(scheme)) {
                launchIntentWithFallback(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5418),
                    R.string.no_app_found_to_open_map_location
                );
            }
            else if ("market".equals(scheme)) {
                launchIntentWithFallback(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5432),
                    R.string.no_app_found_to_open_market_link
                );
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(
                    Intent.ACTION_VIEW,
                    IntentBuilder.buildUri(uri, 5383),
                    R.string.no_app_found_to_open_url
                );
            }
            else if (externalLinks) {
                // Non-local URIs are rewritten by IntentBuilder.toExternalUri and opened in a
                // browser while the WebView stays put; local URIs load in place. If anything
                // throws, the toast depends on how far the work got: a null updatedUri means the
                // rewrite itself failed, so the original URI is shown.
                Uri updatedUri = null;
                String updatedUrl = null;

                try {
                    if (!UrlChecks.isLocalUri(uri)) {
                        updatedUri = IntentBuilder.toExternalUri(uri);

                        updatedUrl = updatedUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), updatedUrl);
                        }
                        catch (android.content.ActivityNotFoundException ex) {
                            // Only a missing browser is caught here with a generic toast; any
                            // other exception goes to the outer catch.
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = updatedUrl;
                    }
                    else {
                        lastUrl = url;
                        result = false;
                    }
                } catch (Exception ex) {
                    if (UrlChecks.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    else if (updatedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(updatedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = updatedUrl;
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                // The WebView's internal asset base URL loads normally.
                result = false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays lastUrl. If it used an intent scheme, handleUrl runs again on it and
                // discards that result; otherwise the view reloads it. Either way this call
                // returns true, e.g. a lastUrl of "tel:123" reopens the dialer instead of showing
                // a blank page.
                Uri previousUri = Uri.parse(lastUrl);
                boolean isIntentScheme = false;

                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    if ("andromo".equals(previousScheme) ||
                        "tel".equals(previousScheme) ||
                        "mailto".equals(previousScheme) ||
                        "geo".equals(previousScheme) ||
                        "market".equals(previousScheme) ||
                        "vnd.youtube".equals(previousScheme) ||
                        "sms".equals(previousScheme) ||
                        "smsto".equals(previousScheme)) {
                        isIntentScheme = true;
                    }
                }

                if (isIntentScheme) {
                    handleUrl(view, previousUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
            }
            else {
                // Ordinary link: remember it and let the WebView load it.
                lastUrl = url;
                result = false;
            }

            return result;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears loading, collapses the refresh action view and syncs cookies to storage once
            // the page is done.
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the animation starts so that a menu created later can restart
            // it.
            Html85558.this.loading = true;
            Html85558.this.startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank replay retries it even if
         * this launch fails. Returns true only when startActivity does not throw; any exception
         * gives a generic toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html85558.this.startActivity(intent);
                result = true;
            }
            catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Same contract as launchUriIntent, but builds a plain Intent from the given action and
         * shows the caller's message on failure; an alertId of 0 suppresses the toast.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int alertId) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Html85558.this.startActivity(intent);
                result = true;
            } catch (Exception ex) {
                if (alertId != 0) {
                    Toast.makeText(getApplicationContext(), alertId, Toast.LENGTH_SHORT).show();
                }
            }

            return result;
        }
    }

    /**
     * Expands the refresh item's action view as the loading indicator; does nothing until the
     * options menu has been created.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Grows web database quotas on demand and routes page geolocation prompts through the runtime
     * permission flow.
     */
    private final class GeolocationChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html85558.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html85558.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are held, so the origin is allowed; with retain false, the
                    // WebView does not remember the decision.
                    callback.invoke(origin, true, false);
                }
                else {
                    // The callback waits here until the permission flow ends; a second prompt
                    // before then replaces the first.
                    pendingCallback = callback;
                    pendingOrigin = origin;

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html85558.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Html85558.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No rationale is due, so both permissions are requested at once under
                        // request code 1, the code onRequestPermissionsResult matches.
                        ActivityCompat.requestPermissions(Html85558.this, locationPermissions, 1 );
                    }
                    else {
                        // Rationale path: OK starts the same request, while Cancel or dismissing
                        // the dialog denies the waiting origin without any request.
                        String alertMessage = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html85558.this, locationPermissions, 1 );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html85558.this);
                        dialogBuilder
                            .setMessage(alertMessage)
                            .setPositiveButton(android.R.string.ok, dialogClickListener)
                            .setNegativeButton(android.R.string.cancel, dialogClickListener)
                            .setOnCancelListener(dialogCancelListener)
                            .create()
                            .show();
                    }
                }
            }
            else {
                // Geolocation is off for this activity, so every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Requested together; onRequestPermissionsResult allows the origin only if every entry in the
     * result was granted.
     */
    private static String[] locationPermissions ={
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by the prompt handler, the dialog listeners and onRequestPermissionsResult; only the
     * permission result clears them.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 with a waiting prompt is answered and consumed. With nothing waiting,
        // case 1 falls through to the default and goes to the superclass like any other code.
        switch (requestCode) {
        case 1:
            if (pendingCallback != null && pendingOrigin != null) {
                boolean result = false;
                // An empty grant array counts as denied; otherwise every entry must be granted, so
                // {GRANTED, DENIED} gives false.
                if (grantResults.length > 0) {
                    result = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            result = false;
                            break;
                        }
                    }
                }
                pendingCallback.invoke(pendingOrigin, result, false);
                pendingCallback = null;
                pendingOrigin = null;
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
