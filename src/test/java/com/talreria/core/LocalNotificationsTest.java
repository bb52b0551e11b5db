/*
 * Drives LocalNotificationsService with simulated network fixes and checks the notification it
 * posts when the device comes near a listed place. fix first runs the main looper forward 6 s and
 * then delivers a location stamped with the current clock. shown reads every notification recorded
 * by the NotificationManager shadow. The test then follows the notification's content intent
 * through RedirectActivity to the entry it names.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	static void fix(double lat, double lng) {
		// The looper clock moves forward before every fix, so pending timed work runs and each fix
		// carries a later elapsed time than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The elapsed realtime is copied from the looper-driven clock, matching the 6 s step
		// above.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation hands the fix to the listeners registered with the network provider.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Device.settle(300);
	}

	static List<Notification> shown() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The main screen starts the service; it loads the daily list (MVLocalNotificationsCID "nearby"). */
	@Test
	public void fixInsideRadiusNotifiesOnceAndOpensEntry() throws Exception {
		Device.start();
		Device.service(LocalNotificationsService.class);
		// The settle gives the service time to fetch its list before the first fix arrives.
		Device.settle(2500);
		fix(46.6, 7.9);
		assertEquals("outside every radius", 0, shown().size());
		fix(46.5121, 7.8651);
		assertEquals("14 m from the mill, radius 200 m", 1, shown().size());
		// A second fix a few metres away, still inside the radius, must not post another
		// notification.
		fix(46.5122, 7.8650);
		assertEquals("the mill notifies once", 1, shown().size());
		assertEquals("You are near the old mill: tours start every hour.", shown().get(0).tickerText);
		// Sending the pending intent records a started activity on the application shadow instead
		// of opening a screen.
		shown().get(0).contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RedirectActivity.class.getName(), tap.getComponent().getClassName());
		// The redirect gets up to 30 s to reach the entry screen.
		Activity entry = Device.next(Device.launch(tap), 30000);
		System.out.println(Device.screen(entry));
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertEquals("c201", entry.getIntent().getStringExtra("entryId"));
		// PushTest.page returns the entry's page text, which has to mention the mill.
		String page = PushTest.page(entry);
		assertTrue(page, page.contains("mill"));
	}
}
