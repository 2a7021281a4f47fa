/*
 * Static helpers that read sizes and settings from the context's resources: screen size in pixels,
 * orientation, dp-to-pixel conversion and the system status bar height.
 */
package com.zenvovio.chathu5.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen sizes are those of the current orientation: the width is the landscape long side and the
 * portrait short side.
 */
public class DeviceUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT.
	 */
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static float dpToPx(float dp, Context context) {
		// Scales by the display density, so 10 dp gives 20 px at a density of 2.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static int getStatusBarHeight(Context context) {
		// Looks up the platform's own dimen by name; an id of 0 means it was not found, and the
		// height is then reported as 0.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
