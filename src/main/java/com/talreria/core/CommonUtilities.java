/*
 * Delivers push status text inside the app as a broadcast, so any receiver registered for the
 * display-message action can show the "message" extra.
 */
package com.talreria.core;

import android.content.Context;
import android.content.Intent;

/**
 * Push helpers shared by the GCM service and the application.
 */
public final class CommonUtilities {

	/**
	 * Broadcasts a push status message to the receiver that App registers.
	 */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent("com.google.android.gcm.demo.app.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}
}
