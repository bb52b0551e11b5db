package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void storedNotificationIsListedUnreadAndOpensMarkedRead() {
		Activity main = Device.start();
		// as a push message stores it
		Notification n = new Notification();
		n.setId("c101");
		n.setTitle(new Date().toString());
		n.setSummary("The garden festival moves to Sunday");
		NotificationManager nm = NotificationManager.getInstance(main);
		nm.saveNotification(n);
		assertEquals(1, nm.getUnreadCount());

		assertTrue(Device.actionMenu(main, "Notifications"));
		Activity tools = Device.next(main, 5000);
		String screen = Device.screen(tools);
		assertTrue(screen, screen.contains("text: Received 1 day ago\ntext: The garden festival moves to Sunday"));
		assertEquals(View.VISIBLE, tools.findViewById(R.id.newItem).getVisibility());

		Device.tap(tools, "The garden festival moves to Sunday");
		Activity entry = Device.next(tools, 5000);
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertEquals("c101", entry.getIntent().getStringExtra("entryId"));
		assertEquals(0, nm.getUnreadCount());
		Device.resume(tools);
		assertEquals(View.GONE, tools.findViewById(R.id.newItem).getVisibility());
	}
}
