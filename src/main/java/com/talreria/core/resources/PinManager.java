/*
 * Stores map pins, each a title with integer latitude and longitude, in one SQLite table behind a
 * single shared helper instance. getAllPins reads every row into a fresh list on each call, addPin
 * appends one row, and dropPin deletes by title.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Pin;

import java.util.ArrayList;

public class PinManager extends SQLiteOpenHelper{
	
	private static final String DB_NAME = "Pin.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Pin";
	private static final String TITLE_COLUMN = "title";
	private static final String LATITUDE_COLUMN = "latitude";
	private static final String LONGITUDE_COLUMN = "longitude";
	/**
	 * Coordinates are declared integer and read back with getInt, so they come back as whole
	 * numbers.
	 */
	private static final String DB_CREATE_SQL = "create table "
			+TABLE_NAME
			+"("+
			TITLE_COLUMN+" text, "
			+LATITUDE_COLUMN+" integer, "
			+LONGITUDE_COLUMN+" integer"
			+")";

	private static PinManager INSTANCE;
	/**
	 * getAllPins reads columns by position, so this order must match indexes 0, 1 and 2 there.
	 */
	private static String[] ALL_COLUMNS = {
			TITLE_COLUMN,
			LATITUDE_COLUMN,
			LONGITUDE_COLUMN,
	};
	
	/**
	 * The first call creates the helper; later calls return it and ignore their context.
	 */
	public static PinManager getInstance(Context context){
		if (INSTANCE == null){
			INSTANCE = new PinManager(context);
		}
		return INSTANCE;
	}

	private PinManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * If the query throws, the exception is logged and the pins read before it are returned.
	 */
	public ArrayList<Pin> getAllPins(){
		ArrayList<Pin> retValue = new ArrayList<>();
		Cursor cursor = null;
		try{
			cursor = getReadableDatabase().query(TABLE_NAME,
					ALL_COLUMNS, null, null, null, null, null);
			// An empty table leaves the cursor after the last row at once, giving an empty list.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Pin note = new Pin();
				note.setTitle(cursor.getString(0));
				note.setLatitude(cursor.getInt(1));
				note.setLongitude(cursor.getInt(2));
				retValue.add(note);
				cursor.moveToNext();
			}
		}
		catch(SQLiteException ex){
			Log.e("NotesManager", "getAllNotes", ex);
		}
		finally{
			if (cursor != null) cursor.close();
		}
		return retValue;
	}
	
	public void addPin(Pin pin){
		ContentValues values = new ContentValues();
		values.put(TITLE_COLUMN, pin.getTitle());
		values.put(LATITUDE_COLUMN, pin.getLatitude());
		values.put(LONGITUDE_COLUMN, pin.getLongitude());
		// No uniqueness is enforced, so adding the same pin twice stores two rows.
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}
	
	public void dropPin(Pin pin){
		// Every row with this title is deleted, including other pins sharing it; a null title
		// becomes the text 'null' through String.valueOf.
		getWritableDatabase().delete(TABLE_NAME, TITLE_COLUMN+"=?",
				new String[]{String.valueOf(pin.getTitle())});
	}
}
