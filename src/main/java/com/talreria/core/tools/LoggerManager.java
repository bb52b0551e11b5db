package com.talreria.core.tools;

import android.content.Context;
import android.util.Log;

import com.talreria.core.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton that buffers log lines in memory and appends them to one file per day in
 * private storage.
 */
public class LoggerManager {

	private static final String TAG = "LoggerManager";
	private static final boolean DUPLICATE_IN_LOGS = true;
	/**
	 * The pattern gives names like "dfc_05032024.log" style day stamps; only today's name is kept
	 * by clearOldFiles.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyy");
	private static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");

	/**
	 * About 50 KB of buffered text triggers a background flush; the timer flushes every 30 minutes
	 * regardless.
	 */
	private static final int LOG_MAX_SIZE_TO_FLUSH = 50 * 1024;
	private static final int FLUSH_PERIOD = 30 * 60 * 1000;

	private static LoggerManager sInstance;
	private Context mContext;
	private StringBuffer mLogBuffer = new StringBuffer();
	private Timer mFlushTimer;

	private LoggerManager(Context appContext) {
		mContext = appContext;
		// if application was killed or crashed - recorded information will be kept at least for flush period of time
		// first run after one flush period, then repeated each flush period
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				flushLogsToDisk();
			}
		};
		mFlushTimer = new Timer();
		// Timer thread calls flushLogsToDisk; synchronization on the instance keeps it from
		// overlapping with other flushes.
		mFlushTimer.schedule(task, FLUSH_PERIOD, FLUSH_PERIOD);
	}

	/**
	 * remove old log files from private application storage, to save space on device
	 */
	private void clearOldFiles() {
		// remove all log files except the one for the current day
		for (File f : mContext.getFilesDir().listFiles()) {
			if (f.getName().startsWith("dfc")
					&& f.getName().endsWith(".log")
					&& !f.getName().equals(getCurrentFileName())) {
				// remove log files from previous days
				f.delete();
			}
		}
	}

	private String getCurrentFileName() {
		return "dfc_" + sdf.format(new Date()) + ".log";
	}

	/**
	 * Keeps the application context so the singleton does not hold an activity.
	 */
	public static LoggerManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LoggerManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Flushes first, then clears fields; any later log call is ignored because the buffer is null.
	 */
	public synchronized void finishLoggerManager() {
		flushLogsToDisk();
		sInstance = null;
		mLogBuffer = null;
		mContext = null;
		mFlushTimer.cancel();
		mFlushTimer = null;
	}

	/**
	 * record message to internal buffer
	 */
	public void log(String... messages) {
		if (mLogBuffer != null) {
			mLogBuffer.append(sdf_time.format(new Date())).append(" ");
			for (String message : messages) {
				mLogBuffer.append(message).append(" ");
			}
			mLogBuffer.append("\n");
			// start saving logs to disk in background
			if (mLogBuffer.length() > LOG_MAX_SIZE_TO_FLUSH) {
				Thread thread = new Thread() {
					@Override
					public void run() {
						flushLogsToDisk();
					}
				};
				thread.start();
			}
		}
	}

	private synchronized void flushLogsToDisk() {
		if (mLogBuffer != null && mLogBuffer.length() > 0) {
			BufferedWriter bw = null;
			FileOutputStream outStream = null;
			try {
				outStream = mContext.openFileOutput(getCurrentFileName(), Context.MODE_APPEND);
				bw = new BufferedWriter(new OutputStreamWriter(outStream));
				String text = mLogBuffer.toString();
				bw.write(text);
				// The written text is removed only after a successful write; on failure the text stays
				// and is retried next flush.
				mLogBuffer.delete(0, text.length());
				bw.flush();
			} catch (FileNotFoundException e) {
				android.util.Log.e(TAG, "unable to create/open file for logging", e);
			} catch (IOException e) {
				android.util.Log.e(TAG, "unable to write buffer content to log file", e);
			} finally {
				Utils.safeClose(outStream);
			}
		}
		if (mContext != null) {
			clearOldFiles();
		}
	}

	/**
	 * save logs from internal buffer into private application folder to be accessible for email
	 */
	public File exportFile() {
		flushLogsToDisk();
		return new File(mContext.getFilesDir(), getCurrentFileName());
	}
}
