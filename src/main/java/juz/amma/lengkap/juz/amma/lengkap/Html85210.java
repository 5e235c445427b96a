/*
 * Shows bundled HTML asset pages, or a URL from a string resource, in a WebView with JavaScript,
 * DOM storage, databases, cookies and zoom turned on. The page client sends each link to the
 * WebView or to another app by its URI scheme, and records the last URL so a later about:blank
 * event can replay or reload it. Geolocation prompts from the chrome client are answered right
 * away or after a runtime permission request. The pending callback and origin fields carry that
 * request to onRequestPermissionsResult under request code 1. Page start and finish events toggle
 * the pageLoading flag and the refresh item's action view, which serves as the loading indicator.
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
 * Activity for the HTML archive screen; the overrides below give the base activity its parent
 * classes, analytics labels, layout and toolbar choice.
 */
public class Html85210 extends AndromoActivity
{
    // controls
	WebView webView = null;
	/**
	 * Null until onCreateOptionsMenu runs; a page can start loading before the menu exists, so
	 * every use checks for null.
	 */
	MenuItem refreshMenuItem;

	// state
	int pendingIndex = -1;
	private int unusedIndex = -1;

    /**
     * With false, sms and smsto links go to launchUriIntent and the external-browser branch of
     * shouldHandleUrl is skipped, so ordinary pages load inside the WebView.
     */
    private boolean useExternalHandling = false;
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and each geolocation prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    private static AndromoActivity.AndromoHelper andromoHelper = new AndromoActivity.AndromoHelper();
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Set together with pendingGeoOrigin only when a runtime permission request or rationale
     * dialog is needed; onRequestPermissionsResult answers it only if both are non-null, then
     * clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

	/**
	 * Looks up a public no-argument WebView method by name and invokes it on the current view; a
	 * missing method or one that throws is swallowed, and nothing happens before webView is
	 * assigned.
	 */
	private void callWebViewMethod(String methodName) {
		if(webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch(NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}

    /**
     * The expanded action view of the refresh item acts as the loading spinner; onPageFinished
     * collapses it again.
     */
    protected final void showLoadingIndicator() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html85210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back key presses while the WebView has history are consumed earlier by onKeyDown, so this
     * only runs when there is no page to go back to.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@SuppressLint("SetJavaScriptEnabled")
	/** Called when the activity is first created. */
    @Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
    {
        // The base setup must run first so the layout is in place before findViewById looks up the
        // WebView.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Html85210_activity_title);

		// initialize cookies
		CookieSyncManager.createInstance(this);

        // initialize webview
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the running package name, so a package called a.b stores
        // databases under /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on, so older
        // devices skip them.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set only on versions newer than ECLAIR_MR1.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays on when zoomEnabled is true, but the on-screen zoom buttons are always
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// handles any url that returns a downloadable file instead of
				// some html.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The server-reported MIME type lets the system pick an app that can open the file
				// rather than only a browser.
				intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                    // When no app accepts that URL and MIME type, the URL is handed to a browser
                    // instead.
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
			}
		});

		// get the page parameter
		String page = "";
		Intent intent = this.getIntent();
		if(intent != null) {
			// Reads the navigation page extra; a missing extra yields null, which the check below
			// treats like an empty string.
			page = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
        }
		if (page != null && !page.equals("")) {
            String url = "file:///android_asset/" + "Html85210" + page;
			webView.loadUrl(url);
        } else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html85210_webview_content));
		}

        findViewById(R.id.contentAdLayout);
        int configValue = AdConstants.AdConfig.value;

        AdInitializer.initialize();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one the geolocation flow uses; any other code goes straight to the
        // superclass.
        switch(requestCode) {
            case 1:
                if(pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean granted = false;
                    // An empty results array, as when the request is interrupted, counts as
                    // denied; otherwise every entry must be granted.
                    if(grantResults.length > 0) {
                        granted = true;
                        for(int result : grantResults) {
                            if(result != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The third argument false tells the WebView not to remember the decision. The
                    // fields are cleared so a later result cannot answer the same prompt twice.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending geolocation request: let the superclass handle it
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back steps through the WebView's history first; only when it cannot go back does the
        // activity's default key handling run.
        if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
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

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused and cookie syncing stopped while the activity is in the
		// background; onResume restarts both in the same order.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

    @Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The WebView history is saved into the activity bundle, and onCreate restores it only
		// when no page extra is given.
		webView.saveState(bundle);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The item is kept so page events can expand and collapse it. A load already running when
        // the menu is first built shows its indicator here.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Show loading indicator if loading is in progress
        if(pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh: {
                if(webView != null) {
                    // The selection is consumed even when there is no WebView to reload.
                    webView.reload();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
	}

	private final class ChromeWebClient extends WebChromeClient {
        @SuppressWarnings({"deprecation", "SpellCheckingInspection"})
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback geoCallback) {
            if(geolocationEnabled) {
                // Until API 23 (Marshmallow) it's enough to allow location sharing
                // for the app via settings. Now we need to check for runtime permissions too.
                // Check if both permissions (coarse and fine) have been granted to the app.
                if(ContextCompat.checkSelfPermission(Html85210.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html85210.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already held, so the origin is allowed at once and the
                    // decision is not retained.
                    geoCallback.invoke(origin, true, false);
                } else {
                    // Store callback and url
                    pendingGeoCallback = geoCallback;
                    // The callback and origin are kept so the permission result or the dialog
                    // listeners can answer the prompt later.
                    pendingGeoOrigin = origin;
                    // Check if user should be provided with an additional rationale to confirm the request
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Html85210.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html85210.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // OK starts the real permission request, whose outcome
                                        // arrives in onRequestPermissionsResult under code 1.
                                        ActivityCompat.requestPermissions(
                                                Html85210.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel denies the pending origin without asking the
                                        // system for permissions.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog by back or an outside touch also denies,
                                // so the WebView gets an answer on every path out of the dialog.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html85210.this).
                                setMessage(message).
                                setPositiveButton(android.R.string.ok, onClickListener).
                                setNegativeButton(android.R.string.cancel, onClickListener).
                                setOnCancelListener(onCancelListener).
                                create().show();
                    } else {
                        // Request the permissions now
                        ActivityCompat.requestPermissions(Html85210.this,
                                locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is switched off for this screen, so every origin is denied.
                geoCallback.invoke(origin, false, false);
            }
        }

	}


	private final class PageWebViewClient extends WebViewClient {

        /**
         * Records the URL last handled or loaded so an about:blank event can replay or reload it;
         * it starts empty.
         */
        String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
            // The flag is cleared first so a menu created after this point does not show a
            // spinner.
            pageLoading = false;
            if(refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

			// save the loaded cookies
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is set before the indicator so onCreateOptionsMenu can show the spinner if
            // the menu is not built yet.
            pageLoading = true;
            showLoadingIndicator();
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@SuppressWarnings("deprecation")
        @Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            // The default response is null, which lets the WebView fetch the resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// Newer WebView versions call this overload; both overloads share shouldHandleUrl.
			return shouldHandleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
        @Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			boolean result = true;
			// A null or empty URL is consumed and never loaded, and lastUrl takes that value.
			if(url == null || url.equals("")) {
                // Do nothing
                lastUrl = url;
				result = true;
			} else {
				Uri uri = Uri.parse(url);
				result = shouldHandleUrl(view, uri);
			}
            
			return result;
		}

        /**
         * Returns true when the app has dealt with the URI and the WebView must not load it, and
         * false to let the WebView load it. Branches are tested in order, so the app-link
         * check wins over every scheme check below.
         */
        private boolean shouldHandleUrl(final WebView view, final Uri uri) {
        	boolean result = true;
        	final String scheme = uri.getScheme();
        	final String url = uri.toString();

            // App links are always consumed. A toast is shown if no app could open them.
            if(UrlChecks.isAndromoUri(uri)) {
                if(!IntentUtils.openAndromoUri(Html85210.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                result = true;
            } else if("tel".equals(scheme)) {
        		// Phone links are converted to a dial URI and open the dialer, with a toast if no
        		// dialer exists.
        		startIntentOrToast(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
        	} else if(!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        		// With useExternalHandling on, this branch is skipped and sms links fall to the
        		// external-browser branch instead.
        		launchUriIntent(IntentBuilder.buildUri(uri, 5432), scheme);
        	} else if("mailto".equals(scheme)) {
        		startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
        	} else if("geo".equals(scheme)) {
        		// handle google map links
        		startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        	} else if("market".equals(scheme)) {
				// handle android market links
				startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if("vnd.youtube".equals(scheme)) {
				// handle youtube links
				startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if(useExternalHandling) {
                // Both start null; the catch below uses them to tell how far the conversion got
                // before the failure.
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if(UrlChecks.isLocalUri(uri)) {
                        // Let the WebView load it itself.
                        lastUrl = url;
                        // Local URIs are not sent out even in external mode; returning false lets
                        // the WebView load them.
                        result = false;
                    } else {
                        // externalUri and externalUrl stay null until conversion succeeds. The catch
                        // block below relies on that.
                        externalUri = IntentBuilder.toExternalUri(uri);
                        externalUrl = externalUri.toString();
                        try {
                            IntentUtils.openInBrowser(view.getContext(), externalUrl);
                        } catch(ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = externalUrl;
                        result = true;
                    }
                } catch(Exception ex) {
                    // The toast describes the most specific URI known. A non-null externalUri means
                    // the conversion succeeded and the failure came later.
                    if(UrlChecks.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if(externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    result = true;
                }
			} else if("file:///android_asset/webkit/".equals(url)) {
				// Do nothing - webkit asset
                result = false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// Some event has returned about:blank. Read last url to check if it was an event with a handled scheme.
				Uri previousUri = Uri.parse(lastUrl);
				boolean isHandled = false;
				if(previousUri != null) {
					String previousScheme = previousUri.getScheme();
					// Apart from the first entry, these are the schemes the branches above pass to
					// other apps.
					isHandled = "andromo".equals(previousScheme) ||
							"tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) ||
							"vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
				}
				// A replay runs the earlier intent again and a reload loads the earlier page;
				// result stays true in both cases, so about:blank itself is never shown.
				if(isHandled) {
					// Handle the last url again.
					shouldHandleUrl(view, previousUri);
				} else {
					// Reload last url.
					view.loadUrl(lastUrl);
				}
            } else {
                // Event fired for regular web pages.
                lastUrl = url;
                // Ordinary pages are recorded and then loaded by the WebView itself.
                result = false;
            }
    		return result;
        }

        /**
         * Records the URI before launching so a later about:blank can replay it; any failure to
         * build or start the intent returns false and shows a generic toast.
         */
        private boolean launchUriIntent(final Uri uri, final String scheme) {
            boolean result = true;
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html85210.this.startActivity(intent);
            } catch(Exception ex) {
                // Activity was not launched.
                result = false;

                // Show toast message.
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return result;
        }

        /**
         * Starts an activity for the given action and URI and records the URI for replay; on
         * failure it returns false, and a failMessageId of 0 suppresses the toast.
         */
        private boolean startIntentOrToast(final String action, final Uri uri, final int failMessageId) {
    		boolean result = true;
    		lastUrl = uri.toString();
    		try {
    			Intent intent = new Intent(action, uri);
    			Html85210.this.startActivity(intent);
    		} catch (Exception ex) {
    			// Activity was not launched.
    			result = false;

    			// Show toast message if a valid Id has been provided.
    			if(failMessageId != 0) {
    				Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
    			}
    		}
    		return result;
    	}

	}

}
