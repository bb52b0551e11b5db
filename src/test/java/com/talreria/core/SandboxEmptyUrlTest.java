/*
 * Sends the sandbox form with an empty API URL and checks three things: the start stops on the
 * splash screen, nothing starts within 10 seconds, and App.serviceURL keeps the empty URL.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SandboxEmptyUrlTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void emptyApiUrlIsRefused() {
		Activity splash = SandboxTest.sandbox("");
		// the empty URL makes every request malformed: no session, no configuration, the start stays on the splash
		assertEquals(SplashScreenActivity.class, splash.getClass());
		assertNull(Device.next(splash, 10000));
		assertEquals("", App.serviceURL);
	}
}
