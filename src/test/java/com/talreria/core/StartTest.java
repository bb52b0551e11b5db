package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void phoneStartShowsTabsAndFirstCategoryRows() {
		Activity main = Device.start();
		String screen = Device.screen(main);
		System.out.println(screen);
		assertEquals(FragmentTabsPager.class, main.getClass());
		// the tabs in the action bar's list, one page per category of the first tab, its rows
		assertEquals(2, ((FragmentTabsPager) main).getSupportActionBar().getNavigationItemCount());
		assertTrue(screen, screen.contains("text: Discover"));
		assertEquals(5, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
		assertTrue(screen, screen.contains("text: Spring garden festival") && screen.contains("text: Welcome tour"));
		// the list navigation selects the shown tab again, which starts no copy of the main screen
		Device.settle(1000);
		assertNull(shadowOf(main).getNextStartedActivity());
		// brought back, it binds the notification service no second time
		Device.resume(main);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		// a launcher brought back after it has routed routes again
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class);
		Device.next(Device.show(splash), 30000);
		splash.pause().resume();
		assertEquals(FragmentTabsPager.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Writes and reads the object back as the resource manager's cache of parsed files does. */
	@SuppressWarnings("unchecked")
	static <T> T cached(T o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.flush();
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void cachedConfigurationAndListsKeepTheirFields() throws Exception {
		ApplicationConfiguration ac = ((SherlockBaseAppActivity) Device.start()).getApplicationConfiguration();
		ApplicationConfiguration copy = cached(ac);
		assertTrue(copy.isGeoFencingSupported() && copy.isDisplayCellSeparator());
		assertEquals(ac.getSectionTabBarFontName(), copy.getSectionTabBarFontName());

		// a list with a site map title, and a category whose date can't be read
		HashMap<String, Object> category = new HashMap<String, Object>(), list = new HashMap<String, Object>();
		category.put("ContentHeaders", new ArrayList<Object>());
		category.put("LastModified", "soon");
		list.put("ContentCategories", new ArrayList<Object>(List.of(category)));
		list.put("SiteMapTitle", "All of Lakeside");
		assertEquals("All of Lakeside", cached(new CategoryContentList(list)).getSiteMapTitle());
	}
}
