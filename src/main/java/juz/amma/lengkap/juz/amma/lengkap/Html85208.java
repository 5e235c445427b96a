/*
 * Shows bundled or configured pages in a WebView, routes tapped links by scheme either to other
 * apps or back into the view, and asks for location permission when a page requests geolocation.
 * onCreate configures the WebView, attaches ChromeClient and PageClient, and picks the first page
 * from the intent extra, the saved state or a string resource. PageClient records lastUrl on each
 * routed link so that a later about:blank navigation can replay or reload it. A geolocation prompt
 * parks its callback and origin in shared fields, which the dialog listeners or
 * onRequestPermissionsResult answer. Page start and finish toggle pageLoading and the refresh
 * item's expanded action view, which serves as the loading indicator.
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

import juz.amma.lengkap.juz.amma.lengkap.AdConstants.AdConfig;

@SuppressWarnings("All")
public class Html85208 extends AndromoActivity {

	/**
	 * Shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.AndromoHelper navigationHelper = new AndromoActivity.AndromoHelper();
	
	WebView webView;

	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	int initialValue = -1;

	private int savedIndex = -1;
	/**
	 * When true, ordinary links leave the app through the browser, and sms/smsto links skip their
	 * own branch and take the browser route too.
	 */
	private boolean externalBrowserMode = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu built mid-load can show the
	 * indicator at once.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, every page location request is denied at once and the WebView setting is not
	 * switched on in onCreate.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Pending geolocation request, kept from the prompt until a dialog button, a cancel or the
	 * permission result answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Both permissions are requested together with request code 1, which
	 * onRequestPermissionsResult matches as case 0x01.
	 */
	private static String[] locationPermissions = new String[] {
		"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate, e.g. a 5 MB estimate gives a 10 MB quota.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			//If we have the runtime permission, then it's a very simple thing to just allow and be done with it
			boolean permissionGranted = (ContextCompat.checkSelfPermission(Html85208.this, "android.permission.ACCESS_FINE_LOCATION")
					== PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html85208.this, "android.permission.ACCESS_COARSE_LOCATION")
					== PackageManager.PERMISSION_GRANTED);
			if (permissionGranted) {
				// The last argument false keeps WebView from retaining the answer, so the next
				// request runs this check again.
				callback.invoke(origin, true, false);
				return;
			}

			//So we don't have the permission we need. If a rationale should be shown, show it first;
			//otherwise just request the permission.
			geoCallback = callback;
			// Stored so the dialog listeners and onRequestPermissionsResult can answer the page
			// later.
			geoOrigin = origin;
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html85208.this, "android.permission.ACCESS_FINE_LOCATION")
				|| ActivityCompat.shouldShowRequestPermissionRationale(Html85208.this, "android.permission.ACCESS_COARSE_LOCATION")) {
				//Time to show the request.
				String message = getString(R.string.location_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel denies straight away; OK starts the system request, whose outcome
						// arrives in onRequestPermissionsResult; any other button is ignored.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								//Call the actual request
								ActivityCompat.requestPermissions(Html85208.this, locationPermissions, 1);
								break;
							default:
								break;
						}
					}
				};
				// Dismissing the dialog with back or an outside tap also denies, so the page gets
				// an answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};

				new android.support.v7.app.AlertDialog.Builder(Html85208.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setNegativeButton(android.R.string.cancel, clickListener)
					.setOnCancelListener(cancelListener)
					.create()
					.show();

			} else {
				//Actually request the permission.
				ActivityCompat.requestPermissions(Html85208.this, locationPermissions, 1);
			}
		}
	}

	/**
	 * WebViewClient subclass that hands special links to other apps and keeps the rest in this WebView
	 */
	private final class PageClient extends WebViewClient  {
		
		/**
		 * Records the URI in lastUrl before trying, so an about:blank replay can retry it; returns
		 * true once the activity starts; any exception shows the given message unless errorMsgId
		 * is 0.
		 */
		private boolean launchIntent(String action, Uri intentUri, int errorMsgId) {
			lastUrl = intentUri.toString();
			try {
				Intent intent = new Intent(action, intentUri);
				startActivity(intent);
				return true;				
			}
			catch (Exception ex) {
				if (errorMsgId != 0)
					Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		
		String lastUrl = "";


		/**
		 * Lets IntentUtils build the intent for the scheme; any failure shows a fixed no-app
		 * message and returns false.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			//Find the targetIntent
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Returns true when the WebView must not load the URI itself. Checks run in order: Andromo
		 * URIs, tel, sms/smsto (only outside external mode), mailto, geo, market, vnd.youtube,
		 * then external-browser mode, the asset webkit URL, about:blank, and last everything else,
		 * which loads in place.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
				
			String scheme = uri.getScheme();
			String rawUrl = uri.toString();

			// A failed open only shows a message; the URI is still recorded below.
			if (UrlChecks.isAndromoUri(uri)) {
				if (!IntentUtils.openAndromoUri(Html85208.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				// Recorded whether or not opening the link succeeded.
				lastUrl = uri.toString();

			} else if ("tel".equals(scheme)) {
				// UrlChecks turns the tel URI into a dial URI, and ACTION_DIAL opens the dialer
				// with the number without placing the call.
				launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UrlChecks.toDialUri(uri), 5432),
						R.string.dialer_not_available);
			} else if (!externalBrowserMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentBuilder.buildUri(uri, 5432), scheme);
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, 
					IntentBuilder.buildUri(uri, 5383),
					R.string.no_app_found_to_open_url);
			} else if (externalBrowserMode) {	
				// In external mode local URIs stay in the WebView and all others go to the
				// browser.
				boolean donotLaunch = false;
				Uri targetUri = null;
				String targetUrl = null;
				try {					
					if (UrlChecks.isLocalUri(uri)) {
						lastUrl = rawUrl;
						donotLaunch = true;								
					} else {
						targetUri = IntentBuilder.toExternalUri(uri);
						targetUrl = targetUri.toString();
						
						// A missing browser is handled here so lastUrl still becomes the converted
						// URL; other exceptions reach the outer catch.
						try {
							IntentUtils.openInBrowser(view.getContext(), targetUrl);
						} catch (ActivityNotFoundException anfEx) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = targetUrl;
					} 				
				}
				catch (Exception ex) {
					// The message names the local URI, the converted target if one was computed,
					// or else the raw URI, and lastUrl follows the same choice.
					if (UrlChecks.isLocalUri(uri)) {
						String msg = UrlChecks.formatForDisplay(UrlChecks.getDisplayUrl(uri));
						String errorMsg = getString(R.string.failed_to_open_url, msg); 
						Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
						lastUrl = rawUrl;
					} else if (targetUri != null) {
						String errorMsg = getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(targetUri)); 
						Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
					} else {
						String errorMsg = getString(R.string.failed_to_open_url, UrlChecks.getDisplayUrl(uri)); 
						Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
						lastUrl = rawUrl;
					}
				}
				
				// False only for local URIs, letting the WebView load them.
				return !donotLaunch;
			} 
			
			else if ("file:///android_asset/webkit/".equals(rawUrl)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(rawUrl)) {
				
				// Example: after a mailto link, lastUrl holds that mailto URI, so about:blank
				// re-runs handleUrl on it and the mail app opens again; otherwise lastUrl is
				// loaded into the view in place of the blank page.
				Uri lastUri = Uri.parse(lastUrl);
				boolean redirectToLastUrl = false;
				
				if (lastUri != null) {
					String lastUrlScheme = lastUri.getScheme();
					// Links that were handed to other apps are handled again instead of being loaded here
					redirectToLastUrl = "andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme)
						|| "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme)
						|| "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme)
						|| "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme);
				}
								
				if (redirectToLastUrl) {					
					handleUrl(view, lastUri);					
				}
				else
					view.loadUrl(lastUrl);
				
				 return true;
			}
			else {
				// Plain links are recorded and left for the WebView to load.
				lastUrl = rawUrl;
				return false;
			}
			// Reached by the hand-off branches, so the WebView never loads those schemes itself.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and collapses the indicator, then flushes cookies to
			// storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			startRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * API 24 and later call this overload; older devices use the String version below.
		 */
		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is swallowed and loads nothing.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);							
		}		

	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing, inaccessible or throws, the call quietly does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		
		if (webView == null)
			return;
		
		try {
			Method m;
			m = WebView.class.getMethod(methodName);
			m.invoke(webView);
		} catch (NoSuchMethodException e) {
			// Method not available; ignore.
		} catch (IllegalAccessException e) {
			// Method not accessible; ignore.
		} catch (InvocationTargetException e) {
			// Method failed; ignore.
		}
	}

	/**
	 * Expanding the refresh item's action view shows loading; onPageFinished collapses it.
	 */
	protected final void startRefreshing() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html85208_activity_title);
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
		// Parent activity classes come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared helper with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//region ======= Back Handling =================================================================================================

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//endregion

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Html85208_activity_title);
		// The instance must exist before onPageFinished, onPause and onResume call getInstance.
		CookieSyncManager.createInstance(this);
		
		//Get the webview
		webView = (WebView)findViewById(R.id.webView1); 
		
		//Set up for use.
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(this.new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Databases go under this app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed content runs in compatibility mode and third-party cookies are
		// accepted.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Plugins are switched on only above ECLAIR_MR1.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		// One flag drives zoom, overview and wide viewport together; on-screen zoom buttons stay
		// hidden, leaving pinch zoom.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to any app that views the MIME type; if none exists, the URL opens in the
		// browser.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent,
		                                    String contentDisposition, String mimetype,
		                                    long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try { 
		        	startActivity(intent);
		        }
		        catch (ActivityNotFoundException anfEx) {
		        	IntentUtils.openInBrowser(webView.getContext(), url);
		        }
		    }
		 });

		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("juz.amma.lengkap.juz.amma.lengkap.NAVIGATION_PAGE");
		}

		if (navPage != null && !navPage.equals("")){
			String url = "file:///android_asset/Html85208" + navPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html85208_webview_content));
		}

		findViewById(R.id.contentAdLayout);

		int adConfigValue = AdConfig.value;

		AdInitializer.initialize();


	}
		
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu can be built after onPageStarted, so the indicator is restored from
		// pageLoading.
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshing();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back walks the WebView history first and passes to the default handling only when there
		// is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;

	}

	//handle menu option selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
	    switch (item.getItemId()) {
	        // Returns true even when there is no WebView to reload.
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
	protected void onPause() {
		super.onPause();
		// WebView pause and cookie sync stop here; onResume restarts both in the same order.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access counts as granted only if results are non-empty and every entry is granted, e.g.
		// fine granted with coarse denied gives false; an empty result, as from an interrupted
		// request, denies.
		switch (requestCode) {
			case 0x01: {
				if (geoCallback != null && geoOrigin != null) {
					boolean accessGranted = false;
					if (grantResults.length > 0) {
						accessGranted = true;
						for (int result : grantResults) {
							if (result != PackageManager.PERMISSION_GRANTED) {
								accessGranted = false;
								break;
							}
						}
					}

					// The pending fields are cleared after answering, so a later result with no
					// pending request falls through to the default handling.
					geoCallback.invoke(geoOrigin, accessGranted, false);
					geoCallback = null;
					geoOrigin = null;
					break;
				}
				// No pending geolocation request: fall through to the default handling
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history into the bundle; onCreate restores it only when no navigation
		// page was passed.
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
		// The layout must contain webView1, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}	

}
