/*
 * Drives the start with the old interface and walks its main list: a category button, an entry's
 * HTML page, the Bookmarks menu item and the Visit tab. startOldUi is shared with the offline and
 * prompt tests, which reach the same list screen through it.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class OldUiTest {

	@BeforeClass
	public static void server() throws Exception {
		// The local content server is started once for the class, before any test starts the app.
		Device.startServer();
	}

	/** The start with createWithNewUI=false, set on the splash screen as its onCreate reads it. */
	static Activity startOldUi() {
		// Registers 100000 blocks, all free and available, for the data directory, so StatFs
		// queries on it during the start see free space.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// create() runs alone so the field can be set on the live instance before start,
		// postCreate, resume and visible follow.
		ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class).create();
		c.get().createWithNewUI = false;
		c.start().postCreate(null).resume().visible();
		// Waits up to 30 seconds for the screen the splash starts; the settle lets that screen's
		// posted work finish before it is read.
		Activity main = Device.next(c.get(), 30000);
		Device.settle(2000);
		return main;
	}

	@Test
	public void oldUiShowsCategoriesTabsEntryAndBriefcase() {
		Activity main = startOldUi();
		assertEquals(ListViewActivity.class, main.getClass());
		String screen = Device.screen(main);
		assertTrue(screen, screen.contains("text: Spring garden festival") && screen.contains("text: Visit"));
		ViewGroup buttons = (ViewGroup) main.findViewById(R.id.categoriesContainer);
		assertEquals("Gallery", ((TextView) buttons.getChildAt(1)).getText().toString());
		// a category button opens that category's list
		assertTrue(Device.tap(main, "Gallery"));
		assertEquals("gallery", shadowOf(main).getNextStartedActivity().getStringExtra("grid"));

		assertTrue(Device.tap(main, "Spring garden festival"));
		Activity entry = Device.next(main, 5000);
		Device.settle(2000);
		assertEquals(EntryViewActivity.class, entry.getClass());
		String html = shadowOf((WebView) entry.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("plant swap by the lake"));

		// Builds the options menu off screen, then starts the Bookmarks item's own intent, as
		// choosing it does.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.startActivity(menu.findMenuItem("Bookmarks").getIntent());
		Activity tools = Device.next(main, 5000);
		assertEquals(ToolsActivity.class, tools.getClass());
		assertEquals("Bookmarks", ((TextView) tools.findViewById(R.id.toolsTitle)).getText().toString());

		// the Visit tab opens its first category, the map
		assertTrue(Device.tap(main, "Visit"));
		assertEquals(MapViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
