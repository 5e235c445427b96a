/*
 * Shows bundled or remote HTML pages in a WebView inside a toolbar activity, and decides link by
 * link whether a URL loads in place or goes to another app. Both shouldOverrideUrlLoading
 * overloads in WebClient lead into handleUrl, which records each URL in lastUrl so that a later
 * about:blank load can replay it. ChromeClient answers geolocation prompts, holding the WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult settles it.
 * pageLoading and refreshItem are shared by the page callbacks and the options menu, so the
 * refresh action shows progress whichever of them is created first. onCreate must run first
 * because it creates the CookieSyncManager and wires the WebView that the later lifecycle hooks
 * use.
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

public class Html85214 extends AndromoActivity {
	

	WebView webView; 
	MenuItem refreshItem;
	/**
	 * currentOverlay and currentAdView keep their -1 initial values throughout this class.
	 */
	int currentOverlay = -1;
	private int currentAdView = -1;
	/**
	 * When true, non-local links are opened in an external browser, and sms/smsto links are no
	 * longer sent through the SMS branch of handleUrl.
	 */
	private boolean externalOpenEnabled=false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can restart the
	 * refresh indicator if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * Read in onCreate, to enable geolocation in the WebView settings, and in every geolocation
	 * prompt. While false, every site is refused location.
	 */
	private boolean geolocationEnabled=false;
	/**
	 * Drives all four zoom-related WebView settings in onCreate together.
	 */
	private boolean zoomEnabled=true;
	/**
	 * Hold one pending geolocation prompt between the permission request and its result. A second
	 * prompt arriving before the result overwrites the first.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private final class ChromeClient extends WebChromeClient {
		/**
		 * Grants immediately only when both fine and coarse location are already held. Otherwise
		 * it stores the callback and asks for permission, first through an explanation dialog if
		 * the system says a rationale should be shown. The final answer then arrives in
		 * onRequestPermissionsResult.
		 */
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled){
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html85214.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (android.support.v4.content.ContextCompat.checkSelfPermission(Html85214.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// The last argument, false, stops the WebView from remembering the decision,
					// so the next page that asks prompts again.
					callback.invoke(origin, true, false);
				} else {
					String message = getString(R.string.location_permission_request);
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html85214.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html85214.this, Manifest.permission.ACCESS_COARSE_LOCATION)){
						// User has declined this permission before, let's explain why we need it
						DialogInterface.OnClickListener clickLis = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										// Declining in the explanation dialog answers the page
										// straight away, without a system permission request. The
										// pending fields are not cleared here.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Html85214.this, locationPermissions, 1);
										break;
									}

									default: {
										break;
									}
								}
							}
						};
						// Dismissing the dialog with back or an outside tap would otherwise leave
						// the page waiting, so cancelling refuses location just as the negative
						// button does.
						DialogInterface.OnCancelListener cancelLis = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html85214.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, clickLis).setNegativeButton(android.R.string.cancel, clickLis).setOnCancelListener(cancelLis);
						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						ActivityCompat.requestPermissions(Html85214.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
				long quota, long estimatedDatabaseSize, long totalQuotaUsed,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the database is estimated to need, regardless of the current
			// quota. For example, an estimated 3 MB gives a 6 MB quota.
			quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
		}   
	}

	private final class WebClient extends WebViewClient {

		/**
		 * The last URL that handleUrl or the empty-URL check recorded. It starts empty and is
		 * replayed when about:blank is loaded.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapsing the refresh item's action view ends the loading indicator that
			// startRefreshing expanded.
			pageLoading = false;
			if (refreshItem!=null){
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Done loading, synchronize cookies
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
			pageLoading = true;
			startRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used on API 24 and above in place of the String overload below. It passes the request
		 * URI to handleUrl directly, without the null or empty check.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			// A null or empty URL is reported as handled, so the WebView loads nothing. lastUrl
			// also takes the null or empty value.
			if ((url == null) || url.equals("")){
				lastUrl = url;
				handled = true;
			} else {

				final Uri uri = Uri.parse(url);

				handled = handleUrl(view, uri);
			}

			return handled;
		}

		/**
		 * Builds the intent through IntentUtils.createIntent using the original scheme. Any
		 * exception, not just a missing activity, produces the no-app toast and a false result.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme){
			boolean handled = false;
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				handled = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}
		
		/**
		 * Same pattern as launchIntentForUri but with an explicit action. An errorStringId of 0
		 * suppresses the toast, so failures stay silent.
		 */
		private boolean startActivityForAction(String action, Uri uri, int errorStringId){
			boolean handled = false;
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				handled = true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
			}
			return handled;
		}

		/**
		 * Returns true when the URL was dealt with outside the WebView (or deliberately dropped)
		 * and false when the WebView should load it itself. Branch order matters: the special
		 * schemes are checked before externalOpenEnabled, so tel, mailto, geo, market and
		 * vnd.youtube always go to other apps. The asset and about:blank branches below are
		 * reached only while externalOpenEnabled is false.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			boolean handled = true;
			final String scheme = uri.getScheme();
			String url = uri.toString();
			if (UrlChecks.isAndromoUri(uri)) {
				// Andromo-served URI, open in app
				if (!IntentUtils.openAndromoUri(Html85214.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
			} else if ("tel".equals(scheme)){
				// open dialer
				Uri number = UrlChecks.toDialUri(uri);
				Uri telUri = IntentBuilder.buildUri(number, 5432);
				startActivityForAction(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
			} else if ((externalOpenEnabled==false) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// send SMS
				Uri smsUri = IntentBuilder.buildUri(uri, 5432);
				launchIntentForUri(smsUri, scheme);
			} else if ("mailto".equals(scheme)){
				// open email client
				Uri emailUri = IntentBuilder.buildUri(uri, 5418);
				startActivityForAction(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)){
				// open maps
				Uri mapUri = IntentBuilder.buildUri(uri, 5418);
				startActivityForAction(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				// attempt to open using a play store app
				Uri marketUri = IntentBuilder.buildUri(uri, 5432);
				startActivityForAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				// attempt to open using a YouTube app
				Uri youTubeUri = IntentBuilder.buildUri(uri, 5383);
				startActivityForAction(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
			} else if (externalOpenEnabled) {
				Uri fallbackUri = null;
				String fallbackUrl = null;
				// An exception anywhere in the conversion or launch is caught below. The toast
				// then names the local URI, the converted fallback if one was produced, or the
				// original URI.
				try {
					if (!UrlChecks.isLocalUri(uri)) {
						fallbackUri = IntentBuilder.toExternalUri(uri);
						fallbackUrl = fallbackUri.toString();
						try {
							IntentUtils.openInBrowser(view.getContext(), fallbackUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = fallbackUrl;
					} else {
						// Local URIs stay inside the WebView even when external opening is
						// enabled.
						handled = false;
						lastUrl = url;
					}
				} catch (Exception ignored) {
					if (UrlChecks.isLocalUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (fallbackUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)){
				handled = false; // just let it open in the WebView
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// re-handle the previous URL if it used a scheme opened outside the WebView
				boolean isOtherScheme = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null){
					final String lastScheme = lastUri.getScheme();
					if ("andromo".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme) 
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)){
						isOtherScheme = true;
					}
				}
				if (isOtherScheme){
					// The recursive call runs the scheme branch for lastUri again. Its return
					// value is ignored, and this call still returns true.
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);	// load the previous URL back into the WebView
				}
			} else {
				handled = false;
				lastUrl = url;
			}
			return handled;
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection, and ignores the call
	 * if the method is missing or inaccessible. Exceptions thrown inside the method are swallowed
	 * as well.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
			Method m = null;
			try {
				m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@SuppressWarnings( "deprecation" )
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Html85214_activity_title);

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Puts web SQL databases under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			webView.getSettings().setMixedContentMode( android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			// Enable third-party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom stays usable by pinch while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
				
		// Downloads are offered to any app that can view the URL with its MIME type. If none
		// exists, the URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {

	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) {
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setDataAndType(Uri.parse(url), mimetype);
				try{
					startActivity(intent);				
				} catch (ActivityNotFoundException e){
					IntentUtils.openInBrowser(webView.getContext(), url);
				}
	        }
	    });
		
		String requestedPage = "";

		Intent intent = getIntent();
		if (intent != null) {
			requestedPage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
		}

		if ((requestedPage != null) && ! requestedPage.equals("")){
			String url = "file:///android_asset/Html85214" + requestedPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null){
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html85214_webview_content));
		}
		
		findViewById(R.id.contentAdLayout);
				
		int contentAdLocation = AdConstants.AdConfig.value;
		// Initialize the ad library
		AdInitializer.initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be created after a page has started loading. Re-expanding refreshItem here
        // keeps the indicator in step with pageLoading.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading){
			startRefreshing();
		}
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Check if the key event was the Back button and if there's history
		boolean handled = false;
		// Back steps through the WebView history first and is passed to the activity only when
		// there is no page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		if (! handled){
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
            	// Reloads the current page, which fires onPageStarted again and shows the refresh
            	// indicator.
            	if (webView != null){
            		webView.reload();
            	}
                break;
            default:
            	result = super.onOptionsItemSelected(item);
                break;
        }
		return result;
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through the reflective helper, then stops cookie syncing until
		// onResume restarts it.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// An empty result array, as from an interrupted request, counts as a denial.
					// Otherwise every entry must be granted: {GRANTED, DENIED} gives false.
					boolean permissionGranted = grantResults.length > 0;
					for (int grantResult : grantResults) {
						permissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
					// Clearing the pending fields means a later result with code 1 and nothing
					// pending falls through to the default handling.
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// no pending geolocation request: fall through to the default handling
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history so that onCreate can restore it, but only when the new intent
		// carries no page extra.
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

	@Override
	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

	@SuppressWarnings("deprecation")
	@Override
	protected boolean isParentReachable(){
		// Delegates to the shared static AndromoHelper, passing "material" as its second argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Expands the refresh item's action view to show loading. Before the menu exists, refreshItem
	 * is null and nothing happens until onCreateOptionsMenu.
	 */
	protected final void startRefreshing() {
		if (refreshItem!=null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html85214_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
