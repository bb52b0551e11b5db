package com.talreria.core;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's screen and finger (see README): runs the app from its launcher and reads
 * plain commands from standard input: tap TEXT, menu TITLE, type TEXT, back, screen, quit.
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
		print(a);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; a != null && (line = in.readLine()) != null && !line.equals("quit");) {
			String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1) : "";
			Dialog d = ShadowDialog.getLatestDialog();
			View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
			boolean done = true;
			if (line.startsWith("tap "))
				done = d != null && d.isShowing() ? tapIn(root, arg) : Device.tap(a, arg);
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
			Activity next = Device.next(a, 1000);
			if (next != null || !a.isFinishing())
				a = next != null ? next : a;
			print(a);
		}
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
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			Device.texts(d.getWindow().getDecorView(), sb.append("[dialog]\n"));
		System.out.println(sb.append("> "));
	}
}
