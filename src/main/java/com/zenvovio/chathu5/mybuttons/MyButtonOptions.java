/*
 * Draws a Button with its own rounded background and a single caption or icon on top. The
 * background color is recomputed on every draw: the app's theme color darkened by 0.85, or a fixed
 * cyan while pressed. drawBackground stores the colors it used so that onDraw can pick a
 * contrasting text color. A touch listener keeps the pressed flag that drawBackground reads.
 */
package com.zenvovio.chathu5.mybuttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zenvovio.chathu5.AppStyles;
import com.zenvovio.chathu5.util.CommonUtils;

public class MyButtonOptions extends Button {

	private int baseColor;
	private int[] gradientColors;
	private String caption = "";
	private float textSize = 14;
	private boolean pressed = false;

	/**
	 * Static, so changing it alters the corner radius of every instance.
	 */
	public static int cornerRadius = 5;
	public boolean centered = false;
	private String tag = "";

	private Bitmap icon = null;
	private Drawable iconDrawable;
	private int iconWidth;
	private int iconHeight;
	private Paint paint = new Paint();
	private Rect textBounds = new Rect();


	public MyButtonOptions(Context context) {
		super(context);
		// No caption or icon is set here, so the button draws an empty caption. The 14 dp default
		// becomes pixels, e.g. 28 px at density 2.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize,getResources().getDisplayMetrics());
	}
	public MyButtonOptions(final Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 is the caption, 1 the text size as an integer in dp, and 3 the icon.
		TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyles.StyleableAttrs.myButtonStyle);
		iconDrawable = a.getDrawable(3);
		caption = a.getString(0);
		if(caption == null) caption = "";
		if(iconDrawable != null) {
			// The icon drawable must be a BitmapDrawable or this cast throws.
			icon = ((BitmapDrawable)iconDrawable).getBitmap();
			iconWidth = icon.getWidth();
			iconHeight = icon.getHeight();
		}
		textSize = a.getInteger(1, 14);
		a.recycle();
		centered = true;
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any action other than ACTION_DOWN, including a move, clears the flag. Returning
				// false lets the Button handle the touch as usual.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					pressed = true;
				}
				else {
					pressed = false;
				}
				return false;
			}
		});
		
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
	}
	
	public String getCaptionText() {
		return caption;
	}
	
	private void drawBackground(Canvas canvas) {
		baseColor = CommonUtils.darkenColor(CommonUtils.getThemeColor(),0.85f);
		GradientDrawable bg;
		int[] gradColors = {baseColor, baseColor};
		if(pressed) {
			gradColors = new int[] { Color.parseColor("#00eeee"), Color.parseColor("#00eeee") };
		}
		else {
			gradColors = new int[] { baseColor, baseColor };
		}
		bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
		bg.setCornerRadius(cornerRadius);
		bg.setSize(getWidth(), getHeight());
		bg.setBounds(0, 0, getWidth(), getHeight());
		bg.setStroke(1, Color.parseColor("#111111"));
		bg.draw(canvas);
		gradientColors = gradColors;
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw (Canvas canvas) {
		// The default Button drawing comes first so the custom background and caption paint over
		// it. The custom part is skipped in the layout editor.
		super.onDraw(canvas);
		if(!isInEditMode()) {
		  drawBackground(canvas);
		  paint.setColor(CommonUtils.getContrastColor(gradientColors[0]));			  

		  if(iconDrawable == null) {
			  paint.setTextSize(textSize);
			  paint.setAntiAlias(true);
			  paint.getTextBounds(caption, 0, caption.length(), textBounds);
			  if(!centered) {
			      // Centers the caption horizontally and puts its baseline half the text height
			      // below the middle: height 48 and text height 20 give y = 24 + 10 = 34.
			      canvas.drawText(caption, getWidth() / 2 - (paint.measureText(caption) / 2.0f) ,getHeight() / 2 + textBounds.height()/2, paint);
			  }
			  else {
				  canvas.drawText(caption, getWidth() / 2 - (paint.measureText(caption) / 2.0f) ,getHeight() / 2 + textBounds.height()/2, paint);
			  }
		  }
		  else {
			  // When an icon is set, only the icon is drawn, centered, and the caption is not.
			  canvas.drawBitmap(icon, getWidth() / 2 - iconWidth/2 , getHeight() / 2 - iconHeight/2, paint);
		  }
		}
	}

}
