/*
 * Provides an empty setup hook that may be called with any Activity.
 */
package com.zenvovio.chathu5.setup;

import android.app.Activity;

public class AppSetup {

	/**
	 * Called once by the login screen when it is created; the app has nothing to set up there.
	 */
	public static void setup(Activity activity) {
	}
}
