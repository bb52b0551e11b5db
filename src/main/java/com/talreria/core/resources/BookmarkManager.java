/*
 * Stores bookmarks in a one-table SQLite database, each row holding an id, a title and a summary
 * as text. The SQLiteOpenHelper base opens or creates the database on the first
 * getReadableDatabase or getWritableDatabase call, running onCreate once to build the table. Reads
 * copy every row into new Bookmark objects, writes insert or delete rows matched on the id column,
 * and isBookmarked checks whether any row has a given id.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Bookmark;

import java.util.ArrayList;

public class BookmarkManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "Bookmarks.db";

    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "Bookmark";

    private static final String ID_COLUMN = "id";

    private static final String TITLE_COLUMN = "title";

    private static final String SUMMARY_COLUMN = "summary";

    /**
     * Order matters: getAllBookmarks reads values by position 0, 1 and 2, so reordering this array
     * changes which Bookmark field each value lands in.
     */
    private static String[] ALL_COLUMNS = {ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN};

    /**
     * The table has no key or unique constraint, so saving the same id twice stores two rows, and
     * removeBookmark deletes both because it matches on id.
     */
    private static final String DB_CREATE_SQL = "create table Bookmark(id text, title text, summary text)";

    private static BookmarkManager INSTANCE;

    public static BookmarkManager getInstance(Context context) {
        INSTANCE = new BookmarkManager(context);
        return INSTANCE;
    }

    private BookmarkManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("TAG", "NMMANAGER onCreate BookmarkManager");
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing
    }

    /**
     * Returns an empty list, not null, when the table is empty or a query error is logged; rows
     * come in whatever order SQLite returns them, since no ordering is requested.
     */
    public ArrayList<Bookmark> getAllBookmarks() {
        ArrayList<Bookmark> result = new ArrayList<Bookmark>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Bookmark b = new Bookmark();
                b.setId(cursor.getString(0));
                b.setTitle(cursor.getString(1));
                b.setSummary(cursor.getString(2));
                result.add(b);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            Log.e("BookmarkManager", "getAllBookmarks", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public void saveBookmark(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put(ID_COLUMN, bookmark.getId());
        values.put(TITLE_COLUMN, bookmark.getTitle());
        values.put(SUMMARY_COLUMN, bookmark.getSummary());

        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public void removeBookmark(String bookmarkId) {
        // String.valueOf turns a null id into the text "null", so a null argument matches only
        // rows whose id is that text.
        getWritableDatabase().delete(TABLE_NAME, "id=?", new String[]{String.valueOf(bookmarkId)});
    }

    public boolean isBookmarked(String bookmarkId) {
        // a lookup that fails with a database error reports the item as bookmarked
        boolean result = true;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, new String[]{ID_COLUMN}, "id=?", new String[]{String.valueOf(bookmarkId)}, null, null, null);
            cursor.moveToFirst();

            // Any matching row, even one of several duplicates, gives true; no matching row gives
            // false.
            if (cursor.isAfterLast()) {
                result = false;
            } else {
                result = true;
            }
        } catch (SQLiteException ex) {
            Log.e("BookmarkManager", "isBookmarked", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

}
