// Stand-in for the flip animation helper com.tekle.oss.android.animation.AnimationFactory:
// flipTransition(animator, direction, duration) flips a ViewAnimator to its next child, the shown
// child folding away around its vertical centre line in the first half of the duration and the
// next one unfolding in the second half.
package com.tekle.oss.android.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

public class AnimationFactory {

	/** Flip direction. */
	public enum FlipDirection {
		LEFT_RIGHT
	}

	/**
	 * Ignores the direction; the real helper rotates the views in 3D, turning the way it gives.
	 */
	public static void flipTransition(ViewAnimator animator, FlipDirection direction, long duration) {
		Animation out = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		out.setDuration(duration / 2);
		Animation in = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		in.setDuration(duration / 2);
		in.setStartOffset(duration / 2);
		animator.setOutAnimation(out);
		animator.setInAnimation(in);
		animator.showNext();
	}
}
