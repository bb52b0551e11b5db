/*
 * Robolectric test of the notification home-screen widget, driven through its provider,
 * NotificationService and a shadowed AppWidgetManager. The Host shadow turns a provider-wide
 * update into an update of each widget id of that provider, posted to the main looper, so
 * getViewFor(id) shows what was last sent. The test registers the provider as a receiver by hand
 * and creates the widget. It then taps the widget to enable polling, marks notices read through
 * read() to bring the badge down, and double-taps to open the app and stop the service. Finally it
 * checks that the widget shows the disabled view once the service is destroyed.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {
	/** The home screen: shows what the provider sends for its component, on its own UI thread. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(final ComponentName provider, final RemoteViews views) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Posting to the main looper defers the view change until a settle runs the
					// queue; the update is applied to each widget id of the provider.
					updateAppWidget(getAppWidgetIds(provider), views);
				}
			});
		}
	}

	/**
	 * Set once the widget exists; view() and tap() read these fields, so they only work after
	 * createWidget.
	 */
	static ShadowAppWidgetManager widgets;
	static int id;

	@BeforeClass
	public static void server() throws Exception {
		Device.startServer();
	}

	static View view(int viewId) {
		// getViewFor gives the widget's inflated view, which changes whenever the host applies new
		// RemoteViews.
		return widgets.getViewFor(id).findViewById(viewId);
	}

	static void tap() {
		view(R.id.notification_widget).performClick();
		Device.settle(100);
	}

	/** What opening a notification-list row does (LoaderCursorSupport.contentHeaderClick). */
	static void read(CategoryContentList list, int i) {
		((ContentHeader) list.getCategoryContent().get(0).getHeaders().get(i)).setViewed(true);
		// Marks header i of the first category viewed, then saves the list back under notices and
		// asks the service to refresh the widgets, as opening the row would; the settle lets the
		// posted widget update run.
		BaseAppHelper.getResourceManager().saveCategoryContentList("notices", list);
		NotificationService.updateWidgets(RuntimeEnvironment.getApplication());
		Device.settle(300);
	}

	@Test
	public void widgetTogglesPollingShowsBadgeAndDoubleTapOpensApp() {
		Device.start();
		// the manifest's receiver: Robolectric registers none from the manifest here
		IntentFilter f = new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		f.addAction("com.talreria.core.ENABLE_SERVICE");
		f.addAction("com.talreria.core.DISABLE_SERVICE");
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new NotificationWidgetProvider(), f);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget returns the new widget's id; the provider's first update shows the disabled
		// view.
		id = widgets.createWidget(NotificationWidgetProvider.class, R.layout.notification_widget);
		Device.settle(300);
		assertEquals(View.VISIBLE, view(R.id.notify_disabled).getVisibility());

		tap();
		ServiceController<NotificationService> service = Device.service(NotificationService.class);
		Device.settle(2500);
		assertEquals(View.VISIBLE, view(R.id.notify_enabled).getVisibility());
		// Two unread notices give a badge of 2; reading one leaves 1, and with none unread the
		// badge is hidden as GONE.
		assertEquals("2", ((TextView) view(R.id.badge)).getText().toString());
		CategoryContentList list = BaseAppHelper.getResourceManager().loadOldCategoryContentList("notices");
		read(list, 0);
		assertEquals("unread only", "1", ((TextView) view(R.id.badge)).getText().toString());
		read(list, 1);
		assertEquals(View.GONE, view(R.id.badge).getVisibility());

		// Empties the queue of started activities so that the next read sees only what the double
		// tap starts.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		// Two taps with a short settle between them count as a double tap: the app opens at its
		// splash screen and the service is stopped.
		tap();
		tap();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// destroy runs the service's shutdown through its controller; the widget then shows the
		// disabled view again.
		service.destroy();
		Device.settle(300);
		assertEquals(View.VISIBLE, view(R.id.notify_disabled).getVisibility());
	}
}
