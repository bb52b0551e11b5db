/*
 * Robolectric tests of the Twitter feed category in the new and old UI, and of a Twitter profile
 * link, against the shared content server. The feed tests open the category and wait, through
 * assertSecondTweetComes, for the shown tweet to move from the first to the next. The profile test
 * passes a browser link to BaseAppActivityFragmentHelper.doAction and checks the dialog that lists
 * the profile's tweets.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TweetsTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void twitterFeedCategoryShowsTheFeedsTweetsInTurn() {
		Activity main = Device.start();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("updates");
		Device.settle(2000);
		String screen = Device.screen(main);
		assertTrue(screen, screen.contains("text: Twitter: Town news\ntext: lakeside_news\n"
				+ "text: Ferry timetable changes on Sunday: the first boat leaves at 08:30.\n"));
		assertSecondTweetComes(main);
	}

	@Test
	public void oldUiTwitterFeedRowRotates() {
		Activity main = OldUiTest.startOldUi();
		((ViewGroup) main.findViewById(R.id.categoriesContainer)).getChildAt(3).performClick();
		assertSecondTweetComes(Device.next(main, 5000));
	}

	/** The rotation shows the feed's next tweet within 15 s. */
	static void assertSecondTweetComes(Activity a) {
		String screen = "";
		// Polls up to 30 times and settles 500 ms each time, so the wait is at most 15 s. The loop
		// stops at the first screen that shows the second tweet, and the assert then checks the
		// header, account and text lines together.
		for (int i = 0; i < 30 && !screen.contains("garden festival opens"); i++) {
			Device.settle(500);
			screen = Device.screen(a);
		}
		assertTrue(screen, screen.contains("text: Twitter: Town news\ntext: lakeside_news\n"
				+ "text: The spring garden festival opens this Saturday at 10:00.\n"));
	}

	@Test
	public void twitterProfileLinkListsTheProfilesTweets() {
		Activity main = Device.start();
		// A Browser link to a Twitter profile URL makes doAction list the profile's tweets in a
		// dialog, as the asserts below show.
		new BaseAppActivityFragmentHelper(main).doAction(null, null, "dfmp://Browser/http://mobile.twitter.com/lakeside_news");
		Device.settle(3000);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("@lakeside_news", shadowOf(d).getTitle());
		// Three tweets are listed, each row as the account, a colon and the text; item 2 is the
		// last.
		assertEquals(3, d.getListView().getAdapter().getCount());
		assertEquals("lakeside_news: Lantern walk tickets are now available at the visitor centre.", d.getListView().getAdapter().getItem(2));
	}
}
