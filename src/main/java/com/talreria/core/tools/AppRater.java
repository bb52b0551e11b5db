/*
 * Adds one to a view counter in the app's shared preferences, but only when the configuration
 * enables the rating prompt.
 */
package com.talreria.core.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.talreria.core.BaseAppHelper;
import com.talreria.core.model.ApplicationConfiguration;

/**
 * Counts content views for the app store rating prompt, which the main screens show at start
 * once the MVAppStoreRatingPrompt* triggers are reached.
 */
public class AppRater {

	public static void viewContent(Context context, ApplicationConfiguration ac) {
		// With the prompt disabled nothing is counted, and the counter keeps its last value.
		if (!ac.isAppStoreRatingPrompt()) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(BaseAppHelper.PREFERENCES_NAME, 0);
		// A missing counter reads as 0, so the first view stores 1; commit writes synchronously on
		// the calling thread.
		prefs.edit().putInt(BaseAppHelper.CONTENT_VISITED, prefs.getInt(BaseAppHelper.CONTENT_VISITED, 0) + 1).commit();
	}
}
