/*
 * Decides where launch goes and prepares bundled content before the main screens open. onCreate
 * either hands off to the play-for-fun flow after one second, or starts crash reporting and
 * tracking, sends sandbox builds once to SandboxActivity, clears cookies and sets display scaling.
 * onResume then runs setup on a worker thread. On a first run or a version change, that thread
 * unpacks the raw data zip into the files directory, registers its media and passkeys, creates the
 * resource managers and loads the configuration. initUI, called from that thread, picks the next
 * activity from device type, UI mode and push extras, then finishes this one.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlDataLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreenActivity extends BaseAppActivity {

	private static final String TAG = "SplashScreenActivity";

	/**
	 * Created with the activity on the main thread, so the worker thread posts progress-bar
	 * updates through it.
	 */
	private Handler mHandler = new Handler();
	private ProgressBar mProgress;
	/**
	 * Intent extra that marks a relaunch from the play-for-fun screen, so onCreate does not send
	 * the user there again.
	 */
	public static String IS_RETURNING_FROM_P4F = "p4fReturn";
	/**
	 * Set by initUI once navigation has begun; onResume checks it to route straight to the next
	 * screen instead of running setup again.
	 */
	private boolean init = false;
	private boolean leavingForP4F = false;
	/**
	 * Volatile because onResume reads it on the UI thread while the setup thread clears it; it
	 * keeps a second resume from starting a parallel setup.
	 */
	private volatile boolean setupStarted = false;
	/**
	 * Overwritten in onCreate from R.string.createWithNewUI, but stays true when onCreate leaves
	 * for play-for-fun.
	 */
	boolean createWithNewUI = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.splash_screen);
			boolean isReurningFromP4F = getIntent().getBooleanExtra(
					IS_RETURNING_FROM_P4F, false);

			String playForFunOnly = getResources().getString(
					R.string.playForFunOnly);
			boolean isPlayForFunOnly = Boolean.parseBoolean(playForFunOnly);

			// In a play-for-fun-only build, a normal launch waits one second, opens that flow and
			// finishes; leavingForP4F also makes onResume skip setup.
			if (isPlayForFunOnly && !isReurningFromP4F) {
				leavingForP4F = true;
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						openPlay4Fun();
						finish();
					}
				}, 1000);
			} else {
				String crittercismAppId = getString(R.string.critercismAppId);
				String hasFabricStr = getResources().getString(
						R.string.hasFabric);
				Boolean.parseBoolean(hasFabricStr);

				AppsFlyerLib.sendTracking(getApplicationContext());

				// A Crittercism id of "tbd" means no crash reporting is configured, so
				// initialization is skipped.
				if (!crittercismAppId.equals("tbd")) {
					CrittercismConfig config = new CrittercismConfig();
					config.setNetworkMonitoringEnabled(true);
					Crittercism.initialize(getApplicationContext(),
							crittercismAppId, config);
				}

				// Booleans for new UI (Fragment-based)
				createWithNewUI = Boolean.parseBoolean(getString(R.string.createWithNewUI));

				// Launch sandbox
				if (App.isSandboxApp && !App.isSandboxLoaded) {
					// isSandboxLoaded is set before leaving, so the splash that SandboxActivity
					// starts later skips this block. The method does not return here, so the
					// cookie and screen setup below still run on this instance.
					Intent intent = new Intent(this, SandboxActivity.class);
					App.isSandboxLoaded = true;

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();

				}

				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();

				try {
					// Widen device zoom
					Resources res = getResources();
					DisplayMetrics dm = res.getDisplayMetrics();
					// Scales density so a 320-unit layout fills the width: if Utils.getScreenWidth
					// returns 720, density becomes 2.25.
					dm.density = Utils.getScreenWidth(this) / 320.0f;

					// Keep screen on
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

					Utils.initScreenParams(this);
				} catch (Throwable t) {
				}
			}

		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		// Runs outside the try, so a failure here is not caught by this method.
		if (ApplicationConfiguration.facebookAppId != null)
			AppEventsLogger.activateApp(this,
					ApplicationConfiguration.facebookAppId);

		try {
			// Setup is skipped while a play-for-fun hand-off is pending, because the delayed
			// runnable will finish this activity.
			if (leavingForP4F) {
				super.onResume();
				return;
			}
			if (!init) {
				// The other branch calls super.onResume() too, then finishes the activity right
				// away.
				super.onResume();
				BaseAppHelper.getResourceManager();
				// A resume while setup is still running only calls through to the superclass.
				if (setupStarted) {
					return;
				}
				setupStarted = true;

				new Thread() {

					@Override
					public void run() {

						boolean firstRun = Utils.isFirstRun(SplashScreenActivity.this);
						boolean fileDeleted = Utils.isFilesDeleted(SplashScreenActivity.this);
						boolean initedSuccessfully = true;

						// A stored version that differs from the current one forces the first-run
						// path, so an app update extracts the archive again.
						int prevVersion = Utils.getLastVersion(SplashScreenActivity.this);
						int appVersion = Utils.getCurrentVersion(SplashScreenActivity.this);
						if (appVersion != prevVersion) {
							firstRun = true;
						}

						if (firstRun) {
							initedSuccessfully = extractData();
						}
						// deleteData marks its work done before it starts, so this removal runs at
						// most once.
						if (!fileDeleted) {
							deleteData();
						}

						// False only after the low-space dialog, in which case the managers and UI
						// are never set up; the 40-failure path still returns true.
						if (initedSuccessfully) {
							BookmarkManager.getInstance(SplashScreenActivity.this);
							DownloadManager.getInstance(SplashScreenActivity.this);
							NotesManager.getInstance(SplashScreenActivity.this);
							PasskeysManager.getInstance(SplashScreenActivity.this);
							NotificationManager.getInstance(SplashScreenActivity.this);

							// A null configuration leaves this screen open with no navigation.
							ApplicationConfiguration ac = getApplicationConfiguration(firstRun);
							if (ac != null) {
								initUI(ac);
							}
						}
						// Cleared on every path, so a later resume can retry setup if initUI was
						// not reached.
						setupStarted = false;
					}

				}.start();

			} else {
				// Reached once init is set, for example when this activity resumes again. It
				// repeats initUI's routing, but does not forward FROM_PUSH or play the fade
				// animation.
				super.onResume();
				boolean isFromPush = getIntent().getBooleanExtra(
						GCMIntentService.FROM_PUSH, false);
				Intent showCategoryIntent;

				try {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI) {
						// Handle Tablet version
						if (App.isTablet) {
							if (isFromPush){
								showCategoryIntent = new Intent(
										SplashScreenActivity.this,
										EntryViewFragmentActivity.class);
							}
							else {
								showCategoryIntent = new Intent(
										SplashScreenActivity.this,
										TabletFragmentTabsPager.class);								
							}
						}

						// Handle Phone version
						else {
							if (isFromPush){

								boolean isContent = getIntent().getBooleanExtra("isContent", true);
								Log.i(TAG, "isContent = " + isContent);
								if (isContent){
									showCategoryIntent =
											new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);	
								}else{
									showCategoryIntent = new Intent(
											SplashScreenActivity.this,
											FragmentTabsPager.class);
								}
							}
							else {
								showCategoryIntent = new Intent(
										SplashScreenActivity.this,
										FragmentTabsPager.class);
							}
						}

					}
					else { // Old behaviour
						if (isFromPush) {
							showCategoryIntent = new Intent(
									SplashScreenActivity.this, EntryViewActivity.class);
						}
						else {
							showCategoryIntent = new Intent(
									SplashScreenActivity.this, ListViewActivity.class);
						}
					}

				} catch (Exception ex) {
					showCategoryIntent = new Intent(
							SplashScreenActivity.this, ListViewActivity.class);
				}

				// checks if intent had an entry id extra
				String eid = getIntent().getStringExtra("entryId");
				if (eid != null) {
					showCategoryIntent.putExtra("entryId", eid);
				}

				showCategoryIntent
						.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				showCategoryIntent.putExtra("start", Boolean.TRUE);

				SplashScreenActivity.this.startActivity(showCategoryIntent);
				SplashScreenActivity.this.finish();

			}
		} catch (Exception e) {
			Utils.sendExceptionToDeveloper(this, e);
		}

	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {

		// Guarded so navigation happens once and never after finish(); it is called from the setup
		// thread.
		if (!init && !isFinishing()) {
			init = true;
			boolean isFromPush = getIntent().getBooleanExtra(
					GCMIntentService.FROM_PUSH, false);

			Intent showCategoryIntent;

			try {

				// On the fragment UI (API 13 or later with createWithNewUI), a tablet goes to
				// EntryViewFragmentActivity for a push and TabletFragmentTabsPager otherwise. A
				// phone push goes to EntryViewFragmentActivity unless the isContent extra is
				// false. Older devices get EntryViewActivity or ListViewActivity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI) {
					// Handle Tablet version
					if (App.isTablet) {
						if (isFromPush){
							showCategoryIntent = new Intent(
									SplashScreenActivity.this,
									EntryViewFragmentActivity.class);
						}
						else {
							showCategoryIntent = new Intent(
									SplashScreenActivity.this,
									TabletFragmentTabsPager.class);								
						}
					}

					// Handle Phone version
					else {
						if (isFromPush){

							boolean isContent = getIntent().getBooleanExtra("isContent", true);
							Log.i(TAG, "isContent = " + isContent);
								if (isContent){
									showCategoryIntent =
											new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);	
								}else{
									showCategoryIntent = new Intent(
											SplashScreenActivity.this,
											FragmentTabsPager.class);		
								}
							
						}
						else {
							showCategoryIntent = new Intent(
									SplashScreenActivity.this,
									FragmentTabsPager.class);
						}
					}

				}
				else { // Old behaviour
					if (isFromPush) {
						showCategoryIntent = new Intent(
								SplashScreenActivity.this, EntryViewActivity.class);
					}
					else {
						showCategoryIntent = new Intent(
								SplashScreenActivity.this, ListViewActivity.class);
					}
				}

			} catch (Exception ex) {
				// Any failure while choosing the target falls back to the list screen.
				showCategoryIntent = new Intent(
						SplashScreenActivity.this, ListViewActivity.class);
			}

			// checks if intent had an entry id extra
			String eid = getIntent().getStringExtra("entryId");
			if (eid != null) {
				showCategoryIntent.putExtra("entryId", eid);
			}

			// Passes the push flag on to the chosen activity.
			showCategoryIntent.putExtra(GCMIntentService.FROM_PUSH,
					isFromPush);
			showCategoryIntent
					.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			showCategoryIntent.putExtra("start", Boolean.TRUE);

			SplashScreenActivity.this.startActivity(showCategoryIntent);
			SplashScreenActivity.this.finish();

			if (App.enableAnimations) {
				overridePendingTransition(R.anim.fade_inn, R.anim.fade_out);
			}
		}
	}

	/**
	 * Extract a data archive from the resources to the app's file directory,
	 * retrying after errors from the last extracted entry.
	 * 
	 * @return false if there is not enough free space, true otherwise
	 */
	private boolean extractData() {
		// Name of the last entry written; a retry skips entries up to and including it. While it
		// is null, each attempt resets the progress bar.
		String lastSucceedFile = null;
		int tryies = 0;
		while (true) {
			tryies++;
			try {
				// After 40 failed attempts it gives up with a toast but returns true, so setup
				// continues with whatever was extracted.
				if (tryies > 40) {
					// Oops to many errors
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									SplashScreenActivity.this,
									"Unable to initialise app correctly. Possibly data file corrupted. If the app will work incorrectly please reinstall the app.",
									Toast.LENGTH_LONG).show();
						}
					});
					return true;
				}
				InputStream fis = getResources().openRawResource(R.raw.data);
				// Returns the entry count and the summed entry sizes. This pass consumes and
				// closes the stream, which is why the resource is opened again below.
				final int[] extractData = getFilesToExtractCount(fis);
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				long bytesAvailable = blockSize * availableBlocks;
				// Twice the archive's total size must be free on the data partition. With
				// 30,000,000 bytes of entries and 4096-byte blocks, at least 14,649 free blocks
				// are needed.
				if (bytesAvailable < extractData[1] * 2) {

					Utils.disableThreadPolicy();
					// There isn't enough data space free

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!isFinishing()) {
								final AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
								builder.setMessage(
														"You do not have enough memory to run this app. Please free memory by removing unused apps and try again.")
										.setCancelable(false)
										.setPositiveButton(
												"Ok",
												new DialogInterface.OnClickListener() {
													public void onClick(final DialogInterface dialog, final int id) {
														SplashScreenActivity.this.finish();
													}
												});
								final AlertDialog alert = builder.create();
								alert.show();
							}
						}
					});

					// False tells the setup thread to skip the managers and UI; the dialog's Ok
					// button finishes the activity.
					return false;
				}
				fis = getResources().openRawResource(R.raw.data);
				if (lastSucceedFile == null) {
					mProgress = (ProgressBar) findViewById(R.id.progress);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgress.setVisibility(View.VISIBLE);
							mProgress.setMax(extractData[0]);
							mProgress.setProgress(0);
						}
					});
				}

				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(fis, 10 * 1024));
				ZipEntry ze = null;
				// Example: with entries a, b and c, a failure while writing c leaves
				// lastSucceedFile at b, and the retry skips a and b and resumes at c. If the name
				// never matches, every entry is skipped.
				boolean skipFile = lastSucceedFile != null;
				while ((ze = zis.getNextEntry()) != null) {
					if (skipFile) {
						// skip entries already extracted before the error
						if (ze.getName().equals(lastSucceedFile)) {
							skipFile = false;
						}
						continue;
					}

					// Entry names resolve under getFilesDir(), keeping the archive's folder
					// layout.
					File file = new File(getFilesDir(), ze.getName());
					if (ze.isDirectory()) {
						file.mkdirs();
					} else {
						// make sure all directories are created
						file.getParentFile().mkdirs();

						FileOutputStream fos = new FileOutputStream(file);

						Utils.copy(zis, fos);

						fos.close();
						// Gives the extracted file the entry's stored modification time.
						file.setLastModified(ze.getTime());
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgress.incrementProgressBy(1);
						}
					});
					// Recorded only after the file is closed, so a failure partway through a copy
					// retries that entry.
					lastSucceedFile = ze.getName();
				}
				zis.close();
				// Media and passkey registration failures are swallowed, so extraction still
				// counts as done.
				try {
					handleMedia();
				} catch (Exception e) {
				}

				try {
					handlePasskeys();
				} catch (Exception e) {
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mProgress.setVisibility(View.GONE);
					}
				});
				stat = new StatFs(path.getPath());
				blockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
				bytesAvailable = blockSize * availableBlocks;
				return true;
			} catch (Exception e) {
				Log.e(TAG, "init error", e);
			}
		}
	}

	/**
	 * Registers each path listed in the extracted index.plist with DownloadManager, along with its
	 * ETag and the top-level part of its Content-Type, so "image/png" is saved as "image". Local
	 * files are located through Utils.convertUrlToFilePath and Utils.getResourceFile. A missing
	 * index.plist throws, and extractData ignores it.
	 */
	private void handleMedia() throws FileNotFoundException, Exception {
		File mediaFile = new File(getFilesDir(), "index.plist");
		InputStream fis = new FileInputStream(mediaFile);
		XmlDataLoader mediaLoader = new XmlDataLoader();
		HashMap<String, ?> mediaData = mediaLoader.parse(fis);
		DownloadManager dm = DownloadManager
				.getInstance(getApplicationContext());
		for (Map.Entry<String, ?> el : mediaData.entrySet()) {
			String mediaPath = el.getKey();
			// Each value is expected to be a map of header names to strings; any other type throws
			// ClassCastException and ends the loop.
			HashMap<String, ?> mediaDetails = (HashMap<String, ?>) el.getValue();
			String eTag = (String) mediaDetails.get("ETag");
			String mimeType = (String) mediaDetails
					.get("Content-Type");
			if (mimeType != null && mimeType.contains("/")) {
				mimeType = mimeType.substring(0, mimeType.indexOf("/"));
			}
			String filePath = Utils.convertUrlToFilePath(mediaPath);
			File file = Utils.getResourceFile(getApplicationContext(), filePath);
			dm.save(mediaPath, mimeType, eTag, file);

		}
	}

	/**
	 * Saves every string inside each array element of the extracted Passkeys.plist as a Passkey;
	 * nothing happens when the file is absent.
	 */
	private void handlePasskeys() throws FileNotFoundException, Exception {
		File file = new File(getFilesDir(), "Passkeys.plist");
		if (file.exists()) {
			InputStream fis = new FileInputStream(file);
			XmlDataLoader xmlLoader = new XmlDataLoader();
			Element xml = xmlLoader.loadXmlResourceContent(fis);
			NodeList keysArrays = xml.getElementsByTagName("array");
			PasskeysManager pm = PasskeysManager.getInstance(getApplicationContext());
			for (int i = 0; i < keysArrays.getLength(); i++) {
				Node arrayNode = keysArrays.item(i);
				String arrayName = arrayNode.getNodeName();
				if ("array".equals(arrayName)) {
					NodeList cl = arrayNode.getChildNodes();
					for (int j = 0; j < cl.getLength(); j++) {
						Node stringNode = cl.item(j);
						String nodeName = stringNode.getNodeName();
						// Whitespace between elements shows up as #text nodes, which this name
						// check skips.
						if ("string".equals(nodeName)) {
							String stringValue = stringNode.getFirstChild().getNodeValue();
							Passkey passkey = new Passkey();
							passkey.setKey(stringValue);
							pm.savePasskey(passkey);
						}
					}
				}
			}

			Utils.safeClose(fis);
		}
	}

	/**
	 * Reads the whole archive once. Index 0 counts the entries and becomes the progress maximum;
	 * index 1 sums their sizes for the space check. It stops early if the activity is finishing,
	 * and closes the stream it was given.
	 */
	private int[] getFilesToExtractCount(InputStream fis) throws Exception {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis,
				10 * 1024));
		ZipEntry ze = null;
		int[] res = new int[2];
		while ((ze = zis.getNextEntry()) != null) {
			if (isFinishing()) {
				break;
			}
			res[0] = res[0] + 1;
			res[1] = (int) (res[1] + ze.getSize());
		}
		zis.close();
		return res;
	}

	/**
	 * Delete copies of the bundled data files from the root of the external
	 * storage.
	 * 
	 * @return true
	 */
	private boolean deleteData() {

		// Set first, so a failure below is not retried on later launches.
		Utils.setFilesDeleted(this);

		// An error while reading the archive ends the attempt, so this thread does not keep
		// looping.
		while (true) {

			try {
				InputStream fis;
				fis = getResources().openRawResource(R.raw.data);
				getFilesToExtractCount(fis);

				fis = getResources().openRawResource(R.raw.data);
				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(fis, 10 * 1024));
				ZipEntry ze = null;
				while ((ze = zis.getNextEntry()) != null) {

					String fname = ze.getName();
					// On Android the separator is '/', so these lines turn any backslashes into
					// slashes for the lookup below.
					fname = fname.replace('/', File.separatorChar);
					fname = fname.replace('\\', File.separatorChar);

					try {
						// Only the last path segment is kept: media/img/a.png maps to
						// /mnt/sdcard/a.png. A name with no slash, such as index.plist, makes
						// substring(-1) throw, which is logged and skipped.
						File file = new File("/mnt/sdcard"
								+ fname.substring(fname.lastIndexOf("/")));
						file.delete();

					} catch (Exception e) {
						Log.i(TAG, "File Exception " + e);
					}

				}
				zis.close();
				return true;
			} catch (Exception e) {
				Log.e(TAG, "init error", e);
				return true;
			}
		}

	}
}
