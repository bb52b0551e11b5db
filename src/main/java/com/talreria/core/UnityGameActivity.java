/*
 * Hosts a Unity player that fills the game layout's frame, and forwards pause and resume to it so
 * the game stops while the activity is not in the foreground.
 */
package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.unity3d.player.UnityPlayer;

public class UnityGameActivity extends Activity {
	private UnityPlayer m_UnityPlayer;
	private int glesMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_UnityPlayer = new UnityPlayer(this);
		// The GLES mode is read from the player's settings, with 1 when it is unset, and is passed
		// to init along with a false true-color flag.
		glesMode = m_UnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		m_UnityPlayer.init(glesMode, trueColor8888);
		setContentView(R.layout.game_screen);

		FrameLayout layout1 = (FrameLayout) findViewById(R.id.gameFrame);
		LinearLayout.LayoutParams lp;
		lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		// Inserted at index 0 so it sits beneath any other children of the frame.
		layout1.addView(m_UnityPlayer.getView(), 0, lp);
	}

	// Pause Unity
	@Override
	protected void onPause() {
		super.onPause();
		m_UnityPlayer.pause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	// Resume Unity
	@Override
	protected void onResume() {
        // App activation is reported to Facebook before the superclass resume, and only when an
        // app id is configured.
        if (ApplicationConfiguration.facebookAppId != null) {
            AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
        }
		super.onResume();
		m_UnityPlayer.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
