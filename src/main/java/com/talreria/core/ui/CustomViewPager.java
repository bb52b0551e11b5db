/*
 * ViewPager subclass with no behaviour of its own; its two constructors let it be created in code
 * and inflated from XML.
 */
package com.talreria.core.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the main screen's tabs (R.id.pager in the tabs layout).
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
