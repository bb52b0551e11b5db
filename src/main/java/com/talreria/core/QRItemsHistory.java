/*
 * Shows the stored QR items in a list styled from the application configuration, with a text view
 * shown when there are none. Tapping a row opens ViewQRItem for that item, marked as coming from
 * history. The UI is built only when a configuration is available.
 */
package com.talreria.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;
import com.talreria.core.ui.adapter.QRItemsHistoryListAdapter;

public class QRItemsHistory extends BaseAppActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.qr_items_history);
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		if (applicationConfiguration != null) {
			initUI(applicationConfiguration);
		}
	}

	@Override
	public void initUI(ApplicationConfiguration ac) {
		try {
			initBaseUI(ac);

			ListView lv = (ListView) findViewById(R.id.contentListView);

			TextView emptyView = (TextView) findViewById(R.id.empty);
			emptyView.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
			Typeface tf = Utils
					.getTypeface(this, ac.getTableCellPrimaryFontName());
			// The font is set only if it resolves, and the size only when the configuration gives
			// a non-zero point size.
			if (tf != null) {
				emptyView.setTypeface(tf);
			}
			if (ac.getTableCellPrimaryFontPoints() != 0) {
				emptyView.setTextSize((float) ac.getTableCellPrimaryFontPoints());
			}
			// The list shows this view instead of rows whenever the adapter is empty.
			lv.setEmptyView(emptyView);
			lv.setAdapter(new QRItemsHistoryListAdapter(this, ac));
			int bgColor = Utils.getColorValue(ac.getTableCellColor());
			// The cache colour hint matches the background so rows don't flash a different colour
			// while scrolling.
			lv.setCacheColorHint(bgColor);
			lv.setBackgroundColor(bgColor);
			lv.setOnItemClickListener(this);
			emptyView.setBackgroundColor(bgColor);

		} catch (Exception e) {
			// Any failure is logged and leaves the screen partly styled.
			Log.e("bug", "init activity", e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		QRItemsHistoryListAdapter adapter = (QRItemsHistoryListAdapter) ((ListView) findViewById(R.id.contentListView))
				.getAdapter();
		// The list has no header views, so the click position is also the adapter position.
		QRItem item = adapter.getItem(position);

		Intent viewQRItemIntent = new Intent(this, ViewQRItem.class);
		// The item itself goes into the extras, so QRItem must be Parcelable or Serializable.
		viewQRItemIntent.putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item);
		viewQRItemIntent.putExtra(ViewQRItem.FROM_HISTORY_PARAM_NAME, Boolean.TRUE);

		startActivity(viewQRItemIntent);
	}
}
