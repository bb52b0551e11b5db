/*
 * Checks that tapping Browse on a QR item of type URI opens BrowseActivity, whose web view loads
 * the item's content with an http scheme added in front of it.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.talreria.core.model.QRItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void qrLinkOpensInTheBrowser() {
		Activity main = Device.start();
		QRItem item = new QRItem();
		item.setType("URI");
		item.setContent("127.0.0.1:18080/files/share.html");
		Activity view = Device.launch(new Intent(main, ViewQRItem.class).putExtra(ViewQRItem.QR_ITEM_PARAM_NAME, item));
		Device.tap(view, "Browse");
		Activity browse = Device.next(view, 5000);
		assertEquals(BrowseActivity.class, browse.getClass());
		assertEquals("http://127.0.0.1:18080/files/share.html",
				shadowOf((WebView) browse.findViewById(R.id.contentWebView)).getLastLoadedUrl());
	}
}
