package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WageringActivity extends BaseAppActivity {
	/**
	 * Intent extra key for the raw reference string; its value replaces the default URL only when
	 * it is non-null and non-empty.
	 */
	public static String EXTERNAL_REFERENCE = "externalReference";
	private static String PARAM_NAV_BAR = "navbar";
	private static String CARD_ID = "cardId";
	private String cardId;
	private WebView mobileWageringWebView;
	private String TAG = "BLSDebug";
	private String externalReference = null;
	private String sessionHash = "";
	/**
	 * Set only when the part before the first "||" is exactly "navbar"; it controls whether the
	 * category header is shown.
	 */
	private boolean showNavBar = false;
	private LinearLayout loadingProgressBar;
	private TextView loadingTextView;
	private SharedPreferences prefs;
	private String cardIdString = "";
	/**
	 * Kept so onDestroy can cancel the repeating SSID check; it stays null when the URL has no
	 * network list.
	 */
	private Timer ssidTimer;

	/**
	 * Sent with every load this activity makes, including links intercepted in
	 * shouldOverrideUrlLoading and the injected javascript: calls.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	private String ballyLobbyUrlString = "https://casino.example";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		Configuration config = getBaseContext().getResources().getConfiguration();
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		setContentView(R.layout.activity_mobile_wagering);
		
		sessionHash = getSessionId(false);
		// The starting intent must carry extras; the EXTERNAL_REFERENCE value itself may be
		// missing or empty.
		externalReference = getIntent().getExtras().getString(EXTERNAL_REFERENCE);
		headers.put("Bally-Mobile-Platform", "android");
		
		prefs = getSharedPreferences("macroview", MODE_PRIVATE);
		
		final ImageView ivHome = (ImageView) findViewById(R.id.ivHome);
		ivHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		if (externalReference != null && !externalReference.equals("")) {
			ballyLobbyUrlString = externalReference;
		}
		
		if (ballyLobbyUrlString.contains("||")) {
			String temp = ballyLobbyUrlString.substring(ballyLobbyUrlString.lastIndexOf("||") + 2);
			String param = ballyLobbyUrlString.substring(0, ballyLobbyUrlString.indexOf("||"));
			ballyLobbyUrlString = temp;
			
			if (param.equals(PARAM_NAV_BAR)) {
				showNavBar = true;
			}
		}
		
		// Any "|" left marks a list of network names, but a string containing "SSID" anywhere
		// skips this check and is loaded as it is.
		if (ballyLobbyUrlString.contains("|") && !ballyLobbyUrlString.contains("SSID")) {
			final Timer sessionTimer = new Timer();
			final String orignalBallyLobbyUrlString = ballyLobbyUrlString;
			// This first call runs at once with no timer and returns the text after the last "|",
			// which becomes the URL to load.
			ballyLobbyUrlString = verifySSID(orignalBallyLobbyUrlString, null);
			TimerTask sessionTimerTask = new TimerTask() {
			@Override
			public void run() {
				// The timer thread posts to the UI thread because verifySSID shows toasts and may
				// call finish.
				runOnUiThread(new Runnable(){ 
					@Override
					public void run() {
							verifySSID(orignalBallyLobbyUrlString, sessionTimer);
	  					}
					});
				}};
			// A delay of 0 makes the first timed check run straight away, and later checks follow
			// every 5000 ms.
			sessionTimer.schedule(sessionTimerTask, 0, 5000);
			ssidTimer = sessionTimer;
		}
		
		loadingProgressBar = (LinearLayout)findViewById(R.id.loadingProgressBar);
		loadingProgressBar.setVisibility(View.GONE);
		
		LinearLayout customHeaderView = (LinearLayout)findViewById(R.id.customHeaderView);
		if (showNavBar) {
			ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
			
			// The tab and category are picked by the static positions on FragmentTabsPager, which
			// must be valid indexes into the configured lists.
			CharSequence tabTitle = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition).getTitle();
			TextView tvEntryTabName = (TextView) customHeaderView.findViewById(R.id.entryTabName);
			tvEntryTabName.setText(tabTitle);
			
			TabConfiguration tabConfiguration = getApplicationConfiguration().getTabs().get(FragmentTabsPager.itemPosition);
			CharSequence catgTitle = tabConfiguration.getCategories().get(FragmentTabsPager.categoryPosition).getTitle();
			TextView tvEntryCatgName = (TextView) customHeaderView.findViewById(R.id.entryCatgName);
			tvEntryCatgName.setText(catgTitle);
			
			customHeaderView.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			customHeaderView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			customHeaderView.setVisibility(View.VISIBLE);
		} else {
			customHeaderView.setVisibility(View.GONE);
		}

		mobileWageringWebView = (WebView) findViewById(R.id.mobileWageringWebView);
		
		mobileWageringWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
		mobileWageringWebView.getSettings().setSavePassword(false);
		mobileWageringWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mobileWageringWebView.getSettings().setUseWideViewPort(true);
		mobileWageringWebView.getSettings().setLoadWithOverviewMode(true);
		mobileWageringWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mobileWageringWebView.getSettings().setSaveFormData(true);
		mobileWageringWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4; en-gb; ManylandWebView) AppleWebKit/534.30 " +
                "(KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		mobileWageringWebView.getSettings().setDomStorageEnabled(true);
		mobileWageringWebView.setFocusableInTouchMode(true);
		mobileWageringWebView.setFocusable(true);
		mobileWageringWebView.setKeepScreenOn(true);

		loadingTextView = (TextView)findViewById(R.id.loadingTextView);
		loadingTextView.setVisibility(View.VISIBLE);
		
		mobileWageringWebView.setWebChromeClient(new WebChromeClient() {});
		mobileWageringWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingTextView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "onReceivedError " + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.i(TAG, "onReceivedSslError " + error.getPrimaryError());
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "Finished loading url: "+url);
				loadingTextView.setVisibility(View.GONE);
				mobileWageringWebView.setVisibility(View.VISIBLE);
				
				// Read cardId from the page's meta tag
				if (cardId == null || cardId.length() == 0) { 
					// The script scans the meta tags and passes the content of the first one named
					// cardId to the bridge, or undefined when none matches; this runs only while
					// no cardId has been read.
					view.loadUrl("javascript:HTMLOUT.processHTMLForCardId((function getCardId(){for(var i = 0; i < document.getElementsByTagName(\"meta\").length; i++) { if(document.getElementsByTagName(\"meta\")[i].name == \"cardId\"){ return document.getElementsByTagName(\"meta\")[i].content }}})());", headers);  
				}
				
				// Read cardId from settings
				cardIdString = prefs.getString(CARD_ID, "");
				// Backslashes are doubled before quotes are escaped so the value can sit inside a
				// single-quoted JavaScript string; for example a\b's becomes a\\b\'s. Doing the
				// quotes first would double the backslash they add.
				String escapedCardId = cardIdString.replace("\\", "\\\\").replace("'", "\\'");
				
				// Fill the CardId field on the page
				view.loadUrl("javascript:HTMLOUT.preFillCardId((function fillCardId(){ document.getElementById(\"CardId\").value='" + escapedCardId + "'; })());", headers);
				
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in every case stops the WebView loading URLs on its own, so other
				// URLs are reloaded here with the header.
				boolean handeled = true;
				Log.i(TAG, "URL is " + url);
				final InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				// The URL is lower-cased before each prefix test, so the scheme and action match
				// in any letter case.
				if (url.toLowerCase().startsWith("dfmp://dismiss")) {
					finish();
				}else if(url.toLowerCase().startsWith("dfmp://showkeyboard")) {
					keyboard.showSoftInput(view, 0);

				}else if(url.toLowerCase().startsWith("dfmp://hidekeyboard")) {
					if(keyboard!=null) {
						// The keyboard is hidden using the WebView's window token and also the
						// token of the view that holds focus, if there is one.
						keyboard.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
						if (getCurrentFocus() != null) {
							keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						}
					}
				}else {
					view.loadUrl(url, headers);
				}
				return handeled;
			}
		});
		
		// On recreation the saved WebView history and page are restored instead of loading the
		// start URL again.
		if (savedInstanceState == null) {
			mobileWageringWebView.loadUrl(ballyLobbyUrlString, headers);
		} else {
			mobileWageringWebView.restoreState(savedInstanceState);
		}
		
		// JS bridge that receives the cardId from the page
		class JsObject{
	        private Activity activity;

	        @SuppressWarnings("unused")
			public JsObject(Activity activity){
	            this.activity = activity;
	        }

	        @JavascriptInterface
	        public void processHTMLForCardId(String cardId) {
	        	// Empty values and the text "undefined", which the script sends when no meta tag
	        	// matches, are ignored so a stored cardId is not overwritten.
	        	if (cardId == null || cardId.length() == 0 || cardId.equalsIgnoreCase("undefined")) {
	        		return;
	        	}
	        	
	        	Log.i(TAG, "cardId = " + cardId);
	        	// commit writes synchronously, so onPageFinished reads the new value on the next
	        	// page load.
	        	prefs.edit().putString(CARD_ID, cardId).commit();
	        }
	        
	        /** 
	         * So that this method is exposed through the HTMLOUT object of JS
	         */
	        @JavascriptInterface
	        public void preFillCardId() {} 
	    }
		
		// Add Javascript interface to the wagering webview
		mobileWageringWebView.addJavascriptInterface(new JsObject(this), "HTMLOUT");
	}

	@Override
	public void onBackPressed() {
       // Back steps through the page history only while the WebView has focus and has somewhere to
       // go back to; otherwise it leaves the screen.
       if (mobileWageringWebView.isFocused() && mobileWageringWebView.canGoBack()) {
           mobileWageringWebView.goBack();
       }else {
           super.onBackPressed();
           this.finish();
       } 
    }
	
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mobileWageringWebView.saveState(outState);
	}

	@Override
	protected void onDestroy() {
		// Stops further SSID checks once the activity is gone.
		if (ssidTimer != null) {
			ssidTimer.cancel();
		}
		super.onDestroy();
	}
	
	private String verifySSID(String orignalBallyLobbyUrlString, Timer sessionTimer) { 
		// Get device SSID
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        
        if (!wifiManager.isWifiEnabled()) { // Wifi is off
    		Toast.makeText(getApplicationContext(), "To use this feature the wifi has to be enabled." +
    				" Enabling wifi..", Toast.LENGTH_LONG).show();
            // Wi-Fi is switched on when it is off, and the SSID check below still runs on the
            // connection info read above.
            wifiManager.setWifiEnabled(true);
        }

        // Extract SSID from url
        String tempString = orignalBallyLobbyUrlString;
        String newString = tempString; 
        ArrayList<String> arrString = new ArrayList<String>();
        // Each pass cuts the text before the next "|" from tempString and keeps the rest in
        // newString, so the loop ends with newString holding the text after the last "|".
        while (newString.contains("|")) {
        	tempString = tempString.substring(0,tempString.indexOf("|"));
        	Log.i(TAG, "tempString= " + tempString);
        	newString = newString.substring(newString.indexOf("|") + 1); 
        	arrString.add(tempString);
        	tempString = newString;
        }
        
        // Check device SSID against all available options
        boolean ssidMatched = false;
        StringBuffer wifiConnections = new StringBuffer();
        // The quotes around the reported SSID are stripped so it can be compared with the plain
        // names from the URL.
        String deviceSSID = wifiInfo.getSSID().replaceAll("\"", "");
        String ballyLobbyUrlString = newString;
        for (int i = 0; i < arrString.size(); i++) {
        	// The names are joined with ", " for the message, with no separator after the last
        	// one.
        	if (i < (arrString.size() - 1)) {
        		wifiConnections.append(arrString.get(i) + ", ");
        	} else {
        		wifiConnections.append(arrString.get(i));
        	}
        	
        	if (arrString.get(i).equals(deviceSSID)) {
        		ssidMatched = true;
        	}
        }
        
        // Close this screen if there's no SSID match
        if (!ssidMatched) {
        	Toast.makeText(getApplicationContext(), "To use this feature you have to connect to one of these Wifi connections - [" + wifiConnections.toString() + "]" , Toast.LENGTH_LONG).show();
        	if (sessionTimer != null) {
        		sessionTimer.cancel();
        	}
        	finish();
        }
		
		return ballyLobbyUrlString;
	}
	
	private void showError(String error) {
		// The dialog cannot be cancelled, so its Close button, which finishes the activity, is the
		// only way to dismiss it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error)
				.setCancelable(false)
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
