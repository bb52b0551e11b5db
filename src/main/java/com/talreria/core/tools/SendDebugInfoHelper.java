/*
 * Gathers diagnostics and hands them to an email chooser. It dumps the system log to a file, asks
 * LoggerManager to flush the app log and return its file, zips both into one archive, and attaches
 * that archive to a send intent. The chooser is started on the UI thread, so the caller's thread
 * does not matter.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talreria.core.R;
import com.talreria.core.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendDebugInfoHelper {

	private static final String TAG = "SendDebugInfoHelper";

	private static final int BUFFER_SIZE = 2048;

	public static void sendDebugInfo(final Activity activity) {
		// Any earlier dump is deleted before the new export is written.
		File systemLog = Utils.getFile(activity, "system.log");
		if (systemLog.exists()) {
			systemLog.delete();
		}
		exportSystemLogs(systemLog);

		// get user log file
		File appLog = LoggerManager.getInstance(activity).exportFile();

		// The previous archive is removed before zipping.
		File zipResult = Utils.getFile(activity, "dfc.zip");
		if (zipResult.exists()) {
			zipResult.delete();
		}
		// Each entry is named by the file's name alone, without its folder.
		zip(zipResult, systemLog, appLog);

		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		// set 'to' email address
		sendIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { activity.getString(R.string.send_error_info_email_address) });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.send_error_info_subject) + " "
				+ activity.getString(R.string.app_name));

		// The archive is attached as a file URI in the stream extra.
		Uri fileUri = Uri.fromFile(zipResult);
		sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "data");
		Utils.disableThreadPolicy();
		// Starting the activity is posted to the UI thread, so sendDebugInfo may be called from a
		// background thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivity(Intent.createChooser(sendIntent, "Send email to developer:"));
			}
		});
	}

	/**
	 * Copies each file into its own entry in chunks of BUFFER_SIZE bytes. Any exception is logged,
	 * and it stops the remaining entries.
	 */
	private static void zip(File f, File... filesToZip) {
		ZipOutputStream out = null;
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(f);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER_SIZE];
			for (File file : filesToZip) {
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				ZipEntry entry = new ZipEntry(file.getName());
				out.putNextEntry(entry);
				int count;
				// read returns -1 at the end of the file; count can be smaller than the buffer on
				// the last chunk.
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "zip", e);
		}
	}

	private static void exportSystemLogs(File lf) {
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			// logcat -d dumps the current log and exits, so the readLine loop ends when the output
			// stream closes.
			java.lang.Process mLogcatProc = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			br = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(lf)));
			String line;
			// readLine strips line terminators, so the platform separator is written back after
			// each line.
			String l = System.getProperty("line.separator");
			while ((line = br.readLine()) != null) {
				bw.write(line);
				bw.write(l);
			}
		} catch (IOException e) {
			Log.e(TAG, "sendDebugInfo", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
		}
	}
}
