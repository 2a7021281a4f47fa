/*
 * Holds an empty hook, so calling it has no effect.
 */
package com.zenvovio.chathu5.items.dialogs;

public class DialogTracker {

	/**
	 * Called when the chat activity is paused; no dialog of the app needs handling then.
	 */
	public static void onActivityPaused() {
	}
}
