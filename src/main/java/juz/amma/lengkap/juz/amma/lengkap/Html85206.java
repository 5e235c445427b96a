/*
 * Hosts one WebView that shows HTML pages bundled in the app's assets, and sends links with
 * special schemes to other apps. onCreate sets up the WebView and attaches WebViewClientImpl and
 * WebChromeClientImpl, then picks the first page from an intent extra, from saved state, or from a
 * string resource. WebViewClientImpl's handleUrl decides per link whether the WebView loads it or
 * an intent handles it, and keeps lastUrl so that a later about:blank can replay that link. The
 * start and end of each page load toggle pageLoading and the refresh item's action view. For
 * location requests, WebChromeClientImpl stores the pending callback and origin, and
 * onRequestPermissionsResult answers and clears them under request code 1.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
 * Activity that contains a single WebView
 */
public class Html85206 extends AndromoActivity {
	/**
	 * Assigned in onCreate. onKeyDown and onSaveInstanceState use it without a null check, so they
	 * depend on onCreate having run first.
	 */
	WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use checks for null first.
     */
    MenuItem refreshMenuItem;

	int lastState = -1;

    private int lastRequestCode = -1;
    /**
     * When false, sms and smsto links go through startIntentForUri and other ordinary links load
     * in the WebView. When true, every non-local link is sent to an external browser.
     */
    private boolean useIntentHandling = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so a
     * load that began before the menu existed still shows the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handling. While it
     * is false, every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation answer callback while the system permission request is
     * pending. It is set together with pendingGeoOrigin and cleared with it once answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * matches that same code.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. If the
     * method is missing or the call throws, the error is ignored, so onPause and onResume never
     * fail here.
     */
    private void invokeWebViewMethod(String methodName) {
        // Called before onCreate has assigned the view, this does nothing.
        if (webView == null) {
            return;
        }
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
    }

    /** Called when a page starts loading to update the refresh menu item */
    protected final void showRefreshIcon() {
        // Expanding the item's action view shows the loading state. onPageFinished collapses it
        // again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html85206_activity_title);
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
		final Resources res = getResources();
		// The list of parent activity class names comes from a resource array rather than from
		// code.
		final String[] parents = res.getStringArray(R.array.activity_000_classes);

		return parents;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing the key "material".
		return Html85206.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html85206_activity_title);

        // Creates the sync manager that getInstance() returns later in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

		// The view comes from the webview_main layout that setContentView() installs.
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new WebChromeClientImpl());

        // The field starts false, so this setting applies only if that value changes.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new WebViewClientImpl());

		// Set webview settings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the running package name. For a package x.y it becomes
		// /data/data/x.y/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting exist only from API 21, so older
        // devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Enable plugins
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Plugins are switched on only for API levels above ECLAIR_MR1.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// this enables pinch to zoom gestures
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// Hides the on-screen zoom buttons, while pinch zoom still follows zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		// Zoom out to fit the content width
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		// Honour the viewport meta tag
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to any app that can view the URL with its MIME type. If no such app
		// exists, the URL opens in a browser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// Stays empty when there is no intent or the extra is absent, and that sends control to
		// the later branches.
		String url = "";

		// Load the desired page
		Intent intent = getIntent();
		if (intent != null) {
			// The extra carries a path that is appended to this activity's asset folder.
			url = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
		}

		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html85206" + url;
			webView.loadUrl(url);
		}
		else
        if (savedInstanceState != null) {
            // Reached only when the intent holds no page. If the launching intent still carries
            // the extra after recreation, the page loads from the extra instead of from the saved
            // history.
            webView.restoreState(savedInstanceState);
        }
		else {
			// On a fresh launch with no page given, the start URL comes from a string resource.
			webView.loadUrl(getString(R.string.Html85206_webview_content));
		}

        findViewById(R.id.contentAdLayout);
        int adNetwork = AdConstants.AdConfig.value;
        AdInitializer.initialize();
	}

	/** Create the options menu */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

        // This may be null if the inflated menu has no refresh item.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Catches up with a page load that began before the menu existed.
        if (pageLoading) {
            showRefreshIcon();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;

		// Back first steps through the WebView's history. Only when there is no history does the
		// key reach the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			isHandled = true;
		}
		
		// Handle what we can ourself, let parent class handle the rest
		if (!isHandled) {
			isHandled = super.onKeyDown(keyCode, event);
		}
		
		return isHandled;
	}

	/** Handle options menu item selection */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Refresh is the only item handled here. Every other item goes to the parent class.
			case R.id.refresh: {
				if (webView != null) {
					webView.reload();
				}
				handled = true;
			}
			break;
		}

		// If not handled pass on to parent
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    @Override
	protected void onPause() {
		super.onPause();

        // Pauses the WebView together with the activity, and onResume resumes both.
        invokeWebViewMethod("onPause");
        // Stops cookie syncing. onResume starts it again with startSync.
        CookieSyncManager.getInstance().stopSync();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches both requestPermissions calls in WebChromeClientImpl.
            case 1: {
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    boolean granted = false;
                    // An empty result array counts as denied. Otherwise every entry must be
                    // granted: for example, [GRANTED, DENIED] gives false.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    // The final false asks the WebView not to remember this decision for the
                    // origin.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    // The break sits inside the if. With no pending request, control falls through
                    // to the default branch.
                    break;
                }
            }
            // Without a pending geolocation request, pass on to parent

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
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
		// Stores the WebView's history in the bundle, which onCreate can pass to restoreState.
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
		// This layout must contain the webView1 view that onCreate looks up.
		setContentView(R.layout.webview_main);
	}

    @SuppressWarnings("unused")
    private final class WebViewClientImpl extends WebViewClient {
        /**
         * Records the last link handled or loaded, so that an about:blank navigation can replay
         * it. It starts as the empty string.
         */
        String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showRefreshIcon();
        }

		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used on API 24 and later. It passes the request URL to the same handleUrl as the string
		 * overload.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			boolean rv = handleUrl(view, uri);
			return rv;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without any navigation, and lastUrl records that
			// value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			boolean rv = handleUrl(view, uri);
			return rv;
		}

		//
		// Helper methods for WebViewClient class
		//

		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Returning true tells the WebView not to load the URL itself. The branches below set
			// it to false only where the WebView should load the link.
			boolean rv = true;

			// URIs that this UrlChecks test accepts are opened through IntentUtils. If that fails,
			// a toast shows the URL's display form.
			if (UrlChecks.isAndromoUri(uri)) {
				if (!IntentUtils.openAndromoUri(Html85206.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
			}
			else
			if ("tel".equals(scheme)) {
				// The tel link is turned into a dial URI and passed through IntentBuilder.
				// ACTION_DIAL opens the dialer without placing the call.
				Uri targetUri = IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432);
				startActivityForUri(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
			}
			else
			if (((useIntentHandling == false) && ("sms".equals(scheme) || "smsto".equals(scheme)))) {
				Uri targetUri = IntentBuilder.buildUri(uri, 5432);
				startIntentForUri(targetUri, scheme);
			}
			else
			if ("mailto".equals(scheme)) {
				// mailto links go to an email app, and a toast appears if none can take them.
				Uri targetUri = IntentBuilder.buildUri(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
			}
			else
			if ("geo".equals(scheme)) {
				Uri targetUri = IntentBuilder.buildUri(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
			}
			else
			if ("market".equals(scheme)) {
				Uri targetUri = IntentBuilder.buildUri(uri, 5432);
				startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
			}
			else
			if ("vnd.youtube".equals(scheme)) {
				Uri targetUri = IntentBuilder.buildUri(uri, 5383);
				startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
			} else
			if (useIntentHandling == false) {
				// From here on the WebView loads the link, except for the about:blank case.
				rv = false;

				// Check if we should do ourself or forward to system
				if (url.equals("file:///android_asset/webkit/")) {
					// Let the WebView load this page itself
				}
				else
				if ("about:blank".equalsIgnoreCase(url)) {
					// Handle the last URL again if it had a special scheme, otherwise reload it
					Uri lastUri = Uri.parse(lastUrl);
					boolean handled = false;

					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						handled = "andromo".equals(lastScheme) ||
								"tel".equals(lastScheme) ||
								"mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) ||
								"market".equals(lastScheme) ||
								"vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) ||
								"smsto".equals(lastScheme);
					}

					if (handled) {
						// Now handleUrl() again
						handleUrl(view, lastUri);
					}
					else {
						view.loadUrl(lastUrl);
					}
					// about:blank itself is never loaded.
					rv = true;
				}
				else {
					// Remember last URL loaded by the WebView
					lastUrl = url;
				}
			}
			else {
				// Stays null until the mapping succeeds. That lets the catch block report the
				// mapped URL when a failure happens after mapping.
				Uri mapped = null;
				String mappedUrl = null;

				try {
					// Let the WebView load what it can handle
					if (UrlChecks.isLocalUri(uri)) {
						// Local URIs stay inside the WebView.
						rv = false;
						// Remember last "good" URL
						lastUrl = url;
					}
					else {
						// Non-local URIs are mapped and opened in a browser. A missing browser
						// shows a toast, and lastUrl is still updated.
						mapped = IntentBuilder.toExternalUri(uri);
						mappedUrl = mapped.toString();
						try {
							IntentUtils.openInBrowser(view.getContext(), mappedUrl);
						}
						catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						// Remember last "good" URL
						lastUrl = mappedUrl;
					}
				}
				catch (Exception ex) {
					// Opening the Uri failed
					if (UrlChecks.isLocalUri(uri)) {
						// For a local URI, the display form is formatted before it is shown in the
						// failure toast.
						String badUri = UrlChecks.getDisplayUrl(uri);
						badUri = UrlChecks.formatForDisplay(badUri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, badUri), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else {
						String badUri;
						// A non-null value means the mapping worked and the failure came later, so
						// the mapped URL is reported.
						if (mapped != null) {
							badUri = UrlChecks.getDisplayUrl(mapped);
							lastUrl = mappedUrl;
						}
						else {
							badUri = UrlChecks.getDisplayUrl(uri);
							lastUrl = url;
						}
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, badUri), Toast.LENGTH_SHORT).show();
					}
				}
			}

			return rv;
		}

		/**
		 * Records lastUrl before trying, so an about:blank replay sees the link even if no app
		 * could open it. It returns true only if startActivity did not throw.
		 */
		private boolean startIntentForUri(final Uri uri, String scheme) {
			boolean canHandle = false;
			lastUrl = uri.toString();

			try {
				final Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				canHandle = true;
			}
			catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return canHandle;
		}

		/**
		 * Start an activity to handle an already built Uri.
		 * @param action
		 * @param uri
		 * @param notFoundText
		 * @return True if activity was started
		 */
		private boolean startActivityForUri(String action, Uri uri, int notFoundText) {
			boolean canHandle = false;
			// Like startIntentForUri, it records the link before the attempt.
			lastUrl = uri.toString();

			try {
				final Intent intent = new Intent(action, uri);
				startActivity(intent);
				canHandle = true;
			}
			catch (Exception ex) {
				// A notFoundText of 0 means failing silently, with no toast.
				if (notFoundText != 0) {
					Toast.makeText(getApplicationContext(), notFoundText, Toast.LENGTH_SHORT).show();
				}
			}

			return canHandle;
		}
	}

    /**
     * Supplies the WebView's database quota answers and its geolocation prompts.
     */
    private final class WebChromeClientImpl extends WebChromeClient {

        /**
         * Each quota request is answered with twice the page's estimate. For example, an estimate
         * of 5 MB grants 10 MB.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
            long currentQuota, long estimatedSize,
            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Set quota to twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Approval needs both fine and coarse location to be granted already.
                if ((ContextCompat.checkSelfPermission(Html85206.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Html85206.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    // We already have the permissions so just approve the request and get out
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored so the permission result, or the dialog
                    // buttons, can answer the page later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Check if should show an explanation
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html85206.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html85206.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // No explanation needed so request the permissions
                        ActivityCompat.requestPermissions(Html85206.this, locationPermissions, 1);
                    } else {
                        // When the system says a rationale should be shown, a dialog explains the
                        // request before asking.
                        String message;
                        message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel denies the request. OK requests the permissions, and the
                                // answer then arrives in onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html85206.this, locationPermissions, 1);
                                    }
                                    break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or an outside tap also denies the
                        // request.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Html85206.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            } else {
                // With geolocation off, the page is denied at once and nothing is stored.
                callback.invoke(origin, false, false);
            }
        }
    }
}
