/*
 * Keeps user notes in an SQLite table as note text plus the last edit time in epoch milliseconds.
 * A single helper instance is created lazily on the first getInstance call and reused afterwards.
 * Notes are listed by reading every row back into Note objects, added by insert, and removed by
 * matching their edit time, which therefore acts as the note's identity.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Note;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotesManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "Notes.db";

    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "Notes";

    private static final String NOTE_COLUMN = "note";

    private static final String EDIT_DATE_COLUMN = "edited";

    /**
     * Order matters: getAllNotes reads the text at position 0 and the edit time at position 1.
     */
    private static String[] ALL_COLUMNS = {NOTE_COLUMN, EDIT_DATE_COLUMN};

    private static final String DB_CREATE_SQL = "create table Notes(note text, edited long)";

    private static NotesManager INSTANCE;

    public static NotesManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new NotesManager(context);
        }
        return INSTANCE;
    }

    private NotesManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing
    }

    /**
     * Returns an empty list, not null, when the table is empty or a query error is logged; no
     * ordering is requested.
     */
    public List<Note> getAllNotes() {
        List<Note> result = new ArrayList<Note>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();

            cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Note n = new Note();
                n.setNote(cursor.getString(0));
                // The stored milliseconds are rebuilt into a Date, so a note saved with getTime()
                // of 1000 comes back with getTime() equal to 1000.
                n.setLastModified(new Date(cursor.getLong(1)));
                result.add(n);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            Log.e("NotesManager", "getAllNotes", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    public void saveNote(Note note) {
        ContentValues values = new ContentValues();
        values.put(NOTE_COLUMN, note.getNote());
        // getLastModified must be non-null, or getTime throws before anything is inserted.
        values.put(EDIT_DATE_COLUMN, note.getLastModified().getTime());
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public void removeNote(Note note) {
        // Every row with the same edit time is deleted, so two notes saved with equal timestamps
        // are removed together.
        getWritableDatabase().delete(TABLE_NAME, EDIT_DATE_COLUMN + "='" + note.getLastModified().getTime() + "'", null);
    }
}
