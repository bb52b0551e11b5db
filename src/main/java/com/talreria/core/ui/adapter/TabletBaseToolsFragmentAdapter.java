/*
 * Narrows BaseToolsFragmentAdapter's constructor to the tablet tools activity; it adds no members
 * and stays abstract.
 */
package com.talreria.core.ui.adapter;

import com.talreria.core.TabletToolsFragmentActivity;

/**
 * BaseToolsFragmentAdapter for the TabletToolsFragmentActivity lists.
 */
public abstract class TabletBaseToolsFragmentAdapter extends BaseToolsFragmentAdapter {

	public TabletBaseToolsFragmentAdapter(TabletToolsFragmentActivity a) {
		super(a);
	}
}
