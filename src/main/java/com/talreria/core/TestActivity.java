/*
 * Shows a test layout whose beacon image plays a half-second fade.
 */
package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testbeacon);
		final ImageView beacon1 = (ImageView) findViewById(R.id.beacon1);
		// Opacity runs from 0.3 to 1.0, so the image never fully disappears.
		AlphaAnimation alpha = new AlphaAnimation(0.3f, 1.0f);
		alpha.setRepeatMode(Animation.INFINITE);
		alpha.setDuration(500);
		// With fill-after off, the image returns to its normal opacity when the animation ends.
		alpha.setFillAfter(false);
		beacon1.startAnimation(alpha);
	}

}
