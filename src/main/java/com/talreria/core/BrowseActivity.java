/*
 * Screen that shows the URL from the url intent extra in a WebView with JavaScript on, the app's
 * user agent and a language header. Loading starts in onCreate and finishes when the page has
 * loaded. Zoom support comes from an optional content header passed as a serializable extra.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentHeader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BrowseActivity extends BaseAppActivity {

	public static final String URL_PARAM = "url";

	private static final String TAG = "BrowseActivity";
	
	
	private static final String CONTENT_HEADER = "CONTENT_HEADER";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);

		startLoading();
		
		final ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			// A configuration that is not yet available is passed to initUI later, through the
			// handler set up in BaseAppActivity.
			initUI(applicationConfiguration);
		}
		
		final WebView contentView = (WebView) findViewById(R.id.contentWebView);
		contentView.getSettings().setUserAgentString(App.userAgent);
		contentView.getSettings().setJavaScriptEnabled(true);
		
		ContentHeader ch = (ContentHeader) getIntent().getSerializableExtra(CONTENT_HEADER);
		
		// Without a header, zoom stays at the WebView defaults.
		if ( ch != null ) {
			if ( ch.isForZoom() ) {
				contentView.getSettings().setSupportZoom(true);
				contentView.getSettings().setBuiltInZoomControls(true);
			} else {
				contentView.getSettings().setSupportZoom(false);
			}
		}
		
		contentView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returns the default result, so the WebView itself loads links tapped inside the
				// page.
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				finishLoading();
			}
		});
	}

	/**
	 * Loading in onResume makes the page reload each time the screen returns to the foreground.
	 */
	protected void onResume() {
		super.onResume();

		String url = getIntent().getStringExtra(URL_PARAM);
		final WebView webView = (WebView) findViewById(R.id.contentWebView);
		webView.getSettings().setUserAgentString(App.userAgent);
		Map<String, String> headers = new HashMap<String, String>();
		// Sends only the language code of the default locale, for example "en" for English (United
		// States).
		headers.put("Accept-Language", Locale.getDefault().getLanguage());
		headers.put("x-bally-useragent", App.userAgent);
		webView.loadUrl(url, headers);

	}

	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);
		} catch (Exception e) {
			Log.e(TAG, "init activity", e);
		}
	}
}
