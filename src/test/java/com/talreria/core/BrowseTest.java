/*
 * Robolectric test of the main pager's navigation. It covers action bar list navigation, switching
 * category tabs, the adapters the pages use and, after the drawer style is forced, the drawer
 * grid.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/**
	 * Collects the simple class names of the adapters of every ExpandableListView under v, depth
	 * first, each followed by a space; it does not descend into a list that has an adapter.
	 */
	static String adapters(View v) {
		if (v instanceof ExpandableListView && ((ExpandableListView) v).getExpandableListAdapter() != null)
			return ((ExpandableListView) v).getExpandableListAdapter().getClass().getSimpleName() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += adapters(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void categoryListGridMetroGroupAndSectionNavigation() throws Exception {
		FragmentTabsPager main = (FragmentTabsPager) Device.start();
		String screen = Device.screen(main);
		assertTrue(screen, screen.contains("Spring garden festival") && screen.contains("Old mill"));
		// section navigation: the action bar's list of tabs opens the pager at the picked tab
		assertEquals(2, main.getSupportActionBar().getNavigationItemCount());
		// Picks list item 1 twice in a row, then reads the first activity the screen started.
		main.onNavigationItemSelected(1, 1);
		main.onNavigationItemSelected(1, 1);
		// That intent must reopen FragmentTabsPager itself with ITEM_POSITION 1.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FragmentTabsPager.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra(FragmentTabsPager.ITEM_POSITION, 0));
		// group navigation: a category tab moves the pager and loads its neighbours
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("highlights");
		// 1.5 s lets the switch to the "highlights" tab move the pager to page 2 and lets the
		// neighbouring pages load their content.
		Device.settle(1500);
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertEquals("highlights", App.currentCategoryKey);
		screen = Device.screen(main);
		assertTrue(screen, screen.contains("Lantern walk") && screen.contains("Town news"));
		String a = adapters(main.mViewPager);
		assertTrue(a, a.contains(CategoriesContentListGridAdapter.class.getSimpleName())
				&& a.contains(CategoriesContentHorizontalListAdapter.class.getSimpleName()));

		// the drawer of sections, for a configuration with the drawer style: a grid of the tabs
		java.lang.reflect.Field style = ApplicationConfiguration.class.getDeclaredField("sectionTabBarStyle");
		// The private field is set by reflection on the live configuration object, so the next
		// FragmentTabsPager that is built reads the drawer style.
		style.setAccessible(true);
		style.set(main.getApplicationConfiguration(), "DFM-Drawer-A");
		Activity drawer = Device.launch(new Intent(main, FragmentTabsPager.class));
		assertEquals(View.VISIBLE, drawer.findViewById(R.id.fragmentDrawerHolder).getVisibility());
		// Tapping the "Visit" cell in the drawer grid must start the pager at position 1.
		assertTrue(Device.tap(drawer, "Visit"));
		next = shadowOf(drawer).getNextStartedActivity();
		assertEquals(1, next.getIntExtra(FragmentTabsPager.ITEM_POSITION, 0));
	}
}
