/*
 * Opens the app's SQLite database objects.db, which holds one table mapping a text key to a
 * non-null blob. Android calls onCreate the first time the database is opened, and calls onUpgrade
 * when DATABASE_VERSION is higher than the stored version.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Объект работы с objects.db.
 *
 */
public class StoreObjectHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "objects.db"; //$NON-NLS-1$
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_OBJECTS = "objects"; //$NON-NLS-1$
	public static final String COLUMN_OBJECT = "object"; //$NON-NLS-1$
	public static final String OBJECT_KEY = "_key"; //$NON-NLS-1$

	/**
	 * The key is the primary key, so each key has at most one row.
	 */
	private static final String DATABASE_CREATE = "create table " //$NON-NLS-1$
			+ TABLE_OBJECTS + "( " + OBJECT_KEY + " text primary key, " + COLUMN_OBJECT + " blob not null);"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	public StoreObjectHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(StoreObjectHelper.class.getName(), "Upgrading database from version " //$NON-NLS-1$
				+ oldVersion + " to " + newVersion //$NON-NLS-1$
				+ ", which will destroy all old data"); //$NON-NLS-1$
		// Any version change drops the table and every stored object, then recreates the table
		// empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJECTS); //$NON-NLS-1$
		onCreate(db);
	}

}
