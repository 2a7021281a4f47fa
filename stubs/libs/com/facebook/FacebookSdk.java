// Stand-in for the Facebook SDK's FacebookSdk: initializing does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
