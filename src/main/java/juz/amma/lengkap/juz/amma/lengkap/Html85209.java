/*
 * Hosts a WebView screen that shows either a bundled asset page chosen by an intent extra or a
 * configured start URL, and sends links with special schemes to other apps. ViewClient decides for
 * each URL whether the WebView loads it or an intent takes it, and records each handled URL in
 * lastUrl so that a later about:blank navigation can replay it. ChromeClient answers geolocation
 * prompts, parking the WebView callback and origin in pendingCallback and pendingOrigin while a
 * runtime permission request is in flight; onRequestPermissionsResult then answers and clears
 * them. Page start and finish events drive the refresh menu item, which may not exist yet when
 * loading starts.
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

public class Html85209 extends AndromoActivity {

	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches on.
	 */
	private static String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	WebView webView;

	MenuItem refreshItem;

	int currentIndex = -1;
	private int lastIndex = -1;

	/**
	 * Shared by all instances because it is static; in this class it is read only by
	 * isParentReachable.
	 */
	private static AndromoHelper parentHelper = new AndromoHelper();
	/**
	 * When true, handleUrl sends every non-local URL without a listed special scheme to an
	 * external browser, and sms/smsto links take that path instead of launchUri.
	 */
	private boolean handleExternally = false;
	/**
	 * Set on page start and cleared on page finish; onCreateOptionsMenu reads it so a menu created
	 * mid-load still shows the indicator.
	 */
	private boolean isLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt answer; while false
	 * every origin is denied without asking.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation callback between the permission request and its result; only
	 * one is held, so a newer prompt replaces an older one.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	private final class ChromeClient extends WebChromeClient {

		private ChromeClient() {
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, e.g. an estimated 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse must already be granted; the allow is passed with retain
				// false, so the WebView asks again on a later prompt.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html85209.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html85209.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before the dialog or the request so the dialog listeners and
					// onRequestPermissionsResult can answer this same callback.
					pendingCallback = callback;
					pendingOrigin = origin;
					// A rationale dialog appears if the system flags either permission; otherwise
					// the request goes straight out.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html85209.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html85209.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html85209.this,  LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Choosing cancel, or dismissing the dialog, denies the
										// origin; the pending fields stay set and are cleared only
										// in onRequestPermissionsResult.
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html85209.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html85209.this,  LOCATION_PERMISSIONS, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class ViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or let load; starts empty and feeds the about:blank replay
		 * in handleUrl.
		 */
		String lastUrl = "";

		private ViewClient() {
		}

		/**
		 * Starts an activity for the action and URI and returns whether it launched; any exception
		 * becomes a toast unless toastMessageId is 0. lastUrl is set before the attempt, so even a
		 * failed launch can be replayed.
		 */
		private boolean launchAction(String action, Uri uri, int toastMessageId) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				if (toastMessageId != 0) {
					Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
				}
			}
			return result;
		}

		/**
		 * Like launchAction, but the intent comes from IntentUtils.createIntent for the given
		 * scheme, and failure always shows the no-app toast.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			boolean result = false;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				result = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return result;
		}

		/**
		 * Returns true when the URL is consumed here and the WebView must not load it, false to
		 * let the WebView load it. Branch order matters: tel, mailto, geo, market and vnd.youtube
		 * are tested before handleExternally, so those still go to their apps in external mode.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String uriString = uri.toString();
			// Consumed even when opening fails, in which case a toast shows the display form of
			// the URI.
			if (UrlChecks.isAndromoUri(uri)) {
				boolean opened = IntentUtils.openAndromoUri(Html85209.this, uri);
				if (!opened) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The URI is first turned into a dial URI; ACTION_DIAL opens the dialer without
				// placing a call.
				launchAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432), R.string.dialer_not_available);
			} else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(IntentBuilder.buildUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
			} else if (handleExternally) {
				Uri externalUri = null;
				String externalUrl = null;
				try {
					// Local URIs still load inside the WebView even in external mode.
					if (UrlChecks.isLocalUri(uri)) {
						lastUrl = uriString;
						return false;
					}
					// The conversion can throw; the catch below reports the original URI when it
					// is local, the converted one if conversion succeeded, and the original
					// otherwise.
					externalUri = IntentBuilder.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						// A missing browser is caught here on its own, so the URL still counts as
						// consumed with lastUrl set to the converted form.
						IntentUtils.openInBrowser(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					this.lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UrlChecks.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay((UrlChecks.getDisplayUrl(uri)))), Toast.LENGTH_SHORT).show();
						this.lastUrl = uriString;
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = externalUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = uriString;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// Replays the last link if it used a special scheme, otherwise reloads the last page.
				boolean isSpecialScheme;
				uri = Uri.parse(lastUrl);
				if (uri != null) {
					scheme = uri.getScheme();
					if ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
						isSpecialScheme = true;
					} else {
						isSpecialScheme = false;
					}
				} else {
					isSpecialScheme = false;
				}
				if (isSpecialScheme) {
					// The replay goes back through handleUrl, so it gets the same scheme routing
					// and failure toasts as a fresh tap.
					handleUrl(view, uri);
					return true;
				}
				view.loadUrl(lastUrl);
			} else {
				lastUrl = uriString;
				return false;
			}
			// The special-scheme branches and the about:blank reload end here, consumed.
			return true;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			isLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Writes the cookies gathered during the page to storage once it finishes.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			isLoading = true;
			// Does nothing until the menu exists; onCreateOptionsMenu catches up by checking
			// isLoading.
			showLoadingIndicator();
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
			// On newer platforms the request carries a parsed Uri; the overload below parses the
			// string itself.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are blocked, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
	}

	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html85209_activity_title);

		// Created before any getInstance call in onPageFinished, onResume or onPause.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed-content compatibility and third-party cookies are set only on Lollipop and
			// later.
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads go to an app registered for the URL and MIME type, falling back to the
				// browser when none is found.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});
		String asset = "";
		Intent intent = getIntent();
		if (intent != null) {
			asset = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
		}
		// Without an extra, saved WebView history is restored after recreation, else the
		// configured start URL loads; with an extra, the asset loads even when state was saved.
		if (asset == null || asset.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html85209_webview_content));
			}
		} else {
			webView.loadUrl("file:///android_asset/" + "Html85209" + asset);
		}
		findViewById(R.id.contentAdLayout);
		int adConfig = AdConstants.AdConfig.value;
		AdInitializer.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Until this runs, refreshItem is null and the loading indicator calls leave the menu
		// alone.
		refreshItem = menu.findItem(R.id.refresh);
		if (isLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; the key goes to the activity only when there
		// is no page to return to.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// The item is reported as handled even when there is no WebView to reload.
					webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused by name and cookie syncing stops while the screen is not in front.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// With no pending callback, case 1 falls through without a break into default and
				// goes to the superclass.
				if (pendingCallback != null && pendingOrigin != null) {
					boolean canGeo = false;
					// An empty result array counts as denial, and any single non-granted entry
					// denies, e.g. [GRANTED, DENIED] gives false.
					if (grantResults.length > 0) {
						canGeo = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								canGeo = false;
								break;
							}
						}
					}
					pendingCallback.invoke(pendingOrigin, canGeo, false);
					// Cleared so a later result cannot answer the same callback twice.
					pendingCallback = null;
					pendingOrigin = null;
					return;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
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
		// This saved history is what onCreate restores when no asset extra is given.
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

	// Calls a WebView method by name; ignored when the method is unavailable.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looks up a public method with no parameters; an exception thrown inside that
				// method is swallowed as well.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void setContentView() {
		// The layout must supply the webView1 view that onCreate looks up.
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html85209_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
}
