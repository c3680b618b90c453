package com.soltelix.android.phonics;

import android.view.animation.Animation;

/**
 * Empty AnimationListener, for listeners that need only some of the callbacks.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
