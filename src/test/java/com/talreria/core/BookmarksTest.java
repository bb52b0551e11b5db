/*
 * Drives the app from the splash screen. It bookmarks an entry, finds it in the tools Bookmarks
 * list and opens it from there, then selects all and deletes with confirmation. It checks both the
 * emptied list and BookmarkManager.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.talreria.core.resources.BookmarkManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void bookmarkSetOnEntryIsListedOpensAndSelectAllDeletesIt() {
		Activity main = Device.start();
		Device.tap(main, "Spring garden festival");
		// next returns the entry screen that the tap started, and its bookmark button is pressed
		// there.
		Device.next(main, 5000).findViewById(R.id.setBookmarkButton).performClick();
		assertTrue(Device.actionMenu(main, "Bookmarks"));
		Activity tools = Device.next(main, 5000);
		String screen = Device.screen(tools);
		assertTrue(screen, screen.contains("Spring garden festival"));

		// A tap in the tools list must start the entry viewer with the entry's id "c101" in the
		// intent.
		Device.tap(tools, "Spring garden festival");
		Activity entry = Device.next(tools, 5000);
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		assertEquals("c101", entry.getIntent().getStringExtra("entryId"));

		Device.actionMenu(tools, "Select All");
		Device.actionMenu(tools, "Delete");
		// Confirms the delete dialog; settling lets the list update before its count is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(500);
		assertEquals(0, ((ListView) tools.findViewById(R.id.contentListView)).getAdapter().getCount());
		assertFalse(BookmarkManager.getInstance(tools).isBookmarked("c101"));
	}
}
