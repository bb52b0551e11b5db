/*
 * Draws the notification widget and turns taps on it into starting or stopping
 * NotificationService. onReceive hands the standard widget broadcasts to the AppWidgetProvider
 * hooks and handles two custom actions of its own. onUpdate builds the view from
 * NotificationService.running and the total notification count, and binds a click that sends the
 * action for the opposite state. A tap that follows the last toggle within 500 ms opens
 * SplashScreenActivity instead of toggling.
 */
package com.talreria.core;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

public class NotificationWidgetProvider extends AppWidgetProvider {

	private static final String ENABLE_SERVICE = "com.talreria.core.ENABLE_SERVICE";
	private static final String DISABLE_SERVICE = "com.talreria.core.DISABLE_SERVICE";

	/**
	 * Time of the last tap that toggled the service; static so it outlives each receiver instance
	 * within the process.
	 */
	private static long lastClickTime = 0;

	private static String TAG = "NotificationWidgetProvider";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// This is the broadcast sent by NotificationService.updateWidgets; a missing or empty id
		// array skips the redraw.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			final Bundle extras = intent.getExtras();

			if (extras != null) {
				final int[] appWidgetIds = extras
						.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds != null && appWidgetIds.length > 0) {

					onUpdate(context, AppWidgetManager.getInstance(context),
							appWidgetIds);
				}
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
				onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			onEnabled(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			onDisabled(context);
		} else if (NotificationWidgetProvider.ENABLE_SERVICE.equals(action)) {

			// A quick second tap opens the splash screen and leaves lastClickTime unchanged. Taps
			// at 0 ms and 300 ms: the first starts the service, the second opens the splash
			// screen, and a third at 600 ms toggles again because 600 - 0 is not below 500.
			if (System.currentTimeMillis() - lastClickTime < 500) {
				Intent saIntent = new Intent(context,SplashScreenActivity.class);
				// NEW_TASK is needed because the activity is started from a receiver, not from an
				// activity.
				saIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(saIntent);
			} else {
				lastClickTime = System.currentTimeMillis();
				context.startService(new Intent(context, NotificationService.class));
			}
		} else if (NotificationWidgetProvider.DISABLE_SERVICE.equals(action)) {
			
			if (System.currentTimeMillis() - lastClickTime < 500) {
				Intent saIntent = new Intent(context,SplashScreenActivity.class);
				saIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(saIntent);
			} else {
				lastClickTime = System.currentTimeMillis();
				context.stopService(new Intent(context, NotificationService.class));
			}
		}
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The count arrives through a callback, and the view is built and pushed only then.
		BaseAppActivityHelper.getTotalNotificationCount(context,
				new BaseAppActivityHelper.NotificationCountResultHandler() {
					@Override
					public void onResult(int count) {
						RemoteViews views = new RemoteViews(context.getPackageName(),
								R.layout.notification_widget);

						views.setViewVisibility(R.id.notify_disabled,
								NotificationService.running ? View.GONE : View.VISIBLE);
						views.setViewVisibility(R.id.notify_enabled,
								NotificationService.running ? View.VISIBLE : View.GONE);

						views.setTextViewText(R.id.badge, count + "");
						views.setViewVisibility(R.id.badge, count > 0 ? View.VISIBLE
								: View.GONE);

						// The click sends DISABLE_SERVICE while the service runs and
						// ENABLE_SERVICE otherwise; the two actions make distinct PendingIntents
						// despite the shared request code.
						Intent intent = new Intent(
								NotificationService.running ? NotificationWidgetProvider.DISABLE_SERVICE
										: NotificationWidgetProvider.ENABLE_SERVICE);
						PendingIntent pendingIntent = PendingIntent.getBroadcast(
								context, /* requestCode= */0, intent, /* flags= */0);
						views.setOnClickPendingIntent(R.id.notification_widget,
								pendingIntent);

						// Update the current widget instance.
						ComponentName thisWidget = new ComponentName(context,
								NotificationWidgetProvider.class);
						// Updating by ComponentName applies this view to every instance of the
						// widget, not only to appWidgetIds.
						appWidgetManager.updateAppWidget(thisWidget, views);

					}
				});
	}
}
