/*
 * Shows a short message banner inside the current activity by inflating R.layout.mytoast into the
 * activity's content view and animating it in and out. The constructor builds the view, loads both
 * animations and attaches their listeners. showMessage sets the text, starts the show animation
 * and schedules hideRunnable on the shared main-thread handler. The hide animation's listener ends
 * each cycle by making the container invisible, so one instance can be shown again and again.
 */
package com.zenvovio.chathu5.items.customviews;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvovio.chathu5.R;

public class AnimatedToast {

	private View containerView;
	private View contentView;
	private TextView messageView;
	private Animation showAnimation;
	private Animation hideAnimation;

	/**
	 * Static, so every toast posts its delayed hide to the same main-looper handler.
	 */
	final static Handler mainHandler = new Handler(Looper.getMainLooper());

	private int hideAnimRes = 0;
	private int showAnimRes = 0;
	private int backgroundColor;
	private int textColor;
	private int iconRes;

	/**
	 * hideAnim and showAnim are animation resource ids; 0 selects the default (R.anim.right_out
	 * for hide, R.anim.pulse for show).
	 */
	public AnimatedToast(Context context, int defaultAnim, int backgroundColor, int textColor, int iconRes, int hideAnim, int showAnim) {
		hideAnimRes = hideAnim;
		showAnimRes = showAnim;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.iconRes = iconRes;
		initViews(context);
	}

	/**
	 * Leaves hideAnimRes and showAnimRes at 0, so initViews loads the default pulse and right_out
	 * animations.
	 */
	public AnimatedToast(Context context, int defaultAnim, int backgroundColor, int textColor, int iconRes) {
		this.backgroundColor  = backgroundColor;
		this.textColor = textColor;
		this.iconRes = iconRes;
		initViews(context);
	}

	private void initViews(final Context context) {
		// context must be an Activity, otherwise these casts throw ClassCastException.
		final ViewGroup parent = (ViewGroup) ((Activity)context).findViewById(android.R.id.content);
		final View view = ((Activity)context).getLayoutInflater().inflate(R.layout.mytoast, parent, false);
		containerView = view.findViewById(R.id.container);
		contentView = view.findViewById(R.id.container_content);

		// Stays GONE until the show animation starts and its listener makes it visible.
		containerView.setVisibility(View.GONE);

		contentView.setBackgroundColor(backgroundColor);
		contentView.setPadding(5, 5, 5, 5);

		messageView = (TextView)view.findViewById(R.id.toasttext);
		((ImageView)view.findViewById(R.id.imageView)).setImageResource(iconRes);

		if(showAnimation == null)
			showAnimation = AnimationUtils.loadAnimation(context, showAnimRes == 0 ? R.anim.pulse : showAnimRes);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				containerView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		if(hideAnimation == null)
			hideAnimation = AnimationUtils.loadAnimation(context, hideAnimRes == 0 ? R.anim.right_out : hideAnimRes);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				containerView.clearAnimation();
				containerView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// The inflated view joins the content layout only when this posted task runs on the UI
		// thread, after the current work there finishes.
		parent.post(new Runnable() {
			@Override
			public void run() {
				parent.addView(view);
			}
		});
	}

	public void showMessage(String text) {
		messageView.setText(text);
		messageView.setTextColor(textColor);
		containerView.startAnimation(showAnimation);
		// Each call schedules its own hide, and earlier hides are not cancelled. Example: with a
		// 400 ms show animation the hide starts 400 + 700 + 100 = 1200 ms after the call.
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideRunnable.run();
			}
		}, showAnimation.getDuration()+700+100);
	}

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Forcing VISIBLE and clearing any running animation lets the hide animation play from
			// a shown state. Its listener then sets INVISIBLE, not GONE.
			containerView.setVisibility(View.VISIBLE);
			containerView.clearAnimation();
			containerView.startAnimation(hideAnimation);
		}
	};

}
