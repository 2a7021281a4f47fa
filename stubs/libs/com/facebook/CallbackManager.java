// Stand-in for the Facebook SDK's CallbackManager: takes the activity results; the stand-in SDK
// starts no activity, so none of them is its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	public boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public static class Factory {

		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
