package com.talreria.core;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start's error path, in a JVM of its own: the content server goes down between two starts. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void startWithServerDownShowsCachedContent() throws Exception {
		Device.start();
		Device.stopServer();
		try {
			Activity main = Device.start();
			String screen = Device.screen(main);
			System.out.println(screen);
			assertTrue(screen, screen.contains("Spring garden festival"));
		} finally {
			Device.startServer();
		}
	}
}
