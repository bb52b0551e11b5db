/*
 * Adds a member code, renames it, and checks that the members tab of the Visit screen shows its
 * content only after a code is stored. members opens that tab fresh each time, so each reading
 * reflects the codes stored at that moment.
 */
package com.talreria.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeysTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	static String members(Activity main) {
		// Item position 1 opens the pager on the Visit screen, whose members tab is then picked by
		// its tag.
		Activity visit = Device.launch(new Intent(main, FragmentTabsPager.class).putExtra(FragmentTabsPager.ITEM_POSITION, 1));
		((TabHost) visit.findViewById(android.R.id.tabhost)).setCurrentTabByTag("members");
		Device.settle(2000);
		return Device.screen(visit);
	}

	static void save(Activity edit, String key) {
		((EditText) edit.findViewById(R.id.KeyText)).setText(key);
		// The back button is what stores the typed key; the settle lets that finish.
		edit.findViewById(R.id.back).performClick();
		Device.settle(1000);
	}

	@Test
	public void passkeyAddedAndEditedUnlocksMembersContent() {
		Activity main = Device.start();
		assertFalse(members(main).contains("Members' lounge hours"));
		assertTrue(Device.actionMenu(main, "Member codes"));
		Activity tools = Device.next(main, 5000);
		Device.actionMenu(tools, "Add");
		save(Device.next(tools, 5000), "GUEST");
		// Resumed so that its list shows the saved code.
		Device.resume(tools);
		assertTrue(Device.screen(tools).contains("text: GUEST"));

		Device.tap(tools, "GUEST");
		Activity edit = Device.next(tools, 5000);
		assertTrue(Device.screen(edit).contains("field: GUEST"));
		save(edit, "VIP");
		Device.resume(tools);
		String screen = Device.screen(tools);
		// Editing replaces the code instead of adding a second one.
		assertTrue(screen, screen.contains("text: VIP") && !screen.contains("GUEST"));
		screen = members(main);
		assertTrue(screen, screen.contains("Members' lounge hours"));
	}
}
