/*
 * Shows the user's saved bookmarks as a styled list and lets the user open, delete or name them.
 * The list is a snapshot taken from the bookmark store when the adapter is built and again on each
 * update(), and every count, lookup and row reads that one snapshot. Each row takes its title and
 * summary text from a bookmark, and its colours, fonts and sizes from the application
 * configuration. Clicking a row hands the bookmark's id to the tools activity, and deleting
 * removes the entry from the store and from the snapshot.
 */
package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.TabletToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.ArrayList;

public class TabletBookmarksListFragmentAdapter extends
        TabletBaseToolsFragmentAdapter {

    /**
     * Snapshot of the store. It is replaced only by the constructor and update(), so a position
     * always means the same bookmark until the next refresh.
     */
    private ArrayList<Bookmark> bookmarks;
    private ApplicationConfiguration ac;

    /**
     * Looks up the store through the tools activity on every call instead of keeping a field.
     */
    public BookmarkManager getBookmarkManager() {
        return BookmarkManager.getInstance(getToolsActivity());
    }

    public TabletBookmarksListFragmentAdapter(TabletToolsFragmentActivity activity) {
        super(activity);
        bookmarks = getBookmarkManager().getAllBookmarks();
        ac = activity.getApplicationConfiguration();
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Bookmark getItem(int position) {
        return bookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is the id, so ids are not stable: after a removal, every later
        // bookmark's id drops by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position,
                convertView, parent);

        Bookmark item = getItem(position);
        TextView title = (TextView) v.findViewById(R.id.title);

        title.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
        Typeface tf = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
        // A null typeface means none could be resolved for the configured name, and the layout's
        // own font is kept.
        if (tf != null) {
            title.setTypeface(tf);
        }
        // A size of zero means no size is configured and the layout default stays; any other value
        // is taken in sp by setTextSize, so 18 gives 18sp text.
        if (ac.getTableCellPrimaryFontPoints() != 0)
            title.setTextSize((float) ac.getTableCellPrimaryFontPoints());
        title.setText(item.getTitle());

        TextView summary = (TextView) v.findViewById(R.id.summary);
        summary.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
        Typeface stf = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
        if (stf != null) {
            summary.setTypeface(stf);
        }
        if (ac.getTableCellSecondaryFontPoints() != 0)
            summary.setTextSize((float) ac.getTableCellSecondaryFontPoints());
        summary.setText(item.getSummary());

        return v;
    }

    @Override
    public void addNew() {
    }

    @Override
    public boolean isAddingPossible() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onItemClick(parent, v, position, id);
        Bookmark bookmark = getItem(position);
        // The activity shows the bookmark by its id, not by its list position, so the shown entry
        // is still correct after the list has shifted.
        getToolsActivity().showEntry(false, bookmark.getId());
    }

    @Override
    public void update() {
        bookmarks = getBookmarkManager().getAllBookmarks();
        notifyDataSetChanged();
    }

    @Override
    public void removeItem(Integer entryPos) {
        Bookmark bookmark = getItem(entryPos);
        // The entry is deleted from the store by id first, then the same object is dropped from
        // the snapshot so that getCount and getItem agree with the store without a reload.
        getBookmarkManager().removeBookmark(bookmark.getId());
        bookmarks.remove(bookmark);
    }

    @Override
    public String getSelectedEntryName() {
        // Needs at least one checked row; when several are checked, only the first is named.
        return getItem(getCheckedItems().get(0)).getTitle();
    }

}
