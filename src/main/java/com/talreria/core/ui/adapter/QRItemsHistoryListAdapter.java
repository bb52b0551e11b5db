/*
 * Plain list adapter over the QR history. The constructor loads every item from QRManager once,
 * and each row shows the item's content and creation time, styled from the
 * ApplicationConfiguration. clear() empties both the displayed list and the stored history. Apart
 * from clear(), the list keeps the contents it had at construction.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.QRItem;
import com.talreria.core.resources.QRManager;

import java.util.ArrayList;

public class QRItemsHistoryListAdapter extends BaseAdapter {

	private ArrayList<QRItem> items;

	private Context context;
	private LayoutInflater inflater;

	private ApplicationConfiguration ac;

	public QRItemsHistoryListAdapter(Context context, ApplicationConfiguration ac) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = QRManager.getInstance(context).getAllQRItems();
		this.ac = ac;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public QRItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when given; inflating with attachToRoot false leaves adding the
		// view to the AdapterView.
		View v = (convertView != null ? convertView :
			inflater.inflate(R.layout.qr_history_item, parent, false));

		QRItem item = getItem(position);

		TextView title = (TextView)v.findViewById(R.id.title);

		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(context, ac.getTableCellPrimaryFontName());
		if (tf != null) title.setTypeface(tf);

		// Zero points means no configured size, so the layout default is kept.
		if (ac.getTableCellPrimaryFontPoints() != 0)
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());

		title.setText(item.getContent());

		TextView summary = (TextView)v.findViewById(R.id.summary);

		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface stf = Utils.getTypeface(context, ac.getTableCellSecondaryFontName());
		if (stf != null) summary.setTypeface(stf);

		if (ac.getTableCellSecondaryFontPoints() != 0)
			summary.setTextSize((float)ac.getTableCellSecondaryFontPoints());

		summary.setText(Utils.DATE_TIME_FORMAT.format(item.getCreated()));
		return v;
	}

	public void clear() {
		// The displayed list is emptied and the view notified before the stored items are cleared
		// through the manager.
		items.clear();
		notifyDataSetChanged();
		QRManager.getInstance(context).clearQRItems();
	}
}
