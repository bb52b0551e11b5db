/*
 * Shows the HTML content of one category in a WebView and routes some link clicks to a barcode
 * scanner or to the app's action handler. On creation it either reloads the static lastURL or
 * fetches the category's content list and loads each HTML-type item into the page. The public
 * static barCode and lastURL outlive any one instance; onResume hands a pending barcode to the
 * page's JavaScript and clears both. Back presses walk the WebView history before asking whether
 * to close.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import org.json.JSONObject;

public class HTMLViewActivity extends SherlockBaseAppActivity {
	
    private static final int SCAN_QR_CODE_REQUEST = 1;
	public static String BAR_CODE_RESULT = "BarCodeResult";
	public static String LAST_URL = "LastUrl";

    private WebView htmlWebView=null;

	public static String barCode = null;
	public static String lastURL = null;

    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
		setContentView(R.layout.html_view);
		// Final because the WebView client and both loader callbacks capture it.
		final String categoryKey = this.getIntent().getExtras().getString("category");


		final WebView htmlWebview = (WebView) findViewById(R.id.htmlWebview);
		htmlWebView = htmlWebview;

		// The app's own agent token is appended after a semicolon to the WebView's default user
		// agent.
		String correctAgentString = htmlWebview.getSettings().getUserAgentString() + ";" + App.userAgent;
		htmlWebview.getSettings().setUserAgentString(correctAgentString);

		htmlWebview.getSettings().setJavaScriptEnabled(true);
		htmlWebview.setWebChromeClient(new WebChromeClient() { } );
		htmlWebview.getSettings().setAllowFileAccess(true);
		htmlWebview.getSettings().setLoadsImagesAutomatically(true);
		htmlWebview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = true;

				// Matching ignores case, and returning true keeps the WebView from loading the
				// link itself. The scanner gets the URL of the page now shown rather than the
				// clicked link, so that page can be restored afterwards.
				if(url.toLowerCase().contains("://qr") || url.toLowerCase().contains("://barcode")){
					scanQRCode(htmlWebView.getUrl());
				}else if(url.toLowerCase().startsWith("dfmp")) {					
					getBaseAppActivityHelper().doAction(null, categoryKey, url);
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}

				return ret;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		} );
		
		// Returning from the scanner: reload the last page instead of requesting the content again.
		if (lastURL != null) {			
			htmlWebview.loadUrl(lastURL);
		}
		else {
	    	try {
	    		BaseAppHelper.getResourceManager().getCategoryContentList(this.getApplicationConfiguration(), this.getSessionId(false), categoryKey, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
	
	    			@Override
	    			public void xmlResourceLoaded(CategoryContentList resource) {	
	    				for (CategoryContent cc : resource.getCategoryContent()) {
							for (ContentHeader ch : cc.getHeaders()) {
								// Every header of one of these types, across all category
								// contents, starts its own item fetch; each response replaces the
								// page, so the one arriving last decides what is shown.
								if (ch.getContentDataType().equals("HTML")||
									ch.getContentDataType().equals("HTMLPushTags")||
									ch.getContentDataType().equals("ModalHTML")||
									ch.getContentDataType().equals("HTMLUniqueID")||
									ch.getContentDataType().equals("SSIDRequired") 
								) {
									String entryId = ch.getCid(); 
									try {
										BaseAppHelper.getResourceManager().getContentItem(HTMLViewActivity.this.getSessionId(false), entryId, new XmlResourceLoadedCallback<ContentItem>() {
											
								    		@Override
								            public void xmlResourceLoaded(ContentItem resource) {									    	
									    		htmlWebview.loadDataWithBaseURL(null, resource.getContentDetail(), "text/html", "UTF-8", null);
								            }
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
	    			}
	    		});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	@Override
	protected void onResume() {
		if (barCode!=null) {
			// JSONObject.quote turns the code into a quoted, escaped JavaScript string, so a value
			// such as 12"3 reaches getBarCodeResult as one argument. Both statics are cleared so
			// the result is delivered once and a later onCreate fetches content instead of
			// reloading the old page.
			htmlWebView.loadUrl("javascript:getBarCodeResult(" + JSONObject.quote(barCode) + ")");
			barCode = null;
			lastURL = null;
		}		
		super.onResume();
	}

    private void scanQRCode(String lastUrl) {

    	Intent intent = new Intent(this, CaptureActivity.class);
    	// REORDER_TO_FRONT brings an existing scanner instance forward rather than stacking a new
    	// one.
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		String categoryKey = this.getIntent().getExtras().getString("category");
		intent.putExtra("category", categoryKey);
    	
		intent.putExtra(HTMLViewActivity.LAST_URL, lastUrl);    	
		startActivity(intent);
    }

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {

	}

	@Override
	public void onBackPressed ()
	{
		// Only when the page history is empty is the user asked to close the activity.
		if(htmlWebView.canGoBack()){
			htmlWebView.goBack();
		}else{
			AlertDialog.Builder closeWindowBuilder = new AlertDialog.Builder(this);
			closeWindowBuilder.setMessage(getResources().getString(R.string.alertCloseWindow))
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							HTMLViewActivity.this.finish();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//Do nothing
						}
					});
			AlertDialog buildCloseWindowAlertdialog = closeWindowBuilder.create();

			buildCloseWindowAlertdialog.show();
		}
	}
	
}
