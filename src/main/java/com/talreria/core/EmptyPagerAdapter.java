package com.talreria.core;

import android.support.v4.view.PagerAdapter;
import android.view.View;

/**
 * Pager adapter with no pages: getCount returns zero, no view ever matches an object, and it only
 * keeps a reference to a tabs adapter.
 */
class EmptyPagerAdapter extends PagerAdapter {
	final BaseAppActivityFragmentHelper.TabsAdapter tabsAdapter;

	EmptyPagerAdapter(BaseAppActivityFragmentHelper.TabsAdapter tabsAdapter) {
		this.tabsAdapter = tabsAdapter;
	}

	public boolean isViewFromObject(View v, Object o) {
		return false;
	}

	public int getCount() {
		return 0;
	}
}
