/*
 * Walks one note through its whole life: adding, editing, mailing and deleting it from the Notes
 * screen. The edit screen saves when its back button finishes it. The list is refreshed by
 * resuming the tools activity, and the text the list shows is checked. Deletion goes through the
 * checkbox, the Delete menu and a confirmation dialog, and it ends with an empty NotesManager.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.talreria.core.resources.NotesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	@Test
	public void noteIsAddedEditedMailedAndDeleted() {
		Activity main = Device.start();
		assertTrue(Device.actionMenu(main, "Notes"));
		Activity tools = Device.next(main, 5000);
		Device.actionMenu(tools, "Add");
		Activity edit = Device.next(tools, 5000);
		((EditText) edit.findViewById(R.id.NoteText)).setText("Parking\nLevel 3, row F");
		edit.findViewById(R.id.back).performClick();
		// Back finishes the edit screen; the list changes only after the tools screen is resumed.
		assertTrue(edit.isFinishing());
		Device.resume(tools);
		String screen = Device.screen(tools);
		// Each row shows the note's first line with its "Edited" time directly beneath it.
		assertTrue(screen, screen.contains("text: Parking\ntext: Edited "));

		Device.tap(tools, "Parking");
		edit = Device.next(tools, 5000);
		// The edit field holds the full two-line text of the saved note.
		assertTrue(Device.screen(edit).contains("field: Parking\nLevel 3, row F"));
		((EditText) edit.findViewById(R.id.NoteText)).setText("Parking level 4");
		edit.findViewById(R.id.email).performClick();
		// The mail intent is wrapped in EXTRA_INTENT, and its subject is the edited note text.
		Intent mail = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Parking level 4", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		edit.findViewById(R.id.back).performClick();
		Device.resume(tools);
		screen = Device.screen(tools);
		// The edit replaced the note rather than adding one, so the old second line is gone.
		assertTrue(screen, screen.contains("text: Parking level 4") && !screen.contains("row F"));

		((android.widget.CheckBox) tools.findViewById(R.id.check)).performClick();
		Device.actionMenu(tools, "Delete");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(500);
		assertEquals(0, NotesManager.getInstance(tools).getAllNotes().size());
	}
}
