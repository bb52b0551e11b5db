/*
 * Runs with the xlarge-land qualifiers, so the app starts its tablet main screen,
 * TabletFragmentTabsPager, with a list pane and a right-hand pane. main() starts the app, checks
 * that this screen appeared and waits for its first loads. Each test then drives one route into
 * the right-hand pane. These are tapping and rating an entry, searching from the SearchView or
 * through an ACTION_SEARCH intent, opening notes in the tablet tools screen, switching to the map
 * category with its pin and layer menus, and following a map link.
 */
package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SearchView;

import com.google.android.maps.MapView;

import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.PinManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	static Activity main() {
		Activity main = Device.start();
		assertEquals(TabletFragmentTabsPager.class, main.getClass());
		// Waiting 3 seconds lets the first lists load, so every test starts with rows already on
		// screen.
		Device.settle(3000);
		return main;
	}

	@Test
	public void twoPanesAndTapShowsEntryOnTheRight() throws Exception {
		Activity main = main();
		String screen = Device.screen(main);
		assertTrue(screen, screen.contains("text: Spring garden festival"));
		assertTrue(Device.tap(main, "Spring garden festival"));
		Device.settle(2000);
		WebView entry = (WebView) main.findViewById(R.id.contentWebView);
		// The entry pane is a WebView, so the entry's body is checked as the data of the last
		// loadDataWithBaseURL call.
		assertTrue(shadowOf(entry).getLastLoadDataWithBaseURL().data.contains("plant swap by the lake"));
		// The static contentItem holds the entry shown in the right pane, whose id c101 must also
		// appear in the rating request.
		assertEquals("c101", TabletFragmentTabsPager.contentItem.getContentHeader().getCid());
		// the entry pane's rate button rates the entry shown
		main.findViewById(R.id.rateButton).performClick();
		Dialog rate = ShadowDialog.getLatestDialog();
		// Clicking the fourth star sets the rating to 4, which appears as the last part of the
		// AddRating path.
		rate.findViewById(R.id.fourthStar).performClick();
		rate.findViewById(R.id.RateBtn).performClick();
		Device.settle(1500);
		assertTrue(EntryTest.recorded().contains("Content/c101/AddRating/4"));
	}

	@Test
	public void searchListsResultsInTheRightPane() {
		Activity main = main();
		SearchView sv = Device.searchView(main);
		assertNotNull(sv);
		// Passing true submits the query as well as setting its text.
		sv.setQuery("harbour", true);
		Device.settle(3000);
		String screen = Device.screen(main);
		// The header followed directly by the first result shows the results listed in the right
		// pane.
		assertTrue(screen, screen.contains("text: Search results\ntext: Harbour at dusk"));
	}

	@Test
	public void briefcaseOpensTabletToolsList() {
		Activity main = main();
		Note note = new Note();
		note.setNote("Boat at 08:30\nfrom the landing");
		note.setLastModified(new java.util.Date());
		// Saved before the menu is opened, so the notes list includes it and shows the note's
		// first line.
		NotesManager.getInstance(main).saveNote(note);
		assertTrue(Device.actionMenu(main, "Notes"));
		Activity tools = Device.next(main, 1000);
		String screen = Device.screen(tools);
		assertEquals(TabletToolsFragmentActivity.class, tools.getClass());
		assertTrue(screen, screen.contains("text: Notes\n") && screen.contains("text: Boat at 08:30"));
	}

	@Test
	public void searchLinkOpensPagerWithResults() {
		main();
		// As a dfmp://Search/garden link starts it (BaseAppActivityFragmentHelper.doAction).
		Intent search = new Intent(RuntimeEnvironment.getApplication(), TabletFragmentTabsPager.class);
		search.setAction(Intent.ACTION_SEARCH);
		search.putExtra(SearchManager.QUERY, "garden");
		// The search intent is launched on its own, as the link does, and must open a new tablet
		// pager that shows the results.
		Activity found = Device.launch(search);
		Device.settle(3000);
		String screen = Device.screen(found);
		assertEquals(TabletFragmentTabsPager.class, found.getClass());
		assertTrue(screen, screen.contains("text: Search results\ntext: Garden path"));
	}

	@Test
	public void mapCategoryShowsTabletMapInTheRightPane() {
		TabletFragmentTabsPager main = (TabletFragmentTabsPager) main();
		// Calls the listener directly with position 1 and id 1 to pick the second navigation
		// entry, without touching the action bar's list.
		main.onNavigationItemSelected(1, 1);
		Device.settle(3000);
		android.support.v4.app.FragmentManager fm = main.getSupportFragmentManager();
		assertTrue(fm.findFragmentByTag("MAP_FRAGMENT").isVisible());
		// The map is added by tag and the entry pane, found by id, is hidden rather than removed.
		assertTrue(fm.findFragmentById(R.id.entry_view_fragment).isHidden());

		// the map's menu drops a pin at the own position
		MapTest.fix(46.5150, 7.8600);
		assertTrue(Device.actionMenu(main, "Pin"));
		AlertDialog drop = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) drop.findViewById(R.id.pinTitle)).setText("Picnic spot");
		MapTest.click(drop, AlertDialog.BUTTON_POSITIVE);
		// The title typed in the dialog is stored on the first pin PinManager returns.
		assertEquals("Picnic spot", PinManager.getInstance(main).getAllPins().get(0).getTitle());

		// the layers checked are the layers saved; Home carries the configuration's text, the briefcase keeps its name
		assertTrue(Device.actionMenu(main, "Map layers"));
		AlertDialog layers = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Checking items 0 and 2 and confirming must save exactly those layers, read back as true,
		// false, true.
		shadowOf(layers).clickOnItem(0);
		shadowOf(layers).clickOnItem(2);
		MapTest.click(layers, AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new boolean[] { true, false, true }, Utils.getMapMode(main));
		Menu m = Device.actionBar(main);
		assertEquals("All places", m.findItem(R.id.mapHome).getTitle().toString());
		// Only mapHome may carry the configuration's "All places" text; any other item with that
		// title would fail the check.
		for (int i = 0; i < m.size(); i++)
			assertTrue(m.getItem(i).getItemId() == R.id.mapHome || !"All places".contentEquals(m.getItem(i).getTitle()));
	}

	@Test
	public void mapLinkShowsItsPlaceOnTheNewTabletMap() {
		Activity main = main();
		// doAction is given only the link, with null for its first two arguments; "Map/c602" names
		// the place to show.
		new BaseAppActivityFragmentHelper(main).doAction(null, null, "dfmp://Map/c602");
		Device.settle(3000);
		// the map opens on the linked place, the boat landing
		MapView map = (MapView) Device.find(main.getWindow().getDecorView(), v -> v instanceof MapView);
		// E6 coordinates are degrees times 1,000,000, so 46506500 is a latitude of 46.5065
		// degrees.
		assertEquals(46506500, map.getMapCenter().getLatitudeE6());
	}
}
