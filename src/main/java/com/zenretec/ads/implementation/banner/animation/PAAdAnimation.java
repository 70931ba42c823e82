/*
 * Builds new entry animations for a banner. Each factory sets up a scale, translate or alpha
 * animation, then passes it through finite, which gives it a 700 ms duration and no repeats.
 */
package com.zenretec.ads.implementation.banner.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The entry animations of a banner. Each call gives a new animation that ends.
 */
public class PAAdAnimation {

	/**
	 * Duration in milliseconds.
	 */
	private static final long kPAAdAnimationDuration = 700;

	public static Animation getFlipLeftToRight() {
		// X scales from 0 to 1 around the left edge (pivot 0.0), so the banner grows rightward;
		// the right-to-left variant pivots at 1.0.
		return finite(new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f));
	}

	public static Animation getFlipRightToLeft() {
		return finite(new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f));
	}

	public static Animation getViewAnimationCurlUp() {
		// Y scales from 0 to 1 around the bottom edge (pivot 1.0), growing upward; curl down
		// pivots at the top (0.0).
		return finite(new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f));
	}

	public static Animation getViewAnimationCurlDown() {
		return finite(new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f));
	}

	public static Animation getSlideLeftToRight() {
		// Starts one own width to the left (-1.0) and slides to its place (0.0).
		return finite(new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f));
	}

	public static Animation getSlideRightToLeft() {
		return finite(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f));
	}

	public static Animation getViewAnimationFadeIn() {
		return finite(new AlphaAnimation(0.0f, 1.0f));
	}

	private static Animation finite(Animation animation) {
		animation.setDuration(kPAAdAnimationDuration);
		// A repeat count of 0 plays the animation once.
		animation.setRepeatCount(0);
		return animation;
	}
}
