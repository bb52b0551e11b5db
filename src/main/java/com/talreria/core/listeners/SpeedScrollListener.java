/*
 * Accepts scroll events and ignores them; both callbacks are empty, so setting it on a list
 * changes nothing.
 */
package com.talreria.core.listeners;

import android.widget.AbsListView;

/**
 * The scroll listener of the category lists; the adapters keep a reference to it.
 */
public class SpeedScrollListener implements AbsListView.OnScrollListener {

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
