/*
 * Builds horizontal slide-in animations for page turns. Both public factories call one helper that
 * differs only in the starting x offset, so each call returns a new 300 ms animation.
 */
package jp.co.brinevik.xplayer1.utility;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Page-turn animations for the ViewFlipper of the comic viewers: the new page slides in over the
 * width of its parent.
 */
public final class AnimationFactory {

	private static final long DURATION = 300L;

	/**
	 * The new page comes in from the right.
	 */
	public static Animation createSlideAnimation() {
		return slideIn(1.0F);
	}

	/**
	 * The new page comes in from the left.
	 */
	public static Animation createReverseSlideAnimation() {
		return slideIn(-1.0F);
	}

	private static Animation slideIn(float fromX) {
		// Offsets are fractions of the parent's width: fromX 1.0 starts one full width to the
		// right, -1.0 one to the left, and both end at 0 with no vertical movement.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, 0.0F,
				Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
		animation.setDuration(DURATION);
		return animation;
	}
}
