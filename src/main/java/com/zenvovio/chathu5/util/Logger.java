package com.zenvovio.chathu5.util;

import android.util.Log;

public final class Logger {

	public static void log(String s) {
		Log.e("Chat5", s);
	}

	/**
	 * Each argument is prefixed with prefix and all are joined. With no arguments an empty string is
	 * logged.
	 */
	public static void logAll(String prefix,Object ... values) {
		String line="";
		for ( int i=0;i<values.length;i++) {
			line+=prefix+values[i];
		}
		Log.e("Chat5", line);
	}

}
