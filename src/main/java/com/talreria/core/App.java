/*
 * Builds the process-wide state when the application starts: the static fields here are filled
 * once in onCreate and then read directly by activities and other classes. onCreate sets the
 * shared context, builds the user-agent string, sums device capabilities into one bit field, reads
 * flags from string resources, and then registers for push messages on every build except Amazon
 * ones. Other code reads the statics without going through any getter, so onCreate must finish
 * before they are read.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.appsflyer.AppsFlyerLib;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class App extends Application {
	/**
	 * Set to the application context in onCreate. The ReturnToNativeHandler classes start
	 * activities from it, and because it is not an Activity they must add FLAG_ACTIVITY_NEW_TASK.
	 */
	public static Context mAppContext;
	public static ApplicationConfiguration ac;
	public static String appKey;
	public static String serviceURL;
	public static String userAgent = "";
	public static HashMap<String, CategoryContentList> ccHashMap;
	public static GoogleAnalytics mGaInstance;
	public static String mapTag = "";
	public static String manufacturer = "";
	public static String currentCategoryKey = "NA";
	private static String TAG = "App";
	public static BaseAppActivityFragmentHelper baseHelper;
	public static MapViewFragmentActivity.MapFragment _mapInstance;
	public static TabletMapViewFragment _tabletMapInstance;
	public static String instanceId = null;
	private static String DS_DENORMALIZEDSTORE = "DenormalizedStore";
	public static String GOOGLE = "google";
	public static String AMAZON = "amazon";
	public static boolean isNewVersionChecked = false;
	public static boolean enableAnimations = false;
	public static int animCount = 0;
	public static boolean isNestList = false;
	public static int activityCount = 0;
	public static ArrayList<Activity> activityStack = new ArrayList<Activity>();

	public static boolean forceGetInsanceId = false;
	public static int deviceFeatures = 0;
	/**
	 * Capability values. Each is a distinct power of two, so adding the ones that apply has the
	 * same result as OR-ing them into deviceFeatures.
	 */
	private int MVDeviceCapabilityPhoneSupport = 1,
			MVDeviceCapabilityTablet = 2, MVDeviceCapabilityGyroSensor = 4,
			MVDeviceCapabilityGSensor = 8, MVDeviceCapabilityDigitalCompass = 16,
			MVDeviceCapabilityProximitySensor = 32,
			MVDeviceCapabilityAmbientLightSensor = 64,
			MVDeviceCapabilityFrontCamera = 128,
			MVDeviceCapabilityBackCamera = 256,
			MVDeviceCapabilityFlashSupport = 512,
			MVDeviceCapabilityARInstalled = 1024,
			MVDeviceCapabilityQRInstalled = 2048,
			MVDeviceCapabilityPDFSupport = 4096,
			MVDeviceCapabilityVideoEmbbedSupport = 8192,
			MVDeviceCapabilityUI2 = 16384;
	public static String datasource = "";
	public static String changeSetID = "";
	public static String supportedContentTypes = "";
	public static boolean isSandboxApp = false;
	public static boolean isSandboxLoaded = false;
	public static String deviceId = "";
	public static boolean isTablet = false;
	public static boolean isFragmentInitiated = false;
	public static boolean isTrackingEnabled = false;

	/******************* GCM Changes **********************/

	// TODO: Replace with your project's id
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/******************* Tracking Changes **********************/

	public static Tracker mGaTracker = null;

	public static Tracker mBallyGaTracker = null;

	/**
	 * Receiving push messages
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		// Reads the "message" extra from the broadcast but does nothing with the value.
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras().getString("message");
		}
	};

	@Override
	@SuppressLint({ "DefaultLocale", "NewApi" })
	public void onCreate() {
		super.onCreate();
		
		
		// The AppsFlyer and Google Analytics setup runs before any activity can use the tracking
		// statics.
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
		AppsFlyerLib.setUseHTTPFalback(true);
		App.mAppContext = getApplicationContext();
		App.ccHashMap = new HashMap<String, CategoryContentList>();

		mGaInstance = GoogleAnalytics.getInstance(this);

		final PackageManager paM = getPackageManager();
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm.getDeviceId();
		App.manufacturer = android.os.Build.MANUFACTURER;
		// The resource flag is a string, and parseBoolean treats anything other than "true" (in
		// any letter case) as false.
		if (Boolean.parseBoolean(getString(R.string.isBuildForAmazon))) {
			App.manufacturer = AMAZON;
		}
		isTablet = isTablet(this);
		// The phone form is written first; tablet replaces it, and Amazon replaces either one. For
		// example, app name "My App's" and version "and-2.1" give "mvl-myapps/2.1/aphone".
		userAgent = "mvl-"
				+ getString(R.string.app_name).replaceAll(" ", "")
						.replaceAll("'", "").toLowerCase() + "/"
				+ getString(R.string.app_version).replaceAll("and-", "")
				+ "/aphone";
		
		if(isTablet){
			userAgent = "mvl-"
					+ getString(R.string.app_name).replaceAll(" ", "")
							.replaceAll("'", "").toLowerCase() + "/"
					+ getString(R.string.app_version).replaceAll("and-", "")
					+ "/atablet";
		}
			
		// Lowercasing matches both a forced AMAZON value and a device that reports itself as
		// "Amazon".
		if (App.manufacturer.toLowerCase().equals(AMAZON)) {
			userAgent = "mvl-"
					+ getString(R.string.app_name).replaceAll(" ", "")
							.replaceAll("'", "").toLowerCase() + "/"
					+ getString(R.string.app_version).replaceAll("and-", "")
					+ "/amazon";
		}

		App.datasource = getString(R.string.app_datasource);
		// Tracking is switched on only when the datasource resource exactly equals
		// "DenormalizedStore".
		if (App.datasource.equals(DS_DENORMALIZEDSTORE)) {
			App.isTrackingEnabled = true;
		}

		boolean hasGyroSensor = false;
		boolean hasFrontCamera = false;
		boolean hasBackCamera = false;
		boolean hasPhone = false;
		boolean hasGSensor = false;
		boolean hasDigitalCompass = false;
		boolean hasProximityASensor = false;
		boolean hasAmbientLightSensor = false;
		boolean hasFlashSupported = false;
		// These four start true and are never changed, so at least 1024+2048+4096+8192 = 15360 is
		// always added.
		boolean arInstalled = true;
		boolean qrInstalled = true;
		boolean pdfSupported = true;
		boolean videoEmbedSupported = true;

		// Each feature query has its own try block, so a failure on one query leaves only that
		// flag false and the others are still checked.
		try {
			hasGyroSensor = paM
					.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
		} catch (Throwable e) {
		}
		try {
			hasFrontCamera = paM
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		} catch (Throwable e) {
		}
		try {
			hasBackCamera = paM.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} catch (Throwable e) {
		}

		try {
			hasPhone = paM.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		} catch (Throwable e) {
		}
		try {
			hasGSensor = paM
					.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		} catch (Throwable e) {
		}
		try {
			hasDigitalCompass = paM
					.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		} catch (Throwable e) {
		}
		try {
			hasProximityASensor = paM
					.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
		} catch (Throwable e) {
		}
		try {
			hasAmbientLightSensor = paM
					.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
		} catch (Throwable e) {
		}
		try {
			hasFlashSupported = paM
					.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		} catch (Throwable e) {
		}

		// deviceFeatures is static and uses +=, so the sum is correct only if onCreate runs once
		// per process. Example: phone 1 + back camera 256 + the fixed 15360 gives 15617.
		if (hasPhone) {
			App.deviceFeatures += MVDeviceCapabilityPhoneSupport;
		}
		if (isTablet) {
			App.deviceFeatures += MVDeviceCapabilityTablet;
		}
		if (hasGyroSensor) {
			App.deviceFeatures += MVDeviceCapabilityGyroSensor;
		}
		if (hasGSensor) {
			App.deviceFeatures += MVDeviceCapabilityGSensor;
		}
		if (hasDigitalCompass) {
			App.deviceFeatures += MVDeviceCapabilityDigitalCompass;
		}
		if (hasProximityASensor) {
			App.deviceFeatures += MVDeviceCapabilityProximitySensor;
		}
		if (hasAmbientLightSensor) {
			App.deviceFeatures += MVDeviceCapabilityAmbientLightSensor;
		}
		if (hasFrontCamera) {
			App.deviceFeatures += MVDeviceCapabilityFrontCamera;
		}
		if (hasBackCamera) {
			App.deviceFeatures += MVDeviceCapabilityBackCamera;
		}
		if (hasFlashSupported) {
			App.deviceFeatures += MVDeviceCapabilityFlashSupport;
		}
		if (arInstalled) {
			App.deviceFeatures += MVDeviceCapabilityARInstalled;
		}
		if (qrInstalled) {
			App.deviceFeatures += MVDeviceCapabilityQRInstalled;
		}
		if (pdfSupported) {
			App.deviceFeatures += MVDeviceCapabilityPDFSupport;
		}
		if (videoEmbedSupported) {
			App.deviceFeatures += MVDeviceCapabilityVideoEmbbedSupport;
		}

		boolean createWithNewUI = Boolean
				.parseBoolean(getString(R.string.createWithNewUI));

		// The UI2 bit is added only when the device runs Honeycomb MR2 or later and the
		// createWithNewUI resource is "true".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
				&& createWithNewUI) {
			App.deviceFeatures += MVDeviceCapabilityUI2;
		} else {
			App.deviceFeatures += 0;
		}

		String isSandboxAppString = getResources().getString(
				R.string.isSandboxApp);

		if (isSandboxAppString != null) {
			// parseBoolean ignores letter case, so uppercasing does not change the result;
			// trimming lets surrounding spaces still count as true.
			isSandboxApp = Boolean.parseBoolean(isSandboxAppString.trim()
					.toUpperCase());
		}

		// Push registration is skipped on Amazon builds and devices.
		if (!App.manufacturer.toLowerCase().equals(AMAZON)) {
			// Fails fast with an NPE that carries the error_config message if no sender id is set.
			checkNotNull(SENDER_ID, "SENDER_ID");
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);

			registerReceiver(mHandleMessageReceiver, new IntentFilter(
					"com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));

			final String regId = GCMRegistrar.getRegistrationId(this);
			// An empty registration id means none is stored yet, so registration runs. Otherwise
			// the stored id is kept.
			if (regId.equals("")) {
				// Automatically registers application on startup.
				GCMRegistrar.register(this, SENDER_ID);
			}

		}

	}

	/**
	 * Whether the device has a large or extra large screen - parameter for tracking
	 * 
	 * returns true or false
	 */

	@SuppressLint("NewApi")
	public boolean isTablet(Context ctxt) {
		// The screen-size bits of screenLayout are compared against 4 and against
		// SCREENLAYOUT_SIZE_LARGE; either match counts as a tablet. Any throwable leaves the
		// result false.
		boolean isTab = false;
		try {
			boolean xlarge = ((ctxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
			boolean large = ((ctxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
			if ((xlarge || large)) {
				isTab = true;
			}
		} catch (Throwable e) {
		}
		return isTab;

	}

	/**
	 * Throws before any GCM call is made, so a missing value fails at startup rather than during
	 * registration.
	 */
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

}
