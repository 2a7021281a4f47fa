// Stand-in for MaterialDesignLibrary's ButtonFlat: a plain Button.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonFlat extends Button {

	public ButtonFlat(Context context) {
		super(context);
	}

	public ButtonFlat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
