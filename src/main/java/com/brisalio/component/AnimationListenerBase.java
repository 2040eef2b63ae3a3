/*
 * Animation listener whose end callback runs an optional runnable; the start and repeat callbacks
 * do nothing.
 */
package com.brisalio.component;

import android.view.animation.Animation;

import javax.annotation.Nullable;

/**
 * An animation listener that does nothing but run the given runnable (if any) when the animation
 * ends; subclasses override the callbacks they need.
 */
public class AnimationListenerBase implements Animation.AnimationListener {
	@Nullable private final Runnable onEnd;

	public AnimationListenerBase(@Nullable Runnable onEnd) {
		this.onEnd = onEnd;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// With a null runnable the end callback does nothing.
		if (onEnd != null) {
			onEnd.run();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
