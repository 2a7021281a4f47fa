package com.zenvovio.chathu5.util;

import android.util.Log;

public final class Logger {

	public static void log(String s) {
		Log.e("Chat5", s);
	}

	/**
	 * Each argument is prefixed with log and all are joined. With no arguments an empty string is
	 * logged.
	 */
	public static void logAll(String log,Object ... logi) {
		String x="";
		for ( int i=0;i<logi.length;i++) {
			x+=log+logi[i];
		}
		Log.e("Chat5", x);
	}

}
