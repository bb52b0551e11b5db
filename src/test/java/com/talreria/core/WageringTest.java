/*
 * Robolectric tests of the Play category's lobby screens. play() opens the Visit tab's pager on
 * the Play category, and open() taps a row and returns the activity it starts. wifi() fakes the
 * connected network, and page() reads the URL last loaded in the wagering WebView. The tests check
 * the lobby with its tab and category bar, a gate that finishes the lobby unless the Wifi SSID is
 * listed, and the mobile variant, which finishes the pager and returns to it on Home.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WageringTest {
	/**
	 * The lobby page in the served files folder, compared with the WebView's last loaded URL.
	 */
	static final String LOBBY = "http://127.0.0.1:18080/files/lobby.html";

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/** The main screen on the Visit tab (as its tab bar opens it) with the Play category picked. */
	static Activity play() {
		Activity main = Device.start();
		// ITEM_POSITION 1 opens the pager on its second tab, which the asserts name Visit.
		Activity visit = Device.launch(new Intent(main, FragmentTabsPager.class).putExtra(FragmentTabsPager.ITEM_POSITION, 1));
		((TabHost) visit.findViewById(android.R.id.tabhost)).setCurrentTabByTag("play");
		Device.settle(3000);
		// Takes one queued activity start, if there is one, off the shadow, so that later reads of
		// started activities see what the test does.
		shadowOf(visit).getNextStartedActivity();
		return visit;
	}

	/** Opens a row of the Play list, scrolling it into view. */
	static Activity open(Activity visit, String row) {
		// If the row is not on screen, the ListView holding the Race day lobby row is found by
		// walking up the parents and is scrolled to its last item, so that lower rows get views.
		if (Device.find(visit.getWindow().getDecorView(), row) == null) {
			android.view.View list = Device.find(visit.getWindow().getDecorView(), "Race day lobby");
			while (!(list instanceof ListView))
				list = (android.view.View) list.getParent();
			((ListView) list).setSelection(((ListView) list).getCount() - 1);
			Device.settle(500);
		}
		assertTrue(row, Device.tap(visit, row));
		return Device.next(visit, 5000);
	}

	static void wifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Android returns an SSID in double quotes when it decodes as UTF-8, so the fake wraps the
		// name the same way; the gate's list in the toast shows the names without quotes.
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf((WifiManager) App.mAppContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.mobileWageringWebView)).getLastLoadedUrl();
	}

	@Test
	public void freePlayLobbyWithNavBarShowsTabAndCategory() {
		Activity w = open(play(), "Race day lobby");
		assertEquals(WageringActivity.class, w.getClass());
		assertEquals(LOBBY, page(w));
		assertEquals("Visit", ((TextView) w.findViewById(R.id.entryTabName)).getText().toString());
		assertEquals("Play", ((TextView) w.findViewById(R.id.entryCatgName)).getText().toString());
		// a link is loaded once, with the app's headers, and the WebView is told not to load it again
		WebView web = (WebView) w.findViewById(R.id.mobileWageringWebView);
		// A true result means the WebView does not load the link itself; the page still changes,
		// so the client loaded it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LOBBY + "?race=2"));
		assertEquals(LOBBY + "?race=2", page(w));
	}

	@Test
	public void ssidGateOpensLobbyOnListedWifiAndClosesOnOthers() {
		wifi("LakesideLounge");
		Activity visit = play();
		Activity w = open(visit, "Lounge tables");
		assertEquals(LOBBY, page(w));
		assertTrue(!w.isFinishing());
		wifi("CoffeeShop");
		w = open(visit, "Lounge tables");
		// On a network outside the list the lobby finishes at once, and a toast names the allowed
		// SSIDs.
		assertTrue(w.isFinishing());
		assertEquals("To use this feature you have to connect to one of these Wifi connections - [LakesideGuest, LakesideLounge]",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mobileWageringReturnsToThePager() {
		Activity visit = play();
		Activity w = open(visit, "Lucky slots");
		assertEquals(MobileWageringActivity.class, w.getClass());
		// Opening the mobile lobby finishes the pager, so Home has to start a new pager on the
		// same tab position.
		assertTrue(visit.isFinishing());
		assertEquals(LOBBY, page(w));
		w.findViewById(R.id.ivHome).performClick();
		Intent back = shadowOf(w).getNextStartedActivity();
		assertEquals(FragmentTabsPager.class.getName(), back.getComponent().getClassName());
		assertEquals(1, back.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
	}
}
