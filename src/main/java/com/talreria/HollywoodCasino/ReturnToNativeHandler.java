package com.talreria.HollywoodCasino;

import android.content.Intent;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.FragmentTabsPager;
import com.talreria.core.SplashScreenActivity;
import com.talreria.core.TabletFragmentTabsPager;

/**
 * This class is used to bridge between webapp and native code
 */

public class ReturnToNativeHandler {

	/**	 
	 * Switches from the website back to the native application
	 */

	public static void returnToNative() {
		Log.i("TAG", "CALLED returnToNative()");

		Intent intent;
		if (App.isTablet) {
			// Picks the tablet or phone pager from App.isTablet, which App.onCreate sets from
			// screen size before any call here.
			intent = new Intent(App.mAppContext, TabletFragmentTabsPager.class);
		} else {
			intent = new Intent(App.mAppContext, FragmentTabsPager.class);
		}
		// Tells the pager it is being reopened from the web flow rather than started fresh.
		intent.putExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.mAppContext.startActivity(intent);

	}

}
