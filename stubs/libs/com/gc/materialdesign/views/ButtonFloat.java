// Stand-in for MaterialDesignLibrary's ButtonFloat: an ImageButton showing the icon given with
// setDrawableIcon on its background colour.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ButtonFloat extends ImageButton {

	public ButtonFloat(Context context) {
		super(context);
	}

	public ButtonFloat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableIcon(Drawable icon) {
		setImageDrawable(icon);
	}
}
