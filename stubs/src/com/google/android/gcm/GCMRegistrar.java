// Stand-in for the GCM client library (com.google.android.gcm): keeps the registration id in preferences.
// There is no push service here: register() only announces the request; an id comes with a
// com.google.android.c2dm.intent.REGISTRATION intent (extra "registration_id") to GCMBaseIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm", REG_ID = "regId";

	/**
	 * Checks nothing in this stub, unlike the GCM library, which throws when the device or the
	 * manifest cannot use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(REG_ID, regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.putExtra("app", context.getPackageName());
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.sendBroadcast(intent);
	}
}
