/*
 * Shows bundled HTML pages in a WebView and decides where each link the page opens should go.
 * onCreate sets up the WebView, installs ArchiveWebViewClient, ArchiveChromeClient and a download
 * listener, then loads a page taken from an intent extra, from saved state or from a string
 * resource. ArchiveWebViewClient sends each navigation through handleUrl, which either starts
 * another app for special schemes or lets the WebView load the link. It records lastUrl so that a
 * later about:blank navigation can replay that link. The loading flag and refreshItem are shared
 * by the page callbacks and the options menu to drive the refresh indicator. A geolocation prompt
 * parks its callback in pendingCallback and pendingOrigin until onRequestPermissionsResult answers
 * it under request code 1.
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

public class Html85216 extends AndromoActivity {
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();
    WebView webView;

    /**
     * -1 means the theme index is not yet resolved; onCreate fills it in only in that case.
     */
    int themeId = -1;
    private int pendingIndex = -1;

    /**
     * When true, non-local links open in an external browser, and sms/smsto links no longer get
     * their own branch but fall to that general branch.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built mid-load still shows the refresh indicator.
     */
    private boolean loading = false;

    /**
     * When false, onCreate leaves WebView geolocation off and the chrome client denies every
     * location prompt.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback and origin while a runtime permission request is
     * open; onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;
    /**
     * Both location permissions are requested together, always with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /********************************
     * Overriding methods from AndromoActivity
     ********************************/

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85216_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An already resolved theme index is kept; only the -1 default triggers a lookup.
        if (themeId == -1) {
            themeId = AppUtils.getThemeIndex(this);
        }
        setToolbarTitle(R.string.Html85216_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, named from its package.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only from API 21 up; older devices
        // keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives five settings: with zoomEnabled true, pinch zoom is on, the on-screen
        // zoom buttons stay hidden, and pages use a wide viewport zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to whichever app handles its URL and MIME type; if none does, the
        // URL is opened in a browser instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Page navigation
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html85216" + navigationPage;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html85216_webview_content));
            }
        }


        // Ad: Content View
        findViewById(R.id.contentAdLayout);
        int adLayoutId = AdConstants.AdConfig.value;
        AdInitializer.initialize();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so that the page callbacks can expand and collapse the refresh item as the
        // indicator; it stays null until the menu is built.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The back key first steps back through WebView history; only when there is none does the
        // activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    MenuItem refreshItem;
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Refresh reloads the current page and consumes the event; every other item goes to the
        // superclass.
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

    protected void onPause() {
        super.onPause();
        // WebView.onPause is called by name through reflection; cookie syncing stops while the
        // activity is paused and restarts in onResume.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (pendingCallback != null && pendingOrigin != null) {
                    // Stays false for an empty result, which is what a cancelled request returns,
                    // and becomes true only if every entry is granted: [GRANTED, DENIED] gives
                    // false.
                    boolean allGranted = false;
                    if (grantResults.length > 0) {
                        allGranted = true;
                        for (int grantState : grantResults) {
                            if (grantState != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    // The last argument false means the WebView does not remember the decision for
                    // this origin, so later prompts come back here.
                    pendingCallback.invoke(pendingOrigin, allGranted, false);
                    pendingCallback = null;
                    pendingOrigin = null;
                    break;
                }
                // No pending request: handled by the default case
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no navigation extra is
        // supplied.
        webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /********************************
     * Other methods
     ********************************/

    private void callWebViewMethod(String name){
        // Looks up a public no-argument WebView method by name and calls it. A missing method,
        // access failure or exception thrown by the call is ignored, so the call simply does
        // nothing.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the menu
     * exists this does nothing.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Routes WebView navigations and tracks page loads. lastUrl is written by nearly every branch
     * of handleUrl and by both launch helpers, and it is read back when an about:blank navigation
     * arrives.
     */
    private final class ArchiveWebViewClient extends WebViewClient {

        String lastUrl = "";    // Last URL seen; reloaded when an about:blank navigation follows

        /**
         * Returns true when the URL was dealt with here or deliberately ignored, and false to let
         * the WebView load it. andromo: links go to IntentUtils.openAndromoUri
         * before any scheme is tested.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Starts as true; only the branches that set it false let the WebView load the URL
            // itself.
            boolean handled = true;
            Uri launchUri = null;
            String launchUrl = null;

            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UrlChecks.isAndromoUri(uri)) {
                if (!IntentUtils.openAndromoUri(Html85216.this, uri)) {
                    Toast.makeText(Html85216.this.getApplicationContext(),
                            Html85216.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                // lastUrl is recorded even when opening the link failed.
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI and sent with ACTION_DIAL, which opens the
                // dialer without placing the call.
                launchUri = IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, launchUri, R.string.dialer_not_available);
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUri = IntentBuilder.buildUri(uri, 5432);
                // Unlike the other schemes, the intent is built by IntentUtils.createIntent from
                // the URI and its scheme.
                launchUri(launchUri, scheme);
            } else if ("mailto".equals(scheme)) {
                launchUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, launchUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                launchUri = IntentBuilder.buildUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, launchUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                launchUri = IntentBuilder.buildUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, launchUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                launchUri = IntentBuilder.buildUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, launchUri, R.string.no_app_found_to_open_url);
            } else {
                if (externalLinks) {
                    // Reset so that in the catch block below a non-null launchUri means
                    // toExternalUri succeeded.
                    launchUri = null;
                    try {
                        if (!UrlChecks.isLocalUri(uri)) {
                            // Open through the fallback URI outside the WebView
                            launchUri = IntentBuilder.toExternalUri(uri);
                            launchUrl = launchUri.toString();

                            try {
                                IntentUtils.openInBrowser(view.getContext(), launchUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Html85216.this.getApplicationContext(),
                                        R.string.no_app_found_to_open_url,
                                        Toast.LENGTH_SHORT).show();
                            }

                            lastUrl = launchUrl;
                        } else {
                            // Otherwise let the WebView load it
                            handled = false;
                            lastUrl = urlString;
                        }
                    } catch (Exception e) {
                        if (UrlChecks.isLocalUri(uri)) {
                            Toast.makeText(Html85216.this.getApplicationContext(),
                                    Html85216.this.getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        } else if (launchUri != null) {
                            // We may have had a fallback URL. Show that.
                            Toast.makeText(Html85216.this.getApplicationContext(),
                                    Html85216.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(launchUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = launchUrl;
                        } else {
                            // Show the original URI
                            Toast.makeText(Html85216.this.getApplicationContext(),
                                    Html85216.this.getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = urlString;
                        }
                    }
                } else {
                    // This asset URL goes to the WebView without updating lastUrl.
                    if ("file:///android_asset/webkit/".equals(urlString)) {
                        handled = false;
                    } else if ("about:blank".equalsIgnoreCase(urlString)) {
                        // Re-handle the previous URL: launch it again if it needs an intent, else reload it
                        uri = Uri.parse(lastUrl);
                        // Example: if lastUrl is "tel:123", the dialer is launched again; if it is
                        // an http page, that page is reloaded. A stored URL with no scheme counts
                        // as a plain load.
                        if (uri != null) {
                            String lastScheme = uri.getScheme();
                            boolean launchIntent = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                            if (launchIntent) {
                                // The recursive call's result is ignored; handled stays true
                                // because the about:blank load itself is replaced.
                                handleUrl(view, uri);
                            } else {
                                view.loadUrl(lastUrl);
                            }
                        } else {
                            view.loadUrl(lastUrl);
                        }
                    } else {
                        // Ordinary links load in the WebView and become the new lastUrl.
                        handled = false;
                        lastUrl = urlString;
                    }
                }
            }
            return handled;
        }

        /**
         * Records lastUrl before starting, so a following about:blank replays this launch. Any
         * exception is caught, not only a missing activity, and a toast is shown only when
         * errorResourceId is non-zero; callers ignore the returned success flag.
         */
        private boolean launchIntent(String action, Uri launchUri, int errorResourceId) {
            boolean success = false;
            lastUrl = launchUri.toString();
            try {
                Intent intent = new Intent(action, launchUri);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                if (errorResourceId != 0) {
                    Toast.makeText(Html85216.this.getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }

        /**
         * Works like launchIntent, but the intent comes from IntentUtils.createIntent and any
         * failure shows a fixed message.
         */
        private boolean launchUri(Uri launchUri, String scheme) {
            boolean success = false;
            lastUrl = launchUri.toString();
            try {
                Intent intent = IntentUtils.createIntent(launchUri, scheme);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                Toast.makeText(Html85216.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return success;
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state, collapses the indicator and pushes cookies to storage once each
         * page has loaded.
         */
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Marks loading before starting the indicator, so a menu created mid-load can restart the
         * indicator from the flag.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            startRefreshAnimation();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A null or empty URL returns true, so the WebView loads nothing, and lastUrl takes that
         * value.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            if (url == null || url.equals("")) {
                // Do nothing: url is invalid
                lastUrl = url;
            } else {
                Uri uri = Uri.parse(url);
                result = handleUrl(view, uri);
            }
            return result;
        }

        /**
         * Used from API 24 up; it passes the request URI straight to handleUrl with no empty
         * check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {

        public ArchiveChromeClient() {
            super();
        }

        /**
         * Grants twice the estimated size: an estimate of 5 MB raises the quota to 10 MB.
         */
        @SuppressWarnings("deprecation")
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        /**
         * Three outcomes: geolocation disabled denies at once; both permissions already granted
         * allows at once; otherwise the callback is parked and permissions are requested, after an
         * explanation dialog when the system says a rationale should be shown.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html85216.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Html85216.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingCallback = callback;
                    pendingOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html85216.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Html85216.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the permission request, whose answer arrives in
                                // onRequestPermissionsResult; Cancel denies at once, as does
                                // dismissing the dialog through the cancel listener below.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html85216.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingCallback.invoke(pendingOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html85216.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html85216.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }
}
