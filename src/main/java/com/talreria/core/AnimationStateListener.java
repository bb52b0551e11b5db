/*
 * Mirrors an animation's running state into the fragment's isAnimationRunning flag.
 * TweetRotationHandler reads that flag and skips a rotation while it is true. Repeats leave the
 * flag unchanged.
 */
package com.talreria.core;

import android.view.animation.Animation;

class AnimationStateListener implements Animation.AnimationListener {
    final LoaderCursorSupport.CursorLoaderListFragment fragment;
	
	AnimationStateListener(final LoaderCursorSupport.CursorLoaderListFragment fragment){
        this.fragment=fragment;
    }

	@Override
	public void onAnimationEnd(Animation animation) {

		fragment.isAnimationRunning = false;

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
		fragment.isAnimationRunning = true;
	}
}
