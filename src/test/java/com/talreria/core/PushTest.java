/*
 * Feeds push intents through GCMBroadcastReceiver and checks four things: registration, the system
 * notifications, the app's own notification store, and where a tap on a notification leads. shown
 * reads the system notification manager and center reads the app's NotificationManager store;
 * pushRules compares both counts before and after its deliveries.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gcm.GCMBroadcastReceiver;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Base of the content service on the local server; push payloads put content URLs under it in
	 * dfmp.
	 */
	static final String BASE = "http://127.0.0.1:" + Device.PORT + "/ContentService/";

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/** Delivers an intent as the push service does: to GCMBroadcastReceiver, which starts GCMIntentService. */
	static void deliver(String action, String... extras) {
		Intent i = new Intent(action).addCategory("com.talreria.core");
		// extras are read as name, value pairs; an odd count fails with
		// ArrayIndexOutOfBoundsException at the last name.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		// Robolectric does not run started services by itself, hence the separate Device.service
		// call for GCMIntentService.
		new GCMBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
		Device.service(GCMIntentService.class);
		Device.settle(1000);
	}

	static List<Notification> shown() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static List<com.talreria.core.model.Notification> center() {
		return com.talreria.core.resources.NotificationManager.getInstance(RuntimeEnvironment.getApplication()).getAllNotifications();
	}

	/** What the entry screen's WebView shows: its HTML and its last URL. */
	static String page(Activity a) {
		// Searches the whole window, so the WebView is found wherever the layout puts it; without
		// one the result is empty.
		WebView w = find(a.getWindow().getDecorView());
		// The loaded HTML, or empty when nothing was loaded with a base URL, followed by the last
		// URL; a null URL is appended as the text null.
		return w == null ? "" : (shadowOf(w).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(w).getLastLoadDataWithBaseURL().data) + shadowOf(w).getLastLoadedUrl();
	}

	static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	@Test
	public void pushRegistersShowsNotificationAndOpensEntry() throws Exception {
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
		assertEquals("reg-42", GCMIntentService.regId);
		Device.start();
		Device.settle(1500);
		InputStream in = new URL("http://127.0.0.1:" + Device.PORT + "/_recorded").openStream();
		String recorded = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(recorded, recorded.contains("Push/Register?i=" + App.instanceId + "&devType=Android&devID=reg-42&"));

		deliver("com.google.android.c2dm.intent.RECEIVE", "alert", "Garden festival today", "dfmp", BASE + "Content/c101");
		assertEquals(1, shown().size());
		Notification n = shown().get(0);
		assertEquals(R.layout.notification_three_lines, n.contentView.getLayoutId());
		boolean stored = false;
		for (com.talreria.core.model.Notification c : center())
			stored |= "Garden festival today".equals(c.getSummary()) && "c101".equals(c.getId());
		assertTrue(stored);

		n.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		// The tap restarts from the splash screen with CLEAR_TOP, and the start then opens the
		// entry named in the push within 30 seconds.
		assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		Activity entry = Device.next(Device.launch(tap), 30000);
		String screen = Device.screen(entry);
		System.out.println(screen);
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertEquals("c101", entry.getIntent().getStringExtra("entryId"));
		assertTrue(page(entry).contains("Spring garden festival"));
	}

	@Test
	public void pushRules() {
		// Counts are taken relative to the start, so the checks hold whatever earlier work left
		// behind.
		int before = shown().size(), stored = center().size();
		deliver("com.google.android.c2dm.intent.RECEIVE", "dfmp", BASE + "Content/c102");
		assertEquals("no alert: dropped", before, shown().size());
		deliver("com.google.android.c2dm.intent.RECEIVE", "alert", "Lists", "dfmp", BASE + "ContentList/whatson");
		deliver("com.google.android.c2dm.intent.RECEIVE", "alert", "Again", "dfmp", BASE + "ContentList/whatson");
		assertEquals("same URL twice: one notification", before + 1, shown().size());
		deliver("com.google.android.c2dm.intent.RECEIVE", "alert", "Unknown", "dfmp", BASE + "Other/1");
		assertEquals(before + 2, shown().size());
		// There are four deliveries. The alert-less one is neither shown nor stored, the repeated
		// whatson URL counts once and Other counts once, so both counts rise by 2.
		assertEquals("stored even when not recognised", stored + 2, center().size());
		Intent tap = null;
		for (Notification n : shown())
			if ("Unknown".equals(n.tickerText))
				tap = shadowOf(n.contentIntent).getSavedIntent();
		// An unrecognised URL falls back to the list screen with no entryId.
		assertEquals(ListViewActivity.class.getName(), tap.getComponent().getClassName());
		assertNull(tap.getStringExtra("entryId"));
	}
}
