/*
 * Shows a scanned QR item passed as a serialized intent extra and offers email, browse or search
 * on its content. Content that contains "dfmp:" is not shown: it is passed to an activity helper
 * as an action and the activity finishes. For other content, the item type decides whether the
 * browse or the search button shows. onClick reads the item from the intent again to act on its
 * content.
 */
package com.talreria.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.client.result.ParsedResultType;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;

public class ViewQRItem extends BaseAppActivity implements View.OnClickListener{

	public static String QR_ITEM_PARAM_NAME = "QRItem";
	public static String FROM_HISTORY_PARAM_NAME = "FromHistory";
	/**
	 * Read from a string resource in onCreate; when true, Honeycomb MR2 and later use the
	 * fragment-based helper.
	 */
	boolean createWithNewUI = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_item_view);

		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.browse).setOnClickListener(this);
		findViewById(R.id.search).setOnClickListener(this);
		createWithNewUI = Boolean
				.parseBoolean(getString(R.string.createWithNewUI));
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
	}

	protected void onResume() {
		super.onResume();
		QRItem item = getQrItem();
		String action = item.getContent();
		if (action.contains("dfmp:")) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI) {
					BaseAppActivityFragmentHelper helper = new BaseAppActivityFragmentHelper(
							this);
					helper.doAction(null, null, action);
					finish();
				}else{
					getBaseAppActivityHelper().doAction(null, null, action);
					finish();
				}
			} catch (Exception e) {
				// If either helper throws, the action is retried once with the plain helper and
				// the activity still finishes.
				getBaseAppActivityHelper().doAction(null, null, action);
				finish();
			}
		}else{
			((TextView) findViewById(R.id.content)).setText(item.getContent());
			// Only URI items get browse; every other type gets search instead, and email shows for
			// both.
			if (ParsedResultType.URI.toString().equals(item.getType())) {
				findViewById(R.id.email).setVisibility(View.VISIBLE);
				findViewById(R.id.browse).setVisibility(View.VISIBLE);
				findViewById(R.id.search).setVisibility(View.GONE);
			} else {
				findViewById(R.id.email).setVisibility(View.VISIBLE);
				findViewById(R.id.browse).setVisibility(View.GONE);
				findViewById(R.id.search).setVisibility(View.VISIBLE);
			}			
		}
	}

	private QRItem getQrItem() {
		return (QRItem) getIntent().getSerializableExtra(QR_ITEM_PARAM_NAME);
	}

	public void onClick(View v) {
		QRItem qrItem = getQrItem();
		String content = qrItem.getContent();
		if (v.getId() == R.id.email) {
			Utils.sendEmail(this, "", getString(R.string.qrCode), content, Utils.EMAIL_CONTENT_TYPE_PLAIN);
		} else if (v.getId() == R.id.browse) {
			Intent browseIntent = new Intent(this, BrowseActivity.class);
			if (!content.startsWith("http://") && !content.startsWith("https://")) {
				content = "http://" + content;
			}
			browseIntent.putExtra("url", content);
			startActivity(browseIntent);
		} else if (v.getId() == R.id.search) {
			Intent searchIntent = new Intent(this, BrowseActivity.class);
			// The content is URI-encoded into the query, so spaces and symbols in it stay part of
			// the search terms.
			searchIntent.putExtra("url", "http://www.google.com/search?q=" + Uri.encode(content));
			startActivity(searchIntent);
		}
	}

	public void initUI(ApplicationConfiguration applicationConfiguration) {
		try {
			initBaseUI(applicationConfiguration);
		} catch (Exception e) {
			Log.e("ViewQRItem", "initUI", e);
		}
	}
}
