/*
 * Abstract activity base that passes lifecycle events, session lookups, configuration loading and
 * most UI setup to a helper it creates on demand. It also builds the intents that open the app's
 * other screens and its games. Subclasses provide initUI, which receives the application
 * configuration when it arrives through getApplicationConfiguration. Each lifecycle override calls
 * the framework method first and then the helper's matching method, and onPause also ends loading.
 * The toolbar gradients are built here from the configuration's tint color.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.TabConfiguration;

public abstract class BaseAppActivity extends Activity implements
		View.OnClickListener {
	protected static final String TAG = "BaseAppActivity";

	/**
	 * Stays null until getBaseAppActivityHelper first runs. That call creates the helper with this
	 * activity, and later calls reuse it.
	 */
	private BaseAppActivityHelper mBaseAppActivityHelper;

	/**
	 * Has no locking, so the create-once rule holds only when calls come from a single thread.
	 */
	public BaseAppActivityHelper getBaseAppActivityHelper() {
		if (mBaseAppActivityHelper == null) {
			mBaseAppActivityHelper = new BaseAppActivityHelper(this);
		}
		return mBaseAppActivityHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The helper's onStart runs after the framework's, so the activity is already started when
		// the helper sees it.
		getBaseAppActivityHelper().onStart();
	}

	protected void onDestroy() {
		super.onDestroy();
		getBaseAppActivityHelper().onDestroy();
	}

	protected String getServiceUrl() {
		return getBaseAppActivityHelper().getServiceUrl();
	}

	public String getSessionId(boolean useOldSession) {
		return getBaseAppActivityHelper().getSessionId(useOldSession);
	}

	public String getInstanceId() throws Exception {
		return getBaseAppActivityHelper().getInstanceId();
	}

	protected void initBaseUI(ApplicationConfiguration applicationConfiguration)
			throws Exception {
		getBaseAppActivityHelper().initBaseUI(applicationConfiguration);
	}

	protected GradientDrawable getNavigationBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
		return getBaseAppActivityHelper().getNavigationBarDrawable(
				applicationConfiguration);
	}

	protected GradientDrawable getBottomNavigationBarDrawable(
			ApplicationConfiguration applicationConfiguration) {
		// The lightened tint goes at the top. The plain tint is listed twice, so with stops at 0,
		// 0.5 and 1 the lower half is a solid fill and only the upper half fades.
		int color1 = Utils.getColorValue(applicationConfiguration
				.getContentToolbarTintColor());
		int color2 = Utils.lighter(color1);
		GradientDrawable navBarGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color2, color1, color1 });
		navBarGradient.setShape(GradientDrawable.RECTANGLE);
		// A 1-pixel black border goes around the rectangle.
		navBarGradient.setStroke(1, getResources().getColor(R.color.black));
		return navBarGradient;
	}

	protected GradientDrawable getContentToolbarDrawable(
			ApplicationConfiguration applicationConfiguration, int opacity) {
		// Differs from the bottom bar only in passing opacity to Utils.getColorValue when reading
		// the tint.
		int color1 = Utils.getColorValue(
				applicationConfiguration.getContentToolbarTintColor(), opacity);
		int color2 = Utils.lighter(color1);
		GradientDrawable navBarGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color2, color1, color1 });
		navBarGradient.setShape(GradientDrawable.RECTANGLE);
		navBarGradient.setStroke(1, getResources().getColor(R.color.black));
		return navBarGradient;
	}

	protected Drawable getNavigationButtonsDrawable(
			ApplicationConfiguration applicationConfiguration) {
		return getBaseAppActivityHelper().getNavigationButtonsDrawable(
				applicationConfiguration);
	}

	protected void initTabsUI(
			ApplicationConfiguration applicationConfiguration) throws Exception {
		getBaseAppActivityHelper().initTabsUI(applicationConfiguration);
	}

	protected void showGrid(String tab, String key) {
		getBaseAppActivityHelper().showGrid(tab, key);
	}

	protected void showHorizontalList(String tab, String key) {
		getBaseAppActivityHelper().showHorizontalList(tab, key);
	}

	protected void showList(String tab, String key) {
		getBaseAppActivityHelper().showList(tab, key);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getBaseAppActivityHelper().onResume();
	}

	protected void showOnTheMap(String tab, String cid) {
		getBaseAppActivityHelper().showOnTheMap(tab, cid);
	}

	protected void showListOnTheMap(String tab, String cid) {
		getBaseAppActivityHelper().showListOnTheMap(tab, cid);
	}

	protected void startLoading() {
		getBaseAppActivityHelper().startLoading();
	}

	protected void finishLoading() {
		getBaseAppActivityHelper().finishLoading();
	}

	public ApplicationConfiguration getApplicationConfiguration() {
		return getApplicationConfiguration(false);
	}

	public ApplicationConfiguration getApplicationConfiguration(
			boolean forceLoad) {
		// The handler routes a delivered configuration into initUI. It logs any exception instead
		// of rethrowing it, so a failing subclass setup cannot escape the callback.
		return getBaseAppActivityHelper().getApplicationConfiguration(
				new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(
							ApplicationConfiguration applicationConfiguration) {
						try {
							initUI(applicationConfiguration);
						} catch (Exception e) {
							Log.e(TAG, "initUI", e);
						}
					}
				}, forceLoad);
	}

	public void getApplicationConfiguration(
			BaseAppHelper.ApplicationConfigurationCallbackHandler handler) {
		// A non-null return goes straight to the handler. On null, this method does nothing more.
		ApplicationConfiguration ac = getBaseAppActivityHelper()
				.getApplicationConfiguration(handler);
		if (ac != null) {
			handler.onResult(ac);
		}
	}

	protected void initCategoryButtons(TabConfiguration tabConfiguration,
			String categoryKey) {
		getBaseAppActivityHelper().initCategoryButtons(
				getApplicationConfiguration(), tabConfiguration, categoryKey);
	}

	/**
	 * Sends entryId together with the isHtmlActiveLocation flag. showMapEntry sends entryId with
	 * isMap=true instead.
	 */
	public void showEntry(boolean isHTMLActiveLocation, String cid) {
		Intent showEntryIntent = new Intent(this, EntryViewActivity.class);
		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		showEntryIntent.putExtra("isHtmlActiveLocation", isHTMLActiveLocation);
		showEntryIntent.putExtra("entryId", cid);

		startActivity(showEntryIntent);
	}

	public void showMapEntry(String cid) {
		Intent showEntryIntent = new Intent(this, EntryViewActivity.class);
		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		showEntryIntent.putExtra("isMap", true);
		showEntryIntent.putExtra("entryId", cid);

		startActivity(showEntryIntent);
	}

	/**
	 * Sends only the url extra and no entryId, unlike the other two entry launchers. The isURL
	 * argument is not put into the intent.
	 */
	public void showEntry(String url, boolean isURL) {
		Intent showEntryIntent = new Intent(this, EntryViewActivity.class);
		showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		showEntryIntent.putExtra("url", url);

		startActivity(showEntryIntent);
	}

	public void showPostcard(String cid) {
		Intent showPostcardIntent = new Intent(this, TemplateActivity.class);
		showPostcardIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		showPostcardIntent.putExtra("postcardId", cid);

		startActivity(showPostcardIntent);
	}

	public void openVideoPoker() {
		try {
			// Looks up the game activity by class name at run time, so this class does not need it
			// at compile time. If the class is absent, the ClassNotFoundException is printed and
			// nothing opens.
			Class cVideoPoker = Class
					.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");

			Intent videoPokerIntent = new Intent(this, cVideoPoker);
			videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(videoPokerIntent);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void openUnityGame() {
		// Launches only above API level 18 and when the device reports OpenGL ES 2.0 or later.
		// Otherwise it shows a dialog that cannot be cancelled. Unlike the other launchers, this
		// one uses FLAG_ACTIVITY_NEW_TASK.
		if (Build.VERSION.SDK_INT > 18 && detectOpenGLES20()) {
			Intent totalBlastIntent = new Intent(this,
					UnityGameActivity.class);
			totalBlastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(totalBlastIntent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.game_not_available)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								// The body is empty because pressing an AlertDialog button already
								// closes the dialog.
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
		// lower 16 bits. So 0x20000 means 2.0: 0x30000 (3.0) passes and 0x10001 (1.1) fails.
		return (info.reqGlEsVersion >= 0x20000);
	}

	public void openBlackJack() {
		try {
			// Uses the same lookup-by-name launch as openVideoPoker, and the same
			// printed-and-ignored failure.
			Class cBlackJack = Class
					.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");

			Intent blackJackIntent = new Intent(this, cBlackJack);
			blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(blackJackIntent);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void openRoulette() {
		try {
			// Uses the same lookup-by-name launch as openVideoPoker.
			Class cRoulette = Class
					.forName("com.rnftechs.roulette.activities.SplashScreenActivity");

			Intent rouletteIntent = new Intent(this, cRoulette);
			rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(rouletteIntent);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void showMobileWagering(String externalReference) {
		Intent mobileWageringIntent = new Intent(this,
				MobileWageringActivity.class);
		mobileWageringIntent.putExtra(MobileWageringActivity.EXTERNAL_REFERENCE, externalReference);
		mobileWageringIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Names ListViewActivity as a string in the ActivityName extra for the started screen.
		mobileWageringIntent.putExtra("ActivityName", "com.talreria.core.ListViewActivity");
		startActivity(mobileWageringIntent);
		// Finishes this activity after the start, so Back from the wagering screen does not come
		// back here.
		finish();
	}
	
	/**
	 * Unlike showMobileWagering, this leaves the current activity on the stack and sets no
	 * ActivityName extra.
	 */
	public void showWagering(String externalReference) {
		Intent mobileWageringIntent = new Intent(this,
		WageringActivity.class);
		mobileWageringIntent.putExtra(WageringActivity.EXTERNAL_REFERENCE, externalReference);
		mobileWageringIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(mobileWageringIntent);
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		getBaseAppActivityHelper().onPause();
		// Runs after the helper's onPause, so loading begun with startLoading is ended each time
		// the activity pauses.
		finishLoading();
	}

	/**
	 * Runs with the configuration delivered through getApplicationConfiguration. Exceptions thrown
	 * here are logged at that call site.
	 */
	public abstract void initUI(
			ApplicationConfiguration applicationConfiguration) throws Exception;

	/**
	 * Back is consumed in both branches because the method returns true. If the launching intent
	 * has the boolean extra start set, Back goes to the helper's onBackPressed. Otherwise the
	 * default handling runs, but its result is ignored.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean startActivity = getIntent().getBooleanExtra("start", false);
			if (startActivity) {
				getBaseAppActivityHelper().onBackPressed();
			} else
				super.onKeyDown(keyCode, event);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		getBaseAppActivityHelper().onClick(v);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mBaseAppActivityHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears each background drawable's callback and empties ViewGroups depth-first, children
	 * before their parent. This drops the links between drawables and the view tree.
	 */
	protected void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// Some ViewGroups, such as AdapterView, throw UnsupportedOperationException from
			// removeAllViews. In that case the fallback loop runs once per child and each time
			// tries to empty child 0, ignoring any exception.
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException ex) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					try {
						((ViewGroup) ((ViewGroup) view).getChildAt(0))
								.removeAllViews();
					} catch (UnsupportedOperationException ex2) {

					} catch (Exception ex3) {

					}
				}
			}
		}
	}
	
	/**
	 * Compares the fully qualified class name with each running service the ActivityManager
	 * reports, and Integer.MAX_VALUE requests all of them. On newer Android versions the list
	 * holds only the caller's own services.
	 */
	protected boolean isServiceRunning(String serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	protected void checkForNewVersion() {
		// Check version
		try {
			// This call can start a configuration load that later reaches initUI. If it returns
			// null, the version check is skipped.
			final ApplicationConfiguration ac = getApplicationConfiguration();
			int versionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;

			// Prompts only when the configuration is present, its latest version is above the
			// installed versionCode, and App.isNewVersionChecked is false. For example, latest 12
			// against installed 10 prompts, but 10 against 10 does not.
			if (ac != null && ac.getLatestAppVersion() > versionCode && !App.isNewVersionChecked) {
				Utils.disableThreadPolicy();
				// Posts to the UI thread so the dialog is built and shown on the main thread
				// whichever thread called this method.
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								BaseAppActivity.this);
						builder.setMessage(R.string.new_version_available)
								.setCancelable(false)
								.setNegativeButton("Later",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Both buttons set this flag, so later calls skip
												// the prompt while the flag stays set.
												App.isNewVersionChecked = true;
												dialog.dismiss();
											}
										})
								.setPositiveButton("Update Now",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												App.isNewVersionChecked = true;
												String url = ac
														.getAppDownloadURL();
												Intent i = new Intent(
														Intent.ACTION_VIEW);
												// The download URL from the configuration opens in
												// whichever app handles ACTION_VIEW for it.
												i.setData(Uri.parse(url));
												startActivity(i);
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty body: this call has an effect only where a subclass overrides it.
	 */
	public void startZappar(ContentHeader cch) {}
	
	public void openPlay4Fun() {
		
		// Below API level 14, only a "not supported" dialog appears. From 14 upward, the activity
		// is looked up by class name and started in a new task, and a missing class is printed and
		// ignored.
		if ( Build.VERSION.SDK_INT < 14) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseAppActivity.this);
		    builder.setMessage(getResources().getString(R.string.p4f_not_supported))
		           .setCancelable(false)
		           .setNegativeButton("Close", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		               }
		           });
		
		    AlertDialog alert = builder.create();
		    alert.show();
			
		} else {
		
			try {
				Class cPlay4Fun = Class
						.forName("com.scientificgames.sgp4f.UnityPlayerNativeActivity");
	
				Intent play4FunIntent = new Intent(this, cPlay4Fun);
				play4FunIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(play4FunIntent);
	
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
