/*
 * Stores the push registration id as the app's device id, then has the shared resource manager
 * register this instance for push.
 */
package com.talreria.core;

import android.content.Context;

/**
 * Registers the device for push messages with the content server (Push/Register).
 */
public final class ServerUtilities {

	/**
	 * Sends Push/Register for the instance on a background thread through the shared resource
	 * manager; the request names the device (devID, App.deviceId) by its push registration id.
	 */
	public static void register(Context context, String regId, String instanceId) {
		// Its result is unused; the call comes before getResourceManager below.
		BaseAppHelper.getInstance(context);
		// Set before registerPush, which sends it as devID.
		App.deviceId = regId;
		BaseAppHelper.getResourceManager().registerPush(instanceId);
	}
}
