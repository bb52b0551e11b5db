/*
 * Keeps passkeys in a SQLite table of key text plus hidden and swap flags, reached through one
 * shared helper instance. getAllPasskeys caches its list in memory, and each method that inserts
 * or deletes rows sets that cache to null first, so the next read queries again. savePasskey
 * derives the flags from a "||" marker in the key. For a swappable key, it deletes the earlier
 * swappable rows before inserting. getVisiblePasskeys and havePasskey always query the database
 * and never use the cache.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Passkey;

import java.util.ArrayList;
import java.util.List;

public class PasskeysManager extends SQLiteOpenHelper{
	
	private static final String DB_NAME = "Passkeys.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "Passkeys";
	private static final String KEY_COLUMN = "key";
	private static final String HIDDEN_COLUMN = "hidden";
	private static final String SWAPPABLE_COLUMN = "swap";
	
	/**
	 * No key constraint is declared, so the same key can be stored more than once; the flag
	 * columns hold the 1 or 0 that ContentValues writes for a boolean, which the swap=1 and
	 * hidden=0 filters rely on.
	 */
	private static final String DB_CREATE_SQL = "create table "+TABLE_NAME+"(key text, hidden integer, swap integer)";
	

	private static PasskeysManager INSTANCE;
	
	private PasskeysManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * The first call creates the helper with its context; later calls return the same object and
	 * ignore the context they pass.
	 */
	public static PasskeysManager getInstance(Context context){
		if (INSTANCE == null){
			INSTANCE = new PasskeysManager(context);
		}
		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	/**
	 * With no upgrade steps, raising DB_VERSION would leave an existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Null means not yet loaded or invalidated by a write; a hit returns the same list object to
	 * every caller.
	 */
	private List<Passkey> allPaskeysCache = null;
	
	/**
	 * Only the key column is read, so the returned Passkey objects carry no hidden or swappable
	 * values from the table.
	 */
	public List<Passkey> getAllPasskeys(){
		if (allPaskeysCache != null){
			return allPaskeysCache;
		}
		
		List<Passkey> retValue = new ArrayList<>();
		Cursor cursor = null;
		try{
			cursor = getReadableDatabase().query(TABLE_NAME,
					new String[]{KEY_COLUMN}, null, null, null, null, null);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned and cached.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Passkey pass = new Passkey();
				pass.setKey(cursor.getString(0));
				retValue.add(pass);
				cursor.moveToNext();
			}
			// The cache is set only after the loop ends; if the query throws, the cache stays null
			// and the next call queries again.
			allPaskeysCache = retValue;
		}
		catch(SQLiteException ex){
			Log.e("PasskeysManager", "getAllPasskeys", ex);
		}
		finally{
			if (cursor != null) cursor.close();
		}
		return retValue;
	}
	
	public List<Passkey> getVisiblePasskeys(){
		List<Passkey> retValue = new ArrayList<>();
		Cursor cursor = null;
		try{
			// Excludes rows flagged hidden and any key starting with 'hidden'; SQLite LIKE ignores
			// ASCII case, so a key 'HiddenA' is left out too.
			cursor = getReadableDatabase().query(TABLE_NAME,
					new String[]{KEY_COLUMN}, "hidden=0 and not (key like 'hidden%')", null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()){
				Passkey pass = new Passkey();
				pass.setKey(cursor.getString(0));
				retValue.add(pass);
				cursor.moveToNext();
			}
		}
		catch(SQLiteException ex){
			Log.e("PasskeysManager", "getAllPasskeys", ex);
		}
		finally{
			if (cursor != null) cursor.close();
		}
		return retValue;
	}
	
	public void savePasskey(Passkey passkey){
		allPaskeysCache = null;
		ContentValues values = new ContentValues();
		String key = passkey.getKey();
		values.put(KEY_COLUMN, key);
		// Example: 'hidden1||abc' gives indx 7 and the prefix 'hidden1' contains 'hidden', so both
		// flags turn on; 'abc||x' turns on only swappable; a key without '||' keeps the flags the
		// caller set.
		int indx = key.indexOf("||");
		if (indx>=0){
			if (key.substring(0, indx).contains("hidden")){
				passkey.setHidden(true);
			}
			passkey.setSwappable(true);
		}
		if (passkey.isSwappable()){
			// Runs before the insert so the new row is not deleted along with the older swappable
			// ones.
			removeSwappablePasskey();
		}
		// The flags are written after the adjustments above, which also change the passed Passkey
		// itself.
		values.put(HIDDEN_COLUMN, passkey.isHidden());
		values.put(SWAPPABLE_COLUMN, passkey.isSwappable());
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Matches the exact key text; the result starts as true, so a SQLiteException during the query
	 * returns true.
	 */
	public boolean havePasskey(String key){
		boolean retValue = true;
		Cursor cursor = null;
		try{
			// String.valueOf turns a null key into the text 'null', which is then looked up like
			// any other key.
			cursor = getReadableDatabase().query(TABLE_NAME,
					new String[]{KEY_COLUMN}, KEY_COLUMN+"=?", new String[]{String.valueOf(key)}, null, null, null);
			cursor.moveToFirst();
			if (cursor.isAfterLast()){
				retValue = false;
			}
			else {
				retValue = true;
			}
		}
		catch(SQLiteException ex){
			Log.e("Passkeys Manager", "havePasskey", ex);
		}
		finally{
			if (cursor != null) cursor.close();
		}
		return retValue;
	}
	
	public void removePasskey(Passkey passkey){
		allPaskeysCache = null;
		// Deletes every row with this key, so duplicates stored by savePasskey go together.
		getWritableDatabase().delete(TABLE_NAME, KEY_COLUMN+"=?", new String[]{String.valueOf(passkey.getKey())});
	}
	
	public void removeSwappablePasskey(){
		allPaskeysCache = null;
		// Removes all rows whose swap flag is 1, whatever their key.
		getWritableDatabase().delete(TABLE_NAME, SWAPPABLE_COLUMN+"=1", null);
	}

}
