/*
 * Holds the custom button style's attribute array so its attributes can be read by index.
 */
package com.zenvovio.chathu5;

public class AppStyles {

	/**
	 * The attributes of the custom buttons, read by index with obtainStyledAttributes.
	 */
	public static final class StyleableAttrs {
		public static final int[] myButtonStyle = R.styleable.myButtonStyle;
	}
}
