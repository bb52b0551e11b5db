package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SearchView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void actionBarSearchListsMatchesOpensThemAndTellsWhenNothingIsFound() {
		Activity main = Device.start();
		SearchView search = (SearchView) EntryTest.actionBar(main).getItem(0).getActionView();
		search.setQuery("lantern", true);
		Device.settle(1500);
		String screen = Device.screen(main);
		assertTrue(screen, screen.contains("Search results\ntext: Lantern walk"));
		assertTrue(screen, !screen.contains("Spring garden festival"));

		Device.tap(main, "Lantern walk");
		Activity entry = Device.next(main, 5000);
		assertEquals("c301", entry.getIntent().getStringExtra("entryId"));

		search.setQuery("no such thing", true);
		Device.settle(1500);
		screen = Device.screen(main);
		assertTrue(screen, screen.contains("No results") && !screen.contains("Lantern walk"));
	}
}
