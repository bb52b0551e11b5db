/*
 * Backs a selectable list of notes: it loads all notes from the shared NotesManager and shows each
 * as a styled title plus a last-edited line. New notes and tapped notes both open
 * EditNotesActivity. The cached list is reloaded only by update(). removeItem deletes through the
 * manager first and then from the cached list.
 */
package com.talreria.core.ui.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.EditNotesActivity;
import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.List;

public class NotesListFragmentAdapter extends BaseToolsFragmentAdapter {

	/**
	 * Field initializers run after super(activity) returns and before the constructor body, so
	 * this load relies on the base class already holding the activity, while ac is still null
	 * here.
	 */
	private List<Note> notes = getNotesManager().getAllNotes();
	private ApplicationConfiguration ac;

	public NotesManager getNotesManager() {
		return NotesManager.getInstance(getToolsActivity());
	}

	public NotesListFragmentAdapter(ToolsFragmentActivity activity) {
		super (activity);
		ac = activity.getApplicationConfiguration();
	}
	
	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Note getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever the cached list is reloaded or an item
		// is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);
		Note item = getItem(position);
		TextView title = (TextView)v.findViewById(R.id.title);
		TextView summary = (TextView)v.findViewById(R.id.summary);

		CheckBox selectionCheckbox = (CheckBox)v.findViewById(R.id.check);

		title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		// Font and size are overridden only when configured (non-null typeface, non-zero points);
		// otherwise the layout defaults stay.
		if (tf != null) title.setTypeface(tf);
		if (ac.getTableCellPrimaryFontPoints() != 0)
			title.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		title.setText(item.getTitle());

		summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (stf != null) summary.setTypeface(stf);
		if (ac.getTableCellSecondaryFontPoints() != 0)
			summary.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		// Fills a string resource with the note's last-modified time in the shared date-time
		// format.
		summary.setText(getToolsActivity().getString(R.string.noteEditedSummary,
				Utils.DATE_TIME_FORMAT.format(item.getLastModified())));
		summary.setVisibility(View.VISIBLE);
		selectionCheckbox.setVisibility(View.VISIBLE);
		return v;
	}

	@Override
	public void addNew() {
		// A fresh Note, not null, goes to the editor under the same "note" key used for existing
		// notes.
		editNote(new Note());
	}

	@Override
	public boolean isAddingPossible() {
		return true;
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Note note = getItem(position);
        editNote(note);
    }

	public void editNote(Note note) {
		Intent editIntent = new Intent(getToolsActivity(), EditNotesActivity.class);
		editIntent.putExtra("note", note);
		getToolsActivity().startActivity(editIntent);
	}

	@Override
	public void update() {
		notes = getNotesManager().getAllNotes();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos) {
		Note note = getItem(entryPos);
		getNotesManager().removeNote(note);
		// List.remove(Object) drops the first element equal to this note.
		notes.remove(note);
	}
	@Override
	public String getSelectedEntryName(){
		// Precondition: at least one row is checked; only the first checked row's title is
		// returned.
		return getItem(getCheckedItems().get(0)).getTitle();
	}
}
