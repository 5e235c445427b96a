/*
 * Shows HTML content in a WebView and decides, link by link, whether each navigation loads in
 * place or goes to another app through an Intent. onCreate configures the WebView with a
 * LinkHandlingClient, a ChromeClient and a download listener, then loads a page from the Intent
 * extra, the saved state or a string resource. LinkHandlingClient sends every navigation through
 * handleUrl and remembers the last URL in lastUrl, so that a later about:blank navigation can
 * replay it. ChromeClient parks a geolocation callback and its origin in pendingCallback and
 * pendingOrigin until onRequestPermissionsResult resolves them under request code 1. The loading
 * flag and refreshItem are shared by the page callbacks and the options menu, so the refresh
 * animation starts whichever of the two comes first.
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
 * Activity that shows HTML content in a WebView. The device's Back key
 * navigates back through the WebView history.
 */
public class Html85211 extends AndromoActivity {

    // String array of required permissions
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    // Helper used to check accessibility to parent Activity
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why the page callbacks and
     * startRefreshAnimation check it before use.
     */
    MenuItem refreshItem;
    int stateCode = -1;
    private int lastState = -1;
    /**
     * When true, every non-local URL that is not an andromo, tel, mailto, geo, market or
     * vnd.youtube link goes to the browser; this includes sms and smsto links, because their
     * branch requires this flag to be false.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
     * the animation if a page began loading before the menu existed.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate; the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while a runtime permission request or rationale
     * dialog is open; it is paired with pendingOrigin and both are cleared once the result
     * arrives.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    /**
     * Calls a no-argument WebView method by name, ignoring any failure.
     */
    private void invokeWebViewMethod(String name) {
        // getMethod finds only public methods by name; any lookup or call failure is swallowed, so
        // when the method is missing the call does nothing. onPause and onResume use it to forward
        // lifecycle calls to the WebView.
        if (null != webView) {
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
     * WebViewClient that opens links with special schemes in other apps and
     * loads the rest in the WebView.
     */
    private final class LinkHandlingClient extends WebViewClient {
        /**
         * If a user clicks a link that we don't want to load in the current
         * WebView, this property caches the last URL loaded so it can be
         * rehandled appropriately.
         */
        String lastUrl = "";

        /**
         * Helper method shared by shouldOverrideUrlLoading methods (string vs. object)
         */
        private boolean handleUrl(WebView view, Uri targetUri) {
            // Returning true stops the WebView from loading the URL itself; only the branches that
            // want an in-place load set this to false.
            boolean overrideHandling = true;

            // Can be null for a URI without a scheme;
            // every comparison puts the literal first so null just falls through to the later
            // branches.
            String scheme = targetUri.getScheme();

            // This exact string is compared against the asset and about:blank literals further
            // down.
            String loadingUrl = targetUri.toString();

            // Andromo URIs open through IntentUtils; if that fails a toast reports it, but the
            // WebView still does not load the link.
            if (UrlChecks.isAndromoUri(targetUri)) {
                if (!IntentUtils.openAndromoUri(Html85211.this, targetUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();
                }

                // Recorded so that a following about:blank navigation can replay this link.
                lastUrl = targetUri.toString();
            } else if ("tel".equals(scheme)) {
                // The tel URI is first turned into a dial URI, and launchAction then shows the
                // dialer error if no app takes it.
                Uri telUri = IntentBuilder.buildUri(UrlChecks.toDialUri(targetUri), 5432);

                launchAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only when openExternally is false; IntentUtils.createIntent builds the
                // messaging intent from both the URI and its scheme.
                Uri msgUri = IntentBuilder.buildUri(targetUri, 5432);

                openIntentForUri(msgUri, scheme);

            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentBuilder.buildUri(targetUri, 5418);

                launchAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentBuilder.buildUri(targetUri, 5418);

                launchAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentBuilder.buildUri(targetUri, 5432);

                launchAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentBuilder.buildUri(targetUri, 5383);

                launchAction(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                // Declared outside the try block so the catch below can tell whether the
                // conversion succeeded before the failure.
                Uri httpUri = null;
                String converted = null;

                try {
                    // Non-local URIs are converted and opened in the browser; local ones fall to
                    // the else branch and load inside the WebView.
                    if (!UrlChecks.isLocalUri(targetUri)) {
                        httpUri = IntentBuilder.toExternalUri(targetUri);
                        converted = httpUri.toString();

                        // The missing-browser case is caught here, so lastUrl is still set to the
                        // converted URL after that toast.
                        try {
                            IntentUtils.openInBrowser(view.getContext(), converted);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = converted;
                    } else {
                        overrideHandling = false;
                        lastUrl = loadingUrl;
                    }
                } catch (Exception ex) {
                    // Picks the URL shown in the error: a local target is formatted for display;
                    // otherwise the converted URL is used if conversion got that far. For example,
                    // if toExternalUri throws, httpUri is still null and the raw target is shown.
                    if (UrlChecks.isLocalUri(targetUri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(targetUri))), Toast.LENGTH_SHORT).show();

                        lastUrl = loadingUrl;
                    } else if (null != httpUri) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();

                        lastUrl = converted;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();

                        lastUrl = loadingUrl;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(loadingUrl)) {
                // The bundled webkit asset folder loads in the WebView without changing lastUrl.
                overrideHandling = false;
            } else if ("about:blank".equalsIgnoreCase(loadingUrl)) {
                // Re-handle the last URL if it used one of the schemes handled above
                boolean handledLastUrl = false;

                // Rebuilds the remembered URL so its scheme can be checked against the schemes
                // that the branches above send to other apps.
                Uri lastUri = Uri.parse(lastUrl);

                if (null != lastUri) {
                    String lastUrlScheme = lastUri.getScheme();

                    // These are the schemes the branches above hand to other apps; replaying one
                    // calls handleUrl again with lastUri, which is not about:blank, so the
                    // recursion goes only one level deep.
                    if ("andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme)
                            || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme)
                            || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme)) {
                        handledLastUrl = true;
                    }
                }

                // In both paths overrideHandling stays true, so the about:blank page itself is
                // never loaded.
                if (handledLastUrl) {
                    handleUrl(view, lastUri);
                } else {
                    // Not something we can handle via rehandling, so just load the last URL
                    view.loadUrl(lastUrl);
                }
            } else {
                // Any other URL loads in the WebView and becomes the URL that an about:blank
                // navigation will reload.
                lastUrl = loadingUrl;

                overrideHandling = false;
            }

            return overrideHandling;
        }

        /**
         * Sets lastUrl before trying the launch, so even a failed launch can be replayed on
         * about:blank. Returns whether startActivity succeeded; an errorMessage of 0 suppresses
         * the toast. handleUrl ignores the result.
         */
        private boolean launchAction(String action, Uri uri, int errorMessage) {
            boolean success = false;

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);

                success = true;
            } catch (Exception ex) {
                if (0 != errorMessage) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return success;
        }

        /**
         * Like launchAction, but the intent comes from IntentUtils.createIntent and any failure
         * shows the generic no-app message.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            boolean success = false;

            lastUrl = uri.toString();

            try {
                Intent msgIntent = IntentUtils.createIntent(uri, scheme);

                startActivity(msgIntent);

                success = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overrideHandling = false;

            // A null or empty URL is blocked, and lastUrl takes that value.
            if (null != url && !url.equals("")) {
                Uri uri = Uri.parse(url);

                overrideHandling = handleUrl(view, uri);
            } else {
                lastUrl = url;

                overrideHandling = true;
            }

            return overrideHandling;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and above; the URL goes to handleUrl without the empty-string check
            // done in the String overload.
            return handleUrl(view, request.getUrl());
        }

        // Clears the loading state once the page has loaded
        @Override
        public final void onPageFinished(WebView view, String url) {
            // Collapsing the refresh action view ends the animation that onPageStarted began.
            loading = false;

            if (null != refreshItem) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Relies on the CookieSyncManager instance created in onCreate.
            CookieSyncManager.getInstance().sync();
        }

        // Marks the page as loading and updates the refresh item
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;

            startRefreshAnimation();
        }

        // Load errors are ignored
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading animation; onCreateOptionsMenu
     * calls this again so a load that started before the menu existed is still shown.
     */
    protected final void startRefreshAnimation() {
        if (null != refreshItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85211_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Lifecycle event handlers
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html85211_activity_title);

        // Must run before any CookieSyncManager.getInstance call in the page callbacks, onPause or
        // onResume.
        CookieSyncManager.createInstance(this);

        // Initialize the View and WebView
        webView = (WebView) findViewById(R.id.webView1);

        // Needed for the database quota and geolocation prompt handling in ChromeClient.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Make sure we handle links
        webView.setWebViewClient(new LinkHandlingClient());

        // Enable JavaScript, databases and DOM storage
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Stores web databases under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, mixed HTTP and HTTPS content is allowed in compatibility mode, and
            // third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Enable plugin content
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps the pinch-zoom gestures when zoomEnabled is set, but hides the on-screen zoom
        // buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle downloads by opening them with a matching app
        webView.setDownloadListener
                (
                        new DownloadListener() {
                            @Override
                            public final void onDownloadStart(
                                    String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
                                // Downloads are not saved; the URL and MIME type go to a viewer
                                // app, and the browser is the fallback when no app matches.
                                final Intent intent = new Intent(Intent.ACTION_VIEW);

                                // set intent data and type
                                intent.setDataAndType(Uri.parse(url), mimetype);

                                try {
                                    // Try to use specific intent if handler exists
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    // Fall back to opening the URL externally
                                    IntentUtils.openInBrowser(webView.getContext(), url);
                                }
                            }
                        }
                );

        // If an initial Intent has been passed to this activity, check to see if it contains
        // a value for the page to load
        String page = "";

        final Intent intent = getIntent();

        if (null != intent) {
            // May return null when the extra is missing, which the check below handles.
            page = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }

        if (null != page && !page.equals("")) {
            // Bundle asset URLs that are relative file URIs are prepended with a specific path
            String url = "file:///android_asset/Html85211" + page;

            webView.loadUrl(url);
        } else if (null != savedInstanceState) {
            // Restores the history and page that onSaveInstanceState stored, but only when no page
            // extra was given.
            webView.restoreState(savedInstanceState);
        } else {
            // With no extra and no saved state, the default content URL comes from a string
            // resource.
            webView.loadUrl(getString(R.string.Html85211_webview_content));
        }

        // Find and initialize ad elements
        findViewById(R.id.contentAdLayout);

        int contentAdPlacement = AdConstants.AdConfig.value;

        AdInitializer.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand or collapse it later.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean success = false;

        // Back steps through the WebView history while there is history; otherwise the default key
        // handling runs, for example closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();

            success = true;
        } else {
            success = super.onKeyDown(keyCode, event);
        }

        return success;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (null != webView) {
                    // The reload fires onPageStarted, which starts the refresh animation again.
                    webView.reload();
                }

                success = true;

                break;

            default:
                success = super.onOptionsItemSelected(item);

                break;
        }

        return success;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView along with the activity, and cookie syncing stops until onResume
        // starts it again.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches both requestPermissions calls in ChromeClient.
            case 1:
                if (null != pendingCallback && null != pendingOrigin) {
                    boolean granted = false;

                    // Access is granted only if the result array is non-empty and every entry is
                    // granted: [GRANTED, DENIED] gives false, and an empty array, as from an
                    // interrupted request, also gives false.
                    if (grantResults.length > 0) {
                        granted = true;

                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;

                                break;
                            }
                        }
                    }

                    // Notify the user's callback
                    pendingCallback.invoke(pendingOrigin, granted, false);

                    // Cleared so that a later result with code 1 falls through to the default
                    // handling instead of calling a used callback.
                    pendingCallback = null;
                    pendingOrigin = null;

                    break;
                }
                // Falls through when no location request is pending
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView and restarts cookie syncing.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the same bundle that onCreate restores from.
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
     * WebChromeClient that enlarges database quotas and handles geolocation
     * permission prompts.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                  long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimated: an estimate of 1 MB gives a 2 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to skip the request.
                if (ContextCompat.checkSelfPermission(Html85211.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html85211.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We already have permission, so just notify to allow our WebView to use it
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before either request path, so onRequestPermissionsResult or the
                    // dialog listeners can answer the WebView later.
                    pendingCallback = callback;

                    pendingOrigin = origin;

                    // With no rationale needed for either permission, the system dialog is shown
                    // directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html85211.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Html85211.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // We do not have permission, so prompt the user
                        ActivityCompat.requestPermissions(Html85211.this, locationPermissions, 1);
                    } else {
                        // Provide an additional rationale to the user.

                        String rationale = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK leads to the same request as the direct path, and its
                                        // result arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html85211.this, locationPermissions, 1);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the origin without retaining the decision.
                                        pendingCallback.invoke(pendingOrigin, false, false);

                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog, for example with Back, counts as a
                                // denial.
                                pendingCallback.invoke(pendingOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html85211.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied and the decision is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
