/*
 * Draws a Button with a two-color vertical gradient background that switches between a normal and
 * a pressed color set, topped by a caption, an icon, or both. Colors come from XML attributes or
 * from constructor strings, falling back to red shades with white text. Text alpha can be set
 * separately for each state. A touch listener keeps the pressed flag that drawBackground and
 * onDraw read. onDraw lays out the text and icon either centered or with the icon at the left.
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

public class MyButtonOptionsRed extends Button {

	private String caption = "";
	private float textSize = 14;
	private boolean pressed = false;

	private int cornerRadius = 5;
	public boolean centered = false;
	/**
	 * Only the constructor taking a boolean changes this from true; false puts the icon at the
	 * left with the caption beside it.
	 */
	private boolean iconCentered = true;
	private String tag = "";

	private Bitmap icon = null;
	private Drawable iconDrawable;
	private int normalTopColor;
	private int normalBottomColor;
	private int normalTextColor;
	/**
	 * Alpha values from 0 to 255, applied to the paint after its color is set. The alpha
	 * constructor parses them from decimal strings.
	 */
	private int normalAlpha = 255;
	private int pressedTopColor;
	private int pressedBottomColor;
	private int pressedTextColor;
	private int pressedAlpha = 255;
	
	private Paint paint = new Paint();
	private Rect textBounds = new Rect();


	public MyButtonOptionsRed(Context context) {
		super(context);
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize,getResources().getDisplayMetrics());
	}
	public MyButtonOptionsRed(final Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, AppStyles.StyleableAttrs.myButtonStyle);
		caption = a.getString(0);
		iconDrawable = a.getDrawable(3);
		// Text size is an integer in dp, default 14, converted to pixels below.
		textSize = a.getInteger(1, 14);
		// Attributes 4 to 9 are the normal top, bottom and text colors, followed by the pressed
		// ones, all read as strings.
		String normalTop = a.getString(4);
		String normalBottom = a.getString(5);
		String normalText = a.getString(6);
		String pressedTop = a.getString(7);
		String pressedBottom = a.getString(8);
		String pressedText = a.getString(9);
		a.recycle();
		// The first character of each attribute value is replaced by "#", so "#1a2b3c" parses as
		// "#1a2b3c". A missing value falls back to the default red, dark red or white.
		this.normalTopColor = normalTop == null ? Color.parseColor("#e70e0e") : Color.parseColor("#"+normalTop.substring(1));
		this.normalBottomColor = normalBottom == null ? Color.parseColor("#e70e0e") :  Color.parseColor("#" + normalBottom.substring(1));
		this.normalTextColor = normalText == null ? Color.parseColor("#ffffff") : Color.parseColor("#" + normalText.substring(1));
		this.pressedTopColor = pressedTop == null ? Color.parseColor("#890f0f") : Color.parseColor("#" + pressedTop.substring(1));
		this.pressedBottomColor = pressedBottom == null ? Color.parseColor("#890f0f") : Color.parseColor("#" + pressedBottom.substring(1));
		this.pressedTextColor = pressedText == null ? Color.parseColor("#ffffff") : Color.parseColor("#" + pressedText.substring(1));
		if(iconDrawable != null) {
			// The icon must be a BitmapDrawable or the cast throws.
			icon = ((BitmapDrawable)iconDrawable).getBitmap();
		}
		centered = true;
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
		
		setupTouch();
	}
	
	public MyButtonOptionsRed(Context c, String caption,Drawable icon, String normalTopColor,String normalBottomColor, String normalTextColor, String pressedTopColor,String pressedBottomColor, String pressedTextColor) {
		super(c);
		this.caption = caption;
		this.iconDrawable = icon;
		// Colors here are hex without the leading "#", e.g. "1a2b3c". Color.parseColor throws
		// IllegalArgumentException on a malformed string.
		this.normalTopColor = normalTopColor == null ? Color.parseColor("#e70e0e") : Color.parseColor("#" + normalTopColor);
		this.normalBottomColor = normalBottomColor == null ? Color.parseColor("#e70e0e") :  Color.parseColor("#" + normalBottomColor);
		this.normalTextColor = normalTextColor == null ? Color.parseColor("#ffffff") : Color.parseColor("#" + normalTextColor);
		this.pressedTopColor = pressedTopColor == null ? Color.parseColor("#890f0f") : Color.parseColor("#" + pressedTopColor);
		this.pressedBottomColor = pressedBottomColor == null ? Color.parseColor("#890f0f") : Color.parseColor("#" + pressedBottomColor);
		this.pressedTextColor = pressedTextColor == null ? Color.parseColor("#ffffff") : Color.parseColor("#" + pressedTextColor);
		if(icon != null) {
			this.icon = ((BitmapDrawable)icon).getBitmap();
		}
		centered = true;
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
	
		setupTouch();
	}
	
	
	public MyButtonOptionsRed(Context c, String caption,Drawable icon, String normalTopColor,String normalBottomColor, String normalTextColor, String normalAlpha, String pressedTopColor,String pressedBottomColor, String pressedTextColor, String pressedAlpha) {
		super(c);
		this.caption = caption;
		this.iconDrawable = icon;
		this.normalTopColor = normalTopColor == null ? Color.parseColor("#e70e0e") : Color.parseColor("#" + normalTopColor);
		this.normalBottomColor = normalBottomColor == null ? Color.parseColor("#e70e0e") :  Color.parseColor("#" + normalBottomColor);
		this.normalTextColor = normalTextColor == null ? Color.parseColor("#ffffff") : Color.parseColor("#" + normalTextColor);
		// Alpha is parsed as a decimal string such as "128", and a non-numeric value throws
		// NumberFormatException.
		this.normalAlpha = normalAlpha == null ? 255 : Integer.parseInt(normalAlpha);
		this.pressedTopColor = pressedTopColor == null ? Color.parseColor("#890f0f") : Color.parseColor("#" + pressedTopColor);
		this.pressedBottomColor = pressedBottomColor == null ? Color.parseColor("#890f0f") : Color.parseColor("#" + pressedBottomColor);
		this.pressedTextColor = pressedTextColor == null ? Color.parseColor("#ffffff") : Color.parseColor("#" + pressedTextColor);
		this.pressedAlpha = (pressedAlpha == null) ? 255 : Integer.parseInt(pressedAlpha);
		if(icon != null) {
			this.icon = ((BitmapDrawable)icon).getBitmap();
		}
		centered = true;
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize, getResources().getDisplayMetrics());
	
		setupTouch();
	}
	
	public void setCaptionSize(int s) {
		// Converts s from dp to pixels; the new size is used on the next draw.
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, s, getResources().getDisplayMetrics());
	}
	public String getCaptionText() {
		return caption;
	}
	
	public MyButtonOptionsRed(Context c, String caption,Drawable icon, String normalTopColor,String normalBottomColor, String normalTextColor, String pressedTopColor,String pressedBottomColor, String pressedTextColor, boolean iconCentered) {
		// Alpha values stay at 255 through this constructor.
		this(c, caption, icon, normalTopColor, normalBottomColor, normalTextColor, pressedTopColor, pressedBottomColor, pressedTextColor);
		this.iconCentered = iconCentered;
	}
	
	private void setupTouch() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				// Any action other than ACTION_DOWN, such as a move or up, clears the flag.
				// Returning false leaves click handling to the Button.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					pressed = true;
				}
				else {
					pressed = false;
				}
				return false;
			}
		});
	}

	private void drawBackground(Canvas canvas) {
		GradientDrawable bg;
		// The gradient runs top to bottom with a 1 px dark stroke and is rebuilt at the current
		// size on every draw.
		int[] gradColors = {normalTopColor, normalBottomColor};
		if(pressed) {
			gradColors = new int[] { pressedTopColor, pressedBottomColor };
		}
		else {
			gradColors = new int[] { normalTopColor, normalBottomColor };
		}
		bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);
		bg.setCornerRadius(cornerRadius);
		bg.setSize(getWidth(), getHeight());
		bg.setBounds(0, 0, getWidth(), getHeight());
		bg.setStroke(1, Color.parseColor("#111111"));
		bg.draw(canvas);
	}
	
	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		// A null caption, which occurs when the caption attribute is absent, skips all custom
		// drawing, including the background.
		if(caption != null) {
			drawBackground(canvas);
			if(pressed) {
				paint.setColor(pressedTextColor);
			}
			else {
				paint.setColor(normalTextColor);
			}
			// After setColor, which sets the alpha too.
			if(pressed) {
				paint.setAlpha(pressedAlpha);
			}
			else {
				paint.setAlpha(normalAlpha);
			}
			
			// Text only: centered horizontally, with the baseline 2 px above half the text height
			// below the middle. Height 48 and text height 20 give 24 + 10 - 2 = 32.
			if(iconDrawable == null) {
				paint.setTextSize(textSize);
				paint.setAntiAlias(true);
				paint.getTextBounds(caption, 0, caption.length(), textBounds);
				if(!centered) {
					canvas.drawText(caption, getWidth() / 2 - (paint.measureText(caption) / 2.0f) ,getHeight() / 2 + textBounds.height()/2 - 2, paint);
				}
				else {
					canvas.drawText(caption, getWidth() / 2 - (paint.measureText(caption) / 2.0f) ,getHeight() / 2 + textBounds.height()/2 - 2, paint);
				}
			}
			else {
				int iconWidth = icon.getWidth();
				int iconHeight = icon.getHeight();
				if(iconCentered) {
					// The icon shares the paint, so the state's alpha also fades it. The caption
					// baseline sits 3 px below the icon's top edge: height 60 and icon height 32
					// give 30 - 16 + 3 = 17.
					canvas.drawBitmap(icon, getWidth() / 2 - iconWidth/2 , getHeight() / 2 - iconHeight/2, paint);
					paint.setTextSize(textSize);
					paint.setAntiAlias(true);
					if(!centered) {
						canvas.drawText(caption, getWidth() / 2 - (paint.measureText(caption) / 2.0f) ,(getHeight() / 2)-(iconHeight/2)+3, paint);
					}
					else {
						canvas.drawText(caption, getWidth() / 2 - (paint.measureText(caption) / 2.0f) ,(getHeight() / 2)-(iconHeight/2)+3, paint);
					}
				}
				else {
					// The icon sits at x = 20, vertically centered but 2 px lower. The caption
					// starts at 25 + iconWidth + 5, e.g. 62 for a 32 px icon.
					canvas.drawBitmap(icon, 20, ((getHeight() / 2)-(iconHeight/2))+2, paint);
					paint.setTextSize(textSize);
					paint.setAntiAlias(true);
					paint.getTextBounds(caption, 0, caption.length(), textBounds);
					if(!centered) {
						// Because + binds before >>, the baseline is (getHeight() + text height) /
						// 2, e.g. (48 + 20) >> 1 = 34.
						canvas.drawText(caption, 25+iconWidth+5, getHeight()+ textBounds.height()>>1 , paint);
					}
					else {
						canvas.drawText(caption, 25+iconWidth+5, getHeight()+ textBounds.height()>>1, paint);
					}
				}
			}
			  
		}
	}

}
