/*
 * Brings the app back to SplashScreenActivity from any context through the shared App.mAppContext.
 */
package com.talreria.DoverDowns;

import android.content.Intent;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.SplashScreenActivity;

public class ReturnToNativeHandler {
	public static void returnToNative() {
		Log.i("TAG", "CALLED returnToNative()");
		Intent intent = new Intent(App.mAppContext, SplashScreenActivity.class);
		// A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.mAppContext.startActivity(intent);
	}
}
