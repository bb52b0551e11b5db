/*
 * Checks three dialogs of the start: location consent on a first start, the new-version offer when
 * the installed versionCode is 0, and the rating prompt that waits for both content visits and
 * screen launches. dialog finds a showing alert by its exact message, so each check can also
 * assert that a prompt is absent.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	/**
	 * Scans every dialog Robolectric recorded and returns the first showing AlertDialog whose
	 * message equals the given text; null means none is showing.
	 */
	static AlertDialog dialog(CharSequence message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && message.toString().equals(shadowOf((AlertDialog) d).getMessage().toString()))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void locationConsentIsAskedOnTheFirstStart() {
		Activity main = Device.start();
		AlertDialog d = dialog(main.getString(R.string.useLocation));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		assertTrue(Utils.isSendLocation(main));
		// With the package's own versionCode left as it is, the first start offers no new version.
		assertNull(dialog(main.getString(R.string.new_version_available)));
	}

	@Test
	public void newVersionDialogOffersTheDownload() {
		Context app = RuntimeEnvironment.getApplication();
		// Lowering the installed versionCode to 0 before the start is what brings up the
		// new-version dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		Activity main = Device.start();
		AlertDialog d = dialog(main.getString(R.string.new_version_available));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.talreria.core", store.getDataString());
		assertTrue(App.isNewVersionChecked);
	}

	@Test
	public void ratingPromptFollowsSessionAndContentTriggers() {
		Activity main = OldUiTest.startOldUi();
		String msg = "Enjoying the Lakeside guide? Please rate it.";
		for (int i = 0; i < 3; i++) {
			Device.tap(main, "Spring garden festival");
			Device.next(main, 5000);
		}
		// Three entry visits leave CONTENT_VISITED at 3 in the macroview preferences, yet no
		// prompt appears.
		assertEquals(3, main.getSharedPreferences("macroview", 0).getInt(BaseAppHelper.CONTENT_VISITED, 0));
		assertNull(dialog(msg));
		Device.launch(new Intent(main, ListViewActivity.class));
		assertNull(dialog(msg));
		// Counting the list that startOldUi opened, this is the third list screen, and only it
		// shows the prompt.
		Activity third = Device.launch(new Intent(main, ListViewActivity.class));
		AlertDialog d = dialog(msg);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(100);
		assertEquals("market://details?id=com.talreria.core", shadowOf(third).getNextStartedActivity().getDataString());
		assertTrue(main.getSharedPreferences("macroview", 0).getBoolean("app_rated", false));
	}
}
