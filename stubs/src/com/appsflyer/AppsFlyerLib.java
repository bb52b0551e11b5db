// Stand-in for the old AppsFlyer SDK (com.appsflyer): the static calls the app makes; it sends nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
	public static void setAppsFlyerKey(String key) {
	}

	public static void setUseHTTPFalback(boolean useHttp) {
	}

	public static void sendTracking(Context context) {
	}
}
