/*
 * Shows one content entry in a tablet pane inside a WebView and sets up the rating, sharing and
 * bookmark controls for that entry. updateEntryView is the entry point. It records the request on
 * a shared back stack of at most three entries and fetches the item or map through the resource
 * manager. It then posts initData to the UI thread, which rewrites the HTML for orientation and
 * loads it. A custom WebViewClient unwraps redirect markers, serves local files when offline, and
 * sends media, documents and YouTube links to other apps; after each page it pushes the last
 * location fix into the page's script. onCreateView uses the layout parameters built in onCreate,
 * and initWebView needs the inflated view and the host activity, so it runs from
 * onActivityCreated.
 */
package com.talreria.core.tablet.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import com.actionbarsherlock.app.SherlockFragment;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.PostToFacebookActivity;
import com.talreria.core.PostToTwitterActivity;
import com.talreria.core.R;
import com.talreria.core.SherlockBaseAppActivity;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.ContentToolBar;
import com.talreria.core.model.ContentToolBar.ToolbarButton;
import com.talreria.core.model.ContentToolBar.ToolbarMenu;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LocationListener so that onCreate can register this fragment for location updates.
 * The OnClickListener methods handle rating, sharing and bookmark clicks by view id, although the
 * layout buttons themselves are given the activity as their listener.
 */
public class TabletEntryViewFragment extends SherlockFragment implements OnClickListener, LocationListener,
		OnTouchListener {

	private static final String TAG = "EntryViewFragmentActivity";
	/**
	 * Intent extra keys; ENTRY_URL and SESSION_ID_PARAM are read from the host activity's intent
	 * in updateEntryView.
	 */
	public static final String ENTRY_ID_PARAM = "entryId";
	public static final String ENTRY_URL = "url";
	public static final String SESSION_ID_PARAM = "sessionId";
	/**
	 * Shared by all instances. The no-argument constructor replaces it with an empty stack, and
	 * updateEntryView fills it unless a back navigation is replaying an entry.
	 */
	public static GoBackStack goBackObject;

	/**
	 * Compared against the last path segment in shouldOverrideUrlLoading; a match hands the URL to
	 * an external ACTION_VIEW activity, so a link to .../clip.mp4 opens outside the WebView.
	 */
	public static final String[] IGNORED_URLS = { ".mp3", ".mp4", ".avi", ".wmv", ".mov" };
	/**
	 * A last path segment ending in one of these is downloaded and shown through openDocument
	 * instead of being loaded in the WebView.
	 */
	public static final String[] DOCUMENT_URLS = { ".pdf" };

	/**
	 * Matched with endsWith against the host in onPageStarted, so m.youtube.com also matches and
	 * is sent to an external viewer.
	 */
	public static final String[] IGNORED_HOSTS = { "youtube.com" };

	/**
	 * Initial scale percentage cached across instances. 0 means not yet computed, and
	 * onPageFinished fills it from getScale once that returns a non-zero value.
	 */
	private static int webViewScaleRatio = 0;
	/**
	 * Set by callers before they replay a back-stack entry, so that updateEntryView does not push
	 * that entry again; updateEntryView clears it on every call.
	 */
	public static boolean isBackButtonPress = false;

	private View mView;

	private ApplicationConfiguration applicationConfiguration;

	private ContentItem contentItem;

	/**
	 * Last HTML handed to the WebView by initData. It is restored when a dfmp link is blocked and
	 * is used as the body of email shares.
	 */
	private String tempDetails = "";

	/**
	 * Keeps the game-unavailable dialog from showing again until a page start without a dfmp URL
	 * resets it.
	 */
	private boolean isGameAlertDisplayed = false;

	/**
	 * Copied from updateEntryView; when true, updateLocation pushes location fixes into the page.
	 */
	private boolean isActiveHtmlLocation = false;
	/**
	 * False from onPageStarted until onPageFinished, so onLocationChanged only calls into the page
	 * once it has finished loading.
	 */
	private boolean isPageLoadFinished = false;
	/**
	 * Seeded from the provider's last known fix in onCreate and replaced by every
	 * onLocationChanged; it stays null when no provider or fix is available.
	 */
	private Location lastKnownLocation = null;

	/**
	 * Built in onCreate from the weight and margins and applied to the inflated view in
	 * onCreateView; a width of 0 plus a weight lets a horizontal parent LinearLayout share its
	 * width by weight.
	 */
	private LinearLayout.LayoutParams lp;

	/**
	 * Set only by the six-argument constructor; with the no-argument constructor these stay 0,
	 * which gives a weight of 0 and no margins.
	 */
	private int mColour;
	private float mWeight;
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;

	/**
	 * Host activity, cast in onActivityCreated; getScale and the touch handlers read its
	 * orientation and drawer, so they must not run before that cast.
	 */
	TabletFragmentTabsPager mActivity;

	/**
	 * Each instance made this way replaces the static back stack, discarding the entries recorded
	 * by earlier instances.
	 */
	public TabletEntryViewFragment() {
		super();
		goBackObject = new GoBackStack();
	}

	/**
	 * Does not create a back stack; goBackObject keeps whatever value it already has.
	 */
	public TabletEntryViewFragment(int colour, float weight, int margin_left, int margin_right, int margin_top,
			int margin_bottom) {
		super();
		mColour = colour;
		mWeight = weight;
		marginLeft = margin_left;
		marginRight = margin_right;
		marginTop = margin_top;
		marginBottom = margin_bottom;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Instantiating LinearLayout.LayoutParams
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mWeight);
		// Adding the margins
		lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		// Asks for the best enabled provider that meets fine accuracy at low power;
		// getBestProvider with enabledOnly true returns null when none qualifies, and then no fix
		// or updates are requested.
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		String provider = locationManager.getBestProvider(criteria, true);

		if (provider != null) {
			lastKnownLocation = locationManager.getLastKnownLocation(provider);
			// Delivers updates to onLocationChanged at most every 60 s or after 1 m of movement;
			// they are removed again in onDestroy.
			locationManager.requestLocationUpdates(provider, 60000, 1, this);
		}
	}

	/**
	 * Unregisters the listener added in onCreate; getActivity must still return the host at this
	 * point.
	 */
	@Override
	public void onDestroy() {
		((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout root's own params are not used and lp, already
		// built in onCreate, takes their place.
		mView = inflater.inflate(R.layout.entry_view_fragment, null);
		mView.setLayoutParams(lp);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a TabletFragmentTabsPager; any other activity type throws
		// ClassCastException here.
		mActivity = (TabletFragmentTabsPager) getActivity();
		// initWebView runs here rather than in onCreateView because it needs the host activity's
		// configuration and inflater as well as mView.
		initWebView();
	}

	/**
	 * Returns the measured width of the entry pane as a percentage of a fixed width chosen by
	 * orientation. A 703 px pane in landscape gives 703 / 702.88 * 100 = 100.02, which truncates
	 * to 100; a 615 px pane in portrait gives 615 / 769 * 100 = 79.97, which truncates to 79. It
	 * throws if the fragment or its view is not found, and onPageFinished catches that.
	 */
	private int getScale() {
		int width = mActivity.getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment).getView()
				.getMeasuredWidth();
		double contWidth = mActivity.orientation == Configuration.ORIENTATION_LANDSCAPE ? 702.88 : 769;
		Double val = new Double(width) / new Double(contWidth);
		val = val * 100;
		return val.intValue();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// initUI runs only when the activity already holds a configuration; otherwise the bar
		// background and the rater call are skipped.
		applicationConfiguration = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration();
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
		WebView contentView = (WebView) mView.findViewById(R.id.contentWebView);
		// The default agent string with App.userAgent appended after a semicolon. It is kept in
		// correctAgentString so that onPageStarted can restore it after a Twitter page.
		String correctAgentString = contentView.getSettings().getUserAgentString() + ";" + App.userAgent;
		contentView.getSettings().setUserAgentString(correctAgentString);
		// Starts at 100 percent; onPageFinished later applies the cached scale from getScale.
		contentView.setInitialScale(100);
		contentView.getSettings().setLoadWithOverviewMode(true);
		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setAllowFileAccess(true);
		contentView.getSettings().setLoadsImagesAutomatically(true);
		contentView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// At full progress the activity's loading label is hidden and the WebView is
				// shown. The exception is swallowed so that a missing label or a detached fragment
				// does not stop the WebView from being made visible.
				if (progress >= 100) {
					try {
						((TextView) getActivity().findViewById(R.id.loading)).setVisibility(View.GONE);
					} catch (Exception e) {
					}
					view.setVisibility(View.VISIBLE);
				}
			}
		});
		// Touches on the page close the activity's drawer in portrait; returning false leaves the
		// event to the WebView for scrolling and clicks.
		contentView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mActivity.orientation == Configuration.ORIENTATION_PORTRAIT) {
					mActivity.closeDrawer();
				}
				return false;
			}
		});

		contentView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				if (url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}
				super.onLoadResource(view, url);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				WebResourceResponse response;
				// When the resource manager reports offline mode, each request is served from the
				// local file that Utils maps the URL to. A missing file becomes an empty
				// text/plain response.
				if (BaseAppHelper.getResourceManager().isOffline()) {
					try {
						File file = Utils.getResourceFile(getActivity(), url);
						FileInputStream fi = new FileInputStream(file);
						response = new WebResourceResponse("*/*", "base64", fi);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ByteArrayInputStream data = new ByteArrayInputStream("".getBytes());
						response = new WebResourceResponse("text/plain", "UTF-8", data);
					}
				} else {
					// Online, the default behaviour applies and the WebView fetches the URL
					// itself.
					response = super.shouldInterceptRequest(view, url);
				}
				return response;
			}

			public void onPageFinished(WebView view, String url) {
				// Handle redirect
				if (url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}
				// Marks the page ready before updateLocation runs, so later onLocationChanged
				// calls may also push fixes.
				isPageLoadFinished = true;
				try {
					// The scale is computed only while the cache is 0. Any exception from
					// getScale, such as the pane not being found yet, leaves the current scale
					// unchanged.
					webViewScaleRatio = webViewScaleRatio == 0 ? getScale() : webViewScaleRatio;
					view.setInitialScale(webViewScaleRatio);
				} catch (Exception e) {

				}
				updateLocation();
				super.onPageFinished(view, url);
				// finishLoading pairs with the startLoading call in onPageStarted; failures are
				// ignored when the fragment is detached.
				try {
					((SherlockBaseAppActivity) getActivity()).finishLoading();
				} catch (Exception e) {

				}
			}

			@TargetApi(Build.VERSION_CODES.FROYO)
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Every SSL error cancels that load instead of letting it proceed.
				handler.cancel();
			};

			@Override
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Cleared first, so onLocationChanged stops calling into the page until this page
				// has finished.
				isPageLoadFinished = false;
				try {
					((SherlockBaseAppActivity) getActivity()).startLoading();
				} catch (Exception e) {

				}
				if (url.toLowerCase().contains("//redirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
				}
				if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
					url = url.substring(url.toLowerCase().lastIndexOf("//inbrowserurlredirect/") + 23);
				}
				// A URL containing dfmp71: or dfmp64:, or starting with dfmp, is not shown. The
				// last content HTML is reloaded in its place, and a dialog shows the
				// game-unavailable message once.
				if ((url.toLowerCase().contains("dfmp71:") || url.toLowerCase().contains("dfmp64:") || url
						.toLowerCase().startsWith("dfmp")) && !isGameAlertDisplayed) {
					// Game Availability
					view.loadDataWithBaseURL(null, tempDetails, "text/html", "UTF-8", null);
					isGameAlertDisplayed = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.game_not_available).setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Any page start without a dfmp URL resets the guard, so the next dfmp link
					// shows the dialog again.
					isGameAlertDisplayed = false;
					// support external links
					Uri uri = Uri.parse(url);
					String host = uri.getHost();
					// A host ending in an IGNORED_HOSTS entry is opened by an external ACTION_VIEW
					// activity, and the method returns before calling super.
					if (host != null) {
						for (String ignoredHost : IGNORED_HOSTS) {
							if (host.endsWith(ignoredHost)) {
								Intent backIntent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(backIntent);
								return;
							}
						}
					}
					// mobile.twitter.com pages get the bare agent string mvl. Every other page
					// gets the extended agent back, because the setting stays in effect for later
					// loads.
					if (url.startsWith("http://mobile.twitter.com") || url.startsWith("https://mobile.twitter.com")) { // twitter
						contentView.getSettings().setUserAgentString("mvl");
					} else {
						contentView.getSettings().setUserAgentString(correctAgentString);
					}
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The activity helper first gets the chance to handle the URL as an app action,
				// given the shown item's content id or null. When it returns true, the WebView
				// does not load the URL.
				boolean res = ((SherlockBaseAppActivity) getActivity()).getBaseAppActivityHelper().doAction(null,
						contentItem == null ? null : contentItem.getContentHeader().getCid(), url);
				if (!res) {
					// With no //redirect/ marker, the URL is checked in this order: in-browser
					// redirect, YouTube intent, media extension, document extension. Anything else
					// returns false, so the WebView loads it normally.
					if (!url.toLowerCase().contains("//redirect/")) {
						if (url.toLowerCase().contains("//inbrowserurlredirect/")) {
							// The part after the last //inbrowserurlredirect/ marker is loaded in
							// this same WebView, with the device language and App.userAgent sent
							// as extra headers.
							String urlForBrowser = url.substring(url.toLowerCase().lastIndexOf(
									"//inbrowserurlredirect/") + 23);
							Map<String, String> additionalHeaders = new HashMap<String, String>();
							additionalHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
							additionalHeaders.put("x-bally-useragent", App.userAgent);
							view.loadUrl(urlForBrowser, additionalHeaders);
							return true;
						}
						Uri uri = Uri.parse(url);
						// Any URL containing vnd.youtube goes to an external viewer.
						if (url.contains("vnd.youtube")) {
							Intent backIntent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(backIntent);
							return true;
						}
						// getLastPathSegment is null for a URL without a path, and then both
						// extension checks are skipped.
						String fileName = uri.getLastPathSegment();
						if (fileName != null) {
							for (String urlPostfix : IGNORED_URLS) {
								if (fileName.endsWith(urlPostfix)) {
									Intent backIntent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(backIntent);
									return true;
								}
							}
							for (String urlPostfix : DOCUMENT_URLS) {
								if (fileName.endsWith(urlPostfix)) {
									// finishThisActivity is false here because the link was
									// clicked inside a page.
									openDocument(url, false);
									return true;
								}
							}
						}
						return false;
					}
					// The target after the last //redirect/ marker is loaded with Accept-Language
					// set to the device language and App.userAgent sent in an extra header.
					String redirectUrl = url.substring(url.toLowerCase().lastIndexOf("//redirect/") + 11);
					Map<String, String> additionalHeaders = new HashMap<String, String>();
					additionalHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
					additionalHeaders.put("x-bally-useragent", App.userAgent);
					view.loadUrl(redirectUrl, additionalHeaders);
					return true;
				}
				return res;
			}
		});

		// These clicks go to the host activity's listener, not to this fragment's onClick.
		mView.findViewById(R.id.rateButton).setOnClickListener((SherlockBaseAppActivity) getActivity());
		mView.findViewById(R.id.shareButton).setOnClickListener((SherlockBaseAppActivity) getActivity());
		mView.findViewById(R.id.setBookmarkButton).setOnClickListener((SherlockBaseAppActivity) getActivity());
		mView.findViewById(R.id.removeBookmarkButton).setOnClickListener((SherlockBaseAppActivity) getActivity());
		// The share popup is built once in each initWebView call; initData later shows or hides
		// its email, Twitter and Facebook items for each content item.
		View view = getActivity().getLayoutInflater().inflate(R.layout.share_popup, null, false);
		sharePopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		// An empty BitmapDrawable background lets outside touches dismiss the focusable popup.
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setOutsideTouchable(true);
		view.findViewById(R.id.toEmail).setOnClickListener((SherlockBaseAppActivity) getActivity());
		view.findViewById(R.id.toTwitter).setOnClickListener((SherlockBaseAppActivity) getActivity());
		view.findViewById(R.id.toFacebook).setOnClickListener((SherlockBaseAppActivity) getActivity());
	}

	/**
	 * Applies the bottom bar background from the configuration and reports a content view to
	 * AppRater; any exception is logged and the bar keeps its inflated look.
	 */
	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			((LinearLayout) mView.findViewById(R.id.actionsContainer)).setBackgroundDrawable(((SherlockBaseAppActivity) getActivity())
					.getBottomNavigationBarDrawable(applicationConfiguration));
			AppRater.viewContent(getActivity(), applicationConfiguration);
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}

	/**
	 * Acts only when the page asked for location and a fix exists, and the page must define a
	 * global locationUpdateFunction. The call passes latitude, longitude, altitude, horizontal
	 * accuracy, the same accuracy again as vertical accuracy, and a fixed 10000, e.g.
	 * javascript:locationUpdateFunction(51.5,-0.1,35.0,20.0,20.0,10000).
	 */
	private void updateLocation() {
		if (isActiveHtmlLocation && lastKnownLocation != null) {
			double latitude = lastKnownLocation.getLatitude();
			double longitude = lastKnownLocation.getLongitude();
			float hAccuracy = lastKnownLocation.getAccuracy();
			double altitude = lastKnownLocation.getAltitude();
			float vAccuracy = hAccuracy;
			long llatUncert = 10000;
			WebView contentView = (WebView) mView.findViewById(R.id.contentWebView);

			contentView.loadUrl("javascript:locationUpdateFunction(" + latitude + "," + longitude + "," + altitude
					+ "," + hAccuracy + "," + vAccuracy + "," + llatUncert + ")");
		}
	}

	/**
	 * Limits the empty-state path of initData to one extra recursive pass; it is reset to 0
	 * whenever an item is present.
	 */
	int trialCount = 0;
	float initScale = 0;

	/**
	 * Renders contentItem into the WebView and sets up the action bar for it. Document and Image
	 * items are treated as URLs; other content is HTML that is rewritten for viewport, entities
	 * and orientation stylesheets before it loads. It touches views, so updateEntryView posts it
	 * with runOnUiThread.
	 */
	private void initData() {
		WebView webView = (WebView) mView.findViewById(R.id.contentWebView);

		// With no item, the action bar is hidden and the empty label is styled from the
		// configuration's table colours and font.
		if (contentItem == null) {
			mView.findViewById(R.id.actionsContainer).setVisibility(View.GONE);
			TextView emptyView = (TextView) mView.findViewById(R.id.empty);
			emptyView.setVisibility(View.VISIBLE);

			ApplicationConfiguration ac = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration();
			if (ac == null) {
				// The boolean overload is tried only when the plain call returned null.
				ac = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(true);
			}
			emptyView.setBackgroundColor(Utils.getColorValue(ac.getTableCellColor()));
			emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));

			Typeface tf = Utils.getTypeface(getActivity(), ac.getTableCellPrimaryFontName());
			if (tf != null) {
				emptyView.setTypeface(tf);
			}
			// A font size of 0 leaves the label at its default size.
			if (ac.getTableCellPrimaryFontPoints() != 0) {
				emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
			}
			// When trialCount is 0 the method calls itself once, with trialCount set to 1, so that
			// second pass restyles the label and returns; two empty calls in a row therefore stop
			// after two stylings.
			if (trialCount == 0) {
				trialCount++;
				initData();
			}
			return;
		}
		trialCount = 0;
		String detail = contentItem.getContentDetail();
		// Published on the pager so other code in the activity can read the item now shown.
		TabletFragmentTabsPager.contentItem = contentItem;

		((TextView) mView.findViewById(R.id.empty)).setVisibility(View.GONE);

		// A Document item's detail is taken as the document URL and opened through openDocument,
		// which uses the download cache.
		if ("Document".equals(contentItem.getContentHeader().getContentDataType())) {
			openDocument(detail, true);
		} else if ("Image".equals(contentItem.getContentHeader().getContentDataType())) {
			// An Image item's detail is loaded directly as a URL, with the language and agent
			// headers.
			Map<String, String> additionalHeaders = new HashMap<String, String>();
			additionalHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
			additionalHeaders.put("x-bally-useragent", App.userAgent);
			webView.loadUrl(detail, additionalHeaders);
		} else {
			String mvInd = "<meta name=\"viewport\"";
			String mvRepl = "<meta name=\"viewport\" content=\"width=" + (Utils.getScreenWidth(getActivity()) - 200)
					+ ", initial-scale=0.5\">";
			int indInd = detail.indexOf(mvInd);
			String mv = detail;
			// The viewport meta tag is removed only when it is found after index 0. The cut ends
			// at the first ">" after the tag start. mvRepl is built here but never
			// inserted.
			if (indInd > 0) {
				// For example, <head><meta name="viewport" content="w"><title> becomes
				// <head><title>.
				int endInd = detail.indexOf(">", indInd);
				mv = detail.substring(0, indInd) + detail.substring(endInd + 1);
				detail = mv;
			}
			// Below API 8, embedded object videos are turned into dfmp links by handleVideoTags.
			if (Utils.getAndroidVersion() < 8) {
				detail = handleVideoTags(getActivity(), detail);
			}
			// Above API 5, the fading scrollbar setter is called through reflection; any failure
			// leaves the default scrollbars.
			if (Utils.getAndroidVersion() > 5) {
				// Apply scroll bars with styling
				try {
					Method method = WebView.class.getMethod("setScrollbarFadingEnabled", boolean.class);
					method.invoke(webView, true);
				} catch (Exception e) {
					// ignore;
				}
			}
			if (null != webView) {
				// Change www@... stand as link start
				detail = detail.replaceAll("\\'www.", "\\'http://www.");

				// Unescape HTML entities
				detail = detail.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"");// replace
																											// special
																											// chars

				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

				// Disable MapTrackBall mode
				webView.setMapTrackballToArrowKeys(false);

				// Defaults to portrait when the resources cannot be read; getResources throws
				// IllegalStateException when the fragment is detached.
				int orientation = Configuration.ORIENTATION_PORTRAIT;
				try {
					orientation = getResources().getConfiguration().orientation;
				} catch (IllegalStateException e) {
				}// ignored
				// Stylesheet names are switched to the tablet variant for the current orientation.
				// In portrait, site-style.css becomes site-style-tab-p.css and
				// site-style-tab-l.css also becomes site-style-tab-p.css. replaceAll takes a
				// regular expression, so each dot matches any character.
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (detail.contains("-tab-l") || detail.contains("-tab-p")) {
						detail = detail.replaceAll("-style-tab-l.css", "-style-tab-p.css");
					} else {
						detail = detail.replaceAll("-style.css", "-style-tab-p.css");
					}
				} else {
					if (detail.contains("-tab-l") || detail.contains("-tab-p")) {
						detail = detail.replaceAll("-style-tab-p.css", "-style-tab-l.css");
					} else {
						detail = detail.replaceAll("-style.css", "-style-tab-l.css");
					}
				}

				// On API 16 to 18 the HTML gets a fixed http base URL; on all other levels the
				// base is null.
				if (Build.VERSION.SDK_INT == 16 || Build.VERSION.SDK_INT == 17 || Build.VERSION.SDK_INT == 18) {
					webView.loadDataWithBaseURL("http://content.example/", detail, "text/html", "UTF-8", null);
				} else {
					webView.loadDataWithBaseURL(null, detail, "text/html", "UTF-8", null);
				}

				// Zoom support and the built-in controls follow the item's isForZoom flag.
				if (contentItem.getContentHeader().isForZoom()) {
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setBuiltInZoomControls(true);
				} else {
					webView.getSettings().setSupportZoom(false);
				}

			}
			// Stored after all rewrites, so the dfmp fallback and email sharing use the same HTML
			// that is shown.
			tempDetails = detail;
			try {
				ContentToolBar contentToolBar = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration()
						.getContentToolBar();
				// True when any share channel is allowed; this decides whether the share button
				// appears.
				final boolean tellFriendButtonVisibility = contentItem.getContentHeader().isForTellFriend()
						|| contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter();
				boolean needShowContentToolBar = true;
				// With no bookmark, rating or share option, the bar is hidden and the WebView
				// fills its parent in both directions.
				if (!contentItem.getContentHeader().isForBookmark() && !contentItem.getContentHeader().isForRating()
						&& !tellFriendButtonVisibility) {
					needShowContentToolBar = false;
					mView.findViewById(R.id.actionsContainer).setVisibility(View.GONE);
					LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					webView.setLayoutParams(params);
				}

				// Without a ContentToolBar in the configuration, the fixed bookmark, rate and
				// share buttons are used, each padded by 10 dp and shown according to the item's
				// flags.
				if (contentToolBar == null && needShowContentToolBar) {
					LinearLayout actionsContainer = (LinearLayout) mView.findViewById(R.id.actionsContainer);
					actionsContainer.setVisibility(View.VISIBLE);
					actionsContainer.setPadding(Utils.fromDipToPixels(getActivity(), 10), 0, 0, 0);
					actionsContainer.setBackgroundDrawable(((SherlockBaseAppActivity) getActivity())
							.getBottomNavigationBarDrawable(((SherlockBaseAppActivity) getActivity())
									.getApplicationConfiguration()));

					if (contentItem.getContentHeader().isForBookmark()) {
						boolean isBookmarked = BookmarkManager.getInstance(getActivity()).isBookmarked(
								contentItem.getContentHeader().getCid());
						// Exactly one of the two bookmark buttons is visible: remove when the
						// content id is already bookmarked, set otherwise.
						mView.findViewById(R.id.setBookmarkButton).setVisibility(isBookmarked ? View.GONE : View.VISIBLE);
						mView.findViewById(R.id.removeBookmarkButton).setVisibility(isBookmarked ? View.VISIBLE : View.GONE);
					} else {
						mView.findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
						mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
					}
					mView.findViewById(R.id.setBookmarkButton).setPadding(Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10), Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10));
					mView.findViewById(R.id.removeBookmarkButton).setPadding(Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10), Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10));
					mView.findViewById(R.id.rateButton).setPadding(Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10), Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10));
					mView.findViewById(R.id.rateButton).setVisibility(contentItem.getContentHeader().isForRating() ? View.VISIBLE : View.GONE);

					boolean needShowSharePopupButton = contentItem.getContentHeader().isForTellFriend()
							|| contentItem.getContentHeader().isForFacebook() || contentItem.getContentHeader().isForTwitter();

					mView.findViewById(R.id.shareButton).setVisibility(needShowSharePopupButton ? View.VISIBLE : View.GONE);
					mView.findViewById(R.id.shareButton).setPadding(Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10), Utils.fromDipToPixels(getActivity(), 10),
							Utils.fromDipToPixels(getActivity(), 10));

					// Popup items start from the item's flags. Both social items are then hidden
					// when the sharing link URL is empty, Twitter when the consumer key is empty,
					// and Facebook when the app id is empty.
					sharePopup.getContentView().findViewById(R.id.toEmail)
							.setVisibility(contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
					sharePopup.getContentView().findViewById(R.id.toFacebook)
							.setVisibility(contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
					sharePopup.getContentView().findViewById(R.id.toTwitter)
							.setVisibility(contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);

					if (((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getSharingLinkServiceURL()
							.equals("")) {
						sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
						sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
					}

					if (((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTwitterConsumerKey()
							.equals("")) {
						sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(View.GONE);
					}

					if (((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getFacebookAppId()
							.equals("")) {
						sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(View.GONE);
					}
					if (!contentItem.getContentHeader().isForBookmark()
							&& !contentItem.getContentHeader().isForRating() && !tellFriendButtonVisibility) {
						mView.findViewById(R.id.actionsContainer).setVisibility(View.GONE);
						LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						webView.setLayoutParams(params);
					}

				}

				// With a ContentToolBar, the bar takes its drawable and opacity, and image buttons
				// are built from the configured button list.
				if (contentToolBar != null && needShowContentToolBar) {
					LinearLayout actionsContainer = (LinearLayout) mView.findViewById(R.id.actionsContainer);
					actionsContainer.setVisibility(View.VISIBLE);
					actionsContainer.setBackgroundDrawable(((SherlockBaseAppActivity) getActivity())
							.getContentToolbarDrawable(
									((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration(),
									contentToolBar.getOpacity()));
					// When the toolbar asks for a rate control, an inline RatingBar replaces the
					// rate button and is followed by a 20x1 spacer.
					if (contentToolBar.isRateControl()) {
						mView.findViewById(R.id.rateButton).setVisibility(View.GONE);
						mView.findViewById(R.id.rateBarInline).setVisibility(View.VISIBLE);
						// Add spacer
						LinearLayout spacer = new LinearLayout(getActivity());
						spacer.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
						actionsContainer.addView(spacer);
					}
					if (contentToolBar.getButtonList() != null) {
						for (int i = 0; i < contentToolBar.getButtonList().size(); i++) {

							ToolbarButton button = contentToolBar.getButtonList().get(i);

							String imgSrc = button.getImg();
							// Each button gets the id of the matching fixed control, so the
							// activity's shared click handler treats both kinds alike.
							final ImageView iv = new ImageView(getActivity());
							iv.setOnClickListener((SherlockBaseAppActivity) getActivity());
							if (button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
								iv.setId(R.id.toFacebook);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_RATE)) {
								mView.findViewById(R.id.rateButton).setVisibility(View.GONE);
								mView.findViewById(R.id.rateBarInline).setVisibility(View.GONE);
								iv.setId(R.id.rateButton);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
								iv.setId(R.id.toTwitter);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
								iv.setId(R.id.toEmail);
							} else if (button.getType().equals(ContentToolBar.BUTTON_TYPE_BOOKMARK)
									&& contentItem.getContentHeader().isForBookmark()) {
								// A bookmark button adds no image; it only switches the existing
								// bookmark buttons according to the current bookmark state.
								imgSrc = null;
								if (BookmarkManager.getInstance(getActivity()).isBookmarked(
										contentItem.getContentHeader().getCid())) {
									mView.findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
									mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
								} else {
									mView.findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
									mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
								}
							}

							// Utils.setDrawable loads the image at 48x48 and passes the result to
							// fastAction or action; action first hops to the UI thread.
							if (imgSrc != null) {
								Utils.setDrawable(imgSrc, 48, 48, new Utils.Action() {

									@Override
									public void fastAction(Drawable d) {
										iv.setImageDrawable(d);
										// The view is sized to 1.5 times the drawable with integer
										// division, so 48x48 becomes 72x72.
										iv.setLayoutParams(new LinearLayout.LayoutParams(
												d.getIntrinsicWidth() * 3 / 2, d.getIntrinsicHeight() * 3 / 2));
									}

									@Override
									public void action(final Drawable d) {
                                        Utils.disableThreadPolicy();
										getActivity().runOnUiThread(new Runnable() {

											public void run() {
												fastAction(d);
											}
										});
									}
								});
								// Only Facebook, Twitter and email buttons whose channel the item
								// allows are added to the bar, each followed by a 20x1 spacer;
								// other image views are built but not attached.
								if ((button.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK) && contentItem
										.getContentHeader().isForFacebook())
										|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER) && contentItem
												.getContentHeader().isForTwitter())
										|| (button.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL) && contentItem
												.getContentHeader().isForTellFriend())) {
									actionsContainer.addView(iv);
									// Add spacer
									LinearLayout spacer = new LinearLayout(getActivity());
									spacer.setLayoutParams(new LinearLayout.LayoutParams(20, 1));
									actionsContainer.addView(spacer);
								}
							}
						}
					}
				}

				// Menu entries refine the share popup. The share button shows when any channel is
				// allowed, and each listed channel's popup item follows the item's flag for that
				// channel.
				if (contentToolBar.getMenuList() != null && contentToolBar.getMenuList().size() > 0) {
					mView.findViewById(R.id.shareButton).setVisibility(tellFriendButtonVisibility ? View.VISIBLE : View.GONE);
					for (int k = 0; k < contentToolBar.getMenuList().size(); k++) {
						ToolbarMenu menu = contentToolBar.getMenuList().get(k);
						for (int m = 0; m < menu.getButtonList().size(); m++) {
							ToolbarButton menuButton = menu.getButtonList().get(m);
							if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_FACEBOOK)) {
								sharePopup.getContentView().findViewById(R.id.toFacebook).setVisibility(
										contentItem.getContentHeader().isForFacebook() ? View.VISIBLE : View.GONE);
							} else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_TWITTER)) {
								sharePopup.getContentView().findViewById(R.id.toTwitter).setVisibility(
										contentItem.getContentHeader().isForTwitter() ? View.VISIBLE : View.GONE);
							} else if (menuButton.getType().equals(ContentToolBar.BUTTON_TYPE_EMAIL)) {
								sharePopup.getContentView().findViewById(R.id.toEmail).setVisibility(
										contentItem.getContentHeader().isForTellFriend() ? View.VISIBLE : View.GONE);
							}
						}
					}
				}
			} catch (Exception e) {

			}
		}
		// Runs on every path that gets here and hides the actions container after the setup above;
		// a missing view is ignored.
		try {
			mView.findViewById(R.id.actionsContainer).setVisibility(View.GONE);

		} catch (Exception e) {

		}
	}

	/**
	 * Shows a document from the download cache, or downloads it first behind a horizontal progress
	 * dialog. A cached file for which a newer version exists is removed and fetched again. The
	 * listener removes itself on success or failure; on failure the dialog is only dismissed.
	 */
	private void openDocument(String url, boolean finishThisActivity) {

		DownloadManager dm = DownloadManager.getInstance(getActivity());
		DownloadedFile df = dm.getDownloadedFile(url);

		if (df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}

		if (df != null) {
			Utils.viewDownloadedFile(getActivity(), df);
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			dm.addDownloadListener(new DownloadManager.DownloadListener() {

				@Override
				public void onDownloadStarted(String url) {

				}

				@Override
				public void onDownloadFinished(final DownloadedFile df) {
					Utils.disableThreadPolicy();
                    getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();

							Utils.viewDownloadedFile(getActivity(), df);

						}
					});
					dm.removeDownloadListener(this);
				}

				@Override
				public void onDownloadFailed(String url) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
					dm.removeDownloadListener(this);
				}

				@Override
				public void onDownloadProgress(DownloadedFile df, long size, long downloaded) {
					// Progress and maximum take the byte counts cast to int.
					progressDialog.setProgress((int) downloaded);
					progressDialog.setMax((int) size);
				}
			});
			dm.downloadAndSave(url);
		}
	}

	// Replaces embedded <object> videos with links using the dfmp video protocol
	public static String handleVideoTags(Context context, String detail) {
		// The link scheme is dfmp plus the dfmp_postfix string, so each video becomes
		// dfmp<postfix>://EmbeddedVideo/ followed by the movie value.
		String dfmpProtocolName = "dfmp" + context.getString(R.string.dfmp_postfix) + "://";
		String videoPrefix = dfmpProtocolName + "EmbeddedVideo/";
		// Each pass replaces the first object element with an anchor around a table whose
		// background is the preview image. The loop stops when no object is left or when the movie
		// parameter is absent, and that object stays in the text.
		while (detail.contains("<object")) {
			int objInd = detail.indexOf("<object");
			// If "</object>" is missing, the loop stops and that object stays in the text.
			int objEnd = detail.indexOf("</object>", objInd);
			if (objEnd < 0) {
				break;
			}
			objEnd += "</object>".length();
			// The movie and preview values are searched from the object start, so the first
			// matching param after it is used.
			String url = getParamValue(detail, "movie", objInd);
			if (url == null) {
				break;
			}
			String preview = getParamValue(detail, "preview", objInd);
			if (preview == null) {
				preview = "file:///android_asset/default_video_poster.png";
			}
			StringBuilder sb = new StringBuilder(detail.substring(0, objInd));
			if (preview == null) {
				sb.append("<a href=\"");
				sb.append(videoPrefix).append(url);
				sb.append("\"><img src=\"file:///android_asset/default_video_poster.png\" /></a>");
			} else {
				sb.append("<a href=\"");
				sb.append(videoPrefix).append(url);
				sb.append("\"><table background=\"").append(preview);
				// Width and height come from the first matching attributes after the object start;
				// getAttribute returns null when one is absent.
				String w = getAttribute(detail, "width", objInd);
				String h = getAttribute(detail, "height", objInd);
				sb.append("\" width=").append(w).append(" height=").append(h);
				sb.append("><tr><td align=\"center\" valign=\"center\"><img src=\"file:///android_asset/default_video_poster.png\" /></td></tr></table></a>");

			}
			// Appends the text after the closing object tag, so the content outside the object is
			// kept.
			sb.append(detail.substring(objEnd));
			detail = sb.toString();
		}
		return detail;
	}

	/**
	 * Returns the text between the param's value=" and the next "> after it. For example, <param
	 * name="movie" value="v.mp4"> gives v.mp4; the result is null when the param is absent.
	 */
	private static String getParamValue(String detail, String paramName, int indexToStart) {
		String paramStart = "<param name=\"" + paramName + "\" value=\"";
		int embSrc = detail.indexOf(paramStart, indexToStart);
		if (embSrc < 0) {
			return null;
		}
		embSrc += paramStart.length();
		int embSrcEnd = detail.indexOf("\">", embSrc);
		String movie = detail.substring(embSrc, embSrcEnd);
		return movie;
	}

	/**
	 * Finds attrName=" from the start index and returns the value together with its closing quote,
	 * so width="320" gives 320"; the result is null when the attribute is absent.
	 */
	private static String getAttribute(String detail, String attrName, int indexToStart) {
		int embSrc = detail.indexOf(attrName + "=\"", indexToStart);
		if (embSrc < 0) {
			return null;
		}
		embSrc += (attrName + "=\"").length();
		int embSrcEnd = detail.indexOf("\"", embSrc) + ("\"").length();
		String movie = detail.substring(embSrc, embSrcEnd);
		return movie;
	}

	/**
	 * Period in milliseconds of the timer started with the rating dialog.
	 */
	private static final int RATE_DIALOG_IN_MILLIS = 300;

	/**
	 * Starting counter of the star animation; RIGHT_BORDER is -4 + 15 = 11.
	 */
	private static final int LEFT_BORDER = -4;
	private static final int RATE_ONE_STAR = 1;
	private static final int RATE_TWO_STARS = 2;
	private static final int RATE_THREE_STARS = 3;
	private static final int RATE_FOUR_STARS = 4;
	private static final int RATE_FIVE_STARS = 5;
	private static final int NUMBER_OF_STAGES = 15;
	private static final int RIGHT_BORDER = LEFT_BORDER + NUMBER_OF_STAGES;

	/**
	 * rateValue holds the stars picked in the dialog; it starts at 0 and only star clicks set it.
	 */
	Dialog rateDialog;
	int rateValue = 0;
	/**
	 * Created in initWebView and reused for every share click.
	 */
	private PopupWindow sharePopup;
	
	/**
	 * Dispatches on the clicked view's id. contentItem must be set, since its header is read
	 * before any branch runs.
	 */
	@Override
	public void onClick(View v) {
		final ContentHeader contentItemHeader = contentItem.getContentHeader();
		if (v.getId() == R.id.rateButton) {
			// Builds a non-cancelable five-star dialog; each star sets rateValue to its count and
			// updates the images of stars two to five.
			rateDialog = new Dialog(getActivity(), R.style.cust_rate_dialog);

			rateDialog.setContentView(R.layout.rating_layout);
			rateDialog.setTitle(R.string.rateThis);
			rateDialog.setCancelable(false);
			final ImageView startRateOne = (ImageView) rateDialog.findViewById(R.id.firstStar);
			final ImageView startRateTwo = (ImageView) rateDialog.findViewById(R.id.secondStar);
			final ImageView startRateThree = (ImageView) rateDialog.findViewById(R.id.thirdStar);
			final ImageView startRateFour = (ImageView) rateDialog.findViewById(R.id.fourthStar);
			final ImageView startRateFive = (ImageView) rateDialog.findViewById(R.id.fifthStar);

			startRateOne.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.empty_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = RATE_ONE_STAR;
				}
			});

			startRateTwo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.empty_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = RATE_TWO_STARS;
				}
			});

			startRateThree.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.empty_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = RATE_THREE_STARS;
				}
			});

			startRateFour.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.empty_star);
					rateValue = RATE_FOUR_STARS;
				}
			});

			startRateFive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startRateTwo.setImageResource(R.drawable.highlight_star);
					startRateThree.setImageResource(R.drawable.highlight_star);
					startRateFour.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					startRateFive.setImageResource(R.drawable.highlight_star);
					rateValue = RATE_FIVE_STARS;
				}
			});

			Button button = (Button) rateDialog.findViewById(R.id.RateBtn);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The rating is sent only when the shown item carries a non-empty content
					// id. The network call runs on a separate thread.
					final String contentId = contentItemHeader.getCid();
					// The dialog is dismissed on this thread after the call; an exception skips
					// the dismiss and is logged.
					new Thread() {

						public void run() {

							try {
								if (contentId != null && !contentId.equals("")) {
									BaseAppHelper.getResourceManager().rate(
											((SherlockBaseAppActivity) getActivity()).getSessionId(false), contentId,
											rateValue);
								}
								rateDialog.dismiss();
							} catch (Exception e) {
								Log.e("bug", "unable to rate", e);
							}
						}

					}.start();

				}
			});

			Button cancelBtn = (Button) rateDialog.findViewById(R.id.CancelBtn);

			cancelBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					rateDialog.dismiss();
				}
			});

			rateDialog.show();

			// Counts up from -4. At values 1 to 5 that many stars are lit, and at 11 the counter
			// resets to 0 so the next step lights one star. It loops while rateValue is 0.
			final Handler handler = new Handler();
			final Runnable updater = new Runnable() {
				int counter = LEFT_BORDER;

				@Override
				public void run() {
					while (rateValue == 0) {
						counter++;
						if (counter == RATE_ONE_STAR) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.empty_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == RATE_TWO_STARS) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.empty_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == RATE_THREE_STARS) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.empty_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == RATE_FOUR_STARS) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.empty_star);
						} else if (counter == RATE_FIVE_STARS) {
							startRateOne.setImageResource(R.drawable.highlight_star);
							startRateTwo.setImageResource(R.drawable.highlight_star);
							startRateThree.setImageResource(R.drawable.highlight_star);
							startRateFour.setImageResource(R.drawable.highlight_star);
							startRateFive.setImageResource(R.drawable.highlight_star);
						} else if (counter == RIGHT_BORDER) {
							counter = 0;
						}

					}
				}

			};

			// The timer is cancelled when the dialog is dismissed, which ends its 300 ms schedule.
			if (rateDialog.isShowing()) {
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
				}, 0, RATE_DIALOG_IN_MILLIS);
			}

		} else if (v.getId() == R.id.rateBarInline) {
			// The RatingBar value is truncated to an int, so 3.5 stars sends 3. It is sent on a
			// background thread only when the content id is non-empty.
			final int rating = (int) ((RatingBar) v.findViewById(R.id.rateBarInline)).getRating();

			final String contentId = contentItemHeader.getCid();
			new Thread() {

				public void run() {

					try {
						if (contentId != null && !contentId.equals("")) {
							BaseAppHelper.getResourceManager().rate(
									((SherlockBaseAppActivity) getActivity()).getSessionId(false), contentId, rating);
						}
					} catch (Exception e) {
						Log.e("bug", "unable to rate", e);
					}
				}

			}.start();
		} else if (v.getId() == R.id.shareButton) {
			View view = sharePopup.getContentView();
			// Measured with unspecified specs so the popup's size is known before it is placed.
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			// The offsets align the popup's right edge with the button's and place the popup above
			// it. For a 60x40 button and a 200x150 popup, the offset is (60 - 200, -40 - 150) =
			// (-140, -190) from the button's lower left.
			sharePopup.showAsDropDown(v, v.getWidth() - view.getMeasuredWidth(), -v.getHeight() - view.getMeasuredHeight());
		} else if (v.getId() == R.id.toEmail) {
			sharePopup.dismiss();

			// The subject is the client name, a colon and the title; the body is the forward
			// preamble, the share postfix and the content HTML converted to text.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration()
					.getClientName() + ": " + contentItemHeader.getTitle());
			String newTempDetails = tempDetails;
			// If the HTML holds a locationUpdateFunction call, everything up to and including the
			// first semicolon is cut.
			if (newTempDetails.contains("locationUpdateFunction")) {
				newTempDetails = newTempDetails.substring(newTempDetails.indexOf(";") + 1);
			}
			emailIntent.putExtra(Intent.EXTRA_TEXT, "" + ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration()
					.getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix) + "\n\n"
					+ Html.fromHtml(newTempDetails));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_title)));
		} else if (v.getId() == R.id.toTwitter) {
			sharePopup.dismiss();

			Intent twitterIntent = new Intent(getActivity(), PostToTwitterActivity.class);
			// The share link is the configured service URL plus the content id; if shortening
			// throws, the long link is kept.
			String shareLink = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration()
					.getSharingLinkServiceURL() + contentItemHeader.getCid();
			try {
				shareLink = BaseAppHelper.getResourceManager().getShortURL(shareLink,
						((SherlockBaseAppActivity) getActivity()).getSessionId(false));
			} catch (Exception e) {
				
			}
			twitterIntent.putExtra("body", contentItemHeader.getTitle() + " - "
					+ ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getTwitterFwdPreamble()
					+ "\n\n" + shareLink);
			startActivity(twitterIntent);
		} else if (v.getId() == R.id.toFacebook) {
			sharePopup.dismiss();

			Intent facebookIntent = new Intent(getActivity(), PostToFacebookActivity.class);
			// Facebook gets the long link, since only the Twitter branch shortens it.
			String shareLink = ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration()
					.getSharingLinkServiceURL() + contentItemHeader.getCid();
			facebookIntent.putExtra("body", contentItemHeader.getTitle() + " - "
					+ ((SherlockBaseAppActivity) getActivity()).getApplicationConfiguration().getFacebookFwdPreamble()
					+ "\n\n" + shareLink);
			startActivity(facebookIntent);

		} else if (v.getId() == R.id.setBookmarkButton) {

			// A repeated add shows a toast instead of storing a duplicate. Otherwise the bookmark
			// stores the id, title and summary, and the two buttons swap.
			if (BookmarkManager.getInstance(getActivity()).isBookmarked(contentItemHeader.getCid())) {
				Toast.makeText(getActivity(), R.string.bookmarkAlreadyAdded, Toast.LENGTH_LONG).show();
			} else {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(contentItemHeader.getCid());
				bookmark.setTitle(contentItemHeader.getTitle());
				bookmark.setSummary(contentItemHeader.getSummary());
				BookmarkManager.getInstance(getActivity()).saveBookmark(bookmark);

				mView.findViewById(R.id.setBookmarkButton).setVisibility(View.GONE);
				mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.VISIBLE);
				Toast.makeText(getActivity(), R.string.bookmarkAdded, Toast.LENGTH_LONG).show();
			}
		} else if (v.getId() == R.id.removeBookmarkButton) {
			// Removal always swaps back to the set button and confirms with a toast.
			BookmarkManager.getInstance(getActivity()).removeBookmark(contentItemHeader.getCid());

			mView.findViewById(R.id.setBookmarkButton).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.removeBookmarkButton).setVisibility(View.GONE);
			Toast.makeText(getActivity(), R.string.bookmarkRemoved, Toast.LENGTH_LONG).show();
		}
	}
		/**
		 * Only decremented, in goBack.
		 */
		private int goBackCount=3;
	/**
	 * While goBackCount is at least 1, each call decrements it, steps the WebView back when it has
	 * history, and returns false. Once three calls have used up the count, it returns true without
	 * touching the WebView. The WebView is found through the given activity, not through mView.
	 */
	public boolean goBack(FragmentActivity activity){
		if(goBackCount>=1){
		goBackCount--;
		WebView contentView = (WebView) activity.findViewById(R.id.contentWebView);
        boolean backNotSuccessFlag = true;
		if (contentView.canGoBack()) {
			contentView.goBack();
			backNotSuccessFlag = false;
		} else {
			backNotSuccessFlag = false;
		}
        return backNotSuccessFlag;
	}
        return true;
	}
	
	/**
	 * Loads the URL with the given headers in the content WebView found through the given
	 * activity.
	 */
	public void openURL(String url, Map<String, String> additionalHeaders, FragmentActivity activity){
		WebView contentView = (WebView) activity.findViewById(R.id.contentWebView);
		contentView.loadUrl(url, additionalHeaders);
	}
	
	/**
	 * Update the entry view content in the webview component. In tablets multi pane, the webview is on the right side of the screen.
	 * 
	 * @param entryId
	 *            The id used to load the content item.
	 * @param activity
	 *            The fragment activity. To get intent from the activity.
	 * @param isDefaultPage
	 *            Whether the content is the default page.
	 * @param isMap
	 *            Is the content a map.
	 * @param isHtmlActiveLocation
	 *            Is the view active location
	 */
	public void updateEntryView(final String entryId, final FragmentActivity activity, boolean isDefaultPage,
			final boolean isMap, boolean isHtmlActiveLocation) {
		// Each new request is pushed on the shared back stack unless the caller set
		// isBackButtonPress, which is then cleared for the next call.
		if(!isBackButtonPress){
			BackContent backContent = new BackContent(entryId, activity, isDefaultPage, isMap, isHtmlActiveLocation);
			goBackObject.addContent(backContent);
		}
		isBackButtonPress = false;
		WebView contentView = (WebView) activity.findViewById(R.id.contentWebView);
		// The cache is cleared and wide viewport is turned off on every entry, and the loading
		// label stays visible until a page reaches full progress.
		contentView.clearCache(true);
		isActiveHtmlLocation = isHtmlActiveLocation;
		contentView.getSettings().setUseWideViewPort(false);
		((TextView) activity.findViewById(R.id.loading)).setVisibility(View.VISIBLE);

		if (entryId != null) {
			try {
				// A session id from the intent wins; an empty or missing one falls back to the
				// activity's session.
				String sessionId = activity.getIntent().getStringExtra(SESSION_ID_PARAM);
				if (sessionId == null || sessionId.equals("")) {
					sessionId = ((SherlockBaseAppActivity) activity).getSessionId(false);
				}

				if (isMap) {
					// A map entry loads a generated Google Maps page centred on the item's
					// coordinates at zoom 18; a null map item leaves the WebView as it was.
					BaseAppHelper.getResourceManager().getMapItem(sessionId, entryId, new XmlResourceLoadedCallback<MapItem>() {

						@Override
						public void xmlResourceLoaded(MapItem mapItem) {
							if (mapItem != null) {
								double lat = mapItem.getContentHeader().getLatitude();
								double lng = mapItem.getContentHeader().getLongitude();
								// Google Maps page centred on the item's coordinates
								String mapScript = "<!DOCTYPE html> <html><head>"
										+ "<meta name='viewport' content='initial-scale=1.0, user-scalable=no' />  "
										+ "<style type='text/css'>    html { height: 100% }   body { height: 100%; margin: 0; padding: 0 }   "
										+ "#map_canvas { width:2000px;height:1000px;} </style> "
										+ "<script type='text/javascript'   src='https://maps.googleapis.com/maps/api/js?sensor=true'> </script> "
										+ "<script type='text/javascript'>   function initialize() {    var mapOptions = {      center: new google.maps.LatLng("
										+ lat + "," + lng
										+ "),      zoom: 18,      mapTypeId: google.maps.MapTypeId.ROADMAP    };    var map = new google.maps.Map(document.getElementById('map_canvas'),        mapOptions);  }</script></head>"
										+ "<body onload='initialize()'> <div id='map_canvas' style='width:2000px;height:1000px;'></div></body></html>";
								Map<String, String> additionalHeaders = new HashMap<String, String>();
								additionalHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
								additionalHeaders.put("x-bally-useragent", App.userAgent);
								final WebView contentView = (WebView) activity.findViewById(R.id.contentWebView);
								// The load is posted to the UI thread, where WebView calls must
								// run.
								Utils.disableThreadPolicy();
                                activity.runOnUiThread(new Runnable() {
									public void run() {
										contentView.getSettings().setJavaScriptEnabled(true);
										contentView.setVisibility(View.VISIBLE);
										contentView.loadDataWithBaseURL(null, mapScript, "text/html", "UTF-8", null);
									}
								});
							}
						}
					});
				} else {
					BaseAppHelper.getResourceManager().getContentItem(sessionId, entryId, new XmlResourceLoadedCallback<ContentItem>() {

						@Override
						public void xmlResourceLoaded(ContentItem resource) {
							// With no item shown yet, the result is taken even when it is null,
							// and initData then shows the empty state.
							if (contentItem == null) {

								contentItem = resource;
                                Utils.disableThreadPolicy();
								activity.runOnUiThread(new Runnable() {

									public void run() {
										initData();
									}
								});

							} else if (resource != null && resource.getContentDetail() != null
									&& (!contentItem.getContentDetail().equals(resource.getContentDetail()) || !contentItem
											.getContentHeader().equals(resource.getContentHeader()))) {
								// An existing item is replaced only when the new detail or header
								// differs, so an identical reload does not rebuild the page.
								contentItem = resource;
                                Utils.disableThreadPolicy();
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										initData();
									}
								});
							}
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "onCreate", e);
				Utils.sendExceptionToDeveloper(getActivity(), e);
			}
		} else {
			// Without an entry id, the intent's url extra is loaded directly if present.
			String url = activity.getIntent().getStringExtra(ENTRY_URL);
			if (url != null) {
				Map<String, String> additionalHeaders = new HashMap<String, String>();
				additionalHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
				additionalHeaders.put("x-bally-useragent", App.userAgent);

				WebView entryWebView = (WebView) mView.findViewById(R.id.contentWebView);
				entryWebView.loadUrl(url, additionalHeaders);
			}
		}
	}

	/**
	 * Stores every fix but pushes it into the page only after onPageFinished; a fix that arrives
	 * earlier is sent when the next page finishes.
	 */
	@Override
	public void onLocationChanged(Location location) {
		lastKnownLocation = location;
		if (isPageLoadFinished) {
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

	/**
	 * Same as the WebView's touch listener: closes the drawer in portrait and returns false so the
	 * event goes on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mActivity.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mActivity.closeDrawer();
		}
		return false;
	}
	
	/**
	 * Keeps at most three BackContent entries and drops the oldest, so adding D to [A, B, C] gives
	 * [B, C, D]. removeContent pops the newest entry, and lastContent returns the newest or null
	 * when the list is empty.
	 */
	public class GoBackStack{
		ArrayList<BackContent> backContentList = new ArrayList<BackContent>();
		
		public void addContent(BackContent backContent){
			if(backContentList.size() >= 3){
				backContentList.remove(0);
				backContentList.add(backContent);
			}else{
				backContentList.add(backContent);
			}
		}
		
		public boolean hasContent(){
			return backContentList.size()!=0;
		}
		
		public void removeContent(){
			if(backContentList.size()>0){
				backContentList.remove(backContentList.size()-1);
			}
		}
		
		public BackContent lastContent(){
			return hasContent() ? backContentList.get(backContentList.size()-1) : null;
		}
	}
	
	/**
	 * Holds the arguments of one updateEntryView call, so the same entry can be requested again
	 * with identical flags.
	 */
	public class BackContent{
		
		String entryId;
		
		FragmentActivity activity;
		
		boolean isDefaultPage;
		
		boolean isMap;
		
		boolean isHtmlActiveLocation;
		
		public BackContent(String entryId, FragmentActivity activity, boolean isDefaultPage,
				boolean isMap, boolean isHtmlActiveLocation){
			this.entryId = entryId;
			this.activity = activity;
			this.isDefaultPage = isDefaultPage;
			this.isMap = isMap;
			this.isHtmlActiveLocation = isHtmlActiveLocation;
		}
		
		public BackContent(){
			
		}

		public String getEntryId() {
			return entryId;
		}

		public void setEntryId(String entryId) {
			this.entryId = entryId;
		}

		public FragmentActivity getActivity() {
			return activity;
		}

		public void setActivity(FragmentActivity activity) {
			this.activity = activity;
		}

		public boolean isDefaultPage() {
			return isDefaultPage;
		}

		public void setDefaultPage(boolean isDefaultPage) {
			this.isDefaultPage = isDefaultPage;
		}

		public boolean isMap() {
			return isMap;
		}

		public void setMap(boolean isMap) {
			this.isMap = isMap;
		}

		public boolean isHtmlActiveLocation() {
			return isHtmlActiveLocation;
		}

		public void setHtmlActiveLocation(boolean isHtmlActiveLocation) {
			this.isHtmlActiveLocation = isHtmlActiveLocation;
		}
		
	}
}
