/*
 * Shows the notes held by NotesManager as checkable rows. Each row has the note's title and a
 * summary of when it was last edited. The notes are loaded when the adapter is built and reloaded
 * on update. Clicking a row opens EditNotesActivity with that note, and adding a note opens it
 * with a new empty Note. Removal deletes the note through the manager and from the local list.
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
import com.talreria.core.ToolsActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.List;

public class NotesListAdapter extends BaseToolsAdapter {

    private ApplicationConfiguration ac;

    /**
     * Notes as returned by getAllNotes at construction or at the last update.
     */
    private List<Note> notes;

    public NotesManager getNotesManager() {
        // The singleton is looked up on each call.
        NotesManager notesManager = NotesManager.getInstance(getToolsActivity());
        return notesManager;
    }

    public NotesListAdapter(ToolsActivity activity) {
        super(activity);
        notes = getNotesManager().getAllNotes();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter supplies the tools_item row, reusing convertView where it can.
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);

        Note item = getItem(position);

        TextView title = (TextView) v.findViewById(R.id.title);
        TextView summary = (TextView) v.findViewById(R.id.summary);
        CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);

        // Init style
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        if (tf != null) {
            title.setTypeface(tf);
        }
        // A size of 0 points keeps the layout's text size.
        if (ac.getTableCellPrimaryFontPoints() != 0) {
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        }

        title.setText(item.getTitle());

        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        if (ac.getTableCellSecondaryFontPoints() != 0) {
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        }

        // The summary fills noteEditedSummary with the note's last-modified time, formatted by
        // Utils.DATE_TIME_FORMAT.
        summary.setText(getToolsActivity().getString(R.string.noteEditedSummary,
                Utils.DATE_TIME_FORMAT.format(item.getLastModified())));

        // Both are made visible on every bind, whatever state the row view had before.
        summary.setVisibility(View.VISIBLE);
        selectionCheckbox.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void addNew() {
        // Adding opens the same editor as a click, but with a new, empty Note.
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
        // The note travels as the "note" extra, which putExtra takes as a Serializable or
        // Parcelable object.
        editIntent.putExtra("note", note);
        getToolsActivity().startActivity(editIntent);
    }

    @Override
    public void update() {
        // The notes are fetched again before notifying, so the redraw shows the manager's current
        // notes.
        notes = getNotesManager().getAllNotes();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer entryPos) {
        // The note is deleted through the manager, then removed from the local list by equality;
        // nothing is notified here.
        Note note = getItem(entryPos);
        getNotesManager().removeNote(note);
        notes.remove(note);
    }

    @Override
    public String getSelectedEntryName() {
        // The title of the first checked position is returned.
        return getItem(getCheckedItems().get(0)).getTitle();
    }

}
