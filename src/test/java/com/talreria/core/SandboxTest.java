/*
 * Starts a sandbox build, fills its form with an API URL, app key and change set, and checks that
 * the start continues with the given server. sandbox is shared with the empty-URL test, which
 * sends the form with an empty URL.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SandboxTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/**
	 * The start of a sandbox build (App.onCreate has read isSandboxApp=true); the splash screen
	 * finishes in onCreate, so, as on a device, it is not resumed. Fills the sandbox form and sends it.
	 */
	static Activity sandbox(String url) {
		App.isSandboxApp = true;
		// Gives the data directory free space, as in OldUiTest.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class).create();
		assertTrue(c.get().isFinishing());
		// The screen started from the finishing splash must be the sandbox form.
		Activity sandbox = Device.next(c.get(), 5000);
		assertEquals(SandboxActivity.class, sandbox.getClass());
		((EditText) sandbox.findViewById(R.id.txtApiUrl)).setText(url);
		((EditText) sandbox.findViewById(R.id.txtAppKey)).setText("key-1");
		((EditText) sandbox.findViewById(R.id.txtChangeSet)).setText("7");
		// button1 sends the form; what it starts next is the splash screen again.
		sandbox.findViewById(R.id.button1).performClick();
		return Device.next(sandbox, 5000);
	}

	@Test
	public void sandboxTakesApiUrlAndLoadsItsContent() {
		Activity splash = sandbox("http://127.0.0.1:18080/ContentService/");
		assertEquals(SplashScreenActivity.class, splash.getClass());
		Activity main = Device.next(splash, 30000);
		assertEquals(FragmentTabsPager.class, main.getClass());
		assertTrue(Device.screen(main).contains("text: Spring garden festival"));
		assertEquals("http://127.0.0.1:18080/ContentService/", App.serviceURL);
		assertEquals("7", App.changeSetID);
		// After this form the start reads from DenormalizedStore and takes change set 7 from the
		// form.
		assertEquals("DenormalizedStore", App.datasource);
		SharedPreferences prefs = splash.getSharedPreferences("macroview", Context.MODE_PRIVATE);
		// The URL and the app key persist in the macroview preferences, the key under
		// instanceIdand-1.0.
		assertEquals("http://127.0.0.1:18080/ContentService/", prefs.getString(BaseAppHelper.PREF_API_URL, null));
		assertEquals("key-1", prefs.getString("instanceIdand-1.0", null));
	}
}
