package com.talreria.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's screen and finger (see README): runs the app from its launcher and reads
 * plain commands from standard input: tap TEXT, menu TITLE, type TEXT, back, screen, quit. It keeps the back stack
 * of the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceShell {

	public static void main(String[] args) {
		String screen = args.length > 0 && args[0].equals("--tablet") ? "tablet" : "phone";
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

	private void run() throws Exception {
		Device.startServer();
		Activity a = Device.start();
		Deque<Activity> stack = new ArrayDeque<Activity>();
		stack.push(a);
		print(a);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; a != null && (line = in.readLine()) != null && !line.equals("quit");) {
			String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
			Dialog d = dialog(a);
			View root = d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
			boolean done = true, back = false;
			if (line.startsWith("tap "))
				done = d != null ? tapIn(root, arg) : Device.tap(a, arg);
			else if (line.startsWith("menu "))
				done = Device.menu(a, arg) || Device.actionMenu(a, arg);
			else if (line.startsWith("type ")) {
				View f = root.findFocus() instanceof EditText ? root.findFocus() : first(root);
				if (done = f != null)
					((EditText) f).setText(arg);
			} else if (line.equals("back"))
				a.onBackPressed();
			if (!done)
				System.out.println("(nothing to " + line + ")");
			// the screen opened, and any that it opens in turn
			long wait = 1000;
			for (Activity next; (next = Device.next(a, a instanceof SplashScreenActivity ? 30000 : wait)) != null; wait = 0)
				stack.push(a = next);
			// a screen that finishes uncovers the one below it, which comes back
			back |= stack.peek().isFinishing();
			stack.removeIf(Activity::isFinishing);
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
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (c instanceof ContextWrapper && c != a)
				c = ((ContextWrapper) c).getBaseContext();
			if (shown.get(i).isShowing() && c == a)
				return shown.get(i);
		}
		return null;
	}

	private static boolean tapIn(View root, String text) {
		View v = Device.find(root, text);
		if (v == null)
			return false;
		v.performClick();
		Device.settle(500);
		return true;
	}

	private static View first(View v) {
		if (v instanceof EditText)
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = first(((android.view.ViewGroup) v).getChildAt(i));
				if (f != null)
					return f;
			}
		return null;
	}

	private static void print(Activity a) {
		StringBuilder sb = new StringBuilder(Device.screen(a));
		Dialog d = dialog(a);
		if (d != null)
			Device.texts(d.getWindow().getDecorView(), sb.append("[dialog]\n"));
		System.out.println(sb.append("> "));
	}
}
