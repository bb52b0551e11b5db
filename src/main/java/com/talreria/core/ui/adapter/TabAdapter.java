/*
 * ArrayAdapter over ready-made title strings that restyles each text view in both the closed
 * spinner and its drop-down list. Colours come from the tabs list at the same position, so titles
 * and tabs must match in length and order. useBlackColor overrides every tab colour with black.
 */
package com.talreria.core.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.TabConfiguration;

import java.util.ArrayList;

/**
 * The action bar drop-down list of tabs: one title per tab, in the tab's title colour (black
 * when useBlackColor is set) and the section tab bar font.
 */
public class TabAdapter extends ArrayAdapter<CharSequence> {

	private ArrayList<TabConfiguration> tabs;
	private ApplicationConfiguration ac;
	private boolean useBlackColor;

	public TabAdapter(Context context, int resource, ArrayList<TabConfiguration> tabs,
			ArrayList<CharSequence> titles, ApplicationConfiguration ac, boolean useBlackColor) {
		super(context, resource, titles);
		this.tabs = tabs;
		this.ac = ac;
		this.useBlackColor = useBlackColor;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates the resource and sets the title; style then casts that view
		// itself to TextView, so the resource must be a bare TextView.
		return style(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return style(position, super.getDropDownView(position, convertView, parent));
	}

	private View style(int position, View v) {
		TextView text = (TextView) v;
		text.setTextColor(useBlackColor ? Color.BLACK : Utils.getColorValue(tabs.get(position).getTitleColor()));
		// The font is looked up on every call; when it is null the view keeps its current
		// typeface.
		Typeface tf = Utils.getTypeface(getContext(), ac.getSectionTabBarFontName());
		if (tf != null) {
			text.setTypeface(tf);
		}
		return v;
	}
}
