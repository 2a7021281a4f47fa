/*
 * Keeps a hexagon path matched to the view size and a ripple state driven by touches.
 * onSizeChanged rebuilds the path, and onTouchEvent restarts the ripple at radius 0 where the
 * finger went down. onDraw clips to the path, draws the picture and the ripple, then enlarges the
 * ripple and requests another frame until the ripple ends.
 */
package com.zenvovio.chathu5.items.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture clipped to an upright hexagon. A touch starts a ripple that
 * grows from the touch point inside the hexagon, unless setRippleEnabled(false) turned it off.
 */
public class HexagonImageView extends ImageView {
	private Path hexagon = new Path();
	private Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean rippleEnabled = true;
	private float rippleX;
	private float rippleY;
	/**
	 * -1 means no ripple is running; 0 or more is the current radius in pixels.
	 */
	private float rippleRadius = -1;

	public HexagonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ripplePaint.setColor(Color.parseColor("#44ffffff"));
	}

	public void setRippleEnabled(boolean enabled) {
		rippleEnabled = enabled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		hexagon.reset();
		// The corners run clockwise from the top middle, and the straight side edges span from a
		// quarter to three quarters of the height. For a 100 by 120 view the side corners sit at y
		// 30 and y 90.
		hexagon.moveTo(w / 2f, 0);
		hexagon.lineTo(w, h / 4f);
		hexagon.lineTo(w, h * 3 / 4f);
		hexagon.lineTo(w / 2f, h);
		hexagon.lineTo(0, h * 3 / 4f);
		hexagon.lineTo(0, h / 4f);
		hexagon.close();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (rippleEnabled && event.getAction() == MotionEvent.ACTION_DOWN) {
			rippleX = event.getX();
			rippleY = event.getY();
			rippleRadius = 0;
			invalidate();
		}
		// The event still goes on to ImageView, so click handling is unchanged.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.clipPath(hexagon);
		super.onDraw(canvas);
		// The ripple grows by a fifteenth of the width per frame until it is as wide as the view.
		if (rippleRadius >= 0) {
			canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
			rippleRadius += getWidth() / 15f;
			if (rippleRadius > getWidth())
				rippleRadius = -1;
			invalidate();
		}
		canvas.restore();
	}
}
