/*
 * Places the handle and the content using one offset: the handle's top in pixels, 0 when open and
 * the content height when closed. Drags, the open and close animations and layout all pass through
 * setOffset, which shifts both children and informs the slide listener. The opened flag records
 * the end the drawer rests at, and onLayout resets the offset to that end unless a drag or an
 * animation is running. Both children are found by id in onFinishInflate and must exist before the
 * first measure.
 */
package com.zenvovio.chathu5.items.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.zenvovio.chathu5.R;

/**
 * A drawer that opens upwards from the bottom of its own area. Its children are the handle (id
 * drawer_down_handle) and the content (id drawer_down_content). Closed, only the handle shows, at
 * the bottom; open, the handle sits at the top with the content below it. Tapping the handle
 * opens or closes the drawer, dragging it moves the drawer, and on release it slides to the
 * nearer end. Touches elsewhere go on to the views below.
 */
public class MultipleOrientationSlidingDrawer extends ViewGroup {
	private static final int ANIMATION_DURATION = 300;

	public interface OnDrawerSlideListener {
		/**
		 * offsetInPixels is the content's distance from its fully open place: 0 when open and
		 * contentHeight when closed.
		 */
		void onSlide(int offsetInPixels, int contentHeight);
	}

	private View handle;
	private View content;
	private OnDrawerSlideListener slideListener;
	private ValueAnimator animator;
	private boolean opened = false;
	private boolean dragging = false;
	private int offset;
	private int touchDelta;
	private float downY;
	private int touchSlop;

	public MultipleOrientationSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A finger that moves less than this distance between down and up counts as a tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(R.id.drawer_down_handle);
		content = findViewById(R.id.drawer_down_content);
	}

	public void setOnDrawerSlideListener(OnDrawerSlideListener listener) {
		slideListener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	public void animateOpen() {
		opened = true;
		animateTo(0);
	}

	public void animateClose() {
		opened = false;
		animateTo(getContentHeight());
	}

	/**
	 * Valid only after onMeasure, which gives the content whatever height the handle leaves.
	 */
	private int getContentHeight() {
		return content.getMeasuredHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The content gets the full width and the height left under the handle. For example, an
		// 800 px view with a 100 px handle gives 700, so an open drawer fills the view exactly.
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(0, height - handle.getMeasuredHeight()), MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A new size puts a resting drawer at its end for that size.
		if (!dragging && (animator == null || !animator.isRunning()))
			offset = opened ? 0 : getContentHeight();
		int handleHeight = handle.getMeasuredHeight();
		handle.layout(0, offset, getWidth(), offset + handleHeight);
		content.layout(0, offset + handleHeight, getWidth(), offset + handleHeight + content.getMeasuredHeight());
		// The children were just placed at offset, so this moves nothing; it only redraws and
		// reports the position to the listener.
		setOffset(offset);
	}

	/**
	 * Moves the handle to offset pixels below the top and the content under it. Outside onLayout
	 * the children are only moved, not laid out, so that a layout the content has asked for is
	 * still made.
	 */
	private void setOffset(int newOffset) {
		handle.offsetTopAndBottom(newOffset - offset);
		content.offsetTopAndBottom(newOffset - offset);
		offset = newOffset;
		invalidate();
		if (slideListener != null)
			slideListener.onSlide(offset, getContentHeight());
	}

	private void animateTo(int target) {
		if (animator != null)
			animator.cancel();
		// The animation starts from the current offset, so an interrupted move continues from
		// where the drawer is. Cancelling the previous animator first keeps two animators from
		// both driving setOffset.
		animator = ValueAnimator.ofInt(offset, target);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private boolean isOnHandle(MotionEvent event) {
		// Uses the handle's current bounds, which move with the offset.
		return event.getY() >= handle.getTop() && event.getY() < handle.getBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only a down event on the handle is taken from the children; the rest of that gesture
		// then arrives at onTouchEvent.
		return event.getAction() == MotionEvent.ACTION_DOWN && isOnHandle(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!isOnHandle(event))
				return false;
			if (animator != null)
				animator.cancel();
			dragging = true;
			downY = event.getY();
			// Keeps the finger's distance from the handle top, so the handle doesn't jump under
			// the finger while it is dragged.
			touchDelta = (int) event.getY() - offset;
			return true;
		case MotionEvent.ACTION_MOVE:
			// The offset is clamped to the range 0 to content height; a drag past the top stops at
			// 0.
			setOffset(Math.max(0, Math.min(getContentHeight(), (int) event.getY() - touchDelta)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// A tap toggles the drawer, while a drag or a cancel settles at the nearer end. With
			// 600 px of content, an offset below 300 opens it.
			boolean tapped = event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getY() - downY) < touchSlop;
			if (tapped ? !opened : offset < getContentHeight() / 2)
				animateOpen();
			else
				animateClose();
			return true;
		}
		return false;
	}
}
