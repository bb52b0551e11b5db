/*
 * Downloads files over HTTP on one background thread and records each finished download in an
 * SQLite table of remote path, local path, content type and ETag. Callers enqueue URLs with
 * downloadAndSave, which deletes any earlier record for that path, adds the URL to a queue and
 * wakes the thread; queue access is synchronized on the thread object, which also serves as the
 * wait/notify monitor. The thread takes one URL at a time, streams it into a file in external
 * storage or the download cache directory, reports start, progress, finish or failure to
 * listeners, and inserts the table row. Other methods query the table, copy an already-local file
 * in as a download, and compare a server's ETag with a stored one.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.Utils;
import com.talreria.core.model.DownloadedFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class DownloadManager extends SQLiteOpenHelper {

    /**
     * Every callback is invoked on the download thread, not on the thread that registered the
     * listener.
     */
    public interface DownloadListener {
        public void onDownloadProgress(DownloadedFile file, long size, long total);
        public void onDownloadStarted(String file);
        public void onDownloadFinished(DownloadedFile file);
        public void onDownloadFailed(String file);
    }

    /**
     * Filled by downloadAndSave when a content id is given, so getContentPath can map that id to
     * its URL; nothing in this class removes entries.
     */
    private HashMap<String, String> contentIdToPathMap = new HashMap<String, String>();
    /**
     * Read by the download thread when it inserts a row; a path queued without a content type
     * stores null in that column.
     */
    private HashMap<String, String> pathToContentTypeMap = new HashMap<String, String>();
    private ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadManager.DownloadListener>();
    /**
     * Set to the URL being fetched and cleared after success or failure, so
     * getCurrentlyDownloadingFile returns null while the thread is idle.
     */
    private String currentlyDownloadingFile;
    /**
     * Taken from the response entity's content length, which HttpEntity reports as a negative
     * value when the length is unknown.
     */
    private long currentlyDownloadingFileSize;
    private long alreadyDownloaded;

    /**
     * Started in the constructor body, after every field initializer has run, so downloadQueue
     * exists before run first touches it. Inside run, wait() targets this thread object, the same
     * monitor that downloadAndSave notifies.
     */
    private Thread downloadThread = new Thread() {
        @Override
        public void run() {
            // One 40960-byte buffer is reused for every file; a 100000-byte body takes at least
            // three reads and so at least three progress callbacks.
            final byte[] buffer = new byte[40 * 1024];
            while (true) {
                String next;
                synchronized (downloadThread) {
                    // poll returns null on an empty queue, in which case no download happens and
                    // the loop goes straight to the wait check below.
                    next = downloadQueue.poll();
                }
                if (next != null) {
                    currentlyDownloadingFile = next;
                    try {
                        // A snapshot of the listeners, so listeners added or removed during this
                        // download are not called until the next one.
                        ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>(downloadListeners);
                        for (DownloadListener dl : listeners) {
                            dl.onDownloadStarted(currentlyDownloadingFile);
                        }

                        DownloadedFile file = new DownloadedFile();
                        file.setPath(currentlyDownloadingFile);
                        HttpGet get = new HttpGet(currentlyDownloadingFile);
                        get.setHeader("User-Agent",App.userAgent);
                        get.setHeader("x-bally-useragent",App.userAgent);
                        // Sends only the language code of the default locale, such as "en".
                        get.setHeader("Accept-Language", Locale.getDefault().getLanguage());
                        HttpClient client = new DefaultHttpClient();
                        HttpResponse response = client.execute(get, new BasicHttpContext());

                        Header eTag = response.getFirstHeader("eTag");
                        currentlyDownloadingFileSize = response.getEntity().getContentLength();
                        alreadyDownloaded = 0l;

                        InputStream serviceStream = response.getEntity().getContent();
                        // Falls back to the download cache directory only when the external
                        // storage directory does not exist.
                        File sdcard = Environment.getExternalStorageDirectory();
                        if (!sdcard.exists()) {
                            sdcard = Environment.getDownloadCacheDirectory();
                        }
                        Log.i("TAG", "sdcard = " + sdcard);
                        File outFile = new File(sdcard, file.getFileName());
                        file.setLocalPath(outFile.getAbsolutePath());
                        File noMedia = new File(sdcard, ".nomedia");
                        // createNewFile does nothing and returns false when .nomedia already
                        // exists, so this is harmless on every download after the first.
                        noMedia.createNewFile();
                        // FileOutputStream truncates an existing file of the same name, so a
                        // re-download replaces the earlier local copy.
                        OutputStream fileStream = new FileOutputStream(outFile);
                        int read = 0;
                        while ((read = serviceStream.read(buffer)) != -1) {
                            fileStream.write(buffer, 0, read);
                            alreadyDownloaded += read;
                            for (DownloadListener dl : listeners) {
                                // Listeners receive the expected length first and the running byte
                                // count second.
                                dl.onDownloadProgress(file, currentlyDownloadingFileSize, alreadyDownloaded);
                            }
                        }
                        fileStream.close();

                        ContentValues values = new ContentValues();
                        values.put(PATH_COLUMN, file.getPath());
                        values.put(LOCAL_PATH_COLUMN, outFile.getAbsolutePath());
                        values.put(CONTENT_TYPE_COLUMN, pathToContentTypeMap.get(file.getPath()));
                        if (eTag != null) {
                            values.put(ETAG_COLUMN, eTag.getValue());
                        }
                        // The row is written only after the whole body has been copied, so
                        // getDownloadedFile finds no record for a download that failed midway.
                        getWritableDatabase().insert(TABLE_NAME, null, values);
                        currentlyDownloadingFile = null;

                        for (DownloadListener dl : listeners) {
                            dl.onDownloadFinished(file);
                        }
                    } catch (Exception e) {
                        Log.e("DownloadManager", "downloadThread", e);
                        // A failed download is no longer the current one, and the listeners are told.
                        String failed = currentlyDownloadingFile;
                        currentlyDownloadingFile = null;
                        for (DownloadListener dl : new ArrayList<DownloadListener>(downloadListeners)) {
                            dl.onDownloadFailed(failed);
                        }
                    }
                }

                try {
                    synchronized (downloadThread) {
                        // Checking emptiness under the lock before waiting means a URL queued
                        // after the poll is picked up at once instead of waiting for another
                        // notify; an InterruptedException just restarts the loop.
                        if (downloadQueue.isEmpty()) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    };

    private static final String DB_NAME = "Files.db";

    private static final int DB_VERSION = 1;

    private static final String TABLE_NAME = "Files";

    private static final String PATH_COLUMN = "path";

    private static final String LOCAL_PATH_COLUMN = "localPath";

    private static final String CONTENT_TYPE_COLUMN = "contentType";

    private static final String ETAG_COLUMN = "etag";

    private static final String DB_CREATE_SQL = "create table Files(path text, localPath text, contentType text, etag text)";

    private static Context mContext;

    private static DownloadManager instance;

    private LinkedList<String> downloadQueue = new LinkedList<String>();

    /**
     * Private so that instances come only from getInstance, which keeps to one download thread per
     * instance.
     */
    private DownloadManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        downloadThread.start();
    }

    public void addDownloadListener(DownloadListener downloadListener) {
        downloadListeners.add(downloadListener);
    }

    public void removeDownloadListener(DownloadListener downloadListener) {
        downloadListeners.remove(downloadListener);
    }

    public HashMap<String, String> getContentIdToPathMap() {
        return contentIdToPathMap;
    }

    public String getContentPath(String cid) {
        return contentIdToPathMap.get(cid);
    }

    public String getCurrentlyDownloadingFile() {
        return currentlyDownloadingFile;
    }

    public long getCurrentlyDownloadingFileSize() {
        return currentlyDownloadingFileSize;
    }

    public long getAlreadyDownloaded() {
        return alreadyDownloaded;
    }

    /**
     * Only the first call creates the manager and starts its thread; later calls return the same
     * instance and just replace the stored context.
     */
    public static DownloadManager getInstance(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new DownloadManager(context);
        }

        return instance;
    }

    /**
     * Returns a copy taken under the queue's lock, so callers can iterate it while the thread
     * keeps polling; the URL currently being fetched has already been polled and is not in it.
     */
    public List<String> getQueuedFiles() {
        synchronized (downloadThread) {
            return new ArrayList<String>(downloadQueue);
        }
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
     * Returns every recorded download in SQLite's row order, or an empty list when the table is
     * empty or a query error is logged.
     */
    public List<DownloadedFile> getDownloadedFiles() {
        List<DownloadedFile> result = new ArrayList<DownloadedFile>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, new String[]{PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN}, null, null, null, null, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                DownloadedFile n = new DownloadedFile();
                n.setPath(cursor.getString(0));
                n.setLocalPath(cursor.getString(1));
                n.setContentType(cursor.getString(2));
                n.seteTag(cursor.getString(3));
                result.add(n);
                cursor.moveToNext();
            }
        } catch (SQLiteException ex) {
            Log.e("DownloadedFIlesManager", "getDownloadedFiles", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }


    /**
     * Returns the first row with this path, or null when no row matches or the query fails.
     */
    public DownloadedFile getDownloadedFile(String path) {
        DownloadedFile result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.query(TABLE_NAME, new String[]{PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN},
                    PATH_COLUMN + "=?", new String[]{String.valueOf(path)}, null, null, null);

            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                DownloadedFile n = new DownloadedFile();
                n.setPath(cursor.getString(0));
                n.setLocalPath(cursor.getString(1));
                n.setContentType(cursor.getString(2));
                n.seteTag(cursor.getString(3));
                result = n;
            }

        } catch (SQLiteException ex) {
            Log.e("DownloadedFIlesManager", "getDownloadedFiles", ex);
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    public void downloadAndSave(String path) {
        downloadAndSave(path, null, null);
    }

    /**
     * cid and contentType are optional; passing null leaves any existing map entry for them
     * untouched.
     */
    public void downloadAndSave(String path, String cid, String contentType) {
        synchronized (downloadThread) {
            DownloadedFile file = new DownloadedFile();
            file.setPath(path);
            if (cid != null) {
                contentIdToPathMap.put(cid, path);
            }
            if (contentType != null) {
                pathToContentTypeMap.put(path, contentType);
            }
            // Deleting the old record first means getDownloadedFile returns null for this path
            // until the new download finishes; queuing the same path twice fetches it twice.
            removeFile(file);
            downloadQueue.add(path);
            // Wakes the download thread if it is waiting on an empty queue.
            downloadThread.notifyAll();
        }
    }

    /**
     * Copies serFile into the same storage directory the download thread uses and records it with
     * the given content type and ETag, with no network access; I/O errors are logged, and one
     * raised before the insert leaves no row.
     */
    public void save(String path, String contentType, String eTag, File serFile) {
        DownloadedFile file = new DownloadedFile();
        file.setPath(path);
        InputStream serviceStream = null;
        OutputStream fileStream = null;
        try {
            serviceStream = new BufferedInputStream(new FileInputStream(serFile));

            File sdcard = Environment.getExternalStorageDirectory();
            if (!sdcard.exists()) {
                sdcard = Environment.getDownloadCacheDirectory();
            }
            File outFile = new File(sdcard, file.getFileName());
            fileStream = new FileOutputStream(outFile);
            Utils.copy(serviceStream, fileStream);

            ContentValues values = new ContentValues();
            values.put(PATH_COLUMN, file.getPath());
            values.put(LOCAL_PATH_COLUMN, outFile.getAbsolutePath());
            values.put(CONTENT_TYPE_COLUMN, contentType);
            values.put(ETAG_COLUMN, eTag);
            getWritableDatabase().insert(TABLE_NAME, null, values);
        } catch (IOException ex) {
            Log.e("DownloadManager", "save", ex);
        } finally {
            Utils.safeClose(serviceStream);
            Utils.safeClose(fileStream);
        }
    }

    public void removeFile(DownloadedFile file) {
        getWritableDatabase().delete(TABLE_NAME, PATH_COLUMN + "=?", new String[]{String.valueOf(file.getPath())});
    }

    /**
     * Performs a full GET and compares the response ETag with the stored one: a missing header or
     * a stored ETag of null gives true, a matching ETag gives false, and an I/O failure gives
     * false.
     */
    public boolean isUpdatedVersionExists(DownloadedFile df) {
        boolean result = false;

        try {
            HttpGet get = new HttpGet(df.getPath());
            get.setHeader("User-Agent",App.userAgent);
            get.setHeader("x-bally-useragent",App.userAgent);
            get.setHeader("Accept-Language", Locale.getDefault().getLanguage());
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(get, new BasicHttpContext());

            Header eTag = response.getFirstHeader("eTag");
            if (eTag != null) {
                result = !eTag.getValue().equals(df.geteTag());
            } else {
                result = true;
            }
        } catch (IOException e) {
            Log.e("DownloadManager", "isUpdatedVersionExists", e);
        }

        return result;
    }

}
