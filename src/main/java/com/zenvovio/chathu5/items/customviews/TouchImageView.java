/*
 * Zoom state lives in scale and matrix. On the first zoom the matrix is copied from the FIT_CENTER
 * image matrix; after that the gesture callbacks scale and move it, and keepInView applies it.
 * Touch events go to the scale detector first, and the gesture detector sees them only while no
 * pinch is in progress, so a pinch is not also read as a scroll or a double tap. Returning to
 * scale 1 switches back to FIT_CENTER, which lays the picture out afresh.
 */
package com.zenvovio.chathu5.items.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and zooms with a pinch or a double tap; a zoomed
 * picture is moved with one finger. A long press still reaches the long-click listener. While the
 * picture is not zoomed it does not scroll horizontally, so a pager around it turns the pages.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2.5f;

	private Matrix matrix = new Matrix();
	/**
	 * 1 means fitted; zoom keeps the value between 1 and MAX_SCALE.
	 */
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap toggles: a zoomed picture goes back to fitted, and a fitted one
				// zooms to DOUBLE_TAP_SCALE around the tap.
				zoom(scale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At scale 1 a drag moves nothing but is still consumed.
				if (scale > 1f) {
					matrix.postTranslate(-distanceX, -distanceY);
					keepInView();
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		// Always returning true keeps the whole gesture coming to this view; a surrounding pager
		// decides about paging through canScrollHorizontally instead.
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (scale <= 1f || getDrawable() == null)
			return false;
		RectF rect = imageRect();
		// The one pixel margin treats an edge within a pixel of the view's edge as already
		// reached.
		return direction > 0 ? rect.right > getWidth() + 1 : rect.left < -1;
	}

	/**
	 * Scales to newScale (between 1 and MAX_SCALE) around the focus point; at 1 the picture fits
	 * the view again.
	 */
	private void zoom(float newScale, float focusX, float focusY) {
		if (getDrawable() == null)
			return;
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
		// The matrix already carries the old scale, so it is scaled by the ratio of new to old;
		// going from 2 to 3 applies 1.5.
		matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		scale = newScale;
		if (scale == 1f)
			setScaleType(ScaleType.FIT_CENTER);
		else
			keepInView();
	}

	private RectF imageRect() {
		RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * Centres the picture on an axis where it is smaller than the view, and otherwise leaves no
	 * gap between its edges and the view's.
	 */
	private void keepInView() {
		RectF rect = imageRect();
		float dx = 0;
		float dy = 0;
		if (rect.width() <= getWidth())
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < getWidth())
			dx = getWidth() - rect.right;
		if (rect.height() <= getHeight())
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < getHeight())
			dy = getHeight() - rect.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
