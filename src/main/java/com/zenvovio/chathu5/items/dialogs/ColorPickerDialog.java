/*
 * Shows a dialog whose custom view paints the given hex colors as even horizontal strips,
 * composites a disc mask over them, and draws a central circle filled with the current choice plus
 * the title. Sliding over the strips changes the choice. Pressing the circle and releasing inside
 * it reports the color to the caller and dismisses the dialog. Size, centre and radius come from
 * the screen width in the constructor and are shared with the inner view, which writes
 * selectedColor and stripHeight back.
 */
package com.zenvovio.chathu5.items.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.util.DeviceUtils;

public class ColorPickerDialog extends Dialog {
	private String[] colorCodes;
	public int size = 0;
	private int stripHeight = 20;
	private int centerX = 150;
	private int centerY = 150;
	private int radius = 80;
	private OnColorSelectedListener colorListener;
	private int initialColor;
	private int selectedColor;
	private String title;
	private int textColor;
	private Context context;

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	};

	public ColorPickerDialog(Context context,
			OnColorSelectedListener colorListener, int initialColor,
			String[] colorStrings, int stripHeight, int textColor, String title) {
		super(context, R.style.ColorDialog);
		this.context = context;
		// For example, a 1080 px wide screen gives size 830 (1080 / 1.3 = 830.77, truncated),
		// centre 415 and radius 207.
		size = (int) (DeviceUtils.getScreenWidth(this.context) / 1.3f);
		centerX = size / 2;
		centerY = size / 2;
		radius = size / 4;
		this.colorListener = colorListener;
		this.initialColor = initialColor;
		selectedColor = initialColor;
		this.textColor = textColor;
		this.title = title;
		// The stripHeight argument is replaced in every onDraw by size divided by the number of
		// colors.
		this.colorCodes = colorStrings;
		this.stripHeight = stripHeight;
		
	}

	/**
	 * Prefixes '#', so codes are bare hex such as ff0000; Color.parseColor throws
	 * IllegalArgumentException on a code it cannot read.
	 */
	private int[] parseColors(String[] codes) {
		int[] parsedColorsInIntegers = new int[codes.length];
		for (int i = 0; i < codes.length; i++) {
			parsedColorsInIntegers[i] = Color.parseColor("#" + codes[i]);
		}
		return parsedColorsInIntegers;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forwards a selection to the caller, then closes the dialog.
		OnColorSelectedListener listener = new OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				colorListener.onColorSelected(color);
				dismiss();
			}
		};
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ColorWheelView(getContext(), listener, initialColor,
				colorCodes));
	}

	private class ColorWheelView extends View {
		private Paint stripPaint;
		private boolean hovering;
		private Paint circlePaint;
		private boolean pressed;
		private Paint textPaint;
		private final int[] wheelColors;
		private OnColorSelectedListener listener;

		ColorWheelView(Context context, OnColorSelectedListener listener,
				int initialColor, String[] wheelColorCodes) {
			super(context);

			this.listener = listener;
			wheelColors = parseColors(wheelColorCodes);
			stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setColor(initialColor);
			circlePaint.setStrokeWidth(10);
			textPaint.setTextSize(size / 20);
			textPaint.setColor(textColor);
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			float off = 0;
			canvas.translate(off, off);
			stripPaint.setStyle(Paint.Style.FILL);
			// Strips split the height evenly: size 600 with 6 colors gives 100 px each; with 7
			// colors each is 85 px and the bottom 5 px stay bare.
			stripHeight = size / wheelColors.length;
			stripPaint.setStrokeWidth(stripHeight);
			byte i = 0;
			for (; i < wheelColors.length; i++) {
				stripPaint.setColor(wheelColors[i]);
				Rect rect = new Rect(0, i * stripHeight, size, i * stripHeight
						+ stripHeight);
				canvas.drawRect(rect, stripPaint);
			}

			Bitmap bitmap = Bitmap.createBitmap(size, size,
					Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, size, size);
			paint.setAntiAlias(true);
			bitmapCanvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			bitmapCanvas.drawCircle(size / 2, size / 2, size / 2, paint);
			// DST_IN keeps the painted strips only where the bitmap's circle is opaque, so they
			// show as a disc of diameter size.
			paint.setXfermode(new PorterDuffXfermode(
					android.graphics.PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			// An RGB value with zero alpha, then alpha 0xee, gives a nearly opaque white ring 5 px
			// outside the filled circle.
			circlePaint.setColor(0xffffff);
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setAlpha(0xee);
			canvas.drawCircle(centerX, centerY, radius + 5, circlePaint);
			circlePaint.setColor(selectedColor);
			circlePaint.setStyle(Paint.Style.FILL);
			circlePaint.setAlpha(255);
			canvas.drawCircle(centerX, centerY, radius, circlePaint);
			Rect bounds = new Rect();
			textPaint.getTextBounds(title, 0, title.length(), bounds);
			canvas.drawText(title, centerX - bounds.right / 2, centerY + 5,
					textPaint);
			// While the circle is held, a ring at radius + 15 (stroke 10 + 5) is drawn at full
			// alpha with the finger inside and half alpha outside; the saved color is then
			// restored.
			if (pressed) {
				int color = circlePaint.getColor();
				circlePaint.setStyle(Paint.Style.STROKE);
				if (hovering) {
					circlePaint.setAlpha(255);
				} else {
					circlePaint.setAlpha(0x80);
				}
				canvas.drawCircle(centerX, centerY, radius
						+ circlePaint.getStrokeWidth() + 5, circlePaint);
				circlePaint.setStyle(Paint.Style.FILL);
				circlePaint.setColor(color);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(size + 50, size);
		}

		@Override
		public boolean onTouchEvent(MotionEvent motionEvent) {
			boolean hovering = false;
			float dx = motionEvent.getX() - centerX;
			float dy = motionEvent.getY() - centerY;
			if (Math.sqrt(dx * dx + dy * dy) <= radius) {
				hovering = true;
			}
			float y = motionEvent.getY();
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press outside the circle has no break and falls through to ACTION_MOVE, so
				// touching a strip picks its color at once.
				pressed = hovering;
				if (hovering) {
					this.hovering = true;
					invalidate();
					break;
				}
			case MotionEvent.ACTION_MOVE:
				if (pressed) {
					if (this.hovering != hovering) {
						this.hovering = hovering;
						invalidate();
					}
					break;
				} else {
					// With 100 px strips, y = 250 gives index 2; a y of 0 or less, or past the
					// last strip, changes nothing.
					if (y > 0 && y < wheelColors.length * stripHeight) {
						int index = (int) (y / stripHeight);
						circlePaint.setColor(wheelColors[index]);
						selectedColor = wheelColors[index];
					}
					invalidate();
					break;
				}
			case MotionEvent.ACTION_UP:
				// Only a gesture that began on the circle and ends inside it reports the color,
				// taken from circlePaint, which onDraw leaves at selectedColor.
				if (pressed) {
					if (hovering) {
						listener.onColorSelected(circlePaint.getColor());
					}
					pressed = false;
					invalidate();
				}
				break;
			default:
				break;
			}
			return true;
		}

	}

}
