/*
 * Checks the in-app notification centre against notifications saved directly into
 * NotificationManager, as a push message would save them. The first test follows one notification
 * from unread to read. The list's new-item marker disappears after a resume, and a badge with the
 * unread count is drawn on the action bar's icon. The second test saves content-list notifications
 * whose ids are tab tags and checks that each one opens that tab.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TabHost;

import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/**
	 * Native graphics mode makes canvas drawing produce real pixels, which the badge check reads
	 * with getPixel.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void storedNotificationIsListedUnreadAndOpensMarkedRead() {
		Activity main = Device.start();
		// as a push message stores it
		Notification n = new Notification();
		n.setId("c101");
		// The title is the current time as Date.toString.
		n.setTitle(new Date().toString());
		n.setSummary("The garden festival moves to Sunday");
		NotificationManager nm = NotificationManager.getInstance(main);
		nm.saveNotification(n);
		assertEquals(1, nm.getUnreadCount());

		assertTrue(Device.actionMenu(main, "Notifications"));
		Activity tools = Device.next(main, 5000);
		String screen = Device.screen(tools);
		assertTrue(screen, screen.contains("text: Received 1 day ago\ntext: The garden festival moves to Sunday"));
		// The new-item marker is visible while the notification is unread.
		assertEquals(View.VISIBLE, tools.findViewById(R.id.newItem).getVisibility());

		Device.tap(tools, "The garden festival moves to Sunday");
		Activity entry = Device.next(tools, 5000);
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertEquals("c101", entry.getIntent().getStringExtra("entryId"));
		// Opening the entry marks it read, and the marker is hidden only once the list is resumed.
		assertEquals(0, nm.getUnreadCount());
		Device.resume(tools);
		assertEquals(View.GONE, tools.findViewById(R.id.newItem).getVisibility());

		// two unread: the briefcase's Notifications item shows the count in a badge
		for (String id : new String[] { "c102", "c103" }) {
			Notification more = new Notification();
			more.setId(id);
			nm.saveNotification(more);
		}
		// The Notifications item's icon must be a BitmapDrawable, because the badge is read
		// straight from its bitmap.
		Bitmap badge = ((BitmapDrawable) Device.item(Device.actionBar(main), "Notifications").getIcon()).getBitmap();
		// the digit "2" (white, text size 45 at x 24, baseline 57) on the red circle of radius 33 around (39, 39)
		int white = 0;
		// The box covers x 24 to 49 and y 25 to 56, which is 832 pixels; more than 20 pure white
		// ones count as a drawn digit.
		for (int x = 24; x < 50; x++)
			for (int y = 25; y < 57; y++)
				white += badge.getPixel(x, y) == Color.WHITE ? 1 : 0;
		assertTrue(white > 20);
	}

	@Test
	public void listNotificationsShowTheirCategoryPageInTheFirstAndSecondTab() {
		Activity main = Device.start();
		// highlights: third category of the first tab; notices: fourth of the second
		String[][] lists = { { "highlights", "Guided evening walk with paper lanterns." }, { "notices", "Lantern walk moved to Friday." } };
		for (String[] l : lists) {
			Notification n = new Notification();
			n.setId(l[0]);
			n.setTitle(new Date().toString());
			n.setSummary("New in " + l[0]);
			// A content-list notification opens a list, and its id is the tag of the tab that gets
			// selected.
			n.setContentList(true);
			NotificationManager.getInstance(main).saveNotification(n);
		}
		assertTrue(Device.actionMenu(main, "Notifications"));
		Activity tools = Device.next(main, 5000);
		for (String[] l : lists) {
			Device.tap(tools, "New in " + l[0]);
			Activity list = Device.next(tools, 5000);
			// The opened screen's current tab has to be the notification's id, and its text has to
			// include that category's item.
			assertEquals(l[0], ((TabHost) list.findViewById(android.R.id.tabhost)).getCurrentTabTag());
			String screen = Device.screen(list);
			assertTrue(screen, screen.contains(l[1]));
		}
	}
}
