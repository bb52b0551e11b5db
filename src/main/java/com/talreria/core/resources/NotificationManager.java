/*
 * Stores notifications in an SQLite table with id, title, summary, read flag and timestamp
 * columns, all text except the integer read flag. The summary column also carries the content-list
 * flag: saveNotification appends a tilde and the boolean, and getAllNotifications splits the
 * stored text at the first tilde to restore both fields. Notifications are read back ordered by
 * the timestamp column, counted when unread, marked read by id, and deleted by id. The helper
 * instance is created on the first getInstance call and reused.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.model.Notification;

import java.util.ArrayList;

public class NotificationManager extends SQLiteOpenHelper {

    private static String TAG = NotificationManager.class.getName();
    private static final String DB_NAME = "Notifications.db";

    /**
     * A database created at version 1 triggers onUpgrade when opened with version 2, and that
     * method only logs, so its schema is left as it was.
     */
    private static final int DB_VERSION = 2;

    private static final String TABLE_NAME = "Notification";

    private static final String ID_COLUMN = "id";

    private static final String TITLE_COLUMN = "title";

    private static final String SUMMARY_COLUMN = "summary";

    private static final String READ_COLUMN = "read";

    private static final String TIMESTAMP_COLUMN = "timestamp";

    private static final String DB_SELECT_UNREAD_COUNT_SQL = "select count(*) from Notification where read=0";

    private static final String DB_UPDATE_READ_MESSAGE = "update table Notification set read=1 where id=";

    private static String[] ALL_COLUMNS = {ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN, READ_COLUMN, TIMESTAMP_COLUMN};

    private static final String DB_CREATE_SQL = "create table Notification(id text, title text, summary text, read int, timestamp text)";

    private static NotificationManager INSTANCE;

    public static NotificationManager getInstance(Context context) {
        Log.i("TAG", "NMMANAGER getInstance");
        if (INSTANCE == null) {
            INSTANCE = new NotificationManager(context);
        }
        return INSTANCE;
    }

    private NotificationManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("TAG", "NMMANAGER onCreate");
        db.execSQL(DB_CREATE_SQL);
        Log.i("TAG", "NMMANAGER onCreate " + DB_CREATE_SQL);
    }

    /**
     * Counts rows whose read flag is 0; rows saved with isRead true store 1 and are not counted.
     */
    public int getUnreadCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(DB_SELECT_UNREAD_COUNT_SQL, null);
        c.moveToFirst();
        return c.getInt(0);
    }

    public void updateReadMessage(String msgId) {
        ContentValues args = new ContentValues();
        args.put(READ_COLUMN, 1);
        // Sets read to 1 on every row with this id, the value that getUnreadCount and
        // getAllNotifications test.
        getWritableDatabase().update(TABLE_NAME, args, ID_COLUMN + "=?", new String[]{String.valueOf(msgId)});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade" + oldVersion + ", " + newVersion);

    }

    public ArrayList<Notification> getAllNotifications() {
        ArrayList<Notification> result = new ArrayList<Notification>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Sorted by timestamp as text, so values compare character by character: "9" sorts
            // after "10" unless timestamps share a fixed-width format.
            cursor = db.query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, TIMESTAMP_COLUMN);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Notification n = new Notification();
                n.setId(cursor.getString(0));
                n.setTitle(cursor.getString(1));


                // Rows written by saveNotification always contain a tilde. Splitting at the first
                // one turns "Sale~true" into summary "Sale" with content list true, while a
                // summary that itself has a tilde, stored as "a~b~false", gives summary "a" and
                // parseBoolean("b~false"), which is false.
                if (cursor.getString(2).contains("~")) {
                    n.setSummary(cursor.getString(2).substring(0, cursor.getString(2).indexOf("~")));
                    n.setContentList(Boolean.parseBoolean(cursor.getString(2).substring(cursor.getString(2).indexOf("~") + 1)));
                } else {
                    n.setSummary(cursor.getString(2));
                    n.setContentList(false);
                }
                // Any nonzero read value counts as read.
                if (cursor.getInt(3) == 0) {
                    n.setRead(false);
                } else {
                    n.setRead(true);
                }
                n.setTimestamp(cursor.getString(4));
                result.add(n);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            Log.e("NotificationManager", "getAllNotifications", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    public void saveNotification(Notification notification) {
        Log.i(TAG, "saveNotification trying");
        ContentValues values = new ContentValues();
        values.put(ID_COLUMN, notification.getId());
        values.put(TITLE_COLUMN, notification.getTitle());
        // A null summary is stored as the text "null" followed by the tilde and flag, and reads
        // back as the summary "null".
        values.put(SUMMARY_COLUMN, notification.getSummary() + "~" + notification.isContentList());
        if (notification.isRead()) {
            values.put(READ_COLUMN, 1);
        } else {
            values.put(READ_COLUMN, 0);
        }
        values.put(TIMESTAMP_COLUMN, notification.getTimestamp());
        // No unique constraint exists on id, so saving an existing id adds a second row, and
        // removeNotification and updateReadMessage then act on both.
        getWritableDatabase().insert(TABLE_NAME, null, values);
        Log.i(TAG, "saveNotification saved");
    }

    public void removeNotification(String notificationId) {
        getWritableDatabase().delete(TABLE_NAME, ID_COLUMN + "=?", new String[]{String.valueOf(notificationId)});
    }

}
