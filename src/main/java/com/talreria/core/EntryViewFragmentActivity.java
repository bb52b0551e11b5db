/*
 * Shows one content entry in a WebView. onResume either fetches the entry by id through the
 * resource manager and renders it with initData, or loads a URL passed in the intent. A custom
 * WebViewClient routes each navigation: redirect-prefixed links are reloaded with language and
 * user-agent headers, media and YouTube links go to external apps, PDFs go to an online viewer,
 * and the custom game scheme shows an alert. After each page finishes, injected JavaScript calls
 * back into the HTMLOUT bridge with the page's meta tags, and isOwnContent limits passkey grants
 * to pages under the content base URL. A bottom toolbar and action-bar items offer rating, sharing
 * and bookmarks, and location fixes are pushed into the page when the intent asks for them.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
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

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.PasskeyMetaTags;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppRater;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Portrait-only entry viewer; the activity itself is the click listener for the toolbar and share
 * popup, and it receives location updates from the provider picked in onCreate.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class EntryViewFragmentActivity extends SherlockBaseAppActivity implements ActionBar.OnNavigationListener, LocationListener {	
	/**
	 * Intent extra with the entry id; when present, onResume fetches the entry, and both rating
	 * paths send this id with the chosen score.
	 */
	public static final String ENTRY_ID_PARAM = "entryId";
	/**
	 * Intent extra with a URL that onResume loads directly when no entry id is given; a URL
	 * containing ".pdf" goes to openDocument instead.
	 */
	public static final String ENTRY_URL = "url";
	public static final String SESSION_ID_PARAM = "sessionId";
	private static final String TAG = "EntryViewFragmentActivity";
	/**
	 * File endings compared with the last path segment in shouldOverrideUrlLoading; a match hands
	 * the link to an external ACTION_VIEW activity instead of the WebView, e.g. ".../clip.mp4".
	 */
	public static final String[] IGNORED_URLS = {".mp3", ".mp4", ".avi", ".wmv", ".mov"}; 
	/**
	 * Endings routed to openDocument; checked only after none of IGNORED_URLS matched.
	 */
	public static final String[] DOCUMENT_URLS = {".pdf"}; 
	public static final String[] IGNORED_HOSTS = {"youtube.com"}; 
	/**
	 * Entry set by the loader callback in onResume; null until then, which makes initData show the
	 * empty view and onCreateOptionsMenu add no items.
	 */
	private ContentItem contentItem;
	ContentHeader contentItemHeader;
	private LinearLayout customHeaderView;
	/**
	 * The entry's processed HTML, or its URL for Document and Image entries; onBackPressed reloads
	 * it under the content base URL when stepping back to the entry.
	 */
	private String detail;
	protected LocationManager locationManager;
	Dialog rateDialog;
	private PopupWindow sharePopup;
	private MenuItem subMenu2Item;
	/**
	 * Copy of the final rendered HTML, reused to redraw the entry after the game alert and as the
	 * body of the email share.
	 */
	private String tempDetails = "";
	/**
	 * Set when a game-scheme link raised the alert, so the alert is not raised again until some
	 * other page start clears it.
	 */
	private boolean isGameAlertDisplayed = false;
	/**
	 * Taken from the intent extra "isHtmlActiveLocation"; gates provider setup in onCreate and
	 * every locationUpdateFunction call into the page.
	 */
	private boolean isActiveHtmlLocation = false;
	/**
	 * False from onPageStarted until onPageFinished; onLocationChanged pushes a fix only when
	 * true, so the call reaches a page whose script has loaded.
	 */
	private boolean isPageLoadFinished = false;
	/**
	 * Whether the page shown is the app's own content, loaded under its base URL; only that page
	 * may add passkeys through the bridge.
	 */
	private volatile boolean isOwnContent = false;
	/**
	 * Newest fix: seeded from the provider's last known location in onCreate and replaced in
	 * onLocationChanged; stays null if no provider matched.
	 */
	private Location lastKnownLocation = null;
	private WebView contentView = null;
	private String currentEntryId = "";
	/**
	 * Stars chosen in a rating dialog, 1 to 5; it is a field, so tapping Rate without choosing a
	 * star sends the value from an earlier dialog, or 0 if none.
	 */
	int rateValue=0;

	/**
	 * Loop condition of the star animation runnable built for the rate button; each star tap in
	 * that dialog sets it false.
	 */
	boolean isAnimationRunning=true;

	/**
	 * Parsed from the useDarkAssets string resource; true picks gray icons and the #585858 text
	 * colour, false the regular icons and white text.
	 */
	boolean useDarkAssets =false;
	/**
	 * Retry counter for initData while no entry is loaded: 0 allows one recursive retry, and it
	 * returns to 0 as soon as an entry renders.
	 */
	int trialCount = 0;
	private boolean isBookmarkAdded = false;
	/**
	 * Navigation depth: incremented for every link in shouldOverrideUrlLoading, decremented on
	 * every back press; onBackPressed uses it to choose between goBack, reloading the entry, or
	 * leaving.
	 */
	private int loadCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById below, including the WebView lookup.
		setContentView(R.layout.entry_view_fragment);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The configuration may be null; then initUI and the action bar background are skipped,
		// while the WebView setup below still runs.
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null)
			initUI(applicationConfiguration);
		contentView = (WebView) findViewById(R.id.contentWebView);
		// Default agent plus ";" plus App.userAgent; final so the client below can restore it
		// after switching to the short agent for mobile Twitter pages.
		final String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.userAgent;
		contentView.getSettings().setUserAgentString(correctAgentString);
		String useDarkAssetsString = getResources().getString(R.string.useDarkAssets);
		useDarkAssets = Boolean.parseBoolean(useDarkAssetsString);
		isActiveHtmlLocation = getIntent().getBooleanExtra("isHtmlActiveLocation", false);
		// setInitialScale takes a percentage; e.g. a screen width of 1080 gives (int)(1080 / 3.2)
		// = 337, an initial scale of 337%.
		contentView.setInitialScale((int) (Utils.getScreenWidth(this) / 3.2F));
		WebSettings settings = contentView.getSettings();
 		// Needed for the scripts injected in onPageFinished, which report back through the HTMLOUT
 		// bridge.
 		settings.setJavaScriptEnabled(true);
		
		contentView.setWebChromeClient(new WebChromeClient() {
		});

		 
		// Location tracking is set up only when the intent asked for it; otherwise no provider is
		// registered.
		if (isActiveHtmlLocation)
		{
			LocationManager myLocManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            // Fine accuracy at low power, with cost allowed and neither altitude nor bearing
            // required, guides which provider getBestProvider returns.
            Criteria myCriteria = new Criteria();
            myCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            myCriteria.setAltitudeRequired(false);
            myCriteria.setBearingRequired(false);
            myCriteria.setCostAllowed(true);
            myCriteria.setPowerRequirement(Criteria.POWER_LOW);
			// The true argument limits the choice to enabled providers; a null result leaves
			// lastKnownLocation null, so nothing is pushed into pages.
			String locationProvider = myLocManager.getBestProvider(myCriteria, true);
			if (locationProvider != null)
			{
				// Seeds the location so the first onPageFinished can push a value before any
				// update arrives.
				lastKnownLocation = myLocManager.getLastKnownLocation(locationProvider);
				// Updates arrive at most every 60000 ms (one minute) and after at least 1 metre of
				// movement; onDestroy removes them.
				myLocManager.requestLocationUpdates(locationProvider, 60000, 1, this);
			}
		}
        
		// Bridge object exposed to page script as HTMLOUT; the WebView calls its annotated methods
		// on its own background thread, not the UI thread.
		class JsObject {
			private Activity activity;
			 
			public JsObject(Activity Activity) {
				this.activity = Activity;
			}
			 
			/**
			 * Target of the version script injected in onPageFinished; it receives that script's
			 * result and does nothing with it.
			 */
			@JavascriptInterface
			public void addAppVersion() {
			}

			@JavascriptInterface
			public void processDisableNativeScrolling(String isDisableNativeScrolling) {
				if(isDisableNativeScrolling != null && 
						isDisableNativeScrolling.length() > 0 &&
						!isDisableNativeScrolling.equalsIgnoreCase("undefined"))
				{
					if(isDisableNativeScrolling.equalsIgnoreCase("true"))
					{
					    // disable scroll on touch
					    contentView.setOnTouchListener(new View.OnTouchListener() {
					      public boolean onTouch(View v, MotionEvent event) {
					        // Consuming ACTION_MOVE stops the WebView from scrolling, while down
					        // and up events still pass through, so taps keep working.
					        return (event.getAction() == MotionEvent.ACTION_MOVE);
					      }
					    });
					}
				}
			}
			
			@JavascriptInterface
			public void processPasskeyMetaTags(String metaTags) {
				// isOwnContent is decided in onPageStarted; pages from other origins still call
				// this method after loading but grant nothing.
				if(isOwnContent && metaTags != null && 
						metaTags.length() > 0 &&
						!metaTags.equalsIgnoreCase("undefined"))
				{
					// StringTokenizer skips empty tokens, so the trailing "~" and meta tags
					// without a name add nothing; "a~~b~" gives only a and b.
					StringTokenizer strToken = new StringTokenizer(metaTags,"~");
					ArrayList<PasskeyMetaTags> passkeyMetaTags = getApplicationConfiguration().getPasskeyMetaTags();
					if(passkeyMetaTags != null)
					{
						while (strToken.hasMoreTokens()) {
							String metaTag = strToken.nextToken();
				    		for (PasskeyMetaTags passkeyMetaTag : passkeyMetaTags)
				    		{
								// Every configured entry is checked for each token, so one meta
								// name can grant several passkeys.
								if(passkeyMetaTag.getMetaTags().contains(metaTag))
								{
									Passkey passkey = new Passkey();
									passkey.setKey(passkeyMetaTag.getPasskey());
									
									// The havePasskey check keeps a passkey that is already held
									// from being saved a second time.
									if(!PasskeysManager.getInstance(activity).havePasskey(passkeyMetaTag.getPasskey()))
									{
										PasskeysManager.getInstance(activity).savePasskey(passkey);
									}
								}
				    		}
						}
					}
				}
			}
		 }
	 	 
		// Registered before any page loads, so the calls injected in onPageFinished can reach
		// HTMLOUT.
		contentView.addJavascriptInterface(new JsObject(this), "HTMLOUT");
		contentView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onLoadResource(WebView view, String url) {
				// Universal access from file URLs is switched off again on each resource load.
				contentView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				
				if (url.toLowerCase().contains("//redirect/")) 
				{
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) 
				{
					// 23 is the length of "//inbrowserurlredirect/", stripped the same way as the
					// redirect marker.
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/")+23);
				}
				
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				try {
					// Failures of the loading indicator are swallowed so they never stop the page
					// from loading.
					startLoading();
				} catch (Exception e) {
				}

				// Cleared so onLocationChanged waits for onPageFinished before calling into the
				// new page.
				isPageLoadFinished = false;
				if (url.toLowerCase().contains("//redirect/")) 
				{
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) 
				{
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/")+23);
				}
				// The content is loaded with this base URL; WebViews that report the history entry
				// instead give about:blank.
				isOwnContent = url.startsWith("http://mobileapp.contentvendor.example/") || url.equals("about:blank");
 				 
 				// Game-scheme links redraw the entry from tempDetails and show game_not_available
 				// with a single OK button; the flag keeps a repeat of this branch from raising a
 				// second alert.
 				if((url.toLowerCase().contains("dfmp71:") || url.toLowerCase().contains("dfmp64:") || url.toLowerCase().startsWith("dfmp")) && !isGameAlertDisplayed)
 				{
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);
 					isGameAlertDisplayed = true;
 			    	AlertDialog.Builder builder = new AlertDialog.Builder(EntryViewFragmentActivity.this);
 					builder.setMessage(R.string.game_not_available)
  					     .setCancelable(false)
  					     .setPositiveButton("OK", new DialogInterface.OnClickListener() {
  					         public void onClick(final DialogInterface dialog, final int id) {
  					        	dialog.dismiss();
  					         }
  					     });
 					AlertDialog alert = builder.create();
 					alert.show();
 				}
 				else
 				{
 					// Any other page start clears the flag, so the next game link alerts again.
 					isGameAlertDisplayed = false;
 					Uri uri = Uri.parse(url);
					// getHost is null for URLs such as about:blank, which skip the host check and
					// load normally.
					String host = uri.getHost();
					boolean openInExternalViewer = false;
					if (host != null){
						for (String ignoredHost : IGNORED_HOSTS) {
							if (host.endsWith(ignoredHost)){
								openInExternalViewer = true;
								break;
							}
						}
					}
					if (openInExternalViewer) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// The external viewer is started and this activity closes, so the page is
						// not loaded here.
						startActivity(intent);
						finish();
					}else{
						// Mobile Twitter pages get the short agent "mvl"; every other page
						// restores the combined agent from onCreate, so the switch does not carry
						// over to later loads.
						if(url.startsWith("http://mobile.twitter.com") || url.startsWith("https://mobile.twitter.com"))
						{
							contentView.getSettings().setUserAgentString("mvl");
						}
						else
						{
							contentView.getSettings().setUserAgentString(correctAgentString);
						}
						// Only this branch calls super; the game alert and external viewer
						// branches skip it.
						super.onPageStarted(view, url, favicon);
					}
 				}
			}
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, final String url) { 
				Log.i(TAG, "shouldOverrideUrlLoading = " + url);
				// Counted before any branching, so links consumed here (bookmark, redirect, media)
				// also raise the depth used by onBackPressed.
				loadCount++;
				if (url.toLowerCase().contains("//bookmark")) 
				{
					saveBookmark();
		        }
				else if (url.toLowerCase().contains("//dismiss")) 
				{
					finish();
				}
				else
				{
					// The helper receives the entry's cid when an entry is loaded, otherwise null;
					// a true result means it already handled the URL.
					if (!getBaseAppActivityHelper().doAction(null, contentItem != null ? contentItem.getContentHeader().getCid() : null, url))
					{
						if (url.toLowerCase().contains("//redirect/")) 
						{
							final String redirectUrl = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);
							Map<String, String> headers = new HashMap<String, String>();
							// Accept-Language carries only the device language code, e.g. "en",
							// and the custom header carries App.userAgent.
							headers.put("Accept-Language", Locale.getDefault().getLanguage());
							headers.put("x-bally-useragent", App.userAgent);
							view.loadUrl(redirectUrl, headers);
				        }		
						else if (url.toLowerCase().contains("//inbrowserurlredirect/")) 
						{   
							// Despite its marker, this variant also loads inside this WebView,
							// with the same two headers as the redirect case.
							final String redirectUrl = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/")+23);
							Map<String, String> headers = new HashMap<String, String>();
							headers.put("Accept-Language", Locale.getDefault().getLanguage());
							headers.put("x-bally-useragent", App.userAgent);
							view.loadUrl(redirectUrl, headers);
						}
						else
						{
							final Uri uri = Uri.parse(url);
							boolean isHandled = false;
							
							// YouTube app links are handed to an external ACTION_VIEW activity and
							// never loaded here.
							if(url.contains("vnd.youtube"))
							{
								isHandled = true;
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								 startActivity(intent);
							}
							
							if (!isHandled){
								// The last path segment, e.g. "/media/clip.mp4" gives "clip.mp4";
								// endsWith is case-sensitive, so "clip.MP4" matches no ending and
								// loads in the WebView.
								String fileName = ((Uri) uri).getLastPathSegment();
								if(fileName!=null){
									for (String urlPostfix : IGNORED_URLS) {
										if(fileName.endsWith(urlPostfix)){
											isHandled = true;		
											Intent intent = new Intent(Intent.ACTION_VIEW, (Uri) uri);
											 startActivity(intent);
											 break;
										} 
									}
									if(!isHandled) {
										for (String urlPostfix : DOCUMENT_URLS) {
											if(fileName.endsWith(urlPostfix)){
												isHandled = true;		
												// PDF links are shown through openDocument in this
												// same WebView, keeping the activity open.
												openDocument(url, false);
												break;
											} 
										}
									}
								}
							}	
							if(!isHandled)
							{
								// False hands the URL back to the WebView, which loads it itself.
								return false;
							}
						}
					} 
				}

		        // Reached by the bookmark and dismiss markers, by doAction, by both redirect
		        // markers and by any link handled above.
		        return true;
		     }

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				WebResourceResponse response;
				if (BaseAppHelper.getResourceManager().isOffline())
				{
					try 
					{
						File file = Utils.getResourceFile(EntryViewFragmentActivity.this, url);
						FileInputStream fi = new FileInputStream(file);
						response = new WebResourceResponse("*/*", "base64", fi);

					} 
					catch (FileNotFoundException e) 
					{
						e.printStackTrace();
						String str = "";
						// "".getBytes() is a zero-length stream, i.e. an empty response body.
						ByteArrayInputStream data = new ByteArrayInputStream(str.getBytes());
						response = new WebResourceResponse("text/plain", "UTF-8", data);
					}
				}
				else
				{
					response = super.shouldInterceptRequest(view, url);
				}
				return response;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if (url.toLowerCase().contains("//redirect/")) 
				{
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/")+11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) 
				{
					url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/")+23);
				}
				
				// Injected script finds a meta tag named DisableNativeScrolling and passes its
				// content to the bridge; with no such tag the function returns undefined, which
				// the bridge ignores.
				view.loadUrl("javascript:" + "HTMLOUT.processDisableNativeScrolling((function getDisableNativeScrolling(){"
						+ "for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) {"
						+ " if(document.getElementsByTagName(\"meta\")[i].name == \"DisableNativeScrolling\"){"
						+ " return document.getElementsByTagName(\"meta\")[i].content }}})());"
						);

				// Concatenates every meta name followed by "~", e.g. tags named viewport and
				// premium give "viewport~premium~", and hands the string to the bridge.
				view.loadUrl("javascript:" + "HTMLOUT.processPasskeyMetaTags((function getMetaTags(){"
						+ "var metaTags = ''; "
						+ "for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) {"
						+ " metaTags = metaTags + document.getElementsByTagName(\"meta\")[i].name + '~';"
						+ "} return metaTags;})());"
						);
				PackageInfo pInfo = null;
				try {
					pInfo = EntryViewFragmentActivity.this.getPackageManager().getPackageInfo(EntryViewFragmentActivity.this.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// versionName of this package, as read from the package manager above.
				final String appVersion = pInfo.versionName;

				// Writes the version into the element with id MVLAppVersionNumber; the value is
				// placed between single quotes inside the script.
				view.loadUrl("javascript:HTMLOUT.addAppVersion((function fillAppVersion(){ document.getElementById(\"MVLAppVersionNumber\").innerHTML='"+ appVersion + "'; })());");

				// Set before updateLocation so later onLocationChanged calls may also push into
				// this page.
				isPageLoadFinished = true;
				// Pushes the current fix into the newly finished page when location tracking is
				// active.
				updateLocation();
				try {
					// As in onPageStarted, indicator failures are ignored.
					finishLoading();
				} catch (Exception e) {
				}
			}

			@Override
			@TargetApi(Build.VERSION_CODES.FROYO)
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			  // Every certificate error cancels that load; the user is not asked.
			  handler.cancel();
			}
			
			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {	
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors are only logged before the default handling runs.
				Log.i(TAG, "onReceivedError " + description);
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }
	    });		
		
		// The activity's onClick dispatches on view id for these buttons and the popup entries
		// below.
		findViewById(R.id.rateButton).setOnClickListener(this);
		findViewById(R.id.shareButton).setOnClickListener(this);
		findViewById(R.id.setBookmarkButton).setOnClickListener(this);
		findViewById(R.id.removeBookmarkButton).setOnClickListener(this);
		View popupView = getLayoutInflater().inflate(R.layout.share_popup, null, false);
		// A focusable popup; giving it a background drawable lets touches outside it dismiss it.
		sharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setOutsideTouchable(true);
		popupView.findViewById(R.id.toEmail).setOnClickListener(this);
		popupView.findViewById(R.id.toTwitter).setOnClickListener(this);
		popupView.findViewById(R.id.toFacebook).setOnClickListener(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Custom action bar header; tapping anywhere on it behaves like the back key.
		customHeaderView = (LinearLayout) inflater.inflate(R.layout.inner_action_bar, null);
		customHeaderView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				EntryViewFragmentActivity.this.onBackPressed();
			}
		});
		
		// -1 means no tab is selected, so both names are blanked; any exception from the tab or
		// category lookups blanks them too.
		int itemPosition = FragmentTabsPager.itemPosition;
		try 
		{
			if(itemPosition != -1)
			{
				CharSequence tabName = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getTitle();
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText(tabName);
				// Colour used for both names only when useDarkAssets is set; otherwise they are
				// white.
				int color = Utils.getColorValue("#585858");
				if (useDarkAssets)
				{
					((ImageView) customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item_gray));
				}
				else
				{
					((ImageView) customHeaderView.findViewById(R.id.previousPage)).setImageDrawable(getResources().getDrawable(R.drawable.ic_previous_item));
				}
				
				if (useDarkAssets)
				{
					((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(color);
				}
				else
				{
					((TextView) customHeaderView.findViewById(R.id.entryTabName)).setTextColor(Color.WHITE);
				}
				
				TabConfiguration entryTabObject = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition);
				CharSequence catName = entryTabObject.getCategories().get(FragmentTabsPager.categoryPosition).getTitle();
				((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText(catName);
				
				if (useDarkAssets)
				{
				((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setTextColor(color);
				}
				else
				{
					((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setTextColor(Color.WHITE);
				}
			}
			else
			{
				((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");
				((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
			}
		}
		catch (Exception e) {
			((TextView) customHeaderView.findViewById(R.id.entryTabName)).setText("");
			((TextView) customHeaderView.findViewById(R.id.entryCatgName)).setText("");
		}

    	
		// The header view replaces the standard title, since DISPLAY_SHOW_CUSTOM is the only
		// display option set.
		getActionBar().setCustomView(customHeaderView);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		if (applicationConfiguration != null){
			// Background is applied only when a configuration was available in onCreate.
			getActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			}
	}	
	
	@Override
	public void initUI(
			ApplicationConfiguration applicationConfiguration) {
		try {
			// Base UI, the bottom bar background and the app-rater view count all run here; any
			// failure is logged and onCreate continues.
			initBaseUI(applicationConfiguration);
			((LinearLayout)findViewById(R.id.actionsContainer)).setBackgroundDrawable(getBottomNavigationBarDrawable(applicationConfiguration));
			AppRater.viewContent(this, applicationConfiguration);
		} catch (Exception ex) {
			Log.e(TAG, "init activity", ex);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops location updates, blanks the WebView and unbinds drawables under relLayout1 before
		// requesting a garbage collection.
		super.onDestroy();
		((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		final String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.userAgent;
		contentView.getSettings().setUserAgentString(correctAgentString);
		if (contentView != null){
			// Loading empty data replaces whatever page was showing.
			contentView.loadData("", "text/html", "utf-8");
		}
		
		unbindDrawables(findViewById(R.id.relLayout1));
		System.gc();
	}
	
	private void updateLocation() {
		// Calls the page's locationUpdateFunction with latitude, longitude, altitude, accuracy
		// twice and the fixed timestamp 10000; nothing happens without a fix or with tracking off.
		if(isActiveHtmlLocation && lastKnownLocation != null)
		{
			double latitude = lastKnownLocation.getLatitude();
			double longitude = lastKnownLocation.getLongitude();
			float accuracy = lastKnownLocation.getAccuracy();
			double altitude = lastKnownLocation.getAltitude();
			long timestamp = 10000;
			// e.g. a fix at 52.5, 13.4, altitude 34.0 and accuracy 12.0 produces
			// "locationUpdateFunction(52.5,13.4,34.0,12.0,12.0,10000)".
			contentView.loadUrl("javascript:"+ "locationUpdateFunction("+latitude+","+longitude+","+altitude+","+accuracy+","+accuracy+","+timestamp+")");
		}
	}
	
	private void initData() throws Exception{
		// Renders the loaded entry: with none it shows a styled empty view and retries once;
		// Document entries go to openDocument, Image entries load their URL, and HTML entries are
		// rewritten, loaded under the content base URL and given a toolbar.
		WebView contentView = (WebView) findViewById(R.id.contentWebView);
		// The true argument also clears disk-cached files, not just memory.
		contentView.clearCache(true);
		contentView.destroyDrawingCache();
		if (contentItem == null) 
		{
			contentView.setVisibility(View.GONE);
			findViewById(R.id.actionsContainer).setVisibility(View.GONE);
			TextView emptyView = ((TextView)findViewById(R.id.empty));
			emptyView.setVisibility(View.VISIBLE);
			ApplicationConfiguration ac = getApplicationConfiguration();
			if (ac == null){
				// Falls back to the overload taking true when the cached configuration is null,
				// since the empty view needs colours and fonts from it.
				ac = getApplicationConfiguration(true);
			}
			emptyView.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor()));
			emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			Typeface tf = Utils.getTypeface(this, ac.getTableCellPrimaryFontName());
			if (tf != null)
			{
				emptyView.setTypeface(tf);
			}
			// A font size of 0 keeps the layout's text size.
			if (ac.getTableCellPrimaryFontPoints() != 0) 
			{
				emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
			}
			finishLoading();
			if(trialCount == 0)
			{
				trialCount = trialCount+1;
				initData();
			}
		}
		else
		{
			// Reset so a later call without an entry may retry once again.
			trialCount = 0;
			detail = contentItem.getContentDetail();

			if ("Document".equals(contentItem.getContentHeader().getContentDataType())){ 
				// Only URLs containing ".pdf" are acted on by openDocument; other document URLs
				// leave the WebView unchanged.
				openDocument(detail, true);
			} else if ("Image".equals(contentItem.getContentHeader().getContentDataType())){
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept-Language", Locale.getDefault().getLanguage());
				headers.put("x-bally-useragent", App.userAgent);
				contentView.loadUrl(detail, headers);
			} else {					
				// Adds a mobile viewport after every literal "<head>"; a head tag with attributes
				// or in another letter case is not matched.
				detail = detail.replaceAll("<head>","<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");			
				if(Utils.getAndroidVersion() < 8.0f)
				{
					// Only below Android 8.0 are object embeds rewritten into poster links by
					// handleVideoTags.
					detail = handleVideoTags(this, detail);
				}
				
				if(Utils.getAndroidVersion() > 5.0f)
				{
					try 
					{
					  // Called through reflection, and any failure is ignored, so a missing method
					  // only skips scrollbar fading.
					  Method method = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
					  method.invoke(contentView, true);
					} 
					catch (Exception e) 
					{
					}
				}
				
				if (contentView != null) 
				{
					detail = detail.replaceAll("\\'www.", "\\'http://www.");
					// Escaped markup is turned back into tags and quotes so HTML delivered escaped
					// renders as HTML; other entities such as &amp; stay as they are.
					detail = detail.replaceAll("&lt;", "<");
					detail = detail.replaceAll("&gt;", ">");
					detail = detail.replaceAll("&quot;", "\"");
					contentView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					contentView.setMapTrackballToArrowKeys(false);
					if(Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17 || Build.VERSION.SDK_INT == 18)
					{
						// The content base URL here is what onPageStarted checks to grant
						// passkeys, and relative links in the HTML resolve against it.
						contentView.loadDataWithBaseURL("http://mobileapp.contentvendor.example/",detail, "text/html", "UTF-8", null);
					}
					else
					{
						contentView.loadDataWithBaseURL("http://mobileapp.contentvendor.example/",detail, "text/html", "UTF-8", null);
					}
					// Ends the indicator as soon as the load is queued; onPageFinished ends it
					// again when the page is done.
					finishLoading();
					// Zoom and the built-in zoom controls follow the entry's own flag.
					if(contentItem.getContentHeader().isForZoom())
					{
						contentView.getSettings().setSupportZoom(true);  
						contentView.getSettings().setBuiltInZoomControls(true);
					}
					else
					{
						contentView.getSettings().setSupportZoom(false);
					}
				}
				
				// Stored after all rewrites, so the alert redraw and the email share both use the
				// processed HTML.
				tempDetails = detail;
										
		try {
			// A null toolbar configuration selects the default buttons; a non-null one builds
			// buttons from its list.
			ContentToolBar cnt = getApplicationConfiguration().getContentToolBar();
			// True when any of email, Facebook or Twitter sharing is allowed for this entry.
			boolean shareFlag = contentItem.getContentHeader().isForTellFriend() || contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter(); 
			boolean show = true; 
			// With no bookmark, rating or sharing the bar is hidden and the WebView fills its
			// parent.
			if(!contentItem.getContentHeader().isForBookmark() 
					&& !contentItem.getContentHeader().isForRating() 
					&& !shareFlag) 
			{
				show = false;
				findViewById(R.id.actionsContainer).setVisibility(View.GONE);
				contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			}
			if(cnt == null && show)
			{
				// Default bar: 10dp left padding, the bookmark pair shown by current state, and
				// rate and share shown by the entry's flags.
				findViewById(R.id.actionsContainer).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.actionsContainer)).setPadding(Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), 0, 0, 0);
				((LinearLayout)findViewById(R.id.actionsContainer)).setBackgroundDrawable(getBottomNavigationBarDrawable(getApplicationConfiguration()));
				if(contentItem.getContentHeader().isForBookmark()) {
					boolean isBookmarked = BookmarkManager.getInstance(EntryViewFragmentActivity.this).isBookmarked(contentItem.getContentHeader().getCid());
					findViewById(R.id.setBookmarkButton).setVisibility(isBookmarked ? View.GONE : View.VISIBLE);
					findViewById(R.id.removeBookmarkButton).setVisibility(isBookmarked ? View.VISIBLE : View.GONE);
				}else {
					findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
					findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
				}

				findViewById(R.id.setBookmarkButton).setPadding(Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10));
				findViewById(R.id.removeBookmarkButton).setPadding(Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10));
				findViewById(R.id.rateButton).setPadding(Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10));
				findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);
				findViewById(R.id.shareButton).setVisibility(shareFlag ? View.VISIBLE : View.GONE);
				findViewById(R.id.shareButton).setPadding(Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10), Utils.fromDipToPixels(EntryViewFragmentActivity.this, 10));
				sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
				sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
				sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);
				// Facebook and Twitter links are both built from the sharing link service URL, so
				// an empty one hides both; Twitter also needs a consumer key and Facebook an app
				// id.
				if(getApplicationConfiguration().getSharingLinkServiceURL().equals(""))
				{
					sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
					sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
				}
				
				if(getApplicationConfiguration().getTwitterConsumerKey().equals(""))
				{
					sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
				}
				
				if(getApplicationConfiguration().getFacebookAppId().equals(""))
				{
					sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
				}
				if(!contentItem.getContentHeader().isForBookmark() 
						&& !contentItem.getContentHeader().isForRating() 
						&& !shareFlag) 
				{
					findViewById(R.id.actionsContainer).setVisibility(View.GONE);
					contentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				}
				
			}
			if(cnt != null && show)
			{
				// Configured bar: its background uses the configured opacity.
				findViewById(R.id.actionsContainer).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.actionsContainer)).setBackgroundDrawable(getContentToolbarDrawable(getApplicationConfiguration(), cnt.getOpacity()));
				
				if(cnt.isRateControl())
				{
					findViewById(R.id.rateButton).setVisibility(View.GONE);
					// The inline rating bar replaces the rate button, followed by a 20 by 1 pixel
					// spacer.
					findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
					
			    	LinearLayout ll = new LinearLayout(this);
			    	ll.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
			    	((LinearLayout)findViewById(R.id.actionsContainer)).addView(ll);
				}
				
				if(cnt.getButtonList() != null)
				{
					// Each configured button becomes an ImageView whose id reuses the matching
					// existing view id, so onClick dispatches it like the built-in buttons.
					for (int i = 0; i < cnt.getButtonList().size(); i++) {
						ContentToolBar.ToolbarButton button = cnt.getButtonList().get(i);
						String imgSrc = button.getImg();
						final ImageView iv = new ImageView(EntryViewFragmentActivity.this);
						iv.setOnClickListener(this);
						
						if(button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
							iv.setId(R.id.toFacebook);
						}else if(button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE)) {
							findViewById(R.id.rateButton).setVisibility(View.GONE);
							findViewById(R.id.rateBarInline).setVisibility(View.GONE);
							iv.setId(R.id.rateButton);
						}else if(button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
							iv.setId(R.id.toTwitter);
						}else if(button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
							iv.setId(R.id.toEmail);
						}else if(button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK)) {
							// For bookmark-type buttons no image is loaded; instead the existing
							// set and remove buttons are toggled from the entry's bookmark state.
							if(contentItem.getContentHeader().isForBookmark()) {
								imgSrc = null;
								if(BookmarkManager.getInstance(EntryViewFragmentActivity.this).isBookmarked(contentItem.getContentHeader().getCid()))
								{
									findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
									findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
								}
								else
								{
									findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
									findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
								}
							}
						}
						if(imgSrc != null) {
							// Image requested at 48 by 48; action may be called off the UI thread
							// and reposts to it, and fastAction sizes the view to 1.5 times the
							// drawable, e.g. 48 by 48 becomes 72 by 72.
							Utils.setDrawable(imgSrc, 48, 48, new Utils.Action() {
								
								@Override
								public void fastAction(Drawable d) {
							    	iv.setImageDrawable(d);
									iv.setLayoutParams(new LinearLayout.LayoutParams(d.getIntrinsicWidth()*3/2, d.getIntrinsicHeight()*3/2));
								}
								
								@Override
								public void action(final Drawable d) {
									Utils.disableThreadPolicy();
									EntryViewFragmentActivity.this.runOnUiThread(new Runnable() {
																															
											@Override
											public void run() {
												fastAction(d);
											}
										});
								}
							});
							// Only Facebook, Twitter and email buttons whose target is allowed for
							// this entry are added to the bar, each followed by a 20 pixel spacer.
							if((button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem.getContentHeader().isForFacebook()) 
									|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem.getContentHeader().isForTwitter())
									|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem.getContentHeader().isForTellFriend())
									) {

								((LinearLayout)findViewById(R.id.actionsContainer)).addView(iv);
						    	LinearLayout ll = new LinearLayout(this);
						    	ll.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
						    	((LinearLayout)findViewById(R.id.actionsContainer)).addView(ll);
							}
						}
					}
				}
			}
			
			// Menus in the toolbar configuration show the share button when sharing is allowed and
			// switch each listed popup entry on or off by the entry's flags.
			if(cnt.getMenuList() != null && cnt.getMenuList().size() > 0) {
				findViewById(R.id.shareButton).setVisibility(shareFlag ? View.VISIBLE : View.GONE);
				for (int j = 0; j < cnt.getMenuList().size(); j++) {
					ContentToolBar.ToolbarMenu menu = cnt.getMenuList().get(j);
					for (int k = 0; k < menu.getButtonList().size(); k++) {
						ContentToolBar.ToolbarButton button = menu.getButtonList().get(k);
						if(button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
							sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
						}else if(button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
							sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);
						}else if(button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
							sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
						}
					}
				}
			}
	    } catch (Exception ex) {
	    	
	    }
	}
		}
		try {
			// Every path through initData ends here, hiding the actions container; a missing view
			// is ignored.
			findViewById(R.id.actionsContainer).setVisibility(View.GONE);
		} catch (Exception e) {}
	}
	
	private void openDocument(String url, boolean finishThisActivity){
		//PDF - google document viewer
        if(url.toLowerCase().contains(".pdf")){
        	// Construct the data source
			url = url.replaceAll("file:///data/data/"+ getPackageName() +"/files/http/", "http://");
        	// The target URL is appended as is, without encoding, as the viewer's url parameter.
        	String googleDoc="https://docs.google.com/gview?embedded=true&url=";
        	contentView.loadUrl(googleDoc + url);
        } 

	}
	public static String handleVideoTags(Context context, String detail) {
		// Replaces each object embed with a link to the dfmp-scheme EmbeddedVideo URL plus the
		// movie parameter, wrapping a table that uses the preview parameter (or the default poster
		// asset) as background and shows the poster image; it stops at the first object without a
		// closing tag or movie parameter.
		String dfmpPostfix = context.getString(R.string.dfmp_postfix);
		String dfmpProtocolName = "dfmp" + dfmpPostfix + "://";
		String videoPrefix = dfmpProtocolName + "EmbeddedVideo/"; 

		// Each pass removes one object tag from detail, so the loop ends when none remain or a
		// break is reached.
		while (detail.contains("<object")) {
			int objInd = detail.indexOf("<object");
			int objEnd = detail.indexOf("</object>", objInd);
			if (objEnd < 0){
				break;
			}
			// objEnd then points just past "</object>", where the kept suffix begins.
			objEnd += "</object>".length();

			// Searches from the object's start, so the first movie parameter at or after it is
			// used.
			String url = getParamValue(detail, "movie", objInd);
			if (url == null){
				break;
			}
			String preview = getParamValue(detail, "preview", objInd);
			if (preview == null){
				preview = "file:///android_asset/default_video_poster.png";
			}
			// Text before the object is kept, the replacement is appended, then everything after
			// "</object>".
			StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
			if (preview == null) {
				sb.append("<a href=\"").append(videoPrefix).append(url).append("\"><img src=\"file:///android_asset/default_video_poster.png\" /></a>");
			} else {
				sb.append("<a href=\"").append(videoPrefix).append(url);
				sb.append("\"><table background=\"").append(preview);
				// Width and height come from the first such attributes found after the object's
				// start.
				String w = getAttribute(detail, "width", objInd);
				String h = getAttribute(detail, "height", objInd);
				sb.append("\" width=").append(w).append(" height=").append(h).append(">"); 
				sb.append("<tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr>");
				sb.append("</table></a>");
			}
			sb.append(detail.substring(objEnd));
			detail = sb.toString();
		}
		return detail;
	}

	private static String getParamValue(String detail, String paramName, int indexToStart){
		//example <param name="movie" value="http://player.example/video/..."/>
		int embSrc = detail.indexOf("<param name=\"" + paramName + "\" value=\"", indexToStart);
		if (embSrc < 0){
			return null;
		}
		embSrc += ("<param name=\"" + paramName + "\" value=\"").length();
		int embSrcEnd = detail.indexOf("\">", embSrc);
		return detail.substring(embSrc, embSrcEnd);
	}
	
	private static String getAttribute(String detail, String attrName, int indexToStart){
		// Returns the value with its closing quote included, e.g. width="320" gives 320", or null
		// when the attribute is absent.
		int embSrc = detail.indexOf(attrName + "=\"", indexToStart);
		if (embSrc < 0){
			return null;
		}
		embSrc += (attrName + "=\"").length();
		int embSrcEnd = detail.indexOf("\"", embSrc) + "\"".length();
		return detail.substring(embSrc, embSrcEnd);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on view id; every branch except the fallback uses the loaded entry's header.
		final ContentHeader contentItemHeader = contentItem.getContentHeader();
		if (v.getId() == R.id.rateButton){
			// Not cancelable, so the dialog closes only through the Rate or Cancel buttons.
			rateDialog=new Dialog(EntryViewFragmentActivity.this,R.style.cust_rate_dialog);
			rateDialog.setContentView(R.layout.rating_layout);
			rateDialog.setTitle(R.string.rateThis);
			rateDialog.setCancelable(false);

			final ImageView startRateOne=(ImageView)rateDialog.findViewById(R.id.firstStar);
			final ImageView startRateTwo=(ImageView)rateDialog.findViewById(R.id.secondStar);
			final ImageView startRateThree=(ImageView)rateDialog.findViewById(R.id.thirdStar);
			final ImageView startRateFour=(ImageView)rateDialog.findViewById(R.id.fourthStar);
			final ImageView startRateFive=(ImageView)rateDialog.findViewById(R.id.fifthStar);
		
			// Each star lights itself and the stars before it, empties the rest, stores its value
			// in rateValue and stops the animation loop.
			startRateOne.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					startRateTwo.setImageResource(R.drawable.empty_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = 1;
					isAnimationRunning=false;
				}
			});

			startRateTwo.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue=2;
					isAnimationRunning=false;
				}
			});

			startRateThree.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue=3;
					isAnimationRunning=false;
				}
			});

			startRateFour.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue=4;
					isAnimationRunning=false;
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
					rateValue=5;
					isAnimationRunning=false;
				}
			});

			Button  button=(Button)rateDialog.findViewById(R.id.RateBtn);
			button.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					// Rating runs on a new thread; with no entry id the server call is skipped but
					// the dialog is still dismissed.
					final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
					new Thread(){
						public void run() {
							try {
								if (contentId != null && !contentId.equals("")){
									BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
								}
								rateDialog.dismiss();
							} catch (Exception e) {
								Log.e("bug", "unable to rate", e);
							}
						}
					}.start();
				}
			});

			Button cancelBtn=(Button)rateDialog.findViewById(R.id.CancelBtn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rateDialog.dismiss();
					
				}
			});

			rateDialog.show();

			Handler handler=new Handler();
			Runnable r=new Runnable() {

				// Starts at -4, so four steps show nothing; counts 1 to 5 light one to five stars,
				// 6 to 10 keep five lit, and 11 resets to 0 so the cycle repeats.
				int counter=-4 ;
				
				@Override
				public void run() {
					// Loops until a star tap sets isAnimationRunning to false.
					while(isAnimationRunning)
					{

						counter++;
						if (counter==1) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.empty_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==2) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==3) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==4) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==5) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.highlight_star);

						}
						else if (counter==11) {
							counter=0;
						}
					}
				}
			};
			
			if(rateDialog.isShowing())
			{
				// A Timer ticking every 300 ms is tied to the dialog and cancelled when the dialog
				// is dismissed.
				final Timer timer = new Timer();
				rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						timer.cancel();
					}
				});
				timer.schedule(new TimerTask() {	
					@Override
					public void run() {
					}
				}, 0, 300);
			}
		} else if (v.getId() == R.id.rateBarInline){
			RatingBar rateBar = (RatingBar) v.findViewById(R.id.rateBarInline);
			// The rating is truncated to a whole number, e.g. 3.5 becomes 3, and sent on a new
			// thread when an entry id exists.
			final int rating = (int) rateBar.getRating();
			final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
			new Thread(){
				public void run() {
					try {
						if (contentId == null || contentId.equals("")){
							return;
						}
						BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rating);
					} catch (Exception e) {
						Log.e("bug", "unable to rate", e);
					}
				}
			}.start();
		
		} else if (v.getId() == R.id.shareButton){
			View view = sharePopup.getContentView();
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			// Aligns the popup's right edge with the button's and places it above the button; e.g.
			// a 100 by 60 button and a 300 by 200 popup give offsets -200 and -260.
			sharePopup.showAsDropDown(v, v.getWidth() - view.getMeasuredWidth(), -v.getHeight() - view.getMeasuredHeight());
		} else if (v.getId() == R.id.toEmail){ 
			sharePopup.dismiss();
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			 
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItemHeader.getTitle());
			String newTempDetails = tempDetails;
		    // When the stored HTML contains the location function, everything through the first
		    // ";" is dropped before the rest is converted to styled text.
		    if(newTempDetails.contains("locationUpdateFunction"))
		    {
		    	newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
		    }
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" +Html.fromHtml(newTempDetails));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
		} else if (v.getId() == R.id.toTwitter){
			sharePopup.dismiss();
			Intent twitterIntent = new Intent(EntryViewFragmentActivity.this, PostToTwitterActivity.class);
			String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			try {
				// Link is the sharing service URL plus the entry cid, shortened through the
				// resource manager; if shortening fails the long link is posted.
				shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
			} catch (Exception ex) {
				
			}
			twitterIntent.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
			startActivity(twitterIntent);
		} else if (v.getId() == R.id.toFacebook){ 
			sharePopup.dismiss();
			Intent facebookIntent = new Intent(EntryViewFragmentActivity.this, PostToFacebookActivity.class);
            // Facebook posts carry the unshortened link.
            String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItemHeader.getCid();
			facebookIntent.putExtra("body", contentItemHeader.getTitle() + " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
			startActivity(facebookIntent);
		} else if (v.getId() == R.id.setBookmarkButton) {
			// A repeat add only shows a toast; otherwise id, title and summary are saved and the
			// set and remove buttons swap.
			if(BookmarkManager.getInstance(this).isBookmarked(contentItemHeader.getCid())) {
				Toast.makeText(this, R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			}else {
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
			// Removal swaps the buttons back and confirms with a toast.
			BookmarkManager.getInstance(this).removeBookmark(contentItemHeader.getCid());
			findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
			Toast.makeText(this, R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		} else {
			super.onClick(v);
		}
	}
	
	/*To save the bookmark*/
	private void saveBookmark() {
		// Used for "//bookmark" links; it saves the same three fields as the toolbar but leaves
		// the set and remove buttons as they are.
		ContentHeader contentItemHeader = contentItem.getContentHeader();
		boolean isBookmarkAdded = BookmarkManager.getInstance(this).isBookmarked(contentItemHeader.getCid());
		if(!isBookmarkAdded) {
			Bookmark bookmark = new Bookmark();
			bookmark.setId(contentItemHeader.getCid());
			bookmark.setTitle(contentItemHeader.getTitle());
			bookmark.setSummary(contentItemHeader.getSummary());
			BookmarkManager.getInstance(this).saveBookmark(bookmark);
			Toast.makeText(this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "This page is already bookmarked.", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// e.g. after three followed links loadCount is 3: the first back makes it 2 and calls
		// goBack, the second makes it 1 then 0 and reloads the entry HTML, and the next drops it
		// to -1 and leaves.
		loadCount--;
		if (contentView.canGoBack() && loadCount > 0){
			if(loadCount==1){
				loadCount = 0;
				if(Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17 || Build.VERSION.SDK_INT == 18)
				{
					// Reloading under the content base URL keeps the entry recognized as own
					// content.
					contentView.loadDataWithBaseURL("http://mobileapp.contentvendor.example/", detail, "text/html", "UTF-8", null);
				}
				else
				{
					contentView.loadDataWithBaseURL("http://mobileapp.contentvendor.example/", detail, "text/html", "UTF-8", null);
				}
			}else {
				contentView.goBack();
				Log.i(TAG, "contentView goback url=" + contentView.getUrl() +" "+loadCount);
			}
		} else {
			try {
				// Leaves by restarting the tab pager's saved intent; if that fails, the default
				// back handling runs.
				startActivity(FragmentTabsPager.currentIntent);
				finish();
			} catch (Exception e) {
				super.onBackPressed();
			}
		}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		/*To create the list icon options(features) in actionbar*/
		try {
			if(contentItem==null)
			{
				return false;
			}
			Log.i(TAG, "contentItem = "+contentItem);
			contentItemHeader = contentItem.getContentHeader();	
			isBookmarkAdded = BookmarkManager.getInstance(this).isBookmarked(contentItemHeader.getCid());
			SubMenu subMenu2 = menu.addSubMenu("");
			subMenu2Item = subMenu2.getItem();
			if (useDarkAssets)
			{
				subMenu2Item.setIcon(R.drawable.ic_add_bookmark_gray);
			}
			else
			{
				subMenu2Item.setIcon(R.drawable.ic_add_bookmark);
			}
			subMenu2Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Toggles the bookmark from its stored state and returns false so normal item handling
			// continues; any failure is ignored.
			subMenu2Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(final MenuItem item) {
					try {
						contentItemHeader = contentItem.getContentHeader();
						isBookmarkAdded = BookmarkManager.getInstance(EntryViewFragmentActivity.this).isBookmarked(contentItemHeader.getCid());
						if(isBookmarkAdded) {
							BookmarkManager.getInstance(EntryViewFragmentActivity.this).removeBookmark(contentItemHeader.getCid());
							Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkRemoved, Toast.LENGTH_SHORT).show();
                            
						} else {
							Bookmark bookmark = new Bookmark();
							bookmark.setId(contentItemHeader.getCid());
							bookmark.setTitle(contentItemHeader.getTitle());
							bookmark.setSummary(contentItemHeader.getSummary());
							BookmarkManager.getInstance(EntryViewFragmentActivity.this).saveBookmark(bookmark);
							findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
							findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
							Toast.makeText(EntryViewFragmentActivity.this, R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
						}
						// Keeps the field in step with the state just written.
						isBookmarkAdded = !isBookmarkAdded;
					}
					catch (Exception e) {
						
					}
					return false;
				}
			});
			
			final SubMenu subMenu3 = menu.addSubMenu("");
			final MenuItem subMenu3Item = subMenu3.getItem();
	    	if (useDarkAssets)
	    	{
	    		subMenu3Item.setIcon(R.drawable.ic_rate_star_gray);
	    	}
	    	else
	    	{
	    		subMenu3Item.setIcon(R.drawable.ic_rate_star);
	    	}
	    	subMenu3Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	subMenu3Item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Builds the same rating dialog as the rate button, but star taps here do not
					// stop the animation loop.
					rateDialog=new Dialog(EntryViewFragmentActivity.this,R.style.cust_rate_dialog);
			    	rateDialog.setContentView(R.layout.rating_layout);
			    	rateDialog.setTitle(R.string.rateThis);
			    	rateDialog.setCancelable(false);

			    	final ImageView startRateOne=(ImageView)rateDialog.findViewById(R.id.firstStar);
			    	final ImageView startRateTwo=(ImageView)rateDialog.findViewById(R.id.secondStar);
			    	final ImageView startRateThree=(ImageView)rateDialog.findViewById(R.id.thirdStar);
			    	final ImageView startRateFour=(ImageView)rateDialog.findViewById(R.id.fourthStar);
			    	final ImageView startRateFive=(ImageView)rateDialog.findViewById(R.id.fifthStar);
				
			    	startRateOne.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View view) {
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
					rateValue=2;
					}
				});

				startRateThree.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue=3;
				}
				});

				startRateFour.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue=4;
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
					rateValue=5;
				}
				});

				Button  button=(Button)rateDialog.findViewById(R.id.RateBtn);
				button.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					final String contentId = getIntent().getStringExtra(ENTRY_ID_PARAM);
					new Thread(){
						public void run() {
							try {
								if (contentId != null && !contentId.equals("")){
									BaseAppHelper.getResourceManager().rate(getSessionId(false), contentId, rateValue);
								}
								rateDialog.dismiss();
							} catch (Exception e) {
								Log.e("bug", "unable to rate", e);
							}
						}
					}.start();
				}
				});

				Button cancelBtn=(Button)rateDialog.findViewById(R.id.CancelBtn);
				cancelBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						rateDialog.dismiss();
						
					}
				});

				rateDialog.show();

				Handler handler=new Handler();
				Runnable r=new Runnable() {

					int counter=-4 ;
					
					@Override
					public void run() {
						// One step per run, with the same cycle as the rate button's loop: four
						// blank steps, one to five stars, then five stars held until 11 resets it.
						counter++;
						if (counter==1) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.empty_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==2) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==3) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==4) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						}
						else if (counter==5) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.highlight_star);

						}
						else if (counter==11) {
							counter=0;
						}
					}
				};
			    	
				if(rateDialog.isShowing())
				{
					final Timer timer = new Timer();
					rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							timer.cancel();
						}
					});
					timer.schedule(new TimerTask() {	
					
						@Override
						public void run() {
						}
					}, 0, 300);
				}
				return false;
			}		
	    	});
			
			/*Share submenu: Facebook, Gmail and Twitter*/
			SubMenu subMenu1  = menu.addSubMenu("");
			MenuItem mi = subMenu1.add("Facebook");
			mi.setIcon(R.drawable.facebook);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					 Intent facebookIntent = new Intent(EntryViewFragmentActivity.this, PostToFacebookActivity.class);
					 String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
		             facebookIntent.putExtra("body",  contentItem.getContentHeader().getTitle()+ " - " + getApplicationConfiguration().getFacebookFwdPreamble() + "\n\n" + shareLink);
					 startActivity(facebookIntent);
					return false;
				}
			});
			mi= subMenu1.add("Gmail");
			mi.setIcon(R.drawable.ic_gmail);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
			          //create the send intent 
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					// message/rfc822 limits the chooser to email apps, unlike the text/html type
					// used by the toolbar email button.
					emailIntent.setType("message/rfc822"); 
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplicationConfiguration().getClientName() + ": " + contentItem.getContentHeader().getTitle());
			        String newTempDetails = tempDetails;
				    if(newTempDetails.contains("locationUpdateFunction"))
				    {
				    	newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
				    }
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n" +Html.fromHtml(newTempDetails));   
					startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
					return false;
				}
			});
			mi = subMenu1.add("Twitter");
			mi.setIcon(R.drawable.twitter);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
	            	  Intent twitterIntent = new Intent(EntryViewFragmentActivity.this, PostToTwitterActivity.class);
	            	  String shareLink = getApplicationConfiguration().getSharingLinkServiceURL() + contentItem.getContentHeader().getCid();
					  try {
						// Same shortening as the toolbar Twitter button; a failure keeps the long
						// link.
						shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink, getSessionId(false));
					  } catch (Exception ex) {
						  
					  }
	            	  twitterIntent.putExtra("body", contentItem.getContentHeader().getTitle()+ " - " + getApplicationConfiguration().getTwitterFwdPreamble() + "\n\n" + shareLink);
	            	  startActivity(twitterIntent);
	            	  return false;
				}
			});
			// The submenu's own item carries the share icon shown in the action bar.
			MenuItem subMenu1Item = subMenu1.getItem();
			if (useDarkAssets)
			{
				subMenu1Item.setIcon(R.drawable.ic_social_share_gray);
			}
			else
			{
				subMenu1Item.setIcon(R.drawable.ic_social_share);
			}
			subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} catch (Exception ex) {
		}
		// Any exception above leaves whatever items were already added and still returns the
		// superclass result.
		return super.onCreateOptionsMenu(menu);		
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {			
		// List navigation is not used, so no item selection is handled.
		return false;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Always stored, so the next onPageFinished can use it even when it cannot be pushed now.
		this.lastKnownLocation = location;
		if(isActiveHtmlLocation && isPageLoadFinished)
		{
			updateLocation();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the entry is fetched again each time the activity returns to
		// the front.
		super.onResume();
		// App events are activated only when a Facebook app id is configured.
		if (ApplicationConfiguration.facebookAppId != null){
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		
		String entryId = getIntent().getStringExtra(ENTRY_ID_PARAM);
		if (entryId != null){
			currentEntryId = entryId;
			try {
				String sessionId = getSessionId(false);
				// Without a session id no entry is requested and the view stays empty.
				if (sessionId != null){
					if (sessionId != null&&getApplicationConfiguration() != null){
					}
					
					BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId,
							new  XmlResourceLoadedCallback<ContentItem>(){

						@Override
								public void xmlResourceLoaded(
										ContentItem resource) {
									// The field is set on the callback's thread, then rendering is
									// posted to the UI thread.
									contentItem = resource;
									Utils.disableThreadPolicy();
									// initData touches the views, so run it on the UI thread; the menu
									// built while the entry was missing is built again for it
									EntryViewFragmentActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												supportInvalidateOptionsMenu();
												initData();
											} catch (Exception e)
											{}
										}
									});

								}
							});
				}
			} catch (Exception e) {
				// Failures are logged, reported through Utils and end the loading indicator.
				Log.e("EntryViewFragmentActivity", "onCreate", e);
				Utils.sendExceptionToDeveloper(this, e);
				finishLoading();
			}
		} else {
			String url = getIntent().getStringExtra(ENTRY_URL);
			// PDF URLs go through openDocument with zoom enabled; other URLs load with the same
			// language and user-agent headers as redirects.
			if(url != null && url.toLowerCase().contains(".pdf")){
				openDocument(url, false);
				contentView.getSettings().setSupportZoom(true);
			} else if (url != null){
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept-Language", Locale.getDefault().getLanguage());
				headers.put("x-bally-useragent", App.userAgent);
				contentView.loadUrl(url, headers);
			}
		}
	}
}
