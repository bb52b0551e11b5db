// Stand-in for the Unity engine player (com.unity3d.player): an empty view in place of the game.
package com.unity3d.player;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	private final Bundle settings = new Bundle();

	public UnityPlayer(ContextWrapper context) {
		super(context);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
	}

	public View getView() {
		return this;
	}

	public void pause() {
	}

	public void resume() {
	}
}
