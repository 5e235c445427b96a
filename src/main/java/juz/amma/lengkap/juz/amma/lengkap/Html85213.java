/*
 * Hosts a WebView that shows bundled HTML content inside the app's toolbar activity, with
 * JavaScript, DOM storage, web databases and zoom switched on. onCreate configures the view and
 * picks the first page: a navigation page named by the launching intent, else the saved WebView
 * state, else the default content resource. WebPageClient decides for each link whether the
 * WebView loads it or an outside app handles it, and it drives the refresh menu item while pages
 * load. WebChromeHandler raises storage quotas and answers geolocation prompts. A geolocation
 * prompt that waits on the runtime permission dialog is parked in pendingGeoCallback and
 * pendingOrigin until onRequestPermissionsResult or the rationale dialog answers it, while the
 * lifecycle callbacks pause and resume the WebView and cookie syncing.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.Manifest.permission;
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

import juz.amma.lengkap.juz.amma.lengkap.AdConstants.AdConfig;

public class Html85213 extends AndromoActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so the
     * answer reaches the pending geolocation prompt.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;
    /**
     * Both location permissions are requested together, and the prompt is granted only if every
     * entry in the result comes back granted.
     */
    private static String[] locationPermissions =
            new String[]{ permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION };

    WebView webView;
    MenuItem refreshItem;

    int restoreIndex = -1;
    private int selectedIndex = -1;
    /**
     * When true, links that are not local go to an external browser, and sms or smsto links skip
     * their own branch and take that browser path too.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it because the
     * menu can be built after a load has begun, and the refresh item's loading state must then be
     * shown.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every origin is refused without asking for any permission.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the five zoom-related settings applied in onCreate.
     */
    private boolean zoomEnabled = true;

    private static AndromoHelper parentChecker = new AndromoHelper();

    /**
     * Holds the WebView's geolocation callback while a permission request or rationale dialog is
     * open; onRequestPermissionsResult invokes it and clears both fields.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and invokes it, so a lookup or
     * invocation failure is swallowed and leaves the WebView as it was; a null webView is skipped.
     */
    private void callWebViewMethod(String methodName) {
        if (webView == null) return;

        try {
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        } catch (InvocationTargetException e) {
            // Ignore
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading state; the null check matters
     * because onPageStarted can fire before onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85213_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One helper instance is shared by every instance of this activity, since the field is static.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Html85213_activity_title);

        // CookieSyncManager must be created before onPause, onResume and onPageFinished call
        // getInstance(), which throws if no instance exists.
        CookieSyncManager.createInstance(this);

        // Every later method dereferences webView, and several of them do so without a null check.
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new WebChromeHandler());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // HTML 5 API flags
        webView.getSettings().setDatabaseEnabled(true);
        // The path sits under the app's private data directory, e.g. a package named a.b gives
        // /data/data/a.b/databases/.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Information about mixed content (https/http resources)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http resources, and third-party
            // cookies are enabled per WebView; both settings are only applied from Lollipop on.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 onward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom keeps working through the built-in controls while their on-screen buttons
        // stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode together with the wide viewport makes pages open zoomed out to fit the
        // screen width when zoom is on.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            // The file is handed to an app that can view its MIME type, falling back to opening the
            // bare URL.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // A non-empty NAVIGATION_PAGE extra wins over saved state, so a relaunch that names a page
        // drops the restored history; a missing extra yields null and an empty one is treated the
        // same, both falling through.
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html85213" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Reads back the WebView history that onSaveInstanceState wrote into this same bundle.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html85213_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int adMode = AdConfig.value;
        AdInitializer.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse the item later.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView's history first and only reaches the activity's default
        // behaviour when there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only refresh is handled here, and every other item goes to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused through reflection, and cookie syncing stops until onResume
        // restarts both.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION: {
                // When no prompt is pending, this case has no break, so control falls into default
                // and the superclass handles the result.
                if (pendingGeoCallback != null && pendingOrigin != null) {
                    boolean granted = false;
                    // An empty result array counts as denied; otherwise one non-granted entry is
                    // enough, e.g. [GRANTED, DENIED] gives false.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int permResult : grantResults) {
                            if (permResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The third argument false tells the WebView not to remember the decision, so
                    // the origin is asked again next time.
                    pendingGeoCallback.invoke(pendingOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingOrigin = null;
                    break;
                }
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle that onCreate passes to restoreState.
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
     * Routes each navigation through handleUrlLoading and tracks lastUrl, the last URL it loaded
     * or handed out, which lets it recover when the WebView lands on about:blank.
     */
    private final class WebPageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Records the URL first so about:blank recovery can replay it, then starts the activity;
         * any failure shows errorStringId as a toast unless it is 0, and the return value says
         * whether an activity started.
         */
        private boolean launchIntent(String action, Uri data, int errorStringId) {
            boolean result = false;
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        /**
         * Like launchIntent, but IntentUtils builds the intent from the URI and its scheme, and
         * every failure shows the generic no-app message.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent smsIntent = IntentUtils.createIntent(uri, scheme);
                startActivity(smsIntent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Follows the WebViewClient contract: true means the WebView must not load the URL, false
         * lets it load. The default is true, so each app-handling branch consumes the link whether
         * or not an app opened.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            boolean result = true;

            var scheme = uri.getScheme();
            var url = uri.toString();
            // Links matched by UrlChecks are opened through IntentUtils, and a failure shows a
            // toast with the display form of the URL.
            if (UrlChecks.isAndromoUri(uri)) {
                if (!IntentUtils.openAndromoUri(Html85213.this, uri)) {
                    var failedUrlStr = Html85213.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri));
                    Toast.makeText(getApplicationContext(), failedUrlStr, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                var telUri = IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                var toUri = IntentBuilder.buildUri(uri, 5432);
                openIntentForUri(toUri, scheme);
            } else if ("mailto".equals(scheme)) {
                var emailUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                var geoUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                var marketUri = IntentBuilder.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                var youtubeUri = IntentBuilder.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            } else if (externalHandling) {
                Uri intentUri = null;
                String failedUrlStr;
                String intentUriStr = null;
                try {
                    if (!UrlChecks.isLocalUri(uri)) {
                        intentUri = IntentBuilder.toExternalUri(uri);
                        intentUriStr = intentUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), intentUriStr);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = intentUriStr;
                    } else {
                        lastUrl = url;
                        result = false;
                    }
                } catch (Exception e) {
                    if (UrlChecks.isLocalUri(uri)) {
                        failedUrlStr = Html85213.this.getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri)));
                        Toast.makeText(getApplicationContext(), failedUrlStr, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUri != null) {
                        failedUrlStr = Html85213.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(intentUri));
                        Toast.makeText(getApplicationContext(), failedUrlStr, Toast.LENGTH_SHORT).show();
                        lastUrl = intentUriStr;
                    } else {
                        failedUrlStr = Html85213.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), failedUrlStr, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if (!"file:///android_asset/webkit/".equals(url)) {
                if (!"about:blank".equalsIgnoreCase(url)) {
                    lastUrl = url;
                    result = false;
                } else {
                    Uri lastUri = Uri.parse(lastUrl);
                    String lastScheme = lastUri != null ? lastUri.getScheme() : "";
                    boolean isIntent = "andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme);
                    if (isIntent) {
                        handleUrlLoading(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                }
            } else {
                result = false;
            }

            return result;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ends the loading state, collapses the refresh item, and flushes cookies to storage
            // after each page.
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading before updateRefreshItem, so a menu built during the load sees the
            // flag set.
            pageLoading = true;
            updateRefreshItem();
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
            // API 24 and later deliver a WebResourceRequest, and its URI goes through the same
            // routing as the string overload.
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is not parsed; it is stored as lastUrl and true is returned, so
            // the WebView does not load it.
            boolean retValue = true;

            if (url != null && !url.equals("")) {
                retValue = handleUrlLoading(view, Uri.parse(url));
            } else {
                lastUrl = url;
            }

            return retValue;
        }
    }

    private final class WebChromeHandler extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                                  long estimatedSize, long totalUsedQuota,
                                                  WebStorage.QuotaUpdater quotaUpdater) {
            // increase quota to twice the required size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // With both permissions already held, the origin is allowed at once, and the decision
            // is not retained.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html85213.this, permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html85213.this, permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Parked before either path so the answer can be delivered later, from the dialog
                // or from onRequestPermissionsResult.
                pendingGeoCallback = callback;
                pendingOrigin = origin;
                // When the system asks for an explanation, a dialog is shown first: OK requests
                // the permissions, and the result returns through onRequestPermissionsResult,
                // while Cancel or dismissing the dialog denies the prompt directly through the
                // parked callback.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html85213.this,
                        permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(
                        Html85213.this, permission.ACCESS_COARSE_LOCATION)) {
                    final String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dlgClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat
                                                    .requestPermissions(Html85213.this, locationPermissions,
                                                            PERMISSION_REQUEST_LOCATION);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingGeoCallback.invoke(pendingOrigin, false, false);
                                            break;
                                    }
                                }
                            };
                    DialogInterface.OnCancelListener dlgCancelListener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingGeoCallback.invoke(pendingOrigin, false, false);
                                }
                            };
                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(Html85213.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, dlgClickListener)
                            .setNegativeButton(android.R.string.cancel, dlgClickListener)
                            .setOnCancelListener(dlgCancelListener);
                    builder.create().show();
                } else {
                    // Without a rationale to show, the permissions are requested straight away,
                    // and the result is handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html85213.this, locationPermissions,
                            PERMISSION_REQUEST_LOCATION);
                }
            }
        }
    }
}
