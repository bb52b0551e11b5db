package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void phoneStartShowsTabsAndFirstCategoryRows() {
		Activity main = Device.start();
		String screen = Device.screen(main);
		System.out.println(screen);
		assertEquals(FragmentTabsPager.class, main.getClass());
		assertTrue(screen, screen.contains("text: "));
	}
}
