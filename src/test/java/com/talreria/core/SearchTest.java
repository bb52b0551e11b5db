package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.TabHost;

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
		SearchView search = Device.searchView(main);
		// Passing true submits the query, as the keyboard's search key would.
		search.setQuery("lantern", true);
		Device.settle(1500);
		String screen = Device.screen(main);
		// Matches appear under a Search results heading, the first right after it, and the start
		// content is gone.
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

	/** Follows a link of the page as a tap on it does; returns the screen it opens. */
	static Activity link(Activity page, String url) {
		WebView web = (WebView) page.findViewById(R.id.htmlWebview);
		// The result of shouldOverrideUrlLoading is ignored; only the screen it starts counts.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		return Device.next(page, 5000);
	}

	@Test
	public void searchLinkShowsResultsAndTellsWhenNothingIsFound() {
		Activity main = Device.start();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("about");
		// Picking the about tab starts the page screen that holds the htmlWebview.
		Activity page = Device.next(main, 5000);
		String screen = Device.screen(link(page, "dfmp://Search/lantern"));
		assertTrue(screen, screen.contains("Search results\ntext: Lantern walk") && !screen.contains("Spring garden festival"));
		screen = Device.screen(link(page, "dfmp://Search/nothingsuch"));
		assertTrue(screen, screen.contains("No results") && !screen.contains("Lantern walk"));
	}
}
