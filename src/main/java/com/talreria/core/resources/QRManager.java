/*
 * Records QRItem entries, each a type, content text and creation time, in one SQLite table behind
 * a single shared helper instance. getAllQRItems rebuilds the items from every row on each call,
 * addItem appends one row, and clearQRItems empties the table.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.QRItem;

import java.util.ArrayList;
import java.util.Date;

public class QRManager extends SQLiteOpenHelper{
	
	private static final String DB_NAME = "QRs.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "QR";
	private static final String TYPE_COLUMN = "type";
	private static final String CONTENT_COLUMN = "content";
	private static final String CREATED_COLUMN = "created";
	/**
	 * The created column holds Date.getTime milliseconds; the declared type 'long' gives numeric
	 * affinity in SQLite, which stores these whole numbers as integers.
	 */
	private static final String DB_CREATE_SQL = "create table "
			+TABLE_NAME
			+"("+
			TYPE_COLUMN+" text, "
			+CONTENT_COLUMN+" text, "
			+CREATED_COLUMN+" long"
			+")";

	private static QRManager INSTANCE;
	/**
	 * getAllQRItems reads columns by position, so this order must match indexes 0 to 2 there.
	 */
	private static String[] ALL_COLUMNS = {
			TYPE_COLUMN,
			CONTENT_COLUMN,
			CREATED_COLUMN
	};
	
	/**
	 * The first call creates the helper; later calls return it and ignore their context.
	 */
	public static QRManager getInstance(Context context){
		if (INSTANCE == null){
			INSTANCE = new QRManager(context);
		}
		return INSTANCE;
	}

	private QRManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public ArrayList<QRItem> getAllQRItems(){
		ArrayList<QRItem> retValue = new ArrayList<>();
		Cursor cursor = null;
		try{
			cursor = getReadableDatabase().query(TABLE_NAME,
					ALL_COLUMNS, null, null, null, null, null);
			// An empty table skips the loop and yields an empty list; a SQLiteException is logged
			// and the items read so far are returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				QRItem item = new QRItem();
				item.setType(cursor.getString(0));
				item.setContent(cursor.getString(1));
				// The stored milliseconds are turned back into a Date, so a stored 1000 becomes
				// one second after the epoch.
				item.setCreated(new Date(cursor.getLong(2)));
				retValue.add(item);
				cursor.moveToNext();
			}
		}
		catch(SQLiteException ex){
			Log.e("QRManager", "getAllQRItems", ex);
		}
		finally{
			if (cursor != null) cursor.close();
		}
		return retValue;
	}
	
	public void addItem(QRItem qrItem){
		ContentValues values = new ContentValues();
		values.put(TYPE_COLUMN, qrItem.getType());
		values.put(CONTENT_COLUMN, qrItem.getContent());
		// getCreated must not be null here, since getTime is called on it directly.
		values.put(CREATED_COLUMN, qrItem.getCreated().getTime());
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}
	
	public void clearQRItems(){
		// An empty where clause deletes every row in the table.
		getWritableDatabase().delete(TABLE_NAME, "", null);
	}

}
