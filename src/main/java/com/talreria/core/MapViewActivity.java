/*
 * Opens the map fragment in the content area, copying the item and list ids from the starting
 * intent into the fragment's category and map-list arguments.
 */
package com.talreria.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The map screen that showOnTheMap and showListOnTheMap start by name: MapViewFragmentActivity
 * showing its MapFragment for the "itemId" or "listId" extra.
 */
public class MapViewActivity extends MapViewFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on first creation; after a restore the fragment manager brings the fragment
		// back, and adding it again would stack a second one.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString(FragmentTabsPager.CATEGORY_PARAM, getIntent().getStringExtra(MapFragment.ITEM_ID_PARAM));
			args.putString(FragmentTabsPager.MAP_LIST_PARAM, getIntent().getStringExtra(MapFragment.LIST_ID_PARAM));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content,
					Fragment.instantiate(this, MapFragment.class.getName(), args)).commit();
		}
	}
}
