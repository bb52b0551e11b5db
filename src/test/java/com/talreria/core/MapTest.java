/*
 * Drives the map screens under Robolectric: item pins, dropped pins that persist, routes, and the
 * menu actions. The PinManager singleton is reset before each test because each test is a fresh
 * device. Helpers simulate GPS and network fixes, tap the MapView above a projected point, and
 * read back the AlertDialog and toast that result. startOldUi builds the splash screen by hand to
 * reach the old UI's map and the Kindle web map.
 */
package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.talreria.core.driving.RouteOverlay;
import com.talreria.core.resources.PinManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/** Each test is a new device: the pin database singleton must not outlive the previous one's files. */
	@Before
	public void newDevice() {
		// Nulling the private static field makes the next getInstance open a new database.
		ReflectionHelpers.setStaticField(PinManager.class, "INSTANCE", null);
	}

	/** Starts the app and opens the "Visit" tab (first category: the Map), as the tab drawer does. */
	static Activity visit() {
		Activity main = Device.start();
		// Position 1 of FragmentTabsPager is the Visit tab.
		return Device.launch(new Intent(main, FragmentTabsPager.class).putExtra(FragmentTabsPager.ITEM_POSITION, 1));
	}

	/** The device's position fix. */
	static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The same fix is sent on both providers, so the map gets a location whichever one it
		// listens to.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
		}
		Device.settle(200);
	}

	static GeoPoint point(double lat, double lon) {
		// GeoPoint takes microdegrees, so 46.5 becomes 46500000; the cast truncates toward zero.
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	/** Taps the map just above the point (on its pin); returns the dialog the tap opened. */
	static AlertDialog tapMap(double lat, double lon) {
		MapView map = App._mapInstance.mMapView;
		// The projection converts the point into pixels of the map as it is currently laid out.
		Point p = map.getProjection().toPixels(point(lat, lon), null);
		long t = SystemClock.uptimeMillis();
		// The down event and the up event 50 ms later form a tap 5 px above the point, where the
		// pin is drawn.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		Device.settle(300);
		// A tap that opens no dialog returns whatever alert dialog was opened before it, or null.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/**
	 * The settle lets the button's action finish before the caller asserts.
	 */
	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		Device.settle(300);
	}

	@Test
	public void mapCategoryShowsItemPins() {
		visit();
		// Each item's pin opens a dialog titled with that item's name.
		assertEquals("Visitor centre", title(tapMap(46.5120, 7.8650)));
		assertEquals("Boat landing", title(tapMap(46.5065, 7.8712)));
		assertEquals("Hilltop lookout", title(tapMap(46.5201, 7.8580)));
	}

	@Test
	public void droppedPinSurvivesRestartAndTapDeletesIt() {
		// The fix is set before the map opens, so "Pin" finds an own location to drop the pin at.
		fix(46.5150, 7.8600);
		Activity map = visit();
		assertTrue(Device.actionMenu(map, "Pin"));
		AlertDialog drop = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) drop.findViewById(R.id.pinTitle)).setText("Picnic spot");
		click(drop, AlertDialog.BUTTON_POSITIVE);

		// Closing the database first lets the reset instance below reopen the file the pin was
		// written to.
		PinManager.getInstance(map).close();
		ReflectionHelpers.setStaticField(PinManager.class, "INSTANCE", null); // a new process
		visit();
		// The restored pin sits at the own location it was dropped at.
		AlertDialog pin = tapMap(46.5150, 7.8600);
		assertEquals("Picnic spot", title(pin));
		// The pin dialog's positive button deletes the pin, leaving the database empty.
		click(pin, AlertDialog.BUTTON_POSITIVE);
		assertTrue(PinManager.getInstance(map).getAllPins().isEmpty());
	}

	@Test
	public void routeToAnItemIsDrawnWithItsDistance() {
		fix(46.5000, 7.8500);
		visit();
		tapMap(46.5120, 7.8650).findViewById(R.id.showOnMap).performClick();
		Device.settle(2000);
		int segments = 0;
		for (Object o : App._mapInstance.mMapView.getOverlays())
			if (o instanceof RouteOverlay)
				segments++;
		// The route is drawn as one RouteOverlay per segment, 4 for this route, and its distance
		// and time are shown in a toast.
		assertEquals(4, segments);
		assertEquals("Distance: 1.8 km (about 2 mins)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routeToOwnPlaceShowsNoRouteMessage() {
		// Own location is placed exactly on the boat landing, and asking for a route to it gives
		// "No route found".
		fix(46.5065, 7.8712);
		visit();
		tapMap(46.5065, 7.8712).findViewById(R.id.showOnMap).performClick();
		Device.settle(2000);
		assertEquals("No route found", ShadowToast.getTextOfLatestToast());
	}

	/** The old UI's "Visit" tab (its first category is the Map) opens MapViewActivity with the pins; on a Kindle the web map. */
	@Test
	public void oldUiAndKindleMapsOpen() {
		Activity list = startOldUi();
		// In the old UI, the category list opens the map when "Visit" is tapped.
		assertTrue(Device.tap(list, "Visit"));
		Activity map = Device.next(list, 5000);
		assertEquals(MapViewActivity.class, map.getClass());
		assertEquals("Boat landing", title(tapMap(46.5065, 7.8712)));

		App.manufacturer = App.AMAZON; // as App.onCreate sets it on a Kindle
		list = startOldUi();
		assertTrue(Device.tap(list, "Visit"));
		Activity kindle = Device.next(list, 5000);
		assertEquals(MapActivityForKindle.class, kindle.getClass());
		String html = shadowOf((WebView) kindle.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL().data;
		// The Kindle page builds a Google Maps LatLng from the first item's coordinates.
		assertTrue(html, html.contains("new google.maps.LatLng(46.512,7.865)"));
	}

	@Test
	public void withoutOwnLocationPinAndMeAreRefused() {
		Activity map = visit();
		assertTrue(Device.actionMenu(map, "Pin"));
		assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());
		// The reset makes sure the second assertion reads a toast from "Current location" and not
		// the earlier one.
		ShadowToast.reset();
		assertTrue(Device.actionMenu(map, "Current location"));
		assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyPinTitleIsRefused() {
		fix(46.5150, 7.8600);
		Activity map = visit();
		Device.actionMenu(map, "Pin");
		AlertDialog drop = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) drop.findViewById(R.id.pinTitle)).setText("   ");
		click(drop, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter a name for the pin", ShadowToast.getTextOfLatestToast());
		assertTrue(PinManager.getInstance(map).getAllPins().isEmpty());
	}

	@Test
	public void myLocationAndHomeMoveTheMap() {
		fix(46.5000, 7.8500);
		Activity map = visit();
		MapView view = App._mapInstance.mMapView;
		// The starting centre is kept so that "All places" can be shown to return to it.
		GeoPoint home = view.getMapCenter();
		Device.actionMenu(map, "Current location");
		// "Current location" centres the map on the fix, 46.5 as 46500000 microdegrees, at zoom
		// 18.
		assertEquals(46500000, view.getMapCenter().getLatitudeE6());
		assertEquals(18, view.getZoomLevel());
		Device.actionMenu(map, "All places");
		Device.settle(1000);
		assertEquals(home.getLatitudeE6(), view.getMapCenter().getLatitudeE6());
	}

	@Test
	public void layersAreKeptAsTheMapMode() {
		Activity map = visit();
		Device.actionMenu(map, "Map layers");
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Checking layer 0 and confirming stores a mode array with only its first flag set.
		shadowOf(d).clickOnItem(0);
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new boolean[] { true, false, false }, Utils.getMapMode(map));
	}

	@Test
	public void directionsAndNavigateSendTheirIntents() {
		fix(46.5000, 7.8500);
		Activity map = visit();
		tapMap(46.5120, 7.8650).findViewById(R.id.directions).performClick();
		// The directions URL takes its start from the own fix and its destination from the tapped
		// item.
		assertEquals("http://maps.google.com/maps?saddr=46.5,7.85&daddr=46.512,7.865",
				shadowOf(map).getNextStartedActivity().getDataString());
		tapMap(46.5120, 7.8650).findViewById(R.id.navigate).performClick();
		assertEquals("google.navigation:q=46.512,7.865", shadowOf(map).getNextStartedActivity().getDataString());
	}

	/** The start with createWithNewUI=false, as in OldUiTest. */
	static Activity startOldUi() {
		// StatFs queries for the data directory get these figures before the splash screen is
		// created.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class).create();
		// The flag can only be set once create has built the instance, and that has to happen
		// before start and postCreate run.
		c.get().createWithNewUI = false;
		c.start().postCreate(null).resume().visible();
		// The splash screen gets up to 30 s to open the old UI's first screen.
		return Device.next(c.get(), 30000);
	}
}
