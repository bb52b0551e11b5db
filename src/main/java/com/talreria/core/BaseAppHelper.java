/*
 * Process-wide singleton that holds the application context, the caching resource manager, the
 * instance and session ids, and the last loaded application configuration.
 * getApplicationConfiguration gets a session id, which first needs an instance id. It then asks
 * the resource manager for the configuration, caches a non-null result in a static field and
 * passes it to the caller's handler. Instance ids, a session id read back from preferences, and
 * the first-use time live in the private preferences file named by PREFERENCES_NAME.
 */
package com.talreria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.Date;

public class BaseAppHelper {
	private static final String TAG = "BaseAppHelper";

	public static final String IS_PUSH_ENABLED = "isPushEnabled";

	public static final String PREFERENCES_NAME = "macroview";
	public static final String INSTANCE_ID_PREF = "instanceId";
	public static final String SESSION_ID = "session_id";
	public static final String FIRST_TIME = "first_time_app_open";
	public static final String APP_VISITED = "app_visited";
	public static final String APP_RATED = "app_rated";
	public static final String CONTENT_VISITED = "content_visited";
	public static final String APP_INSTALL_TIMESTAMP = "app_install_time";
	/**
	 * Evaluates to 2,592,000, the number of seconds in thirty days.
	 */
	public static long thirtyDayTimePeriod = 30 * 24 * 60 * 60;

	private static BaseAppHelper instance = null;
	private static Context mContext;
	private static CachingResourceManager rm;

	private static ApplicationConfiguration applicationConfiguration = null;
	
	public static interface ApplicationConfigurationCallbackHandler {
		public void onResult(ApplicationConfiguration applicationConfiguration);
	}

    public static String PREF_APP_KEYS = "app_keys";
    public static String PREF_API_URL = "api_url";
    public static String PREF_CHANGE_SET = "change_set";
    public static String PREF_UA_APP_KEY = "ua_app_key";
    public static String PREF_UA_APP_SECRET = "ua_app_secret";
    public static String PREF_SCT = "sct";
    public static boolean offlineStatsComplete = false;

	private BaseAppHelper(Context mContext) {
		// Keeps the application context, not the given one, so the static field does not keep an
		// activity alive.
		BaseAppHelper.mContext = mContext.getApplicationContext();
	}

	/**
	 * Only the first caller's context is ever stored. Later arguments are ignored.
	 */
	public static BaseAppHelper getInstance(Context mContext) {
		if (instance == null) {
			instance = new BaseAppHelper(mContext);
		}
		return instance;
	}

	protected String getServiceUrl() {
		return mContext.getString(R.string.service_url);
	}

	SharedPreferences prefs;
	private String sessionId;

	public synchronized String getInstanceId() throws Exception {
		// prefs is assigned here, and getSessionId depends on that assignment.
		prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		final String appVersion = mContext.getString(R.string.app_version);
		String instanceId = prefs.getString(INSTANCE_ID_PREF, null);
		
		// With no stored id and no forced refresh, requests a new id using the instance_id
		// resource. With App.forceGetInsanceId set, requests one passing the stored id, which may
		// be null. A stored id with the flag clear is returned without any request.
		if (instanceId == null && !App.forceGetInsanceId) {
			instanceId = getResourceManager().getInstanceId(mContext.getString(R.string.instance_id), appVersion);

			if (instanceId != null) {
				prefs.edit().putString(INSTANCE_ID_PREF, instanceId).commit();
			}
			App.forceGetInsanceId = false;
		} else if (App.forceGetInsanceId) {
			instanceId = getResourceManager().getInstanceId(
					instanceId,
					appVersion);
			
			if (instanceId != null) {
				prefs.edit().putString(INSTANCE_ID_PREF, instanceId).commit();
			}
			App.forceGetInsanceId = false;
		}
		
		long appInstallTime = prefs.getLong(APP_INSTALL_TIMESTAMP, 0);
		// A value of 0 means no time was recorded yet. The current time in milliseconds is then
		// saved once as the install time.
		if (appInstallTime == 0) {
			prefs.edit().putLong(APP_INSTALL_TIMESTAMP, new Date().getTime()).commit();
		}

		return instanceId;
	}

	public synchronized String getSessionId(boolean useOldSession) {
		// Without useOldSession, the id is fetched once and then reused from the field. With
		// useOldSession, a fresh id is fetched on each call, but the value stored under SESSION_ID
		// wins when present. Errors are logged, and the result can be null.
		if (sessionId == null && !useOldSession) {
			try {
				sessionId = getResourceManager().getSessionId(getInstanceId());
			} catch (Exception te) {
				Log.e(TAG, "getSessionId", te);
			}
		} else if (useOldSession) {
			try {
				// getInstanceId runs before prefs.getString, which guarantees prefs has been
				// assigned by then.
				String fallbackSessionId = getResourceManager().getSessionId(getInstanceId());
				sessionId = prefs.getString(SESSION_ID, fallbackSessionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return sessionId;
	}

	public static CachingResourceManager getResourceManager() {
		// Requires getInstance to have run first, because the manager is built from mContext.
		if (rm == null) {
			rm = new CachingResourceManager(mContext, mContext.getString(R.string.service_url));
		}
		return rm;
	}

	public synchronized ApplicationConfiguration getApplicationConfiguration(
			final boolean useOldSession,
			final ApplicationConfigurationCallbackHandler handler) {
		return getApplicationConfiguration(useOldSession, handler, false);
	}
		
	public synchronized ApplicationConfiguration getApplicationConfiguration(
			final boolean useOldSession,
			final ApplicationConfigurationCallbackHandler handler, boolean forceLoad) {
		// Only reloads when nothing is cached or forceLoad is set. Otherwise it returns the cache
		// without calling the handler.
		if (applicationConfiguration == null || forceLoad) {
			try {
				final String sessionId = getSessionId(useOldSession);
	
				getResourceManager().getApplicationConfiguration(sessionId,
						new XmlResourceLoadedCallback<ApplicationConfiguration>() {
	
							@Override
							public void xmlResourceLoaded(ApplicationConfiguration applicationConfiguration) {
								// A null result neither replaces the cache nor reaches the
								// handler.
								if (applicationConfiguration != null) {
									BaseAppHelper.applicationConfiguration = applicationConfiguration;
									try {
										handler.onResult(applicationConfiguration);
									} catch (Exception e) {
										Log.e(TAG, "getApplicationConfiguration", e);
									}
								}
							}
				}, forceLoad);
			} catch (Exception e) {
				Log.e(TAG, "getApplicationConfiguration", e);
			}
		}

		// Returns the field as it stands after the request. That is the previous value unless the
		// callback has already run.
		return applicationConfiguration;
	}

}
