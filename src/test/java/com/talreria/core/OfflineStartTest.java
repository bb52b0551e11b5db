/*
 * Runs the app's first start with every http connection failing at host lookup, then checks two
 * things: the main screen still shows bundled content, and the old interface's Offline control
 * reports the missing network in a dialog. The handler factory is installed before Device.start,
 * so the start's own requests already fail.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start's error path, in a JVM of its own: a first start on a device without network. Host
 * lookups fail, as they do there, and the content server is not running.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

	@Test
	public void firstStartWithoutNetworkShowsBundledContentAndOfflineMessage() throws Exception {
		// The factory can be set only once per JVM; returning null for any other protocol leaves
		// it to the JDK's default handler.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				throw new UnknownHostException(u.getHost());
			}
		});
		Activity main = Device.start();
		assertEquals(FragmentTabsPager.class, main.getClass());
		assertTrue(Device.screen(main).contains("Spring garden festival"));

		Activity old = OldUiTest.startOldUi();
		assertTrue(Device.tap(old, "Offline"));
		assertEquals("No network connection. Cached content is shown.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
