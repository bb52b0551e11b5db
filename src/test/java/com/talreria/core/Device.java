/*
 * Test harness shared by the UI tests. It runs the content server as a separate Java process,
 * boots the app from SplashScreenActivity under Robolectric, and follows started intents by
 * building the activities they name. Waiting works by polling: settle repeatedly idles the main
 * looper with short sleeps, and next, tap, menu and launch call it so background work can post its
 * results before assertions run. screen, find and tap walk the visible view tree by text label,
 * falling back to resource id names. Menus are reached either through the shadow's options menu or
 * through a MenuBuilder built the way the window builds one.
 */
package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's screen and finger for the start command and the tests: starts the content server
 * stand-in, runs the app from its launcher under Robolectric, prints screens and taps views.
 */
public final class Device {
	/**
	 * Used for the server's argument, the reachability check and the link prefix that launch
	 * follows.
	 */
	public static final int PORT = 18080;
	/**
	 * Held so stopServer can destroy it; it stays null when this JVM found the port already open.
	 */
	private static Process server;
	/** The last intent handed to another app (a camera or gallery answers it with a picture). */
	public static Intent handedOn;

	private Device() {
	}

	/**
	 * Synchronized, so concurrent calls in this JVM start at most one process.
	 */
	public static synchronized void startServer() throws Exception {
		// If something already listens on the port, for example a server from an earlier test
		// class, nothing is started.
		if (serverUp())
			return;
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the server's source file directly with the current JDK's java launcher, passing the
		// port and the content directory; its output goes to a log under target.
		server = new ProcessBuilder(java, "stubs/server/ContentServer.java", "" + PORT, "stubs/server/content")
				.redirectErrorStream(true).redirectOutput(new File("target/content-server.log")).start();
		// A shutdown hook stops the process when the test JVM exits, and any error there is
		// ignored.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					stopServer();
				} catch (Exception e) {
				}
			}
		});
		// Polls every 100 ms for up to 300 tries, about 30 s, and returns when the port opens or
		// the tries run out, without reporting which.
		for (int i = 0; i < 300 && !serverUp(); i++)
			Thread.sleep(100);
	}

	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// waitFor blocks until the process has exited before the reference is cleared.
			server.waitFor();
			server = null;
		}
	}

	static boolean serverUp() {
		// A successful TCP connect counts as up, and try-with-resources closes the socket at once.
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the launcher and returns the screen it hands on to. */
	public static Activity start() {
		// Registers storage stats for the data directory so that code querying free space gets
		// nonzero values.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		// The splash screen gets up to 30 s to start the next screen; the result is null if it
		// never does.
		return next(show(Robolectric.buildActivity(SplashScreenActivity.class)), 30000);
	}

	/** Creates the activity, then starts, resumes and shows it unless it is finishing, as Android does. */
	static Activity show(ActivityController<? extends Activity> c) {
		// create alone runs onCreate, and a screen that finishes there is returned without the
		// later lifecycle steps.
		if (!c.create().get().isFinishing())
			c.start().postCreate(null).resume().visible();
		return c.get();
	}

	/** Runs the main looper for the given time, so that background work can post its results. */
	public static void settle(long millis) {
		// Idles at least once, every 20 ms until the deadline, and once more at the end so posts
		// made during the last sleep run; 500 ms gives about 25 rounds.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until some activity starts another one, launches it and returns it (or null). */
	public static Activity next(Activity from, long millis) {
		long end = System.currentTimeMillis() + millis;
		Intent intent;
		// Only intents started by from are seen, and each round settles 50 ms so posted work can
		// start the activity.
		while ((intent = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
			settle(50);
		// Only the first started intent is launched; any later ones stay queued on the shadow.
		return intent == null ? null : launch(intent);
	}

	/** Launches the app's screen that the intent names or the manifest routes it to; else prints it as handed to another
	 * app and returns null. A link to the content server is fetched as a browser does, following a redirect to the app. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) {
		try {
			// app gives a concrete component of this app, or null when none of its activities
			// handles the intent.
			Intent to = app(intent);
			if (to == null) {
				// For a chooser, the inner intent is what gets recorded and printed.
				handedOn = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
				// Prints the action, type and data, dropping the parts that are null.
				System.out.println(("(to another app: " + handedOn.getAction() + " " + handedOn.getType() + " " + handedOn.getData()).replace(" null", "") + ")");
				// Only links to the local content server are followed; anything else ends here
				// with null.
				if (!("" + handedOn.getData()).startsWith("http://127.0.0.1:" + PORT))
					return null;
				HttpURLConnection http = (HttpURLConnection) new URL(handedOn.getDataString()).openConnection();
				// Redirects are not followed, so the Location header, which may point into the
				// app, can be read.
				http.setInstanceFollowRedirects(false);
				String location = http.getHeaderField("Location");
				// A response without a redirect, or with one the app does not handle, also ends
				// with null.
				if (location == null || (to = app(new Intent(Intent.ACTION_VIEW, Uri.parse(location)))) == null)
					return null;
			}
			// The intent is passed to the controller so that getIntent inside the activity returns
			// it.
			Activity a = show(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(to.getComponent().getClassName()), to));
			// 1.5 s of settling lets the new screen's background loads post before the screen is
			// returned.
			settle(1500);
			return a;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Intent app(Intent i) {
		// An explicit component is kept as it is, and an implicit intent is resolved through the
		// package manager; the copy gets the resolved class, or the result is null when nothing
		// resolves.
		ResolveInfo r = i.getComponent() != null ? null : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		return r == null ? (i.getComponent() != null ? i : null) : new Intent(i).setClassName(r.activityInfo.packageName, r.activityInfo.name);
	}

	/** The activity, the action bar's title and tabs, and the texts of the visible views. */
	public static String screen(Activity a) {
		// Output is one tagged line per item: the class in brackets, then title and tab lines when
		// a Sherlock action bar exists, then the view texts in tree order.
		StringBuilder sb = new StringBuilder("[" + a.getClass().getSimpleName() + "]\n");
		if (a instanceof SherlockFragmentActivity && ((SherlockFragmentActivity) a).getSupportActionBar() != null) {
			ActionBar bar = ((SherlockFragmentActivity) a).getSupportActionBar();
			sb.append("title: ").append(bar.getTitle()).append('\n');
			for (int i = 0; i < bar.getTabCount(); i++)
				sb.append("tab: ").append(bar.getTabAt(i).getText()).append('\n');
		}
		texts(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	public static void texts(View v, StringBuilder sb) {
		// An invisible or gone view hides its whole subtree, as on the real screen.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText is tested before TextView because it is a subclass; an image in a list prints
		// as "image" with no prefix.
		if (label(v).length() > 0)
			sb.append(v instanceof EditText ? "field: " : v instanceof TextView ? "text: " : "").append(label(v)).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** What the screen shows of a view: a text, or "image" for a picture in a list or grid. */
	static String label(View v) {
		// Only an ImageView directly inside an AdapterView counts; an image nested deeper in a row
		// layout gives an empty label.
		return v instanceof TextView ? ((TextView) v).getText().toString() : v instanceof ImageView && v.getParent() instanceof AdapterView ? "image" : "";
	}

	/** The visible view showing the text, else the one whose id has that name. */
	public static View find(View v, String text) {
		return find(v, text, x -> true);
	}

	static View find(View v, String text, Predicate<View> and) {
		// The whole tree is searched by text first, so a label anywhere wins over an id-name
		// match.
		View f = find(v, x -> text.equals(label(x)) && and.test(x));
		return f != null ? f : find(v, x -> text.equals(name(x.getId())) && and.test(x));
	}

	public static View find(View v, Predicate<View> p) {
		// Pre-order search that skips invisible subtrees; the first match wins, so a matching
		// parent is returned before its children.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	static String name(int id) {
		// Ids whose top byte (the package part of a resource id) is zero, such as generated view
		// ids, have no resource entry and give null.
		if (id == View.NO_ID || id >>> 24 == 0)
			return null;
		try {
			// A lookup failure gives null instead of an exception.
			return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean tap(Activity a, String text) {
		return tap(a.getWindow().getDecorView(), text);
	}

	/** Taps the view showing the text (else the one whose id has that name): a list row by its position, else its clickable
	 * ancestor; else picks the item showing it in a drop-down (the action bar's list navigation), as the user's pick there does. */
	public static boolean tap(View root, String text) {
		// Only views that have a tap target count as matches, so a label outside any clickable
		// view or list is skipped.
		View v = target(find(root, text, x -> target(x) != null));
		int[] at = { -1 };
		// Spinners are searched only when no view matched; the predicate stores the matching
		// position in at[0] as a side effect.
		AbsSpinner s = v != null ? null : (AbsSpinner) find(root, x -> x instanceof AbsSpinner && (at[0] = item((AbsSpinner) x, text)) >= 0);
		if (s != null)
			s.setSelection(at[0]);
		else if (v != null && v.getParent() instanceof AdapterView) {
			// A view inside a list gets an item click at its position, which is the event the row
			// listeners receive.
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int p = list.getPositionForView(v);
			list.performItemClick(v, p, list.getItemIdAtPosition(p));
		} else if (v != null)
			v.performClick();
		// Settles 500 ms every time, even when nothing matched.
		settle(500);
		return s != null || v != null;
	}

	/** The view that takes a tap on v: its row in a list, else itself or its clickable ancestor. */
	static View target(View v) {
		// Walks up from v itself and never returns the root, whose parent is not a View; a row in
		// an AdapterView is taken even when it is not clickable.
		for (View child = v; child != null && child.getParent() instanceof View; child = (View) child.getParent())
			if (child.getParent() instanceof AdapterView || child.isClickable())
				return child;
		return null;
	}

	private static int item(AbsSpinner s, String text) {
		// Builds each drop-down row fresh and searches it for the text, giving the first matching
		// position, or -1.
		for (int i = 0; i < s.getCount(); i++)
			if (find(s.getAdapter().getDropDownView(i, null, s), text) != null)
				return i;
		return -1;
	}

	/** Picks an options-menu item (or one in a submenu) by its title, else by its id's name, as the action bar would. */
	public static boolean menu(Activity a, String title) {
		// getOptionsMenu is null when the screen built no menu, and the call then returns false.
		Menu m = shadowOf(a).getOptionsMenu();
		MenuItem item = m == null ? null : item(m, title);
		return item != null && menu(a, item.getItemId());
	}

	/** The item with that title, also in a submenu, else the one whose id (or icon) has that name. */
	static MenuItem item(Menu m, String title) {
		// Titles across the whole menu tree are tried before any id name, in the same way as find.
		MenuItem it = item(m, title, false);
		return it != null ? it : item(m, title, true);
	}

	private static MenuItem item(Menu m, String title, boolean id) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			// contentEquals compares a title CharSequence, which may be styled, by its characters
			// alone.
			if (id ? title.equals(name(it)) : it.getTitle() != null && title.contentEquals(it.getTitle()))
				return it;
			// Descends into a submenu right after checking its parent item, so the search is depth
			// first.
			MenuItem sub = it.hasSubMenu() ? item(it.getSubMenu(), title, id) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** An item's id name, else (an action item with no id) its icon's name. */
	private static String name(MenuItem it) {
		// An internal menu item with id 0 is named by its private icon resource, read by
		// reflection; name then maps that resource to its entry name.
		return name(it.getItemId() != 0 || !(it instanceof MenuItemImpl) ? it.getItemId() : (Integer) ReflectionHelpers.getField(it, "mIconResId"));
	}

	/** Picks a menu item by its id, as the action bar would. */
	public static boolean menu(Activity a, int id) {
		// Returns whether the shadow found and clicked the id; settle runs in either case.
		boolean done = shadowOf(a).clickMenuItem(id);
		settle(500);
		return done;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it; the wait just ends early.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the next service of class c that the app started, as the system would (create, start command). */
	public static <T extends android.app.Service> org.robolectric.android.controller.ServiceController<T> service(Class<T> c) {
		Intent i;
		// Started services are popped in order; those of other classes are consumed and dropped,
		// so a later call will not see them.
		while ((i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (c.getName().equals(i.getComponent().getClassName())) {
				// create, then startCommand with flags 0 and start id 1.
				org.robolectric.android.controller.ServiceController<T> s = Robolectric.buildService(c, i).create().startCommand(0, 1);
				settle(500);
				return s;
			}
		return null;
	}

	/** Builds the action bar's options menu as the window does (Sherlock screens never reach getOptionsMenu) and picks
	 * the item with the title, also in a submenu, as the framework does: its listener, the activity, then its intent. */
	public static boolean actionMenu(final Activity a, String title) {
		// The menu is rebuilt on every call, so state changed by earlier picks shows up through
		// onPreparePanel.
		MenuItem item = item(actionBar(a), title);
		// The cast to MenuItemImpl relies on actionBar having built the items with an internal
		// MenuBuilder.
		if (item != null)
			((MenuItemImpl) item).invoke();
		settle(500);
		return item != null;
	}

	public static com.android.internal.view.menu.MenuBuilder actionBar(final Activity a) {
		com.android.internal.view.menu.MenuBuilder m = new com.android.internal.view.menu.MenuBuilder(a);
		m.setCallback(new com.android.internal.view.menu.MenuBuilder.Callback() {
			public boolean onMenuItemSelected(com.android.internal.view.menu.MenuBuilder menu, MenuItem item) {
				// Sends selections to the activity's options-panel handler, as the window does.
				return a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
			}

			public void onMenuModeChange(com.android.internal.view.menu.MenuBuilder menu) {
			}
		});
		// Create comes before prepare, as in Android, so prepare sees the items that were just
		// created.
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** The action bar's search view, or null. */
	public static android.widget.SearchView searchView(Activity a) {
		Menu m = actionBar(a);
		// Only top-level items are checked, so a search view inside a submenu is not found.
		for (int i = 0; i < m.size(); i++)
			if (m.getItem(i).getActionView() instanceof android.widget.SearchView)
				return (android.widget.SearchView) m.getItem(i).getActionView();
		return null;
	}

	/** Brings a back as the system does when the screen it started closes: pause, stop, restart, start, resume. */
	public static void resume(Activity a) {
		// The calls follow the system's order for returning to a screen, so lifecycle code sees
		// the usual sequence of callbacks.
		android.app.Instrumentation in = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnStop(a);
		in.callActivityOnRestart(a);
		in.callActivityOnStart(a);
		in.callActivityOnResume(a);
		settle(500);
	}
}
