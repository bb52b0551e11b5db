package com.talreria.GunLake;

import android.content.Intent;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.SplashScreenActivity;

/**
 * This class is used to bridge between webapp and native code
 */

public class ReturnToNativeHandler {

	/**
	 * 
	 * Switches from the website back to the native application
	 * 
	 */

	public static void returnToNative() {
		Log.i("TAG", "CALLED returnToNative()");
		// Starts from the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK is
		// required; without it startActivity throws. App.mAppContext must already be set by
		// App.onCreate.
		Intent intent = new Intent(App.mAppContext, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.mAppContext.startActivity(intent);
	}

}
