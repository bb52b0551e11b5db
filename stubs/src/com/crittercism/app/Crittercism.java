// Stand-in for the Crittercism crash-reporting agent: starting it reports nothing (no service here).
package com.crittercism.app;

import android.content.Context;

public class Crittercism {
	public static void initialize(Context context, String appId, CrittercismConfig config) {
	}
}
