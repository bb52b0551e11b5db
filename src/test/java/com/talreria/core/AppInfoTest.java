/*
 * End-to-end test that boots the app against the local content server, opens the info screen from
 * the tools screen, and checks the shown ids, the version and the clipboard copy buttons.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

	@BeforeClass
	public static void server() throws Exception {
		// Does nothing if the port already answers, so every test class can call it.
		Device.startServer();
	}

	@Test
	public void appInfoShowsIdsAndVersionAndCopiesThem() {
		Activity main = Device.start();
		Activity tools = Device.launch(new Intent(main, ToolsFragmentActivity.class).putExtra("toolsActionParam", "Bookmarks"));
		tools.findViewById(R.id.infoImage).performClick();
		// Waits up to 5 s for the click to start an activity and then launches it; a null result
		// would fail at getClass with a NullPointerException.
		Activity info = Device.next(tools, 5000);
		assertEquals(AppInfoActivity.class, info.getClass());
		String instance = ((TextView) info.findViewById(R.id.instanceId)).getText().toString();
		String session = ((TextView) info.findViewById(R.id.sessionId)).getText().toString();
		assertTrue(instance, instance.startsWith("inst-"));
		assertTrue(session, session.startsWith("sess-"));
		assertEquals("1.0", ((TextView) info.findViewById(R.id.appVersion)).getText().toString());
		// Each copy button must replace the primary clip; checking the second copy shows the clip
		// was overwritten and did not just keep the first id.
		ClipboardManager clip = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
		info.findViewById(R.id.copyInstanceId).performClick();
		assertEquals(instance, clip.getPrimaryClip().getItemAt(0).getText().toString());
		info.findViewById(R.id.copySessionId).performClick();
		assertEquals(session, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
