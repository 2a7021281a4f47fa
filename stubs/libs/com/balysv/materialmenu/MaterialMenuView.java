// Stand-in for material-menu's MaterialMenuView: a View drawing the menu icon as three white bars
// (offset 0 or 2) that turn into a left arrow (offset 1), in between for offsets between.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MaterialMenuView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 0 is the burger, 1 the arrow. */
	private float arrowFraction;

	public MaterialMenuView(Context context) {
		this(context, null);
	}

	public MaterialMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setTransformationOffset(MaterialMenuDrawable.AnimationState state, float offset) {
		arrowFraction = offset <= 1 ? offset : 2 - offset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight()) * 0.6f;
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float left = centerX - size / 2;
		float right = centerX + size / 2;
		float gap = size / 3;
		paint.setStrokeWidth(size / 10);

		canvas.drawLine(left, centerY, right, centerY, paint);
		// The outer bars' left ends move to the arrow tip and their right ends to the arrow's
		// wings.
		float wingX = left + size / 2;
		float startY = gap * (1 - arrowFraction);
		float endX = right + (wingX - right) * arrowFraction;
		float endY = gap + (size / 2 - gap) * arrowFraction;
		canvas.drawLine(left, centerY - startY, endX, centerY - endY, paint);
		canvas.drawLine(left, centerY + startY, endX, centerY + endY, paint);
	}
}
