/*
 * Opens the "about" tab, whose category shows an HTML page in HTMLViewActivity, and calls its
 * WebViewClient with dfmp: links as a tap on them would. A Passkey link adds a member code once
 * and reports a duplicate on the second call. A Note link opens EditNotesActivity. The test server
 * must have received an AddAction request carrying the session hash and the URL-encoded link.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TabHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultiViewTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void multiViewCategoryOpensHtmlPageAndItsDfmpLinksRunActions() throws Exception {
		Activity main = Device.start();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("about");
		Activity page = Device.next(main, 5000);
		assertEquals(HTMLViewActivity.class, page.getClass());
		WebView web = (WebView) page.findViewById(R.id.htmlWebview);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("a sample made for testing"));

		// A true result means the client handled the link itself, so the WebView would not load
		// it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://Passkey/Add/GOLD"));
		assertEquals("Member code added", ShadowToast.getTextOfLatestToast());
		// The same code given a second time is refused with its own toast; the return value is not
		// checked here.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://Passkey/Add/GOLD");
		assertEquals("This member code is already added", ShadowToast.getTextOfLatestToast());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dfmp://Note"));
		assertEquals(EditNotesActivity.class, Device.next(page, 3000).getClass());
		// The settle gives the AddAction request time to reach the server before its log is read.
		Device.settle(1000);
		assertTrue(EntryTest.recorded().contains("Content/AddAction?hash=sess-"));
		assertTrue(EntryTest.recorded().contains("dfmp=dfmp%3A%2F%2FNote"));
	}
}
