/*
 * An EditText with only the XML inflation constructor; it adds no behaviour of its own.
 */
package com.zenvovio.chathu5.items.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The chat input field of activity_main.
 */
public class EditTextBackEvent extends EditText {

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
