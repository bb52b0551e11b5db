/*
 * Shows one content entry in a WebView and wraps it with rating, sharing and bookmark controls.
 * onCreate sets up the WebView and its clients, then picks one of three sources from the intent: a
 * map item drawn as an inline map page, a content item loaded through the resource manager and
 * rendered by initData, or a plain URL. Link clicks go to app actions first, then redirect
 * prefixes, external players and document downloads. When the intent asks for HTML location,
 * device fixes are pushed into the page by JavaScript, but only after a page has finished loading.
 * contentItem and tempDetails are filled once an entry loads, and onClick reads both.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.MapItem;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives location updates for itself, registered in onCreate only when
 * "isHtmlActiveLocation" is set and removed in onDestroy under the same flag.
 */
public class EntryViewActivity extends BaseAppActivity implements LocationListener {
	public static final String IS_MAP = "isMap";
	private static final String TAG = "EntryViewActivity";
	public static final String SESSION_ID_PARAM = "sessionId";
	public static final String ENTRY_ID_PARAM = "entryId";
	public static final String ENTRY_URL = "url";
	/**
	 * File endings, matched on the last path segment, that are handed to an external viewer
	 * instead of being loaded in the WebView.
	 */
	public static final String[] IGNORED_URLS = { ".mp3", ".mp4", ".avi",
			".wmv", ".mov" };
	/**
	 * File endings that are downloaded through openDocument and opened from the saved copy.
	 */
	public static final String[] DOCUMENT_URLS = { ".pdf" };
	/**
	 * Host endings that make the activity hand the URL to an external viewer and close;
	 * "m.youtube.com" matches through endsWith.
	 */
	public static final String[] IGNORED_HOSTS = { "youtube.com" };
	private ContentItem contentItem;
	/**
	 * HTML last given to the WebView by initData; it is reloaded when a page starting with "dfmp"
	 * is blocked, and it becomes the body of the email share.
	 */
	private String tempDetails = "";
	/**
	 * Set when the "dfmp" alert has just been shown, and cleared by the next page start that does
	 * not begin with "dfmp".
	 */
	private boolean isGameAlertDisplayed = false;
	private boolean isActiveHtmlLocation = false;
	private PopupWindow sharePopup;
	/**
	 * False from onPageStarted until onPageFinished; onLocationChanged checks it so JavaScript is
	 * never sent to a page that is still loading.
	 */
	private boolean isPageLoadFinished = false;
	private WebView contentView = null;

	/**
	 * Latest fix, taken first from the provider's last known location and then from
	 * onLocationChanged; it stays null until a fix exists.
	 */
	private Location lastKnownLocation = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.entry_view);

		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}

		contentView = (WebView) findViewById(R.id.contentWebView);
		// The app's own agent token is appended to the WebView default with a ";" separator, and
		// onPageStarted restores this value after swapping it for some hosts.
		String correctAgentString = contentView.getSettings().getUserAgentString()
				+ ";" + App.userAgent;

		contentView.getSettings().setUserAgentString(correctAgentString);
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.setWebChromeClient(new WebChromeClient() {

		});
		// File access stays on so offline resources can be served, while JELLY_BEAN and later
		// forbid file-URL pages from reaching other files or other origins.
		contentView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			contentView.getSettings().setAllowFileAccessFromFileURLs(false);
			contentView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		contentView.getSettings().setLoadsImagesAutomatically(true);

		// Is HTML Active Location
		isActiveHtmlLocation = this.getIntent().getBooleanExtra("isHtmlActiveLocation", false);

		// Picks the best enabled provider for fine, low-power fixes; with no provider enabled,
		// getBestProvider returns null and no updates are requested.
		if (isActiveHtmlLocation) {
			LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				lastKnownLocation = locationManager.getLastKnownLocation(provider);
				// Updates come at most every 60000 ms and after at least 1 m of movement.
				locationManager.requestLocationUpdates(provider, 60000, 1, this);
			}
		}

		contentView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				if (url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				// 23 is the length of "//inbrowserurlredirect/", so the same cut keeps only the
				// target that follows the marker.
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}
				super.onLoadResource(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// While offline, each request is answered from a local file resolved by
				// Utils.getResourceFile. A missing file gets an empty text/plain response, so the
				// WebView still gets an answer but no content.
				if (BaseAppHelper.getResourceManager().isOffline()) {
					WebResourceResponse response;
					try {
						File f = Utils.getResourceFile(EntryViewActivity.this, url);
						FileInputStream fi;

						fi = new FileInputStream(f);
						response = new WebResourceResponse("*/*", "base64", fi);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						String empty = "";
						ByteArrayInputStream data = new ByteArrayInputStream(empty.getBytes());
						response = new WebResourceResponse("text/plain", "UTF-8", data);
					}

					return response;
				} else {
					return super.shouldInterceptRequest(view, url);
				}
			}

			public void onPageFinished(WebView view, String url) {
				// The URL loses its redirect marker the same way onLoadResource does, before the
				// base class sees it.
				String newUrl = url;
				if (newUrl.toLowerCase().contains("//redirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//redirect/") + 11);
				}

				if (newUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}

				url = newUrl;

				isPageLoadFinished = true;

				// The page has finished loading at this point, so any stored fix can be sent to
				// it.
				updateLocation();

				super.onPageFinished(view, url);

				// Ends the loading indicator started in onPageStarted or onCreate; any failure
				// here is swallowed so the page still shows.
				try {
					finishLoading();
				} catch (Exception ignored) {
				}
			}

			@Override
			@TargetApi(Build.VERSION_CODES.FROYO)
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Every page with a certificate error is cancelled; nothing is ever loaded past an
				// SSL error.
				handler.cancel();
			}

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg,
					Message continueMsg) {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public void onPageStarted(WebView view, String urlToLoad, Bitmap favicon) {
				try {
					// The loading indicator starts for every navigation, including reloads of
					// inline data.
					startLoading();
				} catch (Exception ignored) {
				}
				isPageLoadFinished = false;

				String newUrl = urlToLoad;

				if (newUrl.toLowerCase().contains("//redirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				if (newUrl.toLowerCase().contains("//inbrowserurlredirect/")) {
					newUrl = newUrl.substring(newUrl.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}
				urlToLoad = newUrl;

				// A "dfmp" address cannot be opened here, so the last rendered HTML is reloaded
				// and an alert is shown. The flag stops a second alert when the next page start
				// also begins with "dfmp".
				if (urlToLoad.toLowerCase().startsWith("dfmp") && !isGameAlertDisplayed) {
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);
					isGameAlertDisplayed = true;

					AlertDialog.Builder builder = new AlertDialog.Builder(EntryViewActivity.this);
					builder.setMessage(R.string.game_not_available)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					isGameAlertDisplayed = false;

					// An address with no host, such as inline data, skips the host check.
					Uri uri = Uri.parse(urlToLoad);
					String host = uri.getHost();
					if (host != null) {
						for (String ignoredHost : EntryViewActivity.IGNORED_HOSTS) {
							if (host.endsWith(ignoredHost)) {
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								finish();
								return;
							}
						}
					}

					// mobile.twitter.com is opened with the short agent "mvl". Every other address
					// gets the combined agent back, so the swap holds only while that site is
					// shown.
					if (urlToLoad.startsWith("http://mobile.twitter.com") || urlToLoad.startsWith("https://mobile.twitter.com")) {
						contentView.getSettings().setUserAgentString("mvl");
					} else {
						contentView.getSettings().setUserAgentString(correctAgentString);
					}

					super.onPageStarted(view, urlToLoad, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView wView, String urlToLoad) {
				// App actions take priority. If the helper handles the link, it is never loaded.
				// When no entry was loaded (a plain URL or a map item), no content id is passed.
				boolean actionDone = getBaseAppActivityHelper().doAction(null,
						contentItem != null ? contentItem.getContentHeader().getCid() : null, urlToLoad);
				if (actionDone) {
					return true;
				}

				// Both redirect markers load only the target after the marker, with the language
				// and agent headers also sent by the initial loads.
				if (urlToLoad.toLowerCase().contains("//redirect/")) {
					String newUrl = urlToLoad.substring(urlToLoad.toLowerCase().lastIndexOf("//redirect/") + 11);
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
					extraHeaders.put("x-bally-useragent", App.userAgent);
					wView.loadUrl(newUrl, extraHeaders);
					return true;
				} else if (urlToLoad.toLowerCase().contains("//inbrowserurlredirect/")) {
					String newUrl = urlToLoad.substring(urlToLoad.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
					extraHeaders.put("x-bally-useragent", App.userAgent);
					wView.loadUrl(newUrl, extraHeaders);
					return true;
				}

				Uri uri = Uri.parse(urlToLoad);

				if (urlToLoad.contains("vnd.youtube")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;
				}

				// A URL with no path gives a null last segment, so neither ending list is checked
				// and the WebView loads it.
				String fileName = uri.getLastPathSegment();
				if (fileName != null) {
					for (String urlPostfix : EntryViewActivity.IGNORED_URLS) {
						// Endings are matched case-sensitively, so "clip.mp4" opens externally
						// while "clip.MP4" falls through.
						if (fileName.endsWith(urlPostfix)) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							return true;
						}
					}

					for (String urlPostfix : EntryViewActivity.DOCUMENT_URLS) {
						if (fileName.endsWith(urlPostfix)) {
							openDocument(urlToLoad, false);
							return true;
						}
					}
				}

				return false;
			}
		});

		// Every toolbar and share-popup button shares this activity as its listener, and onClick
		// tells them apart by view id.
		findViewById(R.id.rateButton).setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		findViewById(R.id.removeBookmarkButton).setOnClickListener(this);

		View popupView = getLayoutInflater().inflate(R.layout.share_popup, null, false);
		sharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that, together with outside-touchable, a touch outside
		// the popup dismisses it.
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setOutsideTouchable(true);

		popupView.findViewById(R.id.toEmail).setOnClickListener(this);
		popupView.findViewById(R.id.toTwitter).setOnClickListener(this);
		popupView.findViewById(R.id.toFacebook).setOnClickListener(this);

		// An entry id takes priority over a plain URL. With neither extra, the WebView stays
		// empty.
		final String entryId = getIntent().getStringExtra(EntryViewActivity.ENTRY_ID_PARAM);
		if (entryId != null) {
			try {
				startLoading();
				String sessionId = getSessionId(false);
				boolean isMap = getIntent().getBooleanExtra(EntryViewActivity.IS_MAP, false);
				// A map item has no HTML of its own; a page using the Google Maps JavaScript API,
				// centred on the header's latitude and longitude at zoom 18, is built and loaded
				// inline. The loading indicator ends in onPageFinished once that page completes.
				if (isMap) {
					BaseAppHelper.getResourceManager().getMapItem(sessionId, entryId,
							new XmlResourceLoadedCallback<MapItem>() {
						@Override
						public void xmlResourceLoaded(MapItem resource) {
							if (resource != null) {
								double lat = resource.getContentHeader().getLatitude();
								double lng = resource.getContentHeader().getLongitude();
								String mapScript = "<!DOCTYPE html> " +
										"<html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' /> " +
										" <style type='text/css'>    html { height: 100% } " +
										"  body { height: 100%; margin: 0; padding: 0 }  " +
										" #map_canvas { height: 100% } </style> " +
										"<script type='text/javascript'  "+ 
										" src='https://maps.googleapis.com/maps/api/js?sensor=true'> </script> " +
										"<script type='text/javascript'>   function initialize() {    var mapOptions = {   " +
										"   center: new google.maps.LatLng(" + lat + "," + lng +")," +
										 "      zoom: 18, " +
										 "     mapTypeId: google.maps.MapTypeId.ROADMAP    };  " +
										  "  var map = new google.maps.Map(document.getElementById('map_canvas'),   " +
										  "     mapOptions);  }</script></head><body onload='initialize()'> " +
										  "<div id='map_canvas' style='width:100%; height:100%'></div></body></html>";
								Map<String, String> extraHeaders = new HashMap<String, String>();
								extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
								extraHeaders.put("x-bally-useragent", App.userAgent);
								WebView webView = (WebView) findViewById(R.id.contentWebView);
								webView.getSettings().setJavaScriptEnabled(true);
								webView.setVisibility(View.VISIBLE);
								webView.loadDataWithBaseURL(null, mapScript, "text/html", "UTF-8", null);
							}
						}
					});
				} else {
					BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId,
							new XmlResourceLoadedCallback<ContentItem>() {
						@Override
						public void xmlResourceLoaded(ContentItem resource) {
							// contentItem is assigned before initData is posted to the UI thread,
							// so initData and later clicks see the loaded item. A null resource
							// leads initData to its empty-state branch.
							contentItem = resource;
							Utils.disableThreadPolicy();

							runOnUiThread(new Runnable() {
								public void run() {
									initData();
								}
							});
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "onCreate", e);
				Utils.sendExceptionToDeveloper(this, e);

				// A failure before any load starts would leave the indicator running, so it is
				// ended here.
				finishLoading();
			}
		} else {
			String urlToOpen = getIntent().getStringExtra(EntryViewActivity.ENTRY_URL);
			if (urlToOpen != null) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				extraHeaders.put("x-bally-useragent", App.userAgent);
				// Loaded with the same language and agent headers used by the redirect handling.
				contentView.loadUrl(urlToOpen, extraHeaders);
			}
		}
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		// Styling failures are only logged, so the activity still opens with default looks.
		try {
			initBaseUI(applicationConfiguration);

			LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
			actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			AppRater.viewContent(this, applicationConfiguration);
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}

	protected void onResume() {
		// Facebook app-event activation runs only when a Facebook app id is configured.
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Updates are removed only in the case that onCreate registered them.
		if (isActiveHtmlLocation) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}

		WebView webView = (WebView) findViewById(R.id.contentWebView);
		String correctAgentString = webView.getSettings().getUserAgentString()
				+ ";" + App.userAgent;

		webView.getSettings().setUserAgentString(correctAgentString);
		if (webView != null) {
			// Loading empty data clears the page before the layout's drawables are unbound.
			webView.loadData("", "text/html", "utf-8");
		}

		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}

	/**
	 * Calls the page's locationUpdateFunction with latitude, longitude, altitude, accuracy twice
	 * and a fixed 10000, for example
	 * "javascript:locationUpdateFunction(52.1,4.3,0.0,12.0,12.0,10000)". It sends nothing unless
	 * HTML location is on and a fix exists.
	 */
	private void updateLocation() {
		if (isActiveHtmlLocation && lastKnownLocation != null) {
			double latitude = lastKnownLocation.getLatitude();
			double longitude = lastKnownLocation.getLongitude();
			float accuracy = lastKnownLocation.getAccuracy();
			double altitude = lastKnownLocation.getAltitude();
			long timestamp = 10000;
			contentView.loadUrl("javascript:locationUpdateFunction(" +
					latitude + "," + longitude + "," + altitude + "," + accuracy + "," + accuracy + "," + timestamp + ")");
		}
	}

	/**
	 * Renders contentItem by its data type and sets up the toolbar that matches its header flags;
	 * it runs on the UI thread after the content callback.
	 */
	private void initData() {
		WebView webView = (WebView) findViewById(R.id.contentWebView);
		// With no item, the WebView and toolbar are hidden and the empty view is styled from the
		// table colours and fonts of the configuration.
		if (contentItem == null) {
			webView.setVisibility(View.GONE);
			findViewById(R.id.actionsContainer).setVisibility(View.GONE);

			TextView emptyView = (TextView) findViewById(R.id.empty);
			emptyView.setVisibility(View.VISIBLE);

			ApplicationConfiguration ac = getApplicationConfiguration();

			if (ac == null) {
				// The configuration is requested again with a forced flag, and the result is
				// used below.
				ac = getApplicationConfiguration(true);
			}

			emptyView.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor()));

			emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

			Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
			if (tf != null) {
				emptyView.setTypeface(tf);
			}

			// A font size of 0.0 means none is configured, so the view keeps its default size.
			if (ac.getTableCellPrimaryFontPoints() != 0.0) {
				emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
			}

			finishLoading();

			// Runs the empty-state setup one more time: the first call raises trialCount from 0 to
			// 1, and the nested call, seeing 1, stops. A later successful load resets it to 0.
			if (trialCount == 0) {
				trialCount++;
				initData();
			}
		} else {
			trialCount = 0;

			String detail = contentItem.getContentDetail();
			// A "Document" entry is downloaded and opened outside, and this activity then closes;
			// an "Image" entry's detail is loaded as a URL; any other type is treated as HTML.
			if ("Document".equals(contentItem.getContentHeader().getContentDataType())) {
				openDocument(detail, true);
			} else if ("Image".equals(contentItem.getContentHeader().getContentDataType())) {
				Map<String, String> extraHeaders = new HashMap<String, String>();
				extraHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				extraHeaders.put("x-bally-useragent", App.userAgent);
				webView.loadUrl(detail, extraHeaders);
			} else {
				// The page's own viewport meta tag is cut out, up to and including its ">". A tag
				// at index 0 is kept because the test is > 0.
				int mvInd = detail.indexOf("<meta name=\"viewport\"");
				if (mvInd > 0) {
					int endInd = detail.indexOf(">", mvInd);
					detail = detail.substring(0, mvInd) + detail.substring(endInd + 1);
				}

				// On Android versions below 8, object tags are swapped for tappable poster links
				// by handleVideoTags.
				if (Utils.getAndroidVersion() < 8) {
					detail = EntryViewActivity.handleVideoTags(this, detail);
				}

				if (Utils.getAndroidVersion() > 5) {
					try {
						// setScrollbarFadingEnabled is looked up by reflection; any failure is
						// ignored and only scrollbar fading is lost.
						Method m = WebView.class.getMethod("setScrollbarFadingEnabled", Boolean.TYPE);
						m.invoke(webView, true);
					} catch (Exception e) {
					}
				}

				if (webView != null) {
					detail = detail.replaceAll("\\'www.", "\\'http://www.");
					detail = detail.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");
					webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					webView.setMapTrackballToArrowKeys(false);
					webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);

					// Loading is ended here as well as in onPageFinished, so the indicator stops
					// even before the page completes.
					finishLoading();

					if (contentItem.getContentHeader().isForZoom()) {
						webView.getSettings().setSupportZoom(true);
						webView.getSettings().setBuiltInZoomControls(true);
					} else {
						webView.getSettings().setSupportZoom(false);
					}
				}
				// Kept after every rewrite above, so email sharing and the "dfmp" fallback use the
				// same HTML that was loaded.
				tempDetails = detail;
				try {
					ApplicationConfiguration appConfig = getApplicationConfiguration();
					ContentToolBar contentToolBar = appConfig.getContentToolBar();
					// True when any of email, Facebook or Twitter sharing is allowed by the
					// header.
					boolean isShowEnabled = contentItem.getContentHeader().isForTellFriend()
							|| contentItem.getContentHeader().isForFacebook() 
							|| contentItem.getContentHeader().isForTwitter();

					boolean isRateEnabled = false;
					boolean isBookmarkEnabled = false;
					boolean isToolbarVisible = false;

					if (contentItem.getContentHeader().isForBookmark() ||
							contentItem.getContentHeader().isForRating() || isShowEnabled) {
						isToolbarVisible = true;
					} 
					
					// With no bookmark, rating or share flag, the toolbar is hidden and the
					// WebView is given the full parent size.
					if (!isToolbarVisible) {
						findViewById(R.id.actionsContainer).setVisibility(View.GONE);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
								 RelativeLayout.LayoutParams.MATCH_PARENT);
						webView.setLayoutParams(lp);
					}

					// Without a configured content toolbar, the layout's fixed buttons are used:
					// each gets 10 dp padding and is shown or hidden by the header flags.
					if ((contentToolBar == null) && isToolbarVisible) {
						LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setPadding(Utils.fromDipToPixels(this, 10), 0, 0, 0);
						actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(getApplicationConfiguration()));

						if (contentItem.getContentHeader().isForBookmark()) {
							boolean bookmarked = BookmarkManager.getInstance(this)
									.isBookmarked(contentItem.getContentHeader().getCid());
							findViewById(R.id.setBookmarkButton).setVisibility(bookmarked ? View.GONE
									: View.VISIBLE);
							findViewById(R.id.removeBookmarkButton).setVisibility(bookmarked ? View.VISIBLE
									: View.GONE);
							isBookmarkEnabled = true;
						} else {
							findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
							findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
						}
						
						findViewById(R.id.setBookmarkButton).setPadding(
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10),
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						findViewById(R.id.removeBookmarkButton).setPadding(
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10),
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						
						findViewById(R.id.rateButton).setPadding(
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10),
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));
						
						findViewById(R.id.rateButton).setVisibility(
								contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);
						isRateEnabled = contentItem.getContentHeader().isForRating();

						isShowEnabled = contentItem.getContentHeader().isForTellFriend()
								|| contentItem.getContentHeader().isForFacebook()
								|| contentItem.getContentHeader().isForTwitter();

						findViewById(R.id.shareButton).setVisibility(isShowEnabled ? View.VISIBLE : View.GONE);
						findViewById(R.id.shareButton).setPadding(
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10),
								Utils.fromDipToPixels(this, 10), Utils.fromDipToPixels(this, 10));

						sharePopup.getContentView().findViewById(R.id.toEmail)
								.setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toFacebook)
								.setVisibility(contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
						sharePopup.getContentView().findViewById(R.id.toTwitter)
								.setVisibility(contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);
						
						// An empty sharing-link URL hides both Facebook and Twitter, since their
						// posts carry that link; an empty consumer key or app id hides only its
						// own network.
						if (getApplicationConfiguration().getSharingLinkServiceURL().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toFacebook)
									.setVisibility(View.GONE);
							sharePopup.getContentView().findViewById(R.id.toTwitter)
									.setVisibility(View.GONE);
						}

						if (getApplicationConfiguration().getTwitterConsumerKey().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toTwitter)
									.setVisibility(View.GONE);
						}

						if (getApplicationConfiguration().getFacebookAppId().equals("")) {
							sharePopup.getContentView().findViewById(R.id.toFacebook)
									.setVisibility(View.GONE);
						}
						
						// If every header flag turned out false, the toolbar is hidden and the
						// WebView fills the parent.
						if (!isRateEnabled && !isShowEnabled && !isBookmarkEnabled) {
							findViewById(R.id.actionsContainer).setVisibility(View.GONE);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
									 RelativeLayout.LayoutParams.MATCH_PARENT);
							webView.setLayoutParams(lp);
						}
					}
					
					// A configured toolbar uses its own opacity and adds one image button per
					// listed button, each followed by a 20 by 1 spacer.
					if ((contentToolBar != null) && isToolbarVisible) {
						LinearLayout actionsContainer = (LinearLayout) findViewById(R.id.actionsContainer);
						actionsContainer.setVisibility(View.VISIBLE);
						actionsContainer.setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(), contentToolBar.getOpacity()));

						// The inline rating bar replaces the rate button, and onClick reads its
						// value through the rateBarInline id.
						if (contentToolBar.isRateControl()) {
							findViewById(R.id.rateButton).setVisibility(View.GONE);
							findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
							LinearLayout linearLayout = new LinearLayout(this);
							linearLayout.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
							actionsContainer.addView(linearLayout);
						}

						if (contentToolBar.getButtonList() != null) {
							for (int i = 0; i < contentToolBar.getButtonList().size(); i++) {
								ContentToolBar.ToolbarButton button = (ContentToolBar.ToolbarButton) contentToolBar.getButtonList().get(i);
								String imgSrc = button.getImg();

								final ImageView iv = new ImageView(this);
								// Each image button gets the id of the fixed control it stands
								// for, so onClick handles it exactly as that control.
								iv.setOnClickListener(this);

								if (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
									iv.setId(R.id.toFacebook);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE)) {
									findViewById(R.id.rateButton).setVisibility(View.GONE);
									findViewById(R.id.rateBarInline).setVisibility(View.GONE);
									iv.setId(R.id.rateButton);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
									iv.setId(R.id.toTwitter);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
									iv.setId(R.id.toEmail);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK) && contentItem.getContentHeader().isForBookmark()) {
									// A bookmark button adds no image of its own; it toggles the
									// layout's existing bookmark pair by the stored state instead.
									imgSrc = null;
									boolean bookmarked = BookmarkManager.getInstance(this)
											.isBookmarked(contentItem.getContentHeader().getCid());
									if (bookmarked) {
										ImageView ib = (ImageView) findViewById(R.id.setBookmarkButton);
										ib.setVisibility(View.VISIBLE);
										ib = (ImageView) findViewById(R.id.removeBookmarkButton);
										ib.setVisibility(View.GONE);
									} else {
										ImageView ib = (ImageView) findViewById(R.id.setBookmarkButton);
										ib.setVisibility(View.GONE);
										ib = (ImageView) findViewById(R.id.removeBookmarkButton);
										ib.setVisibility(View.VISIBLE);
									}
								}

								if (imgSrc != null) {
									// The image is fetched at 48 by 48, and action posts
									// fastAction to the UI thread. The view is then sized at one
									// and a half times the drawable, so a 48 by 48 drawable gives
									// a 72 by 72 button.
									Utils.setDrawable(imgSrc,
											48, 48,
											new Utils.Action() {
										@Override
										public void action(final Drawable d) {
											Utils.disableThreadPolicy();
											runOnUiThread(new Runnable() {
												public void run() {
													fastAction(d);
												}
											});
										}

										@Override
										public void fastAction(Drawable d) {
											iv.setImageDrawable(d);
											iv.setLayoutParams(new LinearLayout.LayoutParams(d.getIntrinsicWidth() * 3 / 2, d.getIntrinsicHeight() * 3 / 2));
										}

									});

									// Only share buttons whose header flag is set are added to the
									// toolbar.
									if ((button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem.getContentHeader().isForFacebook())
											|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem.getContentHeader().isForTwitter())
											|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem.getContentHeader().isForTellFriend())) {
										actionsContainer.addView(iv);
										LinearLayout linearLayout = new LinearLayout(this);
										linearLayout.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
										actionsContainer.addView(linearLayout);
									}
								}
							}
						}
					}

					// Menu entries decide which share-popup items are shown, again gated by the
					// matching header flag.
					if ((contentToolBar.getMenuList() != null) && (contentToolBar.getMenuList().size() > 0)) {
						findViewById(R.id.shareButton).setVisibility(isShowEnabled ? View.VISIBLE : View.GONE);
						for (int k = 0; k < contentToolBar.getMenuList().size(); k++) {
							ContentToolBar.ToolbarMenu toolbarMenu = (ContentToolBar.ToolbarMenu) contentToolBar.getMenuList().get(k);

							for (int m = 0; m < toolbarMenu.getButtonList().size(); m++) {
								ContentToolBar.ToolbarButton button = (ContentToolBar.ToolbarButton) toolbarMenu.getButtonList().get(m);
								if (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
									sharePopup.getContentView().findViewById(R.id.toFacebook)
											.setVisibility(contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
									sharePopup.getContentView().findViewById(R.id.toTwitter)
											.setVisibility(contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);
								} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
									sharePopup.getContentView().findViewById(R.id.toEmail)
											.setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
								}
							}
						}
					}
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Opens a document from its saved copy, re-downloading first when DownloadManager reports a
	 * newer version. When finishThisActivity is true, the activity closes once the document is
	 * handed off.
	 */
	private void openDocument(String url, final boolean finishThisActivity) {
		final DownloadManager dm = DownloadManager.getInstance(this);
		DownloadedFile df = dm.getDownloadedFile(url);

		if ((df != null) && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}

		if (df != null) {
			Utils.viewDownloadedFile(this, df);

			if (finishThisActivity) {
				finish();
			}
		} else {
			// The dialog cannot be cancelled, so it stays up until the download listener dismisses
			// it on success or failure.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			dm.addDownloadListener(new DownloadManager.DownloadListener() {
				@Override
				public void onDownloadStarted(String downloadUrl) {
				}

				@Override
				public void onDownloadProgress(DownloadedFile df,
						long totalBytes, long countBytes) {
					// Byte counts are cast to int for the dialog, with max taken from totalBytes.
					progressDialog.setProgress((int) countBytes);
					progressDialog.setMax((int) totalBytes);
				}

				@Override
				public void onDownloadFinished(final DownloadedFile df) {
					Utils.disableThreadPolicy();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							Utils.viewDownloadedFile(EntryViewActivity.this, df);

							if (finishThisActivity) {
								EntryViewActivity.this.finish();
							}
						}
					});

					// The listener removes itself after a finish or a failure, so it handles one
					// download only.
					dm.removeDownloadListener(this);
				}

				@Override
				public void onDownloadFailed(String downloadUrl) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
					dm.removeDownloadListener(this);
				}
			});

			dm.downloadAndSave(url);
		}
	}

	/**
	 * Rewrites every "<object>...</object>" into a link to "dfmp" plus the dfmp_postfix string,
	 * "://EmbeddedVideo/" and the movie URL, wrapped around a table whose background is the
	 * preview image. The loop stops at the first object with no closing tag or no movie param, and
	 * leaves that object in place.
	 */
	public static String handleVideoTags(Context context, String detail) {
		String dfmpProtocolName = "dfmp" +
				context.getString(R.string.dfmp_postfix) + "://";
		String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";

		while (detail.contains("<object")) {
			int objInd = detail.indexOf("<object");
			// If "</object>" is missing, the loop stops and that object stays in the text.
			int objEnd = detail.indexOf("</object>", objInd);
			if (objEnd < 0) {
				break;
			}
			objEnd += "</object>".length();

			String url = EntryViewActivity.getParamValue(detail, "movie", objInd);
			if (url == null) {
				break;
			}

			String preview = EntryViewActivity.getParamValue(detail, "preview", objInd);
			// With no preview param, the bundled default poster is used as the table background.
			if (preview == null) {
				preview = "file:///android_asset/default_video_poster.png";
			}

			// Text before the object is kept and text after "</object>" is appended, so each pass
			// removes one object, and the contains check ends the loop when none are left.
			StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
			if (preview == null) {
				sb.append("<a href=\"" + videoPrefix + url +
						"\"><img src=\"file:///android_asset/default_video_poster.png\" /></a>");
			} else {
				sb.append("<a href=\"" + videoPrefix + url);
				sb.append("\"><table background=\"" + preview);

				// Width and height are read from the first matching attribute at or after the
				// object start.
				String w = EntryViewActivity.getAttribute(detail, "width", objInd);
				String h = EntryViewActivity.getAttribute(detail, "height", objInd);
				sb.append("\" width=" + w + " height=" + h +
						"><tr><td align=\"center\" valign=\"center\">" +
						"<img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");
			}

			sb.append(detail.substring(objEnd));
			detail = sb.toString();
		}

		return detail;
	}

	/**
	 * Returns the value of "<param name=\"paramName\" value=\"...\">" found at or after
	 * indexToStart, for example "a.mp4" from "<param name=\"movie\" value=\"a.mp4\">". It returns
	 * null when no such param exists.
	 */
	private static String getParamValue(String detail, String paramName, int indexToStart) {
		int embSrc = detail.indexOf("<param name=\"" + paramName + "\" value=\"", indexToStart);
		if (embSrc < 0) {
			return null;
		}
		embSrc += ("<param name=\"" + paramName + "\" value=\"").length();
		int embSrcEnd = detail.indexOf("\">", embSrc);

		return detail.substring(embSrc, embSrcEnd);
	}

	/**
	 * Returns the text after attrName=" up to and including the next quote, so width="320" gives
	 * 320 followed by the quote. It returns null when the attribute is absent.
	 */
	private static String getAttribute(String detail, String attrName, int indexToStart) {
		int embSrc = detail.indexOf(attrName + "=\"", indexToStart);
		if (embSrc < 0) {
			return null;
		}
		embSrc += (attrName + "=\"").length();
		int embSrcEnd = detail.indexOf("\"", embSrc) + "\"".length();

		return detail.substring(embSrc, embSrcEnd);
	}

	/**
	 * Star value picked in the rating dialog, 1 to 5; it stays 0 until a star is tapped.
	 */
	int rateValue = 0;
	Dialog rateDialog;
	/**
	 * How many extra initData passes have run for a missing item, used to allow only one.
	 */
	int trialCount = 0;

	/**
	 * Routes every registered view by id; any id not listed here goes to the base activity. The
	 * share and bookmark branches read the loaded item's header.
	 */
	public void onClick(View v) {
		final ContentHeader contentItemHeader = contentItem.getContentHeader();

		if (v.getId() == R.id.rateButton) {
			// Each star tap sets rateValue to its position and redraws stars two to five to match.
			rateDialog = new Dialog(EntryViewActivity.this, R.style.cust_rate_dialog);
			rateDialog.setContentView(R.layout.rating_layout);
			rateDialog.setTitle(R.string.rateThis);
			rateDialog.setCancelable(false);

			final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
			final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
			final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
			final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
			final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);

			startRateOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.empty_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 1;
				}
			});

			startRateTwo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 2;
				}
			});

			startRateThree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 3;
				}
			});
			startRateFour.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.empty_star);

					rateValue = 4;
				}
			});

			startRateFive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);

					rateValue = 5;

				}
			});

			// Rate Button
			Button button = (Button) rateDialog.findViewById(R.id.RateBtn);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The rating is sent on a new thread with the entry id from the intent; an
					// empty or missing id sends nothing. The dialog is dismissed from the same
					// thread.
					final String contentId = getIntent().getStringExtra(EntryViewActivity.ENTRY_ID_PARAM);
					Thread rateThread = new Thread() {
						@Override
						public void run() {
							try {
								if (contentId != null && !contentId.equals("")) {
									BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
								}
								rateDialog.dismiss();
							} catch (Exception e) {
								Log.e("bug", "unable to rate", e);
							}
						}
					};

					rateThread.start();
				}
			});

			// Cancel Button
			Button cancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					rateDialog.dismiss();
				}
			});

			rateDialog.show();
			final Handler handler = new Handler();
			Runnable backgroudThread = new Runnable() {
				int counter = -4;

				public void run() {

					while (rateValue == 0) {
						counter++;
						if (counter == 1) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.empty_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == 2) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == 3) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == 4) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == 5) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.highlight_star);
						} else if (counter == 11) {
							counter = 0;
						}
					}
				}
			};
			if (rateDialog.isShowing()) {
				Timer mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					public void run() {
					}
				}, 0, 300);
			}
		} else if (v.getId() == R.id.rateBarInline) {
			// The bar's float rating is cut to an int, so 3.5 stars sends 3.
			int rating = (int) ((RatingBar) v.findViewById(R.id.rateBarInline))
					.getRating();
			final String contentId = getIntent().getStringExtra(EntryViewActivity.ENTRY_ID_PARAM);
			final int ratingValue = rating;
			Thread rateThread = new Thread() {
				@Override
				public void run() {
					try {
						if (contentId != null && !contentId.equals("")) {
							BaseAppHelper.getResourceManager().rate(
									getSessionId(false), contentId, ratingValue);
						}
					} catch (Exception e) {
						Log.e("bug", "unable to rate", e);
					}
				}
			};

			rateThread.start();
		} else if (v.getId() == R.id.shareButton) {
			View contentView = sharePopup.getContentView();
			contentView.measure(0, 0);
			// The x offset lines up the right edges of button and popup, and the y offset lifts
			// the popup above the button. For example, a 100 by 50 button and a 200 by 150 popup
			// give offsets of -100 and -200.
			sharePopup.showAsDropDown(v, v.getWidth() - contentView.getMeasuredWidth(),
					-(v.getHeight() + contentView.getMeasuredHeight()));
		} else if (v.getId() == R.id.toEmail) {
			sharePopup.dismiss();

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration()
					.getClientName() + ": "
					+ contentItemHeader.getTitle());

			String newTempDetails = tempDetails;
			// HTML that contains the location hook has everything up to its first ";" cut off.
			// Html.fromHtml then turns what remains into styled text for the mail body.
			if (newTempDetails.contains("locationUpdateFunction")) {
				newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
			}
					
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration()
					.getContentFwdPreamble()
					+ "\n\n" + getString(R.string.shareTextPostfix) + "\n\n"
					+ Html.fromHtml(newTempDetails));

			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
		} else if (v.getId() == R.id.toTwitter) {
			sharePopup.dismiss();

			Intent intent = new Intent(this, PostToTwitterActivity.class);

			// The link is the sharing service URL followed by the content id. If shortening
			// throws, the full link is posted.
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL()
					+ contentItemHeader.getCid();
			try {
				shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink,
						getSessionId(false));
			} catch (Exception e) {
			}
			intent.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration()
					.getTwitterFwdPreamble() + "\n\n" + shareLink);
			startActivity(intent);
		} else if (v.getId() == R.id.toFacebook) {
			sharePopup.dismiss();

			Intent intent = new Intent(this, PostToFacebookActivity.class);

			// Facebook posts get the full link without shortening.
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL()
					+ contentItemHeader.getCid();
			intent.putExtra("body", contentItemHeader.getTitle() + " - "
					+ getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
			startActivity(intent);
		} else if (v.getId() == R.id.setBookmarkButton) {
			// Tapping add for an item that is already stored only shows a notice. Otherwise the
			// id, title and summary are saved and the button pair flips.
			if (BookmarkManager.getInstance(this).isBookmarked(contentItemHeader.getCid())) {
				Toast.makeText(this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			} else {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(contentItemHeader.getCid());
				bookmark.setTitle(contentItemHeader.getTitle());
				bookmark.setSummary(contentItemHeader.getSummary());
				BookmarkManager.getInstance(this).saveBookmark(bookmark);

				findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);

				Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.removeBookmarkButton) {
			// Removal flips the pair back so the add button can be used again.
			BookmarkManager.getInstance(this).removeBookmark(contentItemHeader.getCid());

			findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);

			Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each fix is stored; it is sent to the page right away only after the page has finished
	 * loading, and otherwise onPageFinished sends it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastKnownLocation = location;
		if (isPageLoadFinished) {
			updateLocation();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
