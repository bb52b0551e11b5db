/*
 * Runs the app under Robolectric as a command-driven shell, reading one command per line from
 * standard input and printing the current screen after each one. main runs a single JUnit method,
 * phone or tablet, so the chosen method's @Config applies. run keeps a Deque of activities: each
 * command acts on the top activity, or on its showing dialog, then Device.settle lets the app
 * react. After that, newly opened activities are pushed, finishing ones are dropped, and the
 * uncovered one is resumed. dialog and print read Robolectric's record of shown dialogs so a
 * dialog's text is printed beneath its screen.
 */
package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.SearchView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's screen and finger (see README): runs the app from its launcher and reads
 * plain commands from standard input: tap TEXT, menu TITLE, type TEXT, search TEXT, swipe [back], rate N,
 * link URL, check TEXT, picture PATH, back, screen, quit. It keeps the back stack of the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceShell {

	public static void main(String[] args) {
		// Any first argument other than "--tablet", or no argument at all, selects the phone
		// method; the value is a test method name, not a qualifier.
		String screen = args.length > 0 && args[0].equals("--tablet") ? "tablet" : "phone";
		// The process exit code is 0 when the chosen test finished without a failure and 1
		// otherwise, so a crash inside the app also ends the shell with 1.
		System.exit(new JUnitCore().run(Request.method(DeviceShell.class, screen)).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void phone() throws Exception {
		run();
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tablet() throws Exception {
		run();
	}

	/**
	 * Stays blocked on standard input until "quit", end of input, or the last screen finishing;
	 * Device.startServer must run before the app starts.
	 */
	private void run() throws Exception {
		Device.startServer();
		// Registers PhotosTest.Media as the content provider for the MediaStore authority, so the
		// app's media queries are answered inside the test.
		Robolectric.setupContentProvider(PhotosTest.Media.class, MediaStore.AUTHORITY);
		Activity a = Device.start();
		Deque<Activity> stack = new ArrayDeque<Activity>();
		stack.push(a);
		print(a);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop ends when a is null, which happens once every activity on the stack has
		// finished.
		for (String line; a != null && (line = in.readLine()) != null && !line.equals("quit");) {
			// The argument is everything after the first space, e.g. "tap Visitor guide" gives
			// "Visitor guide"; a line without a space, such as "swipe", gives "".
			String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
			Dialog d = dialog(a);
			// While a dialog is showing over the screen, view commands search the dialog's views
			// instead of the activity's.
			View root = d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
			// done starts true, so "back", "screen" and unknown words never print the "nothing to"
			// line; "screen" works only by matching no branch and reprinting.
			boolean done = true, back = false;
			if (line.startsWith("tap "))
				done = Device.tap(root, arg);
			else if (line.startsWith("menu "))
				done = Device.menu(a, arg) || Device.actionMenu(a, arg);
			else if (line.startsWith("type ")) {
				// The focused field wins; otherwise the first EditText Device.find returns is
				// filled.
				View f = root.findFocus() instanceof EditText ? root.findFocus() : Device.find(root, EditText.class::isInstance);
				if (done = f != null)
					((EditText) f).setText(arg);
			} else if (line.equals("back"))
				a.onBackPressed();
			else if (line.startsWith("search ")) {
				SearchView s = Device.searchView(a);
				if (done = s != null)
					s.setQuery(arg, true);
			} else if (line.startsWith("swipe")) {
				ViewPager p = (ViewPager) Device.find(root, ViewPager.class::isInstance);
				if (done = p != null) {
					// "swipe back" moves one page left and any other swipe one page right; the
					// printed page number is 1-based, so item 0 of 3 shows "page 1 of 3".
					p.setCurrentItem(p.getCurrentItem() + (arg.equals("back") ? -1 : 1));
					System.out.println("(page " + (p.getCurrentItem() + 1) + " of " + p.getAdapter().getCount() + ")");
				}
			} else if (line.startsWith("rate ")) {
				RatingBar r = (RatingBar) Device.find(root, RatingBar.class::isInstance);
				if (done = r != null)
					r.setRating(Float.parseFloat(arg));
			} else if (line.startsWith("link ")) {
				// as a tap on the link: the page's WebViewClient may take the URL, else the page loads it
				WebView w = (WebView) Device.find(root, WebView.class::isInstance);
				// The client is taken from the shadow, which recorded the one the app set; a
				// WebView with no client leaves c null.
				WebViewClient c = w == null ? null : shadowOf(w).getWebViewClient();
				if ((done = w != null) && (c == null || !c.shouldOverrideUrlLoading(w, arg)))
					w.loadUrl(arg);
			} else if (line.startsWith("check ")) {
				// The row is the target of the view holding the text, and the first CompoundButton
				// inside that row is clicked.
				View row = Device.target(Device.find(root, arg));
				View box = row == null ? null : Device.find(row, CompoundButton.class::isInstance);
				if (done = box != null)
					box.performClick();
			} else if (line.startsWith("picture ") && (done = Device.handedOn != null)) {
				// the camera writes the picture where it was asked to, the gallery hands its file back
				Intent asked = Device.handedOn;
				// Only a capture request gets the file copied to its EXTRA_OUTPUT path, replacing
				// any existing file; a gallery pick only receives the file's URI below.
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction()))
					Files.copy(Paths.get(arg), Paths.get(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), StandardCopyOption.REPLACE_EXISTING);
				// The pending request is cleared, so a second "picture" with no new request
				// reports nothing to do.
				Device.handedOn = null;
				// Both request kinds receive RESULT_OK with the given file's URI as data,
				// delivered to the current activity.
				shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
				// The activity that received the result must be resumed again, as it would be when
				// returning from the camera or gallery.
				back = true;
			}
			// The wait is applied after every command, including ones that did nothing.
			Device.settle(500);
			if (!done)
				System.out.println("(nothing to " + line + ")");
			// the screen opened, and any that it opens in turn
			long wait = 1000;
			// The first wait is 1000 ms and later ones 0, so only activities that are already
			// pending get chained; while the top is the splash screen, each wait is 30000 ms.
			for (Activity next; (next = Device.next(a, a instanceof SplashScreenActivity ? 30000 : wait)) != null; wait = 0)
				stack.push(a = next);
			// a screen that finishes uncovers the one below it, which comes back
			back |= stack.peek().isFinishing();
			// Every finishing activity is removed, not only the top one, so the stack never holds
			// a finished screen.
			stack.removeIf(Activity::isFinishing);
			// peek returns null on an empty stack, which ends the loop after "(the app has
			// closed)" is printed.
			if ((a = stack.peek()) != null && back)
				Device.resume(a);
			if (a != null)
				print(a);
			else
				System.out.println("(the app has closed)");
		}
	}

	/** The latest dialog still showing over the screen (made in its context). */
	private static Dialog dialog(Activity a) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The search runs from the newest dialog back to the oldest, so a dialog opened over
		// another is the one returned.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			// The context chain is unwrapped until it reaches the activity itself or a context
			// that is not a ContextWrapper.
			while (c instanceof ContextWrapper && c != a)
				c = ((ContextWrapper) c).getBaseContext();
			// A dismissed dialog stays in the shown list, so isShowing filters it out.
			if (shown.get(i).isShowing() && c == a)
				return shown.get(i);
		}
		// This is also the result when the only showing dialogs belong to other activities.
		return null;
	}

	private static void print(Activity a) {
		// The screen text comes first, then the dialog's texts under a "[dialog]" line, then the
		// "> " prompt; println ends the prompt with a newline.
		StringBuilder sb = new StringBuilder(Device.screen(a));
		Dialog d = dialog(a);
		if (d != null)
			Device.texts(d.getWindow().getDecorView(), sb.append("[dialog]\n"));
		System.out.println(sb.append("> "));
	}
}
