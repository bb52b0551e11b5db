/*
 * Scans pictures instead of camera frames. picture renders a text as a QR image file, and scanner
 * opens the capture screen from the Visit tab with that file. The tests check what a URL code and
 * a plain-text code offer, the scan history, and a picture with no code. Native graphics mode
 * gives bitmaps real pixels, which the PNG written here needs in order to hold the drawn code.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talreria.core.resources.QRManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {
	/**
	 * A URL code, so the result screen offers Browse; plain text offers Search instead.
	 */
	static final String URL = "http://127.0.0.1:18080/files/share.html?cid=c701";

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/** The scanner as a QR item of the Visit tab's Scan category opens it, given a picture. */
	static Activity scanner(String text) throws Exception {
		Activity main = Device.start();
		// Item position 1 is the Visit screen; its scan tab holds the Trail marker codes item.
		Activity visit = Device.launch(new Intent(main, FragmentTabsPager.class).putExtra(FragmentTabsPager.ITEM_POSITION, 1));
		((TabHost) visit.findViewById(android.R.id.tabhost)).setCurrentTabByTag("scan");
		Device.settle(2000);
		assertTrue(Device.tap(visit, "Trail marker codes"));
		Intent scan = shadowOf(visit).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		// PICTURE_EXTRA gives the capture screen a file path to decode in place of the camera.
		return Device.launch(scan.putExtra(CaptureActivity.PICTURE_EXTRA, picture(text)));
	}

	static String picture(String text) throws Exception {
		// Null text gives an empty 120 by 120 matrix, an all-white picture with no code; otherwise
		// the text is encoded at 240 by 240.
		BitMatrix m = text == null ? new BitMatrix(120) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		// Written to a temporary PNG at quality 100; only the path is passed on.
		File f = File.createTempFile("qrpic", ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getPath();
	}

	@Test
	public void scanShowsUrlWithBrowseAndHistoryListsItUntilCleared() throws Exception {
		Activity capture = scanner(URL);
		Activity view = Device.next(capture, 3000);
		String screen = Device.screen(view);
		assertEquals(ViewQRItem.class, view.getClass());
		assertTrue(screen, screen.contains(URL) && screen.contains("Browse") && !screen.contains("Search"));
		Device.tap(view, "Browse");
		Intent browse = shadowOf(view).getNextStartedActivity();
		assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals(URL, browse.getStringExtra("url"));

		// The capture screen stays below the result, so its History and Clear history controls are
		// tapped on it.
		Device.tap(capture, "History");
		Activity history = Device.next(capture, 3000);
		assertTrue(Device.screen(history).contains(URL));
		Device.tap(history, URL);
		assertEquals(URL, ((com.talreria.core.model.QRItem) shadowOf(history).getNextStartedActivity()
				.getSerializableExtra(ViewQRItem.QR_ITEM_PARAM_NAME)).getContent());

		Device.tap(capture, "Clear history");
		// Clear history empties QRManager's stored items, not only the shown list.
		assertEquals(0, QRManager.getInstance(RuntimeEnvironment.getApplication()).getAllQRItems().size());
	}

	@Test
	public void pictureWithoutCodeSaysNotFound() throws Exception {
		Activity capture = scanner(null);
		assertEquals("No code found in the picture", ShadowToast.getTextOfLatestToast());
		String started = "";
		// Drains every intent the capture screen started, so one to ViewQRItem cannot hide behind
		// another.
		for (Intent i; (i = shadowOf(capture).getNextStartedActivity()) != null;)
			started += i;
		assertFalse(started, started.contains("ViewQRItem"));
	}

	@Test
	public void textCodeOffersSearchInsteadOfBrowse() throws Exception {
		Activity view = Device.next(scanner("Trail marker 7"), 3000);
		String screen = Device.screen(view);
		assertTrue(screen, screen.contains("Trail marker 7") && screen.contains("Search") && !screen.contains("Browse"));
		Device.tap(view, "Search");
		// The search URL carries the text with spaces encoded as %20: Trail marker 7 becomes
		// Trail%20marker%207.
		assertEquals("http://www.google.com/search?q=Trail%20marker%207", shadowOf(view).getNextStartedActivity().getStringExtra("url"));
	}
}
