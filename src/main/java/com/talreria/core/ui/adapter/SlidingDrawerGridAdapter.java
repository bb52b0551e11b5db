/*
 * Grid adapter over the configuration's tab list, read once when the adapter is built, that fills
 * each cell with the tab's title, colour and font. The icon loads asynchronously through
 * Utils.setDrawable. The callback may arrive through action, which hops to the UI thread, or
 * through fastAction directly; both end in fastAction, which attaches the drawable only if the
 * cell still shows the same tab.
 */
package com.talreria.core.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;

/**
 * The grid of the sliding drawer: one cell per tab, in ac.getTabs() order, with the tab's icon
 * above its title (the R.layout.tab cell of the tab bar).
 */
public class SlidingDrawerGridAdapter extends BaseAdapter {

	private Context context;
	private ApplicationConfiguration ac;
	private Activity activity;
	private ArrayList<TabConfiguration> tabs;

	public SlidingDrawerGridAdapter(Context context, ApplicationConfiguration ac, Activity activity) {
		this.context = context;
		this.ac = ac;
		this.activity = activity;
		// Read once; getCount and getItem index this same reference afterwards.
		this.tabs = ac.getTabs();
	}

	public int getCount() {
		return tabs.size();
	}

	public TabConfiguration getItem(int position) {
		return tabs.get(position);
	}

	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the tab order changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.tab, parent, false);
		final TextView title = (TextView) v.findViewById(R.id.tabContent);
		final TabConfiguration tab = getItem(position);
		// The tab object stored in the tag marks which tab the cell shows now; fastAction compares
		// against it by identity, so a late icon for a recycled cell is dropped.
		title.setTag(tab);
		title.setText(tab.getTitle());
		title.setTextColor(Utils.getColorValue(tab.getTitleColor()));
		// Clears any icon left over from a recycled cell before the new one loads.
		title.setCompoundDrawables(null, null, null, null);
		Typeface tf = Utils.getTypeface(context, ac.getSectionTabBarFontName());
		if (tf != null) {
			title.setTypeface(tf);
		}
		// 32 dp in pixels, for example 64 px at density 2.0; it is used both as the requested
		// image size and as the drawable bounds.
		final int size = Utils.fromDipToPixels(context, 32);
		Utils.setDrawable(tab.getIcon(), size, size, new Utils.Action() {

			@Override
			public void action(final Drawable d) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						fastAction(d);
					}
				});
			}

			@Override
			public void fastAction(Drawable d) {
				// a recycled cell may show another tab by now
				if (d != null && title.getTag() == tab) {
					// Bounds are set by hand because setCompoundDrawables uses a drawable's bounds
					// as they are.
					d.setBounds(0, 0, size, size);
					title.setCompoundDrawables(null, d, null, null);
				}
			}
		});
		return v;
	}
}
