/*
 * Runs in the background while started, polling the server on a timer for each category configured
 * as a notification group, and refreshes the home-screen widget when stored content changes.
 * onCreate sets the static running flag, loads the application configuration and hands it to
 * startNotificationListeners, either from the return value or later through the callback.
 * startNotificationListeners swaps the set of timers for one per notification group. Each timer
 * tick fetches the category list, merges it with the saved copy, and saves and broadcasts a widget
 * update only on a first save or a change. onDestroy cancels the timers under the same lock and
 * broadcasts a last widget update.
 */
package com.talreria.core;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.XmlResourceLoadedCallback;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	private static final String TAG = "NotificationService";

	/**
	 * NotificationWidgetProvider reads this to pick the enabled or disabled look and the click
	 * action; it is true from onCreate until onDestroy.
	 */
	public static boolean running = false;

	private SharedPreferences prefs;

	/**
	 * One Timer per notification group; only touched while holding this object's monitor, in
	 * synchronized startNotificationListeners and in onDestroy's synchronized block.
	 */
	private HashSet<Timer> listeners = new HashSet<Timer>();

	/**
	 * Set under the lock in onDestroy so that a configuration callback arriving afterwards starts
	 * no new timers.
	 */
	private boolean destroyed = false;

	private BaseAppHelper baseAppHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		NotificationService.running = true;
		this.baseAppHelper = BaseAppHelper.getInstance(this);
		Utils.disableThreadPolicy();
		prefs = getApplicationContext().getSharedPreferences("macroview", 0);

		// The configuration may come back both as a return value and through the callback;
		// startNotificationListeners cancels earlier timers first, so calling it twice still
		// leaves one timer per group.
		ApplicationConfiguration ac = this.baseAppHelper
				.getApplicationConfiguration(true,
						new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
							@Override
							public void onResult(ApplicationConfiguration applicationConfiguration) {
								startNotificationListeners(applicationConfiguration);
							}
						});

		if (ac != null) {
			startNotificationListeners(ac);
		}
		// Sent after running is true, so the widget redraws in the enabled state.
		updateWidgets(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationService.running = false;
		synchronized (this) {
			this.destroyed = true;
			for (Timer timer : this.listeners) {
				timer.cancel();
			}
			this.listeners.clear();
		}
		// Sent after running is false, so the widget redraws in the disabled state.
		updateWidgets(getApplicationContext());
	}

	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE carrying the ids of every placed
	 * NotificationWidgetProvider widget; the provider skips the redraw when that array is empty.
	 */
	public static void updateWidgets(Context context) {
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NotificationWidgetProvider.class));
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, NotificationWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
	}

	/**
	 * Returns without scheduling once the service is destroyed; only categories flagged as
	 * notification groups get a timer.
	 */
	public synchronized void startNotificationListeners(ApplicationConfiguration ac) {
		if (this.destroyed) {
			return;
		}
		for (Timer timer : this.listeners) {
			timer.cancel();
		}
		this.listeners.clear();
		for (TabConfiguration tabConfiguration : ac.getTabs()) {
			for (final CategoryConfiguration cc : tabConfiguration
					.getCategories()) {
				if (!cc.isNotificationGroup()) {
					continue;
				}
				scheduleNotificationGroup(cc);
			}
		}
	}

	private void scheduleNotificationGroup(final CategoryConfiguration cc) {
		// The cadence is taken as seconds: a cadence of 60 gives a period of 60000 ms.
		// Timer.schedule rejects a period that is not positive, so a cadence of 0 throws here.
		int secondPeriod = cc.getNotificationCadence() * 1000;
		TimerTask updateCategoryTask = new TimerTask() {
			@Override
			public void run() {
				try {
					final String sessionId = baseAppHelper.getSessionId(false);
					// With no session this tick does nothing; the timer keeps running and tries
					// again next period.
					if (sessionId == null) {
						return;
					}
					BaseAppHelper.getResourceManager().loadCategoryContentList(null, sessionId,
							cc.getKey(), false, null,
							new XmlResourceLoadedCallback<CategoryContentList>() {
								@Override
								public void xmlResourceLoaded(CategoryContentList ccl) {
									if (ccl == null) {
										return;
									}
									CategoryContentList oldData = BaseAppHelper
											.getResourceManager()
											.loadOldCategoryContentList(cc
													.getKey());
									// First fetch for this key: the new list is stored as it is
									// and the widget is refreshed.
									if (oldData == null) {
										BaseAppHelper.getResourceManager()
												.saveCategoryContentList(
														cc.getKey(), ccl);
										updateWidgets(getApplicationContext());
									} else {
										// merge reports whether anything changed, and the copy
										// saved afterwards is oldData, not ccl; without a change
										// nothing is saved and no broadcast is sent.
										boolean changed = BaseAppHelper.getResourceManager()
												.merge(oldData, ccl);
										if (changed) {
											BaseAppHelper.getResourceManager()
													.saveCategoryContentList(
															cc.getKey(),
															oldData);
											updateWidgets(getApplicationContext());
										}
									}
								}
							});
				} catch (Exception e) {
					// Catching here keeps the Timer alive, since an exception escaping a TimerTask
					// ends the Timer's thread and cancels its later runs.
					Log.e(NotificationService.TAG, "scheduleNotificationGroup",
							e);
				}
			}

		};
		Timer listener = new Timer();
		// First run one second after scheduling, then once per period, each start timed from the
		// previous run's start.
		listener.schedule(updateCategoryTask, 1000, secondPeriod);
		this.listeners.add(listener);
	}
}
