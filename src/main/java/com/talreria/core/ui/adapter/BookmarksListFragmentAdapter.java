/*
 * Fragment-screen counterpart of BookmarksListAdapter. It shows every bookmark from
 * BookmarkManager, styles title and summary from the ApplicationConfiguration, opens a bookmark on
 * tap and deletes checked ones from the manager. Manual adding is disabled, and row building and
 * selection bookkeeping come from BaseToolsFragmentAdapter.
 */
package com.talreria.core.ui.adapter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talreria.core.R;
import com.talreria.core.ToolsFragmentActivity;
import com.talreria.core.Utils;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Bookmark;
import com.talreria.core.resources.BookmarkManager;

import java.util.ArrayList;

public class BookmarksListFragmentAdapter extends BaseToolsFragmentAdapter {

	private ArrayList<Bookmark> bookmarks;
	private ApplicationConfiguration ac;

	public BookmarkManager getBookmarkManager() {
		// Fetched through getInstance on every call rather than stored.
		return BookmarkManager.getInstance(getToolsActivity());
	}

    public BookmarksListFragmentAdapter(ToolsFragmentActivity a) {
		super(a);
		// Loaded once here; later changes show only after update().
		bookmarks = getBookmarkManager().getAllBookmarks();
		ac = a.getApplicationConfiguration();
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
		// Position doubles as the id, so ids are not stable across deletions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LinearLayout v = (LinearLayout) super.getView(R.layout.tools_item, position, convertView, parent);
		Bookmark item = getItem(position);

		TextView tv = (TextView)v.findViewById(R.id.title);
		tv.setTextColor(Utils.getColorValue(ac.getTableTextPrimaryColor()));
		// Typeface and size are applied only when configured; a null typeface or 0.0 points keeps
		// the layout default, and sizes are in sp.
		Typeface t = Utils.getTypeface(getContext(), ac.getTableCellPrimaryFontName());
		if (t != null) {
			tv.setTypeface(t);
		}
		if (ac.getTableCellPrimaryFontPoints() != 0.0) {
			tv.setTextSize((float)ac.getTableCellPrimaryFontPoints());
		}
		tv.setText(item.getTitle());
		
		tv = (TextView)v.findViewById(R.id.summary);
		tv.setTextColor(Utils.getColorValue(ac.getTableTextSecondaryColor()));
		t = Utils.getTypeface(getContext(), ac.getTableCellSecondaryFontName());
		if (t != null) {
			tv.setTypeface(t);
		}
		if (ac.getTableCellSecondaryFontPoints() != 0.0) {
			tv.setTextSize((float)ac.getTableCellSecondaryFontPoints());
		}
		tv.setText(item.getSummary());

		return v;
	}


	@Override
	public void addNew() {
		//Избранное нельзя добавлять в ручную
	}

	@Override
	public boolean isAddingPossible() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The base call clears all checks before the bookmark with this id is shown.
		super.onItemClick(parent, v, position, id);
		Bookmark bookmark = getItem(position);
		getToolsActivity().showEntry(false, bookmark.getId());
	}

	@Override
	public void update() {
		// Reloads from the manager and rebinds the rows; checkedItems keeps its positions.
		bookmarks = getBookmarkManager().getAllBookmarks();
		notifyDataSetChanged();
	}

	@Override
	public void removeItem(Integer entryPos) {
		// Runs once per checked position, highest first, so entryPos is still valid; the manager
		// entry is removed before the local copy.
		Bookmark bookmark = getItem(entryPos);
		getBookmarkManager().removeBookmark(bookmark.getId());
		bookmarks.remove(bookmark);
	}

	@Override
	public String getSelectedEntryName() {
		// Requires at least one checked row; otherwise get(0) throws IndexOutOfBoundsException.
		return getItem(getCheckedItems().get(0)).getTitle();
	}
}
