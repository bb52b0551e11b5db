/*
 * Shows the user's notes as a styled list. Each row shows the note's title and a summary saying
 * when it was last edited. The list is a snapshot from the notes store, taken when the adapter is
 * built and again on each update(). Clicking a note, or adding a new one, starts the note editor
 * with the note passed in the intent. Deleting a note removes it from the store and from the
 * snapshot, and the first checked note provides the name of the selection.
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
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.List;

public class TabletNotesListFragmentAdapter extends TabletBaseToolsFragmentAdapter {

    /**
     * Snapshot of the store. Edits made in the editor appear here only after update() reloads it.
     */
    private List<Note> notes;
    private ApplicationConfiguration ac;

    public NotesManager getNotesManager() {
        return NotesManager.getInstance(getToolsActivity());
    }

    public TabletNotesListFragmentAdapter(TabletToolsFragmentActivity activity) {
        super(activity);
        this.notes = getNotesManager().getAllNotes();
        this.ac = activity.getApplicationConfiguration();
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
        // The position is used as the id, so ids shift down by one for every note after a removed
        // one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position,
                convertView, parent);
        Note item = getItem(position);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView summary = (TextView) v.findViewById(R.id.summary);
        CheckBox selectionCheckbox = (CheckBox) v.findViewById(R.id.check);
        
        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        // A null typeface means none could be resolved for the configured name, and the layout's
        // font is kept.
        if (tf != null) {
            title.setTypeface(tf);
        }
        // Zero means no size is configured and the layout size stays; other values are taken in
        // sp, so 15 gives 15sp.
        if (ac.getTableCellPrimaryFontPoints() != 0)
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        title.setText(item.getTitle());
        
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        if (ac.getTableCellSecondaryFontPoints() != 0)
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
                
        // The last-modified time is formatted with the shared date-time format, then placed into
        // the localized summary template.
        summary.setText(getToolsActivity().getString(R.string.noteEditedSummary,
                Utils.DATE_TIME_FORMAT.format(item.getLastModified())));
        // Both views are made visible on every call, so a recycled row that another state had
        // hidden still shows them.
        summary.setVisibility(View.VISIBLE);
        selectionCheckbox.setVisibility(View.VISIBLE);
        return v;
    }

    @Override
    public void addNew() {
        // A new, empty Note goes through the same editor path as an existing one, so there is one
        // place that starts the editor.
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
        // The note is put into the intent as an extra, so the editor gets its own copy of it, not
        // this list's object.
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
        // The note is removed from the store first, then the same object is dropped from the
        // snapshot so that positions match the store without a reload.
        getNotesManager().removeNote(note);
        notes.remove(note);
    }

    @Override
    public String getSelectedEntryName() {
        // Needs at least one checked row; only the first checked note's title is returned.
        return getItem(getCheckedItems().get(0)).getTitle();
    }

}
