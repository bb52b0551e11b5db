/*
 * Lets the user edit a note passed in the intent extra under NOTE_PARAM, then save it, email it or
 * leave. onCreate wires the three buttons to onClick. When a configuration exists, initUI styles
 * the screen and fills the editor with the note's text. Saving replaces the old note with a
 * freshly dated one through NotesManager and closes the screen. Emailing builds a throwaway Note
 * only to derive a title and body from the text.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.Date;

public class EditNotesActivity extends BaseAppActivity implements
		View.OnClickListener {

	public static final String NOTE_PARAM = "note";

	/**
	 * Looks the manager up on every call, so each save or removal goes through
	 * NotesManager.getInstance with this activity as context.
	 */
	public NotesManager getNotesManager() {
		return NotesManager.getInstance(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_notes_view);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		ApplicationConfiguration config = getApplicationConfiguration();
		// Without a configuration the buttons still respond, but the screen keeps its layout
		// defaults and the editor starts empty.
		if (config != null) {
			initUI(config);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			String noteText = ((EditText) findViewById(R.id.NoteText))
					.getText().toString().trim();
			// Whitespace-only text trims to length 0, so it is refused with a toast and the screen
			// stays open.
			if (noteText.length() > 0) {
				Note oldNote = (Note) getIntent().getSerializableExtra(
						NOTE_PARAM);
				// Only a note carrying a last-modified date is removed; the edit is then stored as
				// a brand-new note rather than updated in place.
				if (oldNote.getLastModified() != null) {
					getNotesManager().removeNote(oldNote);
				}
				Note newNote = new Note();
				newNote.setLastModified(new Date());
				newNote.setNote(noteText);
				getNotesManager().saveNote(newNote);
				Toast.makeText(this,
						getString(R.string.noteSaved, newNote.getTitle()),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, getString(R.string.noteEmpty),
						Toast.LENGTH_LONG).show();
			}

		} else if (v.getId() == R.id.email) {
			String noteText = ((EditText) findViewById(R.id.NoteText))
					.getText().toString().trim();
			Note newNote = new Note();
			newNote.setNote(noteText);

			final String title = newNote.getTitle();

			// The body is the note text, the configured forward preamble and the share postfix,
			// each separated by a blank line.
			String content = newNote.getNote() + "\n\n"
					+ getApplicationConfiguration().getContentFwdPreamble() + "\n\n" + getString(R.string.shareTextPostfix);

			Utils.sendEmail(this, "", title, content,
					Utils.EMAIL_CONTENT_TYPE_PLAIN);
		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	@Override
	public void initUI(final ApplicationConfiguration config) {
		// Any failure in this block, such as a missing "Notes" briefcase entry, is logged and
		// skips the remaining setup lines, including filling the editor.
		try {
			((RelativeLayout) findViewById(R.id.headerContainer))
					.setBackgroundDrawable(getNavigationBarDrawable(config));
			((RelativeLayout) findViewById(R.id.actionsContainer))
					.setBackgroundDrawable(getBottomNavigationBarDrawable(config));
		
			((Button) findViewById(R.id.back))
					.setBackgroundDrawable(getNavigationButtonsDrawable(config));
			((Button) findViewById(R.id.cancel))
			.setBackgroundDrawable(getNavigationButtonsDrawable(config));
			
			((TextView) findViewById(R.id.toolsTitle)).setText(config
					.getBriefcaseItems().get("Notes")
					.getTitle());

			Note note = (Note) getIntent().getSerializableExtra(NOTE_PARAM);
			((EditText) findViewById(R.id.NoteText)).setText(note.getNote());

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	protected void onResume() {
		// App events are activated only when a Facebook app id is configured.
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this,
					ApplicationConfiguration.facebookAppId);
		}
		super.onResume();
	}

}
