/*
 * Runs an entry screen's action bar under Robolectric: bookmarking, rating, and three share
 * targets. Menu items are fired directly through MenuItemImpl.invoke, and side effects are read
 * from BookmarkManager, from the started intents, and from the test server's log of requests. A
 * second test calls AppRater.viewContent with a configuration map and checks that the
 * "content_visited" count grows only when the rating prompt flag is present.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.tools.AppRater;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/**
	 * invoke runs the item as a user's selection would, and the settle lets any resulting dialog
	 * or request complete.
	 */
	static void pick(MenuItem item) {
		((MenuItemImpl) item).invoke();
		Device.settle(500);
	}

	static String recorded() throws Exception {
		// The test server answers /_recorded with the requests it has received; the body is
		// decoded with the platform charset.
		return new String(new java.net.URL("http://127.0.0.1:" + Device.PORT + "/_recorded").openStream().readAllBytes());
	}

	@Test
	public void entryShowsHtmlBookmarksRatesAndShares() throws Exception {
		Activity main = Device.start();
		Device.tap(main, "Spring garden festival");
		Activity entry = Device.next(main, 5000);
		assertEquals(EntryViewFragmentActivity.class, entry.getClass());
		// The shadow records the HTML passed to loadDataWithBaseURL, so the page text can be
		// checked without rendering it.
		String html = shadowOf((WebView) entry.findViewById(R.id.contentWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("plant swap"));
		MenuBuilder bar = Device.actionBar(entry);
		// Item 0 toggles the bookmark, item 1 rates, and item 2 holds the share submenu.
		assertEquals(3, bar.size());

		pick(bar.getItem(0));
		assertTrue(BookmarkManager.getInstance(entry).isBookmarked("c101"));
		// The Bookmarks screen is opened from the main activity, and the list it shows proves the
		// bookmark was saved.
		assertTrue(Device.actionMenu(main, "Bookmarks"));
		String bookmarks = Device.screen(Device.next(main, 5000));
		assertTrue(bookmarks, bookmarks.contains("Spring garden festival"));
		// A second press of the same item removes the bookmark again.
		pick(bar.getItem(0));
		assertFalse(BookmarkManager.getInstance(entry).isBookmarked("c101"));

		pick(bar.getItem(1));
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.fourthStar).performClick();
		// After four stars and the rate button, the server must have recorded an AddRating call
		// for c101 with value 4.
		rate.findViewById(R.id.RateBtn).performClick();
		Device.settle(1500);
		assertTrue(recorded().contains("Content/c101/AddRating/4"));

		MenuBuilder share = (MenuBuilder) bar.getItem(2).getSubMenu();
		// In the submenu, item 0 posts to Facebook, item 1 mails and item 2 tweets.
		pick(share.getItem(1));
		Intent mail = shadowOf(entry).getNextStartedActivity();
		// The mail intent wraps the actual ACTION_SEND intent in EXTRA_INTENT.
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("plant swap"));
		pick(share.getItem(2));
		Intent tweet = shadowOf(entry).getNextStartedActivity();
		assertEquals(PostToTwitterActivity.class.getName(), tweet.getComponent().getClassName());
		// The tweet body has to carry a short link path containing "/s/".
		assertTrue(tweet.getStringExtra("body"), tweet.getStringExtra("body").contains("/s/"));
		pick(share.getItem(0));
		Intent post = shadowOf(entry).getNextStartedActivity();
		assertEquals(PostToFacebookActivity.class.getName(), post.getComponent().getClassName());
		assertTrue(post.getStringExtra("body").contains("share.html?cid=c101"));
	}

	@Test
	public void contentViewsCountOnlyWhileTheRatingPromptIsOn() {
		Context c = RuntimeEnvironment.getApplication();
		java.util.HashMap<String, Object> data = new java.util.HashMap<String, Object>();
		// The first configuration is built while the map has no "MVForAppStoreRatingPrompt", and
		// the count stays 0.
		AppRater.viewContent(c, new ApplicationConfiguration(data));
		assertEquals(0, c.getSharedPreferences("macroview", 0).getInt("content_visited", 0));
		data.put("MVForAppStoreRatingPrompt", "true");
		// The same map is reused with the flag set to "true"; two calls give a count of 2 in the
		// "macroview" preferences.
		AppRater.viewContent(c, new ApplicationConfiguration(data));
		AppRater.viewContent(c, new ApplicationConfiguration(data));
		assertEquals(2, c.getSharedPreferences("macroview", 0).getInt("content_visited", 0));
	}
}
